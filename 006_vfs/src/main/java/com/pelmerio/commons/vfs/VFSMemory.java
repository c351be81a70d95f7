/*
 * Keeps the paths chosen by isMemory in a map from path to MemoryFile entries, and sends every
 * other path to the disk-backed parent class. getFile and getFolder build a new handle on each
 * call, and a handle holds only its path. All state lives in the owning VFS's memoryFiles map, so
 * two handles for the same path see the same entry. A new file or folder is created only when its
 * parent exists, and that parent may be a memory entry or a disk one, depending on isMemory.
 */
package com.pelmerio.commons.vfs;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.io.NullInputStream;
import com.pelmerio.commons.vfs.filters.VFSFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract VFS based on {@link VFSJavaFile} where some resources are kept in memory instead of on disk.<p>
 * Subclasses implement {@link #isMemory(String)} to select the paths that are held in memory.
 */
public abstract class VFSMemory extends VFSJavaFile {
	
	protected static class JavaMemoryFile extends JavaFile {
		protected JavaMemoryFile(VFSMemory vfs, String path) {
			super(vfs, path);
		}
		
		@Override
		public VFSMemory getVFS() {
			return (VFSMemory)super.getVFS();
		}
		
		@Override
		public File getFile() {
			// There is no disk file behind a memory path, so callers that need a java.io.File must
			// check for a memory handle first.
			throw new IllegalStateException("The file is in-memory!");
		}
		
		@Override
		public long fileLength() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			// A missing entry and an entry whose content was never set both report a length of 0.
			return f!=null && f.content!=null ? f.content.length() : 0;
		}
		
		@Override
		public boolean exists() {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			return f!=null;
		}

		@Override
		protected boolean _delete() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				// The entry is removed whether it is a file or a folder, because only the folder
				// handle checks for children.
				getVFS().memoryFiles.remove(getPath());
				return true;
			}
			return false;
		}

		@Override
		public boolean isDerived() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				return f.derived;
			}
			return false;
		}

		@Override
		public void setDerived(boolean derived) throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				f.derived = derived;
			}
		}

		@Override
		public long getLastModDate() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				return f.lastModdate;
			}
			return 0;
		}

		@Override
		public void setLastModDate(long date) throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				f.lastModdate = date;
			}
		}
		
		@Override
		protected InputStream _getContents() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null && f.content != null) {
				return f.content.getInputStream();				
			}
			// A missing entry or empty content gives an empty stream instead of null, so callers
			// can always read.
			return new NullInputStream();
		}
		@Override
		protected void _setContents(InputStream content) throws VFSException {
			// If the file exists, we can set the content
			MemoryFile f = getVFS().getMemoryFile(getPath());
			// An existing folder entry at this path blocks writing, while an existing file entry
			// is reused and its content is replaced.
			if(f!=null && f.folder) {
				throw new VFSException(null,"Cannot set content to a folder {0}",getPath());
			}
			
			// Otherwise we can only create it if the parent directory exists
			if(f==null) {
				// The parent is resolved through getFile, so a memory parent counts as existing
				// whenever a map entry exists for it, even if that entry is a file.
				VFSFile p = getVFS().getFile(getParentPath());
				if(!p.exists()) {
					throw new VFSException(null,"Parent folder does not exist for file {0}",getPath());
				}
				f = new MemoryFile(false);
				getVFS().memoryFiles.put(getPath(), f);
			}
			
			// The whole stream is read into a new buffer, and the old content is replaced only
			// after the copy succeeds.
			ByteBlockBuffer bf = new ByteBlockBuffer();
			try {
				bf.copyFrom(content);
			} catch (IOException e) {
				throw new VFSException(e, "Error while copying data");
			}
			f.content = bf;
		}
	}
	
	protected static class JavaMemoryFolder extends JavaFolder {
		protected JavaMemoryFolder(VFSMemory vfs, String path) {
			super(vfs, path);
		}
		
		@Override
		public VFSMemory getVFS() {
			return (VFSMemory)super.getVFS();
		}
		
		@Override
		public File getFile() {
			throw new IllegalStateException("The file is in-memory!");
		}
		
		@Override
		public boolean exists() {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			return f!=null;
		}
		
		@Override
		public void mkdir() throws VFSException {
			// Calling mkdir on a folder that already exists does nothing, but a file entry at the
			// same path makes it fail.
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				if(!f.folder) {
					throw new VFSException(null,"Cannot create directory {0} because a file already exists",getPath());
				}
				return;
			}
			
			VFSFile p = getVFS().getFile(getParentPath());
			if(!p.exists()) {
				throw new VFSException(null,"Parent folder does not exist for folder {0}",getPath());
			}
			
			MemoryFile nf = new MemoryFile(true);
			getVFS().memoryFiles.put(getPath(), nf);
		}
		
		@Override
		public void mkdirs() throws VFSException {
			_mkdirs(this);
		}
		/**
		 * Missing ancestors are created from the top down, and the root is never created. For
		 * example, for /a/b/c with nothing present, the recursion reaches /a, then calls mkdir for
		 * /a, /a/b and /a/b/c in that order. Each ancestor may be a disk folder, because getParent
		 * goes through getFolder.
		 */
		public void _mkdirs(final VFSFolder f) throws VFSException {
			if(!f.isRoot()) {
				VFSFolder p = f.getParent();
				if(!p.exists()) {
					_mkdirs(p);
				}
				f.mkdir();
			}
		}

		@Override
		protected boolean _delete() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				// Deletion does not cascade. Any other stored path under this folder blocks it.
				for(String path : getVFS().memoryFiles.keySet()) {
					if(!path.equals(getPath()) && PathUtil.startsWithPath(path, getPath(), '/')) {
						throw new VFSException(null,"Folder {0} cannot be deleted because it is not empty",getPath());
					}
				}
				getVFS().memoryFiles.remove(getPath());
				return true;
			}
			return false;
		}

		@Override
		public boolean isDerived() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				return f.derived;
			}
			return false;
		}

		@Override
		public void setDerived(boolean derived) throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				f.derived = derived;
			}
		}

		@Override
		public long getLastModDate() throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				return f.lastModdate;
			}
			return 0;
		}

		@Override
		public void setLastModDate(long date) throws VFSException {
			MemoryFile f = getVFS().getMemoryFile(getPath());
			if(f!=null) {
				f.lastModdate = date;
			}
		}
		
		@Override
		protected void findFiles(FileCallback callback, JavaFolder root, VFSFilter filter, int options) throws VFSException {
			String folderPath = root.getPath();
			// The loop runs over a copy of the map, so the callback may add or remove entries
			// without breaking the iteration.
			for(Map.Entry<String, MemoryFile> e : new HashMap<String,MemoryFile>(getVFS().memoryFiles).entrySet()) {
				String path = e.getKey();
				// Only map entries are listed here, and no disk files are included.
				if(path.length()>folderPath.length() && path.startsWith(folderPath)) {
					// Only first level children are processed
					if(path.charAt(folderPath.length())=='/' && path.indexOf('/',folderPath.length()+1)<0) {
						MemoryFile mf = e.getValue();
						boolean isDirectory = mf.folder;
						boolean isFile = !mf.folder;
						processFile(callback, filter, options, path, isFile, isDirectory);
					}
				}
			}
		}
	}

	/**
	 * The map is keyed by normalized resource paths and shared by every memory handle of this VFS.
	 */
	private Map<String,MemoryFile> memoryFiles = new HashMap<String,MemoryFile>();
	
	public VFSMemory(File vfsRoot) {
		super(vfsRoot);
	}

	/**
	 * This must give the same answer for a path every time, or one path could resolve to a disk
	 * handle on one call and a memory handle on another.
	 */
	protected abstract boolean isMemory(String path);

	/**
	 * Every memory entry is dropped, so handles created earlier stay usable but report that they
	 * no longer exist.
	 */
	public void clearInMemoryFiles() throws VFSException {
		memoryFiles.clear();
	}
	
	@Override
	public JavaFile getFile(String path) {
		if(isMemory(path)) {
			return new JavaMemoryFile(this, path);
		}
		return super.getFile(path);
	}
	
	@Override
	public JavaFolder getFolder(String path) {
		if(isMemory(path)) {
			return new JavaMemoryFolder(this,path);
		}
		return super.getFolder(path);
	}
	
	protected static class MemoryFile {
		boolean folder;
		long lastModdate;
		boolean derived;
		ByteBuffer content;
		/**
		 * The modification date starts at creation time, and content stays null until a file's
		 * content is set, and is always null for folders.
		 */
		MemoryFile(boolean folder) {
			this.folder = folder;
			this.lastModdate = System.currentTimeMillis();
		}
	}
	
	private MemoryFile getMemoryFile(String path) {
		return memoryFiles.get(path);
	}
	
}
