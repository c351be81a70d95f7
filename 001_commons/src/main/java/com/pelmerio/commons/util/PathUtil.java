package com.pelmerio.commons.util;

public final class PathUtil {
	public static final String DEFAULT_SEPARATOR = "/";
	public static final char DEFAULT_SEPARATOR_CHAR = '/';
	
	/**
	 * Tell whether the path starts with the indicated path element.
	 * An empty start will return always true.
	 * 
	 * @param path
	 * @param start
	 * @param sep
	 * @return
	 */
	public static boolean startsWithPath(String path, String start, char sep) {
		if(StringUtil.isEmpty(start)) {
			return true;
		}
		if(StringUtil.isEmpty(path)) {
			return false;
		}
		// Both sides get a leading separator so that "a/b" and "/a" compare in the same form.
		if(path.charAt(0)!=sep) {
			path = sep+path;
		}
		if(start.charAt(0)!=sep) {
			start = sep+start;
		}
		// The separator check stops "/ab" from matching the start "/a", while "/a" and "/a/b" both
		// match.
		if(path.startsWith(start)) {
			// Either path and start are the same, or the following character must be a sep.
			return (path.length()==start.length()) || (path.charAt(start.length())==sep);
		}
		return false;
	}
	
	/**
	 * Tell whether the path starts with the indicated path element.
	 * An empty start will return always true.
	 * 
	 * @param path
	 * @param start
	 * @return
	 */
	public static boolean startsWithPath(String path, String start) {
		return startsWithPath(path,start,DEFAULT_SEPARATOR_CHAR);
	}
	
	/**
	 * Exactly one separator is removed from each side of the join, and one is put back.
	 * concat("a//","/b") gives "a//b". The result is "" when both inputs are null or empty.
	 */
	public static String concat(String path1, String path2, char sep) {
        // Empty cases
        if(StringUtil.isEmpty(path1)) {
            return StringUtil.nonNull(path2);
        }
        if(StringUtil.isEmpty(path2)) {
            return StringUtil.nonNull(path1);
        }
        // Ok, concat
        StringBuilder b = new StringBuilder();
        // First one try to remove the trailing /
        if(path1.charAt(path1.length()-1)==sep) {
            b.append(path1,0,path1.length()-1);
        } else {
            b.append(path1);
        }
        // Add the /
        b.append(sep);
        // Then either add or remove the heading /
        if(path2.charAt(0)==sep) {
            b.append(path2,1,path2.length());
        } else {
            b.append(path2);
        }
        return b.toString();
    }
    
    public static String concat(String path1, String path2) {
    	return concat(path1, path2, DEFAULT_SEPARATOR_CHAR); 
    }
    
    /**
     * Folds from left to right, so null or empty entries are skipped: concat("a", null, "b") gives
     * "a/b".
     */
    public static String concat(String path1, String... paths) {
        String path = path1;
        for(int i=0; i<paths.length; i++) {
            path = concat(path,paths[i]);
        }
        return path;
    }
    
    /**
     * The result has a leading separator and no trailing one. "a/" becomes "/a", and "/" becomes
     * "".
     */
    public static String normalizePath(String path, char sep) {
        if(path==null || path.isEmpty()) return "";
        boolean needLeadingSlash = path.charAt(0)!=sep;
        boolean needRemoveTrailingSlash = path.charAt(path.length()-1)==sep;
        if(!needLeadingSlash && !needRemoveTrailingSlash) {
            return path;
        }
        if(needLeadingSlash && needRemoveTrailingSlash) {
            StringBuilder b = new StringBuilder();
            b.append(sep);
            b.append(path,0,path.length()-1);
            return b.toString();
        }
        if(needLeadingSlash) {
            StringBuilder b = new StringBuilder();
            b.append(sep);
            b.append(path);
            return b.toString();
        }
        return path.substring(0,path.length()-1);
    }
    
    public static String normalizePath(String path) {
    	return normalizePath(path,DEFAULT_SEPARATOR_CHAR);
    }
    
    // *******************************************************************************
    // Add "/" before and after the string if needed
    // *******************************************************************************
    public static String surroundPath(String path, char sep) {
        // Empty input gives "", not a lone separator.
        if(StringUtil.isEmpty(path)) {
            return "";
        }
        boolean needLeadingSlash = path.charAt(0)!=sep;
        boolean needTrailingSlash = path.charAt(path.length()-1)!=sep;
        if(!needLeadingSlash && !needTrailingSlash) {
            return path;
        }
        if(needLeadingSlash && needTrailingSlash) {
            StringBuilder b = new StringBuilder(path.length()+2);
            b.append(sep);
            b.append(path);
            b.append(sep);
            return b.toString();
        }
        if(needLeadingSlash) {
            StringBuilder b = new StringBuilder(path.length()+1);
            b.append(sep);
            b.append(path);
            return b.toString();
        }
        StringBuilder b = new StringBuilder(path.length()+1);
        b.append(path);
        b.append(sep);
        return b.toString();
    }
    
    public static String surroundPath(String path) {
    	return surroundPath(path,DEFAULT_SEPARATOR_CHAR);
    }
    
    /**
     * Everything before the last separator. "a/b/c" gives "a/b", "a/b/" gives "a/b", and "/a" or
     * "a" give "".
     */
    public static String getParent(String path, char sep) {
        if(path==null) return "";
        int idx = path.lastIndexOf(sep);
        if(idx>=0) {
            return path.substring(0,idx);
        }
        return "";
    }
    
    public static String getParent(String path) {
    	return getParent(path,DEFAULT_SEPARATOR_CHAR);
    }
    
    /**
     * Everything after the last separator, so a trailing separator gives "": "a/b/" gives "".
     */
    public static String getName(String path, char sep) {
        if(path==null) return "";
        int idx = path.lastIndexOf(sep);
        if(idx>=0) {
            return path.substring(idx+1);
        }
        return path;
    }
    
    public static String getName(String path) {
    	return getName(path,DEFAULT_SEPARATOR_CHAR);
    }
    
    public static String getExtension(String path, char sep) {
        if(StringUtil.isNotEmpty(path)) {
            int idxp = path.lastIndexOf('.');
            if(idxp>=0) {
                int idxs = path.lastIndexOf(sep);
                // Only a dot in the last segment counts. "a.b/c" gives "", and "a/.x" gives "x".
                if(idxs<=idxp) {
                    return path.substring(idxp+1);
                }
            }
        }
        return "";
    }
    
    public static String getExtension(String path) {
    	return getExtension(path, DEFAULT_SEPARATOR_CHAR);
    }
    
    public static String addTrailingSep(String path, char sep) {
        if(path==null) path="";
        if(path.length()>0 && path.charAt(path.length()-1)==sep) {
            return path;
        }
        return path+sep;
    }
    
    public static String addTrailingSep(String path) {
    	return addTrailingSep(path,DEFAULT_SEPARATOR_CHAR);
    }
    
    public static String addLeadingSep(String path, char sep) {
        if(path==null) path="";
        if(path.length()>0 && path.charAt(0)==sep) {
            return path;
        }
        return sep+path;
    }
    
    public static String addLeadingSep(String path) {
    	return addLeadingSep(path,DEFAULT_SEPARATOR_CHAR);
    }
    
    public static String removeTrailingSep(String path, char sep) {
        if(path==null) path="";
        if(path.length()>0 && path.charAt(path.length()-1)==sep) {
            return path.substring(0,path.length()-1);
        }
        return path;
    }
    
    public static String removeTrailingSep(String path) {
    	return removeTrailingSep(path,DEFAULT_SEPARATOR_CHAR);
    }
    
    public static String removeLeadingSep(String path, char sep) {
        if(path==null) path="";
        if(path.length()>0 && path.charAt(0)==sep) {
            return path.substring(1);
        }
        return path;
    }
    
    public static String removeLeadingSep(String path) {
    	return removeLeadingSep(path,DEFAULT_SEPARATOR_CHAR);
    }
	
    /**
     * This method is optimized not to clone strings unless really needed.
     * @param path path to process.
     * @param headingSep if true, will add a leading "/"
     * @param trailingSep if true, will add a trailing "/"
     * @return normalized path (with or without heading/trailing slash)
     */
    public static String normalizePath(String path, char sep, boolean headingSep, boolean trailingSep) {
        // Strips every leading and trailing separator, then adds back one at each end that is
        // asked for. "//a/b//" with heading true and trailing false gives "/a/b".
        if(path==null)
            path="";

        // Compute first non null character position
        int flen = path!=null ? path.length() : 0;
        int first = 0;
        while(first<flen && path.charAt(first)==sep) {
            first++;
        }
        // And last
        int last = flen;
        while(last>first && path.charAt(last-1)==sep) {
            last--;
        }
        // All empty => ""
        if(first==last) {
            // Input that is empty or made only of separators gives "" if no separator is wanted,
            // otherwise one separator.
            if(!headingSep && !trailingSep) {
                return "";
            }
            if(sep!=DEFAULT_SEPARATOR_CHAR) {
                StringBuilder b = new StringBuilder();
                b.append(sep);
                return b.toString();
            }
            return DEFAULT_SEPARATOR;
        }
        // No changes, return path
        if(((headingSep && first==1) || (!headingSep && first==0))
                && ((trailingSep && last==(flen-1)) || (!trailingSep && last==flen))) {
            // Reached only when each end already has exactly the requested single separator or
            // none, so the input string itself is returned.
            return path;
        }
        // Ok, do the change string
        StringBuilder b = new StringBuilder();
        if(headingSep) {
            b.append(sep);
        }
        if(first<last) {
            b.append(path,first,last);
        }
        if(trailingSep) {
            b.append(sep);
        }
        return b.toString();
    }
    
    public static String normalizePath(String path, boolean headingSep, boolean trailingSep) {
    	return normalizePath(path,DEFAULT_SEPARATOR_CHAR,headingSep,trailingSep);
    }
	
    /**
     * Add a suffix to a path.
     * Ensures that the file extension is always set after the suffix.
     * 
     * @param path path to process.
     * @param suffix suffix to add
     * @return path with the added suffix.
     */
    public static String addPathSuffix(String path, String suffix, int sep) {
        // The suffix goes before the extension of the last segment. "d/a.txt" plus "_1" gives
        // "d/a_1.txt", and "a.b/c" gives "a.b/c_1".
        if(path==null)
            path="";
        if(StringUtil.isNotEmpty(suffix)) {
            int idxp = path.lastIndexOf('.');
            if(idxp>=0) {
                int idxs = path.lastIndexOf(sep);
                if(idxs<=idxp) {
                    return path.substring(0,idxp) + suffix + path.substring(idxp);
                }
            }
            return path + suffix;
        }
        return path;
    }
	
    /**
     * Add a suffix to a path.
     * Ensures that the file extension is always set after the suffix.
     * 
     * @param path path to process.
     * @param suffix suffix to add
     * @return path with the added suffix.
     */
    public static String addPathSuffix(String path, String suffix) {
    	return addPathSuffix(path,suffix,DEFAULT_SEPARATOR_CHAR);
    }
	
	/**
	 * Uniqueness comes from Random's time and counter id. No dot is added when ext is empty.
	 */
	public static String randomFileName(String ext) {
		StringBuilder b = new StringBuilder();
		b.append("file_");
		b.append(Random.generateUniqueLongIdAsString());
		if(StringUtil.isNotEmpty(ext)) {
			b.append('.');
			b.append(ext);
		}
		return b.toString();
	}
}
