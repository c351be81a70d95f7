package com.pelmerio.commons.vfs;

import com.pelmerio.commons.util.QuickSort;
import com.pelmerio.commons.vfs.filters.VFSFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Virtual folder
 * 
 *         Objects of this type represent folders in a VFS
 * 
 */
public abstract class VFSFolder extends VFSResource {

	protected VFSFolder(String path) {
		super(path);
	}

	/**
	 * Only the empty path is the root.
	 */
	public boolean isRoot() {
		if(getPath().length()==0) {
			return true;
		}
		return false;
	}
	public boolean isEmpty() throws VFSException {
		return listChildren().isEmpty();
	}

	@Override
	public VFSFolder changeRoot(VFSFolder root, VFSFolder newRoot) throws VFSException {
		return (VFSFolder)super.changeRoot(root,newRoot);
	}
	
	/**
	 * Check if a path is a child of the parent path
	 * @param parentPath
	 * @param path
	 * @return
	 */
	public static boolean isChild(String parentPath, String path) {
		String folderPath = VFS.normalizePath(parentPath);
		String childPath = VFS.normalizePath(path);
		// The separator check keeps "ab" from counting as a child of "a"; every non-empty path is
		// a child of the root "". Equal paths are not children, but any deeper descendant is, so
		// "a/b/c" is a child of "a".
		if(childPath.length()>folderPath.length() && childPath.startsWith(folderPath) && (folderPath.isEmpty() || childPath.charAt(folderPath.length())==VFS.SEPARATOR)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if a path is a child of this folder
	 * @param path
	 * @return
	 */
	public boolean isChild(String path) {
		// Unlike the static form, getPath() is used as is and only the argument is normalized.
		String folderPath = getPath();
		String childPath = VFS.normalizePath(path);
		if(childPath.length()>folderPath.length() && childPath.startsWith(folderPath) && (folderPath.isEmpty() || childPath.charAt(folderPath.length())==VFS.SEPARATOR)) {
			return true;
		}
		return false;
	}

	@Override
  public final boolean isFolder() throws VFSException {
		return true;
	}
	
	@Override
	public final boolean isFile() throws VFSException {
		return false;
	}

	/**
	 * Create this directory.
	 * @throws VFSException
	 */
	public abstract void mkdir() throws VFSException;
	
	/**
	 * Create the directories along the specified path if they do not exist, including the folder itself if needed
	 */
	public void mkdirs() throws VFSException {
		// Ancestors are created top-down by recursion, which stops at the first one that already
		// exists. The root can only be created with mkdir.
		if(!exists()) {
			if(!isRoot()) {
				VFSFolder parent = getParent();
				parent.mkdirs();
				mkdir();				
			} else {
				mkdir();
			}
		}
	}
	
	/*
	 * Delete a directory and all its children
	 */
	@Override
	public void prune() throws VFSException {
		// Children must go first so that delete runs on an empty folder.
		emptyDirectory();
		delete();
	}
	
	/**
	 * Remove all the child elements of a folder. The folder itself is not deleted.
	 * @throws VFSException
	 */
	public void emptyDirectory() throws VFSException {
		// Each subfolder is emptied before its own delete, the same order that prune uses.
		this.list(new FileCallback() {
			@Override
			public void process(VFSResource resource) throws VFSException {
				if(resource instanceof VFSFolder) {
					((VFSFolder)resource).emptyDirectory();
				}
				resource.delete();
			}
		},null,SEARCH_FILES | SEARCH_FOLDERS | SEARCH_RECURSIVE_DEEPFIRST);
	}

	public interface FileCallback {
		public void process(VFSResource resource) throws VFSException;
	}

	/**
	 * Loop over resources
	 * @param callback
	 * @param filter
	 * @param options
	 * @throws VFSException
	 */
	public abstract void list(FileCallback callback, VFSFilter filter, int options) throws VFSException;

	/**
	 * Resource listing API options
	 */
	public static final int SEARCH_RECURSIVE = 0x01;
	/**
	 * These are bit flags to be OR-ed. Recursion modes use the low bits, resource types use 0x10
	 * and 0x20, and the sort flag uses 0x100.
	 */
	public static final int SEARCH_RECURSIVE_DEEPFIRST = 0x02;
	public static final int SEARCH_FILES = 0x10;
	public static final int SEARCH_FOLDERS = 0x20;
	public static final int SEARCH_ALL = SEARCH_FILES | SEARCH_FOLDERS;
	
	/**
	 * Sort flag. If set, the list will be sorted based on the path.  
	 */
	public static final int SEARCH_SORT = 0x100;

	/**
	 * Get the list of all children (files and folder) that pass the filter
	 * @param filter
	 * @param options
	 * @return
	 * @throws VFSException
	 */
	public List<VFSResource> list(VFSFilter filter, final int options) throws VFSException {
		ArrayList<VFSResource> result = new ArrayList<VFSResource>();
		list(new FileCallback() {
			@Override
			public void process(VFSResource resource) {
				result.add(resource);
			}
		},filter,options);
		// Sorting is a plain String comparison of paths. "a-b" and "a.txt" sort before "a/b"
		// because '-' and '.' come before '/'.
		if((options&SEARCH_SORT)!=0) {
			new QuickSort.JavaList(result) {
				@Override
        public int compare(Object o1, Object o2) {
					return ((VFSResource)o1).getPath().compareTo(((VFSResource)o2).getPath());
        }
			}.sort();
		}
		return result;		
	}

	/**
	 * Get the list of all children (files and folder) matching the options
	 * @param options
	 * @return
	 * @throws VFSException
	 */
	public List<VFSResource> list(int options) throws VFSException {
		return list(null,options);		
	}

	public List<VFSResource> listChildren() throws VFSException {
		return list(null,SEARCH_ALL);		
	}
	public List<VFSResource> listChildren(boolean recursive) throws VFSException {
		return list(null,SEARCH_ALL | (recursive ? SEARCH_RECURSIVE : 0));		
	}
	public List<VFSResource> listChildren(VFSFilter filter) throws VFSException {
		return list(filter,SEARCH_ALL);		
	}
	public List<VFSResource> listChildren(VFSFilter filter,boolean recursive) throws VFSException {
		return list(filter,SEARCH_ALL | (recursive ? SEARCH_RECURSIVE : 0));		
	}

	public List<VFSFile> listFiles() throws VFSException {
		// This unchecked cast holds only as long as the SEARCH_FILES listing yields files alone.
		// The same applies to the folder casts below.
		return (List)list(null,SEARCH_FILES);		
	}
	public List<VFSFile> listFiles(VFSFilter filter) throws VFSException {
		return (List)list(filter,SEARCH_FILES);		
	}

	public List<VFSFile> listFiles(boolean recursive) throws VFSException {
		return (List)list(null,SEARCH_FILES | (recursive ? SEARCH_RECURSIVE : 0));		
	}
	public List<VFSFile> listFiles(VFSFilter filter,boolean recursive) throws VFSException {
		return (List)list(filter,SEARCH_FILES | (recursive ? SEARCH_RECURSIVE : 0));		
	}
	
	public List<VFSFolder> listFolders() throws VFSException {
		return (List)list(null,SEARCH_FOLDERS);		
	}
	public List<VFSFolder> listFolders(boolean recursive) throws VFSException {
		return (List)list(null,SEARCH_FOLDERS | (recursive ? SEARCH_RECURSIVE : 0));		
	}
	public List<VFSFolder> listFolders(VFSFilter filter) throws VFSException {
		return (List)list(filter,SEARCH_FOLDERS);		
	}
	public List<VFSFolder> listFolders(VFSFilter filter, boolean recursive) throws VFSException {
		return (List)list(filter,SEARCH_FOLDERS | (recursive ? SEARCH_RECURSIVE : 0));		
	}

	
	/**
	 * Get a file handle from a path relative to this folder
	 * @param path
	 * @return
	 */
	public VFSFile getFile(String path) throws VFSException {
		// The argument is normalized, so "/x" still resolves under this folder and not under the
		// VFS root.
		String fullPath = VFS.concatPath(getPath(), path);
		return getVFS().getFile(fullPath);
	}

	/**
	 * Get a folder handle from a path relative to this folder
	 * @param path
	 * @return
	 */
	public VFSFolder getFolder(String path) throws VFSException {
		String fullPath = VFS.concatPath(getPath(), path);
		return getVFS().getFolder(fullPath);
	}
}
