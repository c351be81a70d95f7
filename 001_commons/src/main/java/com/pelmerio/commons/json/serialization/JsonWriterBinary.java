package com.pelmerio.commons.json.serialization;

/**
 * Base class for binary JSON writers.
 */
public abstract class JsonWriterBinary extends JsonWriter {
}
