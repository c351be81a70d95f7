/*
 * Wraps an object located by the application context together with its request path and its owning
 * factory. `getCreationDate` supplies the value behind `getETag`. `getResourceContent` opens the
 * context's stream and passes it through the factory's content processor when one is returned.
 * `getReader` and `getContentAsString` build on that stream and turn an `IOException` into an HTTP
 * 500 error.
 */
package com.pelmerio.commons.services.resources;

import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.mime.MIME;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A resource loaded from the application context.
 */
public class Resource {
	private ResourcesRestFactory	factory;
	private Object					resourceObject;
	private String					realPath;

	public Resource(ResourcesRestFactory factory, Object resourceObject, String realPath) {
		this.factory = factory;
		this.resourceObject = resourceObject;
		this.realPath = realPath;
	}

	public ResourcesRestFactory getResourcesFactory() {
		return factory;
	}

	public String getRealPath() {
		return realPath;
	}

	public String getContentType() {
		return MIME.getMIMETypeFromFilePath(realPath);
	}

	public long getLength() {
		// -1 means the length is unknown; `ResourcesService` sets `Content-Length` only for values
		// of 0 or more.
		return -1;
	}

	public long getCreationDate() {
		if (resourceObject != null) {
			long date = factory.getApplicationContext().resourceLastModDate(resourceObject);
			// A date of 0 or less from the context falls back to the factory's creation time.
			if (date > 0) {
				return date;
			}
		}
		return factory.getCreationDate();
	}

	public String getETag() {
		// The ETag is the date in hex, so a date of 255 gives "sr-ff".
		return new StringBuilder("sr-").append(Long.toHexString(getCreationDate())).toString();
	}

	public InputStream getResourceContent() throws IOException {
		// The processor is chosen per resource and wraps the raw stream; when it is null the
		// stream is returned as is.
		ResourceContentProcessor processor = factory.findProcessor(this);
		InputStream is = factory.getApplicationContext().resourceInputStream(resourceObject);
		if (is != null) {
			return (processor != null) ? processor.process(is) : is;
		}
		return null;
	}

	public Reader getReader() {
		return getReader(null);
	}

	public Reader getReader(String encoding) {
		try {
			// A null or empty encoding uses the platform default charset.
			if (StringUtil.isNotEmpty(encoding)) {
				return new InputStreamReader(getResourceContent(), encoding);
			}
			return new InputStreamReader(getResourceContent());
		} catch (IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}

	public String getContentAsString() {
		try {
			Reader r = getReader();
			try {
				return StreamUtil.readString(r);
			} finally {
				// The reader, and the stream under it, are closed even when reading fails.
				StreamUtil.close(r);
			}

		} catch (IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
