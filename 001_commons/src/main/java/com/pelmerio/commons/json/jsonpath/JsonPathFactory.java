package com.pelmerio.commons.json.jsonpath;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;

/**
 * Compiles JSONPath strings through the platform's JsonPathFactoryService.
 */
public class JsonPathFactory {

	/**
	 * A null path gives null.
	 */
	public static JsonPath get(String path) throws JsonException {
		if(path==null) {
			return null;
		}
		return Platform.getService(JsonPathFactoryService.class).createJsonPath(path);
	}

}
