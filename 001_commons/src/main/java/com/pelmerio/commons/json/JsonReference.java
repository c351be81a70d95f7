package com.pelmerio.commons.json;

/**
 * JSON value holding JavaScript code, written as is instead of as a string literal.
 */
public class JsonReference {

	private String ref;

	public JsonReference(String ref) {
		this.ref = ref;
	}

	public String getRef() {
		return ref;
	}
}
