package com.pelmerio.commons.vfs;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.jsonsmart.ParseException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastStringReader;
import com.pelmerio.commons.util.io.NullOutputStream;
import com.pelmerio.commons.util.io.ReaderInputStream;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.text.SourceCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Virtual file base class
 * 
 *         Objects of this type represent files inside a VFS
 * 
 */
public abstract class VFSFile extends VFSResource {
	
	protected VFSFile(String path) {
		super(path);
	}

	@Override
	public final boolean isFolder() throws VFSException {
		return false;
	}
	@Override
	public final boolean isFile() throws VFSException {
		return true;
	}

	@Override
	public VFSFile changeRoot(VFSFolder root, VFSFolder newRoot) throws VFSException {
		return (VFSFile)super.changeRoot(root,newRoot);
	}

	/**
	 * Returns an instance of this file with a new extension.
	 * The extension is anything that follows the last '.'
	 * in the file name.  If there is no such '.', then the new
	 * extension is just added to the path, separated by
	 * a '.'.  If there is an extension, then the new
	 * extension replaces it.
	 */
	public VFSFile changeExtension(String newExtension) {
		String name = getPath();
		int pos = name.lastIndexOf('.');
		// A leading dot of the name is part of it, so ".profile" becomes ".profile.txt"
		// rather than ".txt". A dot before the last '/' belongs to a folder name.
		if(pos > name.lastIndexOf('/')+1) {
			return getVFS().getFile(name.substring(0,pos) + "." + newExtension);
		} else {
			return getVFS().getFile(name + "." + newExtension);
		}
	}	
	
	/**
	 * Adds a locale to this file, preserving the file name or extension
	 * @param locale
	 * @return
	 */
	public VFSFile addLocale(String locale) {
		return addLocale(locale,null);
	}
	/**
	 * Adds a locale to this file, preserving the file name or extension
	 * @param locale
	 * @param newExtension
	 * @return
	 */
	public VFSFile addLocale(String locale, String newExtension) {
		// A null or empty locale returns this same instance unchanged.
		if(StringUtil.isNotEmpty(locale)) {
			String path = getPath();
			int extPos = path.lastIndexOf('.');
			if(extPos>=0) {
				int namePos = path.lastIndexOf('/');
				// A dot that comes before the last separator belongs to a folder name. "a.b/c"
				// with "fr" gives "a.b/c_fr", and newExtension is ignored here and when there is
				// no dot at all.
				if(namePos>=0 && namePos>=extPos) {
					// Dot is not an extension, it belongs to the directory
					path = path + "_" + locale;
				} else {

					// "page.html" with "fr" gives "page_fr.html". With newExtension "txt" it gives
					// "page_fr.txt".
					if(StringUtil.isNotEmpty(newExtension)) {
						path = path.substring(0,extPos) + "_" + locale + "." + newExtension;						
					} else {
						path = path.substring(0,extPos) + "_" + locale + path.substring(extPos);						
					}
				}
			} else {
				path = path + "_" + locale;				
			}
			return getVFS().getFile(path);
		} else {
			return this;
		}
	}
	
	/**
	 * Returns the length of this file
	 * If the length is unknown, -1 is returned. It is then possible to call calculateFileLength to get it.
	 * @return
	 * @throws VFSException
	 */
	public long fileLength() throws VFSException {
		// -1 means "unknown". Subclasses that can get the size cheaply override this.
		return -1;
	}
	
	public long calculateFileLength() throws VFSException {
		long length = fileLength();
		// This fallback reads the whole stream just to count its bytes, so it costs a full read of
		// the file.
		if (length<0) {
			InputStream is = getContents();
			try {
				length = StreamUtil.copyStream(is,new NullOutputStream());
			} catch(IOException ex) {
				throw new VFSException(ex);
			} finally {
				StreamUtil.close(is);
			}
		}
		return length;
	}
	
	/**
	 * Get this file's contents as an InputStream
	 * @return
	 */
	public final InputStream getContents() throws VFSException {
		// This is final so the debug log always runs. Subclasses supply the stream through
		// _getContents, and the caller owns the returned stream and must close it.
		if(log.isDebugEnabled()) {
			log.d("Reading VFS file: {0}",getPath());			
		}
		return _getContents();
	}
	protected abstract InputStream _getContents() throws VFSException;

	/**
	 * Creates a default reader for this file
	 * @return
	 */
	public Reader getContentsReader() throws VFSException {
		return getContentsReader(null);
	}
	
	/**
	 * Creates a reader for this file
	 * @param encoding
	 * @return
	 */
	public Reader getContentsReader(String encoding) throws VFSException {
		InputStream is = getContents();
		try {
			// A null or empty encoding uses the platform default charset. An unknown charset name
			// raises an IOException: the stream is closed and the error wrapped.
			return StringUtil.isNotEmpty(encoding)?new InputStreamReader(is,encoding):new InputStreamReader(is);
		} catch(IOException ex) {
			StreamUtil.close(is);
			throw new VFSException(ex,"Error while reading creating reader, file {0}",getPath());
		}
	}
	
	/**
	 * Get the file contents as bytes
	 */
	public byte[] getContentsAsBytes() throws VFSException {
		try {
			InputStream is = getContents();
			try {
				// The whole file is held in memory before the array is returned.
				ByteBlockBuffer buffer = new ByteBlockBuffer();
				buffer.copyFrom(is);
				return buffer.toByteArray();
			} finally {
				StreamUtil.close(is);
			}
		} catch(IOException ex) {
			throw new VFSException(ex,"Error while reading from an InputStream, file {0}",getPath());
		}
	}
	
	/**
	 * Get the file contents as a string (default encoding)
	 */
	public String getContentsAsString() throws VFSException {
    	try {
	    	Reader r = getContentsReader();
	    	try {
	    		return StreamUtil.readString(r);
	    	} finally {
	    		StreamUtil.close(r);
	    	}
        } catch(IOException ex) {
        	throw new VFSException(ex,"Error while reading from an InputStreamReader, file {0}",getPath());
        }
	}
	
	public String getContentsAsString(String encoding) throws VFSException {
    	try {
	    	Reader r = getContentsReader(encoding);
	    	try {
	    		return StreamUtil.readString(r);
	    	} finally {
	    		StreamUtil.close(r);
	    	}
        } catch(IOException ex) {
        	throw new VFSException(ex,"Error while reading from an InputStreamReader, file {0}",getPath());
        }
	}
	
	
	/**
	 * Return the contents as a JSON object (default encoding)
	 */
	public Object getContentsAsJson() throws VFSException {
        try {
	    	Reader r = getContentsReader();
	    	try {
	    		return JsonJavaFactory.instance.fromJson(r);
	    	} finally {
	    		StreamUtil.close(r);
	    	}
        } catch(ParseException ex) {
        	// On a parse error the file is read a second time, as a default-encoding string, to
        	// find the failing position and put the surrounding source into the message.
        	SourceCode s = new SourceCode(getContentsAsString());
        	SourceCode.LineCol lc = s.findCodePosition(ex.getPosition());
        	String code = s.extractSourceCode(5,lc);
        	
        	throw new VFSException(ex,"Error while reading from an InputStreamReader, file {0}, {1}\n{2}",getPath(),lc,code);
        } catch(JsonException ex) {
        	throw new VFSException(ex,"Error while reading from an InputStreamReader, file {0}",getPath());
        }
	}
	
	
	/**
	 * Set the file contents as a stream.
	 */
	public final void setContents(InputStream content) throws VFSException {
		if(log.isDebugEnabled()) {
			log.d("Writing VFS file: {0}",getPath());			
		}
		_setContents(content);
	}
	protected abstract void _setContents(InputStream content) throws VFSException;
	


	/**
	 * Set the file contents from a Reader 
	 */
	public void setContentsReader(Reader r) throws VFSException {
		setContentsReader(r, null);
	}
	
	/**
	 * Set the file contents from a Reader specifying the encoding 
	 */
	public void setContentsReader(Reader r, String encoding) throws VFSException {
		// A null or empty encoding encodes the characters with the default charset.
		InputStream is = StringUtil.isNotEmpty(encoding) ? new ReaderInputStream(r,encoding) : new ReaderInputStream(r);
		setContents(is);
	}
	
	/**
	 * Set a file contents as a string with the default encoding
	 */
	public void setContents(CharSequence content) throws VFSException {
		setContents(content,null);
	}
	
	/**
	 * Set a file contents as a string
	 */
	public void setContents(CharSequence content, String encoding) throws VFSException {
    	// A null content fails here.
    	setContentsReader(new FastStringReader(content.toString()), encoding);
	}
	
	/**
	 * Set the file contents with a Json value
	 * @param jsonContent
	 */
	public void setContentsJson(Object jsonContent) throws VFSException {
		// The compact form is the default.
		setContentsJson(jsonContent, true);
	}
	public void setContentsJson(Object jsonContent, boolean compact) throws VFSException {
        try {
        	// The JSON text is then written with the default encoding.
        	setContents(JsonJavaFactory.SortedFactory.instance.toJson(jsonContent, compact));
        } catch(JsonException e) {
        	throw new VFSException(e);
        }
	}

	/*******************************************************************************
	 * Utility methods
	 *******************************************************************************/
	
	/**
	 * Copy bytes from this file to another
	 * @param targetFile
	 * @throws VFSException
	 */
	public void copyTo(VFSFile targetFile) throws VFSException {
		InputStream is = getContents();
		try {
			// Only this source stream is closed here. The target decides how it consumes it.
			targetFile.setContents(is);
		} finally {
			StreamUtil.close(is);
		}
	}

	/**
	 * Copy bytes from this file to an OutputStream
	 * @param os
	 * @throws VFSException
	 */
	public void copyTo(OutputStream os) throws VFSException {
		InputStream is = getContents();
		try {
			// The OutputStream is left open and still belongs to the caller.
			StreamUtil.copyStream(is,os);
		} catch(IOException ex) {
			throw new VFSException(ex,"Error while copying file content");
		} finally {
			StreamUtil.close(is);
		}
	}
}
