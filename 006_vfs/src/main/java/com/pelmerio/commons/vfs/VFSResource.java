package com.pelmerio.commons.vfs;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.log.Logger;

/**
 * Base class for a VFS resource (files and folders)
 */
public abstract class VFSResource {

	protected static Logger log = CommonsLogger.VFS;

	/**
	 * Normalized resource path
	 */
	private String path;
	
	protected VFSResource(String path) {
		// The path is normalized once here. equals, hashCode and getName all rely on that.
		this.path = VFS.normalizePath(path);
	}

	@Override
	public boolean equals(Object o) {
		if(o==this)	return true;
		// The classes must match exactly. A file and a folder with the same path are not equal,
		// and neither are a memory handle and a disk handle.
		if(o==null || o.getClass()!=this.getClass())	return false;
		return ((VFSResource)o).getPath().equals(this.getPath());
	}
	
	@Override
	public int hashCode() {
		return getPath().hashCode();
	}
	
	@Override
	public String toString() {
		return getPath();
	}
	
	public abstract VFS getVFS();
	
	public String getPath() {
		return path;
	}

	public String getParentPath() {
		return VFS.getParentPath(path);
	}
	
	/**
	 * Fetches the parent folder of this resource.<br>
	 * 
	 * @return the parent folder or null if this resource has no parent (=this resource is the vfs root).
	 */
	public VFSFolder getParent() throws VFSException{
		String parentPath = getParentPath();
		// A null parent path marks the VFS root.
		if(parentPath==null)	return null;
		
		return getVFS().getFolder(parentPath);
	}

	/**
	 * Returns the resource name, e.g. <code>"file.txt"</code> for a path "/dx/public/file.txt".
	 */
	public String getName() {
		int pos = path.lastIndexOf('/');
		// A slash at index 0 is not treated as a separator. "/dx/public/file.txt" gives
		// "file.txt", but "/file.txt" is returned whole.
		if(pos>0) {
			return path.substring(pos+1);
		}
		return path;
	}

	/**
	 * Returns the file extension, or <code>null</code> if there is none.
	 */
	public String getExtension() {
		String name = getName();
		int pos = name.lastIndexOf('.');
		// A dot at index 0 does not start an extension. ".project" gives null, and "a.tar.gz"
		// gives "gz".
		if(pos>0) {
			return name.substring(pos+1);
		}
		return null;
	}

	/**
	 * Returns the resource name without its extension, e.g. <code>"file"</code> for a path "/dx/public/file.txt".
	 */
	public String getNameWithoutExtension() {
		String name = getName();
		int pos = name.lastIndexOf('.');
		// As with getExtension, ".project" is returned unchanged.
		if(pos>0) {
			return name.substring(0,pos);
		}
		return name;
	}

	/**
	 * Returns the resource path relative to the provided VFS folder
	 */
	public String getRelativePath(VFSFolder root) throws VFSException {
		if(root.isRoot()) return getPath();
		// Precondition: this resource lies under root. The +1 skips the separator, so root "/a/b"
		// and path "/a/b/c.txt" give "c.txt".
		return getPath().substring(root.getPath().length()+1);
	}

	/**
	 * Remaps the current resource relatively to the provided <code>newRoot</code> folder (from the root which is the part of the resource path relative to the current <code>root</code> folder).
	 * <pre>getPath = "/datalocal/sala/base/file.txt", root = "/datalocal/sala/base" and newRoot = "/data/cfg" ==> "/data/cfg/file.txt"</pre>
	 * @param root The old root
	 * @param newRoot The new root
	 * @see {@link VFS#concatPath(String, String)}
	 */
	public VFSResource changeRoot(VFSFolder root, VFSFolder newRoot) throws VFSException {
		String rel = getRelativePath(root);
		String newPath = VFS.concatPath(newRoot.getPath(), rel);
		// The new resource has the same kind, file or folder, as this one.
		if(this instanceof VFSFile) {
			return getVFS().getFile(newPath);
		}
		if(this instanceof VFSFolder) {
			return getVFS().getFolder(newPath);
		}
		throw new VFSException(null, "Unknown resource class {0}",getClass());		
	}
	
	public void prune() throws VFSException {
		delete();
	}
	
	/**
	 * Final, so every deletion is logged the same way. Subclasses override _delete instead.
	 */
	public final boolean delete() throws VFSException {
		if(log.isDebugEnabled()){
			log.d("Deleting VFS resource: {0}",getPath());
		}
		return _delete();
	}
	
	/**
	 * Implemented by (@link VFSResource} implementations.<br>
	 * This method is called by {@link #delete()}.
	 */
	protected abstract boolean _delete() throws VFSException;
	
	public abstract boolean exists() throws VFSException;

	public abstract boolean isFolder() throws VFSException;

	public abstract boolean isFile() throws VFSException;

	public abstract boolean isDerived() throws VFSException;

	public abstract void setDerived(boolean derived) throws VFSException;

	public abstract long getLastModDate() throws VFSException;

	public abstract void setLastModDate(long date) throws VFSException;

	public abstract boolean rename(VFSResource newResource) throws VFSException;

}
