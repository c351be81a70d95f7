package com.pelmerio.commons.vfs;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;

/**
 * Base Virtual File System namespace
 * 
 *         This class gives access to the files and folders of the file system.
 *         Contents are not read from or written to here. For that use
 *         {@link VFSFile}.
 * 
 */
public abstract class VFS {
	
	protected static Logger log = CommonsLogger.VFS;
	
	public static final char SEPARATOR				  = '/';
	public static final String SEPARATOR_STRING   = "/";
	
	/**
	 * Default constructor
	 */
	public VFS() {
	}
	
	/**
	 * This should print the type of the VFS and the sub path if any.
	 */
 @Override
	public abstract String toString();

  /*******************************************************************************
	 * Instance members
	 *******************************************************************************/
	
	/**
	 * Get the VFSFolder for this VFS
	 * @return
	 */
	public VFSFolder getRoot() {
		// The root is the empty path, which is what normalizePath gives for null, "" or "/".
		return getFolder("");
	}
	
	/**
	 * Say if the root folder of this VFS exists. 
	 * @return
	 * @throws VFSException
	 */
	public boolean exists() throws VFSException {
		return getRoot().exists();
	}
	
	/**
	 * Create the root directory of this VFS.
	 */
	public void mkdirs() throws VFSException {
		getRoot().mkdirs();
	}
	
	/**
	 * Create a VFS from this one, rebasing at the specified path.
	 * This forms a sub-tree which can be manipulated independently from the original
	 * @param path
	 */
	public abstract VFS getRelativeVFS(String path);
	
	/**
	 * Get a VFSFile representing the path, file may or may not exist.
	 * @return
	 */
	public abstract VFSFile getFile(String path);
	public abstract VFSFolder getFolder(String path);

	/**
	 * Get a file or folder.
	 * @param path
	 * @return
	 */
	public VFSResource getResource(String path) {
		// The folder is probed first, so a path that exists as both a folder and a file is
		// returned as the folder. Any exception from either probe counts as "not found", and null
		// means neither exists.
		try {
			VFSFolder folder = getFolder(path);
			if(folder.exists()) {
				return folder;				
			}
		} catch(Exception ex) {
		}
		try {
			VFSFile file = getFile(path);
			if(file.exists()) {
				return file;				
			}
		} catch(Exception ex) {
		}
		return null;
	}
	
	// ----------------------------------------------------------------
	// Notifications

	/**
	 * A series of file manipulations is about to start
	 */
	public void startChanges() {
		// Do nothing, per default VFS-implementation
	}

	/**
	 * A series of file manipulations has ended
	 */
	public void stopChanges() {
		// Do nothing, per default VFS-implementation
	}
	
	// ----------------------------------------------------------------
	// Utility functions

	/** 
	 * Get the parent path
	 */
	public static String getParentPath(String path) {
		// A null or empty path has no parent. A path with no separator has the root "" as its
		// parent, and "a/b/c" gives "a/b".
		if(StringUtil.isEmpty(path)) {
			return null;
		}
		int pos = path.lastIndexOf(SEPARATOR);
		if(pos<0) {
			return "";
		} else {
			return path.substring(0,pos);			
		}
	}
	
	/**
	 * Normalizes the specified path by removing the leading and trailing /.
	 * A null path is returned as an empty string.
	 */
	public static String normalizePath(String path) {
		if(path==null) {
			return "";
		}
		
		//
		// Trim the path: remove starting and trailing /
		// But keep the input path unchanged it already standard
		//
		int start      = 0;
		int end        = path.length();
		// Only leading and trailing separators go; inner ones stay. "//a/b/" becomes "a/b" and
		// "///" becomes "".
		while(start<end) {
			if(path.charAt(start)!=SEPARATOR) {
				break;
			}
			start++;
		}
		while(end>start) {
			if(path.charAt(end-1)!=SEPARATOR) {
				break;
			}
			end--;
		}
		// The substring is taken only when something was trimmed, so an already normal path is
		// returned as the same instance.
		if(start>0 || end<path.length()) {
			path = path.substring(start, end);
		}
		
		return path;
	}
	
	/**
	 * Concatenate two paths
	 */
	public static String concatPath(String path1, String path2) {
		// Both sides are normalized first, so ("/a/", "b/") gives "a/b". An empty side is dropped,
		// which avoids a stray separator.
		path1 = normalizePath(path1);
		path2 = normalizePath(path2);
		if(path1.length()>0) {
			if(path2.length()>0) {
				return path1 + SEPARATOR + path2;
			} else {
				return path1;
			}
		} else {
			if(path2.length()>0) {
				return path2;
			} else {
				return "";
			}
		}
	}
}
