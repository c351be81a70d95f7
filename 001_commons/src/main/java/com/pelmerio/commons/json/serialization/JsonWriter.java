/*
 * Defines the streaming JSON writer contract: callers build output through start/end methods for
 * objects, properties, arrays and items, or write whole values with the out* methods. The static
 * create methods return text writers over a Writer or OutputStream, configured by option bits.
 * Subclasses record their position by pushing property names and array indexes onto a shared
 * context stack. getContextPath renders that stack as a JavaScript-style path. The factory used to
 * inspect values is JsonJavaFactory.instance unless a subclass overrides getJsonFactory.
 */
package com.pelmerio.commons.json.serialization;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.util.text.JavaScriptUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Base class for streaming JSON writers.
 */
public abstract class JsonWriter implements Closeable {

    /**
     * Options are bit flags that can be OR-ed together; OPTION_COMPACT|OPTION_COMMENTS is 5.
     */
    public static final int OPTION_COMPACT         =0x00000001;
    public static final int OPTION_PARTIALPROGRESS =0x00000002;
    public static final int OPTION_COMMENTS        =0x00000004;
    
    /**
     * The boolean forms set only OPTION_COMPACT or nothing; the int forms take any combination of
     * flags.
     */
    public static JsonWriterText create(Writer writer, boolean compact) {
        return new JsonWriterText.JsonWriterW(writer, compact ? OPTION_COMPACT : 0);
    }
    public static JsonWriterText create(OutputStream os, boolean compact) {
        return new JsonWriterText.JsonWriterO(os, compact ? OPTION_COMPACT : 0);
    }
    public static JsonWriterText create(Writer writer, int options) {
        return new JsonWriterText.JsonWriterW(writer, options);
    }
    public static JsonWriterText create(OutputStream os, int options) {
        return new JsonWriterText.JsonWriterO(os, options);
    }

    /**
     * stackLevels counts the live entries; slots above it may still hold old references, because
     * pop does not clear them.
     */
    private int stackLevels = 0;
    private Object[] stack = new Object[64];
    
    public JsonFactory getJsonFactory() {
        return JsonJavaFactory.instance;
    }
    
    protected void push(Object o) {
        // Capacity doubles when the stack is full, so the 65th push grows the array from 64 to 128
        // slots.
        if(stackLevels>=stack.length) {
            Object[] old = stack;
            stack = new Object[stack.length*2];
            System.arraycopy(old, 0, stack, 0, old.length);
        }
        stack[stackLevels++] = o;
    }
    protected void pop() {
        stackLevels--;
    }
    protected Object getContext() {
        // Requires at least one pushed entry; on an empty stack the index -1 throws
        // ArrayIndexOutOfBoundsException.
        return stack[stackLevels-1];
    }
    protected String getContextPath() {
        StringBuilder b = new StringBuilder();
        for( int i=0; i<stackLevels; i++ ) {
            Object o = stack[i];
            // Number entries are array indexes and render as [n]; any other entry is a property
            // name. With the stack "items", 2, "first name", where only "first name" fails the
            // identifier test, the result is items[2].['first name'], because the dot is also
            // added before the bracketed form.
            if( o instanceof Number ) {
                b.append('[');
                b.append(o.toString());
                b.append(']');
            } else {
                if(b.length()>0) b.append('.');
                String p = o.toString();
                // Names that pass the identifier test are appended bare; others are written inside
                // [' and '] through JavaScriptUtil.appendJavaScriptString.
                if( JavaScriptUtil.isJavaScriptIdentifier(p) ) {
                    b.append(p);
                } else {
                    b.append("['");
                    JavaScriptUtil.appendJavaScriptString(b, p);
                    b.append("']");
                }
            }
        }
        return b.toString();
    }
    
    public abstract void close() throws IOException;
    public abstract void flush() throws IOException;
    
    // ======================================================================
    // Structure
    // ======================================================================

    public abstract void startObject() throws IOException, JsonException;
    public abstract void endObject() throws IOException, JsonException;
    public abstract void startProperty(String name) throws IOException, JsonException;
    public abstract void endProperty() throws IOException, JsonException;
    public abstract void startArray() throws IOException, JsonException;
    public abstract void endArray() throws IOException, JsonException;
    public abstract void startArrayItem() throws IOException, JsonException;
    public abstract void endArrayItem() throws IOException, JsonException;
    
    // ======================================================================
    // Writers
    // ======================================================================

    public abstract void outValue(Object value) throws IOException, JsonException;
    
    /**
     * These take a property name and a complete value in one call, as an alternative to framing
     * the value with startProperty and endProperty.
     */
    public abstract void outProperty(String name, Object value) throws IOException, JsonException;
    public abstract void outStringProperty(String name, String value) throws IOException, JsonException;
    public abstract void outBooleanProperty(String name, boolean value) throws IOException, JsonException;
    public abstract void outNumberProperty(String name, double value) throws IOException, JsonException;
    public abstract void outIntProperty(String name, int value) throws IOException, JsonException;
    public abstract void outLongProperty(String name, long value) throws IOException, JsonException;
    
    public abstract void outObjectProperty(String name, Map<String,?> value) throws IOException, JsonException;
    public abstract void outArrayProperty(String name, List<?> value) throws IOException, JsonException;
    
    // ======================================================================
    // Writers
    // ======================================================================

    public abstract void outArrayValue(Object value) throws IOException, JsonException;

    /**
     * Typed counterparts of outArrayValue, one per kind of item value.
     */
    public abstract void outArrayString(String value) throws IOException, JsonException;
    public abstract void outArrayBoolean(boolean value) throws IOException, JsonException;
    public abstract void outArrayNumber(double value) throws IOException, JsonException;
    public abstract void outArrayInt(int value) throws IOException, JsonException;
    public abstract void outArrayLong(long value) throws IOException, JsonException;
    
    public abstract void outArrayObject(Map<String,?> value) throws IOException, JsonException;
    public abstract void outArrayArray(List<?> value) throws IOException, JsonException;
    
    // ======================================================================
    // Extended methods
    // ======================================================================
    
    public abstract void commentLine(String line) throws IOException, JsonException;

    // ======================================================================
    // Partial progress
    // ======================================================================
    
    public abstract boolean isPartialProgress() throws IOException, JsonException;
    /**
     * isPartialProgress reports whether this writer emits progress content; in
     * JsonBinarySerializer the matching method writes nothing when its flag is off.
     */
    public abstract void outPartialProgress(Object content) throws IOException, JsonException;
}
