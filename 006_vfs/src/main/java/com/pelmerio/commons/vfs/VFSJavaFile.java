package com.pelmerio.commons.vfs;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.vfs.filters.VFSFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * VFS interface on top of the Java File VFS.
 * 
 * <p>The interface {@link JavaResource} also allows to get the {@link File} from a {@link VFSResource}.</p>
 */
public class VFSJavaFile extends VFS {
	
	/**
	 * {@link VFSFile} file on top of a {@link File}.
	 */
	public static class JavaFile extends VFSFile implements JavaResource {
		private VFSJavaFile vfs;
		private File file;
		
		protected JavaFile(VFSJavaFile vfs, String path) {
			super(path);
			this.vfs = vfs;
		}
		protected JavaFile(VFSJavaFile vfs,File file, String path) {
			super(path);
			this.vfs = vfs;
			this.file = file;
		}
		
		@Override
		public File getFile() {
			if(file==null) {
				file = vfs.createJavaFile(getPath());
			}
			return file;
		}
		@Override
		public VFSJavaFile getVFS() {
			return vfs;
		}
		
		@Override
		public long fileLength() throws VFSException {
			return getFile().length();
		}
	
		@Override
		public boolean exists() {
			return getFile().exists();
		}
		@Override
		protected boolean _delete() throws VFSException {
			return getFile().delete();
		}
		@Override
		public boolean isDerived() throws VFSException {
			return false;
		}
		@Override
		public void setDerived(boolean derived) throws VFSException {
		}
		@Override
		public long getLastModDate() throws VFSException {
			return getFile().lastModified();
		}
		@Override
		public void setLastModDate(long date) throws VFSException {
			getFile().setLastModified(date);
		}
		@Override
		public boolean rename(VFSResource newResource) throws VFSException {
			// TODO protect against VFS
			File dest = ((JavaResource)newResource).getFile();
			return getFile().renameTo(dest);
		}
		@Override
		protected InputStream _getContents() throws VFSException {
			try {
				return new BufferedInputStream(new FileInputStream(getFile()));
			} catch(IOException ex) {
				throw new VFSException(ex,"Error while reading to a FileInputStream");
			}
		}
		@Override
		protected void _setContents(InputStream content) throws VFSException {
			try {
				// FileOutputStream truncates an existing file before writing. The content stream
				// is not closed here.
				OutputStream os = new FileOutputStream(getFile());
				try {
					StreamUtil.copyStream(content, os);
				} finally {
					StreamUtil.close(os);
				}
			} catch(IOException ex) {
				throw new VFSException(ex,"Error while write to a FileOutputStream");
			}
		}
	}
	
	/**
	 * {@link VFSFolder} folder on top of a {@link File}.
	 */
	public static class JavaFolder extends VFSFolder implements JavaResource {
		private VFSJavaFile vfs;
		private File folder;

		protected JavaFolder(VFSJavaFile vfs, String path) {
			super(path);
			this.vfs = vfs;
		}
		protected JavaFolder(VFSJavaFile vfs, File folder, String path) {
			super(path);
			this.vfs = vfs;
			this.folder = folder;
		}
		
		@Override
		public File getFile() {
			if(folder==null) {
				folder = vfs.createJavaFile(getPath());
			}
			return folder;
		}
		@Override
		public VFSJavaFile getVFS() {
			return vfs;
		}
		
		@Override
		public boolean exists() {
			return getFile().exists();
		}
		@Override
		public void mkdir() throws VFSException {
			getFile().mkdir();
		}
		@Override
		public void mkdirs() throws VFSException {
			getFile().mkdirs();
		}
		@Override
		protected boolean _delete() throws VFSException {
			return getFile().delete();
		}
		@Override
		public boolean isDerived() throws VFSException {
			return false;
		}
		@Override
		public void setDerived(boolean derived) throws VFSException {
		}
		@Override
		public long getLastModDate() throws VFSException {
			return getFile().lastModified();
		}
		@Override
		public void setLastModDate(long date) throws VFSException {
			getFile().setLastModified(date);
		}
		@Override
		public boolean rename(VFSResource newResource) throws VFSException {
			// TODO protect against VFS
			File dest = ((JavaResource)newResource).getFile();
			return getFile().renameTo(dest);
		}
	
		@Override
		public void list(FileCallback callback, VFSFilter filter, int options) throws VFSException {
			findFiles(callback, this, filter, options);
		}
		
		protected void findFiles(FileCallback callback, JavaFolder root, VFSFilter filter, int options) throws VFSException {
			// listFiles() returns null when the folder does not exist or cannot be read, which
			// yields no entries.
			File files[] = root.getFile().listFiles();
			if(files!=null) {
				String folderPath = root.getPath();
				for(int i=0; i<files.length; i++) {
					File file = files[i];
					boolean isDirectory = file.isDirectory();
					boolean isFile = file.isFile();
					// The root has an empty path, so its children get bare names like "a" rather
					// than "/a".
					String path = StringUtil.isEmpty(folderPath) ? file.getName() : folderPath + "/" + file.getName();
					processFile(callback, filter, options, path, isFile, isDirectory);
				}
			}
		}
		
		protected void processFile(FileCallback callback, VFSFilter filter, int options, String path, boolean isFile, boolean isDirectory) throws VFSException {
			if(isFile) {
				// Files reach the callback only when bit 0x10 is set in options.
				if((options & SEARCH_FILES)!=0) {
					JavaFile vf = getVFS().getFile(path);
					if((filter==null) || filter.accept(vf)) {
						callback.process(vf);
					}
				}
			} else {
				if(isDirectory) {
					JavaFolder vf = getVFS().getFolder(path);
					// A folder the filter rejects is neither reported nor descended into. An entry
					// that is neither a file nor a directory is skipped.
					if((filter==null) || filter.accept(vf)) {
						// Depending on the options, the folder content is processed before and/or after the folder itself
						if((options & SEARCH_RECURSIVE_DEEPFIRST)!=0) {
							findFiles(callback, vf, filter, options);
						}
						if((options & SEARCH_FOLDERS)!=0) {
							callback.process(vf);
						}
						if((options & SEARCH_RECURSIVE)!=0) {
							findFiles(callback, vf, filter, options);
						}
					}
				}
			}
		}
	}
	
	/**
	 * VFS resources on top of a Java File.
	 */
	public interface JavaResource {
		/**
		 * Returns the associated {@link File}.
		 */
		File getFile();
	}
	
	/**
	 * Transforms a native path name to a VFS pathname.
	 * 
	 * <p>The only state is to replace the native separator by '/'</p> 
	 */
	public static String nativeToVfs(String path) {
		// Example: on Windows "a\\b" becomes "a/b". Where the separator is already '/', the path
		// is unchanged.
		return StringUtil.replace(path,File.separatorChar,'/');
	}

	/**
	 * Transforms a VFS pathname to a native path name.
	 * 
	 * @param path the VFS path to convert 
	 * @return a path with native separators
	 */
	public static String vfsToNative(String path) {
		return StringUtil.replace(path,'/',File.separatorChar);
	}
	
	/**
	 * Contains the java folder root of our VFS.
	 */
	private File javaRoot;
	
	/**
	 * Constructor with an hard coded root
	 */
	public VFSJavaFile(File javaRoot) {
		this.javaRoot = javaRoot;
	}
	
	/**
	 * Displays usefull VFS information: the Java root.
	 */
	@Override
	public String toString() {
		return javaRoot.getPath();
	}
	
	/**
	 * Returns the Java root of the VFS.
	 */
	public File getJavaRoot() {
		return javaRoot;
	}
	
	public File getJavaFile(VFSResource res) throws VFSException {
		if(res instanceof JavaFile) {
			return ((JavaFile)res).getFile();
		}
		if(res instanceof JavaFolder) {
			return ((JavaFolder)res).getFile();
		}
		// Only resources created by this VFS type map to a java.io.File.
		throw new VFSException(null,"VFS File {0} is not located in the file system",res);
	}
	
	@Override
	public VFS getRelativeVFS(String path) {
		// A null or empty path returns this same instance rather than a new VFS.
		if(StringUtil.isNotEmpty(path)) {
			File relativeRoot = new File(javaRoot,path);
			return new VFSJavaFile(relativeRoot);
		}
		return this;
	}
	@Override
	public JavaFile getFile(String path) {
		return new JavaFile(this,path);
	}
	@Override
	public JavaFolder getFolder(String path) {
		return new JavaFolder(this,path);
	}
	@Override
	public VFSResource getResource(String path) {
		File f = createJavaFile(path);
		if(f.exists()) {
			if(f.isFile()) {
				return new JavaFile(this,f,path);
			}
			if(f.isDirectory()) {
				return new JavaFolder(this,f,path);
			}
		}
		return null;
	}
	protected File createJavaFile(String path) {
		return new File(getJavaRoot(),vfsToNative(path));
	}
}
