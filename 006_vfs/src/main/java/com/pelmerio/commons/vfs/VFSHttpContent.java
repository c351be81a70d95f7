/*
 * Exposes a VFSFile as HTTP request content. The length comes from the file, the MIME type from an
 * explicit value or else from the file extension, and the body is streamed from the file's
 * contents into the output stream the client supplies. VFSException is wrapped in IOExceptionEx to
 * fit the IOException signatures.
 */
package com.pelmerio.commons.vfs;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.util.IOExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.mime.MIME;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link HttpClient.HttpContent} helper to consume a {@link VFSFile}.
 */
public class VFSHttpContent extends HttpClient.HttpContent {
	private VFSFile file;
	/**
	 * Optional; when null or empty, getMimeType falls back to the extension lookup.
	 */
	private String mimeType;

	public VFSHttpContent(VFSFile file) {
		this.file = file;
	}

	public VFSHttpContent(VFSFile file, String mimeType) {
		this.file = file;
		this.mimeType = mimeType;
	}


	@Override
	public long length() throws IOException {
		try {
			return file.fileLength();
		} catch (VFSException ex) {
			throw new IOExceptionEx(ex);
		}
	}

	@Override
	public String getMimeType(@SuppressWarnings("unused") HttpClient client) throws IOException {
		// Might have been defined in the constructor
		if(StringUtil.isNotEmpty(mimeType)) {
			return mimeType;
		}
		return MIME.getMIMETypeFromExtension(file.getExtension());
	}

	@Override
	public void copyTo(@SuppressWarnings("unused") HttpClient client, OutputStream os) throws IOException {
		try {
			InputStream is = file.getContents();
			try {
				StreamUtil.copyStream(is, os);
			} finally {
				// The input stream is closed even if copying fails; the output stream stays open,
				// as the caller owns it.
				StreamUtil.close(is);
			}
		} catch (VFSException ex) {
			throw new IOExceptionEx(ex);
		}
	}
}
