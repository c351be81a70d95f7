package com.pelmerio.commons.json.jsonpath;

import com.pelmerio.commons.json.JsonException;

/**
 * JSONPath extension point: compiles path strings.
 */
public interface JsonPathFactoryService {

	public JsonPath createJsonPath(String path) throws JsonException;

}
