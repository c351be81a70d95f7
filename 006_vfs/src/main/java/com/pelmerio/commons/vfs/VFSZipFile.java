/*
 * Exposes the entries of a zip archive as a read-only virtual file system. The constructor scans
 * the archive once, recording each non-directory entry in a file set and its ancestor folder paths
 * in a folder set; existence checks and listings then work from these sets instead of rescanning
 * the archive. Views made by getRelativeVFS reach the root instance's archive and sets through the
 * parent chain and only add a prefix to the paths they are given. The inner FileZip and FolderZip
 * resources throw a VFSException on every write, while reads go to the shared ZipFile.
 */
package com.pelmerio.commons.vfs;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.vfs.filters.VFSFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * VFS structure of a zip file.
 * 
 */
public class VFSZipFile extends VFS {
	/**
	 * Null on the instance opened from a file; set on views from getRelativeVFS, whose getters
	 * delegate up this chain to the root.
	 */
	private VFSZipFile parent;
	/**
	 * Joined before each path passed to getFile or getFolder; only the private constructor assigns
	 * it, so it stays null on the root.
	 */
	private String basePath;
	private File _file;
	private ZipFile _zipFile; 
	/**
	 * Filled only from the parents of file entries, so a directory entry with no files under it
	 * never appears here.
	 */
	private Set<String> _folders = new HashSet<String>(); // list of folders. ex: xxx/yyy/zzz
	private Set<String> _files = new HashSet<String>(); 

	/**
	 * Reference the file.
	 * <p>
	 * The file may not exists.
	 * </p>
	 * @param file
	 */
	public VFSZipFile(File file) {
		_file = file;
		// A missing file leaves _zipFile null and both sets empty, so exists() returns false and
		// every lookup finds nothing.
		if(file.exists()) {
			try {
				_zipFile = new ZipFile(file);
				Enumeration<? extends ZipEntry> entries = _zipFile.entries();
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if(!entry.isDirectory()) {
						String path = entry.getName();
						// The set stores the normalized name, while addParentDirectory receives
						// the raw entry name.
						_files.add(normalizePath(path));
						addParentDirectory(path);
					}
				}
				
			} catch(Exception ex) {
				// The failure is only logged and the instance is still built; if the ZipFile
				// opened, exists() is true and the sets hold the entries read before the error.
				Platform.log(ex);
			}
		}
	}
	
	/**
	 * Recurses before adding, so ancestors enter the set before the parent itself; recursion stops
	 * at an ancestor already present, whose own ancestors were added with it, or at an empty
	 * parent path.
	 */
	private void addParentDirectory(String path) throws IOException {
		String parentPath = getParentPath(path);
		if(parentPath.length()>0 && !_folders.contains(parentPath)) {
			addParentDirectory(parentPath);
			_folders.add(parentPath);
		}
	}

	/**
	 * Private constructor
	 * @param parent
	 * @param basePath
	 */
	private VFSZipFile(VFSZipFile parent, String basePath) {
		this.parent = parent;
		// Joining with the parent's base path lets nested relative views accumulate their
		// prefixes.
		this.basePath = VFS.concatPath(parent.basePath, basePath);
	}
	public VFSZipFile getParent() {
		return parent;
	}
	public File getFile() {
		return parent!=null ? parent.getFile() : _file;
	}
	public ZipFile getZipFile() {
		return parent!=null ? parent.getZipFile() : _zipFile;
	}
	public Set<String> getFiles() {
		return parent!=null ? parent.getFiles() : _files;
	}
	public Set<String> getFolders() {
		return parent!=null ? parent.getFolders() : _folders;
	}
	public void close() {
		// Only the root releases the archive; closing a relative view does nothing, leaving the
		// shared ZipFile open.
		if(parent==null && _zipFile!=null) {
			try {
				_zipFile.close();
			} catch (IOException e) {
			}
			_zipFile=null;
		}
	}

	@Override
	public boolean exists() throws VFSException {
		return parent!=null ? parent.exists() : (_zipFile!=null);
	}

	/**
	 * The Zip VFS is read/only.
	 * Returns the exception to throw when a write operation must be prevented.  
	 * @return
	 * @throws VFSException
	 */
	private VFSException readonlyException() throws VFSException {
		return new VFSException(null,"The Zip VFS is readonly");
	}
	@Override
	public void mkdirs() throws VFSException {
	}

	@Override
	public String toString() {
		// For example, a view with base path "docs" prints as the archive's path followed by
		// ":docs".
		if(StringUtil.isNotEmpty(basePath)) {
			return getFile().getPath()+":"+basePath; 
		}
		return getFile().getPath();
	}


	@Override
	public VFSZipFile getRelativeVFS(String path) {
		// A null or empty path gives back this instance rather than a new view.
		if(StringUtil.isNotEmpty(path)) {
			return new VFSZipFile(this,path);
		}
		return this;
	}

	////////////////////////////////////////////////////////////////////////
	// VFSResource
	////////////////////////////////////////////////////////////////////////   
	/**
	 * Returns the root folder.
	 */
	@Override
	public FolderZip getRoot() {
		return (FolderZip)super.getRoot();
	}

	/**
	 * Return a file at the path.
	 * @param path
	 * @return
	 */
	@Override
	public FileZip getFile(String path) {
		// Migrate the path
		String absolutePath = concatPath(basePath,path);
		// The absolute path drives set and entry lookups, while the path as given becomes the
		// resource's own path.
		return new FileZip(absolutePath, path);
	}

	/**
	 * Return a folder at the path.
	 * @param path
	 * @return
	 */
	@Override
	public FolderZip getFolder(String path) {
		// Migrate the path
		String absolutePath = concatPath(basePath,path);
		return new FolderZip(absolutePath, path);
	}

	
	////////////////////////////////////////////////////////////////////////
	// VFSFile
	////////////////////////////////////////////////////////////////////////   
	public class FileZip extends VFSFile {
		private String absolutePath;
		private ZipEntry entry;
		
		FileZip(String absolutePath, String path) {
			super(path);
			this.absolutePath = absolutePath;
			// The entry is looked up only for a known file; otherwise it stays null, so length and
			// date read 0 and _getContents throws.
			if(getFiles().contains(absolutePath)) {
				entry = getZipFile().getEntry(absolutePath);
			}
		}
		public String getAbsolutePath() {
			return absolutePath;
		}
		public ZipEntry getEntry() {
			return entry;
		}

		@Override
		public VFSZipFile getVFS() {
			return VFSZipFile.this;
		}
		
		@Override
		public long fileLength() throws VFSException {
			// ZipEntry reports -1 when the size is unknown; a missing file reports 0, as on disk.
			return entry!=null ? entry.getSize() : 0;
		}
		@Override
		public boolean exists() {
			return getFiles().contains(absolutePath);
		}

		@Override
		protected boolean _delete() throws VFSException {
			throw readonlyException();
		}

		@Override
		public boolean isDerived() throws VFSException {
			return false;
		}
		@Override
		public void setDerived(boolean derived) throws VFSException {
			throw readonlyException();
		}

		@Override
		public long getLastModDate() throws VFSException {
			// ZipEntry reports -1 when no time is recorded; a missing file reports 0, as on disk.
			return entry!=null ? entry.getTime() : 0;
		}
		@Override
		public void setLastModDate(long date) throws VFSException {
			throw readonlyException();
		}

		@Override
		public boolean rename(VFSResource newResource) throws VFSException {
			throw readonlyException();
		}

		@Override
		protected InputStream _getContents() throws VFSException {
			if(entry!=null) {
				try {
					// Each call opens a new stream on the shared ZipFile, which the caller must
					// close.
					return getZipFile().getInputStream(entry);
				} catch (Exception e) {
					throw new VFSException(e,"Error while opening file {0}",getPath());
				}
			}
			throw new VFSException(null,"File {0} does not exist",getPath());
		}
		@Override
		protected void _setContents(InputStream content) throws VFSException {
			throw readonlyException();
		}
	}
	
	
	public class FolderZip extends VFSFolder {
		private String absolutePath;

		FolderZip(String absolutePath, String path) {
			super(path);
			this.absolutePath = absolutePath;
		}
		public String getAbsolutePath() {
			return absolutePath;
		}
		@Override
		public VFSZipFile getVFS() {
			return VFSZipFile.this;
		}

		@Override
		public boolean exists() {
			// An empty absolute path is the archive root, which exists even though it is never
			// added to the folder set.
			return (absolutePath.length()==0) || getFolders().contains(absolutePath);
		}
		@Override
		public void mkdir() throws VFSException {
			throw readonlyException();
		}
		@Override
		protected boolean _delete() throws VFSException {
			throw readonlyException();
		}

		@Override
		public boolean isDerived() throws VFSException {
			return false;
		}
		@Override
		public void setDerived(boolean derived) throws VFSException {
			throw readonlyException();
		}

		@Override
		public long getLastModDate() throws VFSException {
			// Folders have no zip entry of their own, so the archive file's on-disk modification
			// time is reported instead.
			return VFSZipFile.this.getFile().lastModified();
		}

		@Override
		public void setLastModDate(long date) throws VFSException {
			throw readonlyException();
		}

		@Override
		public boolean rename(VFSResource newResource) throws VFSException {
			throw readonlyException();
		}

		@Override
		public void list(FileCallback callback, VFSFilter filter, int options) throws VFSException {
			findFiles(callback,this,filter, options);
		}
		private void findFiles(FileCallback callback, FolderZip root, VFSFilter filter, int options) throws VFSException {
			// This prefix is stripped from each matching entry so listed resources get paths
			// relative to this VFS's root folder.
			String vfsAbsolutePath = getRoot().getAbsolutePath();
			if(vfsAbsolutePath.length()>0) {
				vfsAbsolutePath = vfsAbsolutePath+"/";
			}
			String folderAbsolutePath = root.getAbsolutePath();
			// The trailing slash keeps folder "a" from matching "ab/x.txt"; at the root the prefix
			// stays empty and every path matches.
			if(folderAbsolutePath.length()>0) {
				folderAbsolutePath = folderAbsolutePath+"/";
			}

			// First process the files in the folder (option flag 0x10)
			if((options&SEARCH_FILES)!=0) {
				for(String p:getFiles()) {
					if(p.startsWith(folderAbsolutePath)) {
						// ensure this is a direct child
						boolean isDirectChild = p.indexOf('/',folderAbsolutePath.length())<0;
						if(isDirectChild) {
							// The constructor checks the file set again and fetches the zip entry
							// for this path.
							FileZip vf = new FileZip(p,p.substring(vfsAbsolutePath.length()));
							if(filter==null || filter.accept(vf)) {
								callback.process(vf);
							}
						}
					}
				}
			}
			// Then process the folders in the folder
			for(String p:getFolders()) {
				if(p.startsWith(folderAbsolutePath)) {
					// ensure this is a direct child
					boolean isDirectChild = p.indexOf('/',folderAbsolutePath.length())<0;
					if(isDirectChild) {
						FolderZip vf = new FolderZip(p,p.substring(vfsAbsolutePath.length()));
						// A folder the filter rejects is neither processed nor descended into, so
						// its whole subtree is left out.
						if(filter==null || filter.accept(vf)) {
							// 0x02: recurse before the folder itself is processed
							if((options&SEARCH_RECURSIVE_DEEPFIRST)!=0) {
								findFiles(callback,vf,filter, options);
							}
							// 0x20: process the folder
							if((options&SEARCH_FOLDERS)!=0) {
								callback.process(vf);
							}
							// 0x01: recurse after the folder itself is processed
							if((options&SEARCH_RECURSIVE)!=0) {
								findFiles(callback,vf,filter, options);
							}
						}
					}
				}
			}
		}
	}
}
