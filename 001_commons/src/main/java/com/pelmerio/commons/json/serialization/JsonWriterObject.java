package com.pelmerio.commons.json.serialization;

/**
 * Base class for JSON object writers.
 */
public abstract class JsonWriterObject extends JsonWriter {
}
