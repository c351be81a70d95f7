package com.pelmerio.commons.httpclnt.apache;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Convenient class to post a JSON write operation to Http
 * 
 * This is an abstract class as we need to be able to throw an 
 * exception during writing.
 * 
 */
public abstract class JsonWriterEntity extends OutputStreamEntity {

	private boolean compact;
	private String encoding;

	public JsonWriterEntity(boolean compact, String encoding) {
		this.compact = compact;
		this.encoding = encoding;
	}

	@Override
	public final void writeTo(OutputStream os) throws IOException {
		try {
			JsonWriter jw; 
			if(encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("utf8")) {
				jw = JsonWriter.create( os, compact );
			} else {
				jw = JsonWriter.create( new OutputStreamWriter(os, encoding), compact );
			}
			writeTo(jw);
			jw.flush();
		} catch(JsonException ex) {
			throw new IOException(ex);
		}
	}
	
	public abstract void writeTo(JsonWriter writer) throws IOException, JsonException;
}
