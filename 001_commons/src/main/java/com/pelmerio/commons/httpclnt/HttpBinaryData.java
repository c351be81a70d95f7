package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.content.InputStreamContent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A downloaded body with its response headers. Header names are looked up whatever their case.
 * The body is read once: writeTo and getContent share the same stream, and close releases it.
 */
public class HttpBinaryData implements Closeable {

	/**
	 * These describe how the body travelled, not the body the client hands on (already unzipped),
	 * so they are not kept.
	 */
	private static final List<String> TRANSFER_HEADERS = Arrays.asList("content-encoding", "content-length", "transfer-encoding", "connection", "keep-alive");

	private InputStream is;
	private Map<String,String> headers = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

	public HttpBinaryData(InputStream is, Map<String,String> headers) {
		this.is = is;
		for(Map.Entry<String,String> e: headers.entrySet()) {
			if(!TRANSFER_HEADERS.contains(e.getKey().toLowerCase())) {
				this.headers.put(e.getKey(), e.getValue());
			}
		}
	}

	public Map<String,String> getHeaders() {
		return headers;
	}
	public String getHeaderMimeType() {
		return headers.get("Content-Type");
	}
	public String getETag() {
		return headers.get("ETag");
	}

	/**
	 * The body as a Content of unknown length, with the response's Content-Type.
	 */
	public Content getContent() {
		return new InputStreamContent(is, -1, getHeaderMimeType());
	}

	/**
	 * Copies the whole body to os, then closes it.
	 */
	public void writeTo(OutputStream os) throws IOException {
		try {
			StreamUtil.copyStream(is, os);
		} finally {
			close();
		}
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
