package com.pelmerio.commons.vfs.filters;

import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.vfs.VFSException;
import com.pelmerio.commons.vfs.VFSResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter used to implement a list of ignore patterns.
 */
public class VFSFilterIgnoreList implements VFSFilter {

    /**
     * One parsed entry, with flags taken from the markers add() strips.
     */
    private static final class Pattern {
        boolean exclude;
        boolean directories;
        boolean fullpath;
        String pattern;
    }
    
    private List<Pattern> patterns;
    
    public VFSFilterIgnoreList(String pattern) {
        patterns = new ArrayList<Pattern>();
        add(pattern);
    }
    
    public VFSFilterIgnoreList(String... patterns) {
        this.patterns = new ArrayList<Pattern>();
        for(int i=0; i<patterns.length; i++) {
            add(patterns[i]);
        }
    }
    
    /**
     * Parsing order matters: a leading '!' is stripped first, then a trailing '/', so "!build/"
     * becomes a directory-only re-include of "build". Any '/' still left makes the entry test the
     * full path.
     */
    public VFSFilterIgnoreList add(String pattern) {
        Pattern p = new Pattern();
        if(pattern.startsWith("!")) {
            p.exclude = true;
            pattern = pattern.substring(1);
        }
        if(pattern.endsWith("/")) {
            p.directories = true;
            pattern = pattern.substring(0,pattern.length()-1);
        }
        if(pattern.indexOf('/')>=0) {
            p.fullpath = true;
        }
        p.pattern = pattern;
        patterns.add(p);
        return this;
    }

    /**
     * Accepts the passed resource or not.
     * @param res Resource to verify
     * @return <code>true</code> if the resource is acceptable by this filter
     * @throws VFSException in case of error
     */
    public boolean accept(VFSResource res) throws VFSException {
        // Entries apply in list order and the last match wins: with "*.log" then "!keep.log",
        // keep.log is accepted. With no match, the resource is accepted.
        boolean result = true;
        
        int sz = patterns.size();
        for(int i=0; i<sz; i++) {
            Pattern p = patterns.get(i);
            
            // Skip files if the pattern only applies to directories
            if(p.directories && res.isFile()) {
                continue;
            }
            
            String testString = p.fullpath ? res.getPath() : res.getName();
		    boolean match = (StringPattern.match(p.pattern,testString)==0);
		    if(match) {
		    	result = p.exclude;
		    }
        }
        return result;
    }
}
