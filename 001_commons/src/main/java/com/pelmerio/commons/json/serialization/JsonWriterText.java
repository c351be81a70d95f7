/*
 * Writes JSON text through two abstract sinks, out(char) and out(String), which the nested
 * subclasses back with a Writer or an OutputStream. Callers either drive the structure step by
 * step, through the start and end calls and the out...Property and outArray... helpers, or hand a
 * Map, List or scalar to outLiteral, which picks a form by runtime type and recurses through
 * entries and items. All these paths share two pieces of state. indentLevel becomes two spaces per
 * level unless the compact option is set, and the entryCounts stack, indexed by objectLevels,
 * decides whether a comma goes before the next entry. Each start call needs its matching end call,
 * because pushLevel/popLevel and incIndent/decIndent only balance in pairs.
 */
package com.pelmerio.commons.json.serialization;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Subclasses supply only the sinks, getWriter, close and flush; all formatting, indentation and
 * comma bookkeeping lives here.
 */
public abstract class JsonWriterText extends JsonWriter {
    /**
     * Forwards every sink call unchanged to the Writer it was built with.
     */
    static final class JsonWriterW extends JsonWriterText {
        
        private Writer writer;
        
        public JsonWriterW(Writer writer, int options) {
            super(options);
            this.writer = writer;
        }
        @Override
        public Writer getWriter() throws IOException {
            return writer;
        }
        @Override
        public void out(char c) throws IOException {
            writer.write(c);
        }
        @Override
        public void out(String s) throws IOException {
            writer.write(s);
        }
        @Override
        public void close() throws IOException {
            writer.close();
        }
        @Override
        public void flush() throws IOException {
            writer.flush();
        }        
    };
    
    /**
     * Adapts an OutputStream by writing one byte per char, so no charset encoder is involved.
     */
    static final class JsonWriterO extends JsonWriterText {
        
        private Writer w;
        
        public JsonWriterO(final OutputStream os, int options) {
            super(options);
            // java.io.Writer routes write(String) to write(String,int,int) and write(char) to
            // write(int), so these overrides receive every char. Each one keeps the low 8 bits of
            // the char. Text from outStringLiteral and outCharInString is ASCII, so the mask
            // leaves it as is. Raw text passed to out, such as outJsonProperty's json or
            // commentLine's text, keeps only the low byte of each char.
            this.w = new Writer() {
                @Override
                public void write(int c) throws IOException {
                    os.write(c&0xff);
                }
                
                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    for (int i=0; i<len; i++) {
                        os.write(cbuf[i+off]&0xff);
                    }
                }

                @Override
                public void write(String str, int off, int len) throws IOException {
                    for (int i=0; i<len; i++) {
                        os.write(str.charAt(i+off)&0xff);
                    }
                }

                @Override
                public void flush() throws IOException {
                    os.flush();
                }

                @Override
                public void close() throws IOException {
                    os.close();
                }
            };
        }
        @Override
        public Writer getWriter() throws IOException {
            return w;
        }
        @Override
        public void out(char c) throws IOException {
            w.write(c);
        }
        @Override
        public void out(String s) throws IOException {
            w.write(s);
        }
        @Override
        public void close() throws IOException {
            w.close();
        }
        @Override
        public void flush() throws IOException {
            w.flush();
        }        
    };
    
    /**
     * Bit flags tested by isCompact, hasComments and isPartialProgress.
     */
    private int options;
    /**
     * Number of two-space units that indent writes. It can be set directly, and is also raised and
     * lowered around objects, properties and array items.
     */
    private int indentLevel;
    public JsonWriterText(int options) {
        this.options = options;
    }
    
    /**
     * Index into entryCounts[]. Level 0 is the top level, and each object or array opened adds one.
     */
    private int objectLevels = 0; 
    /**
     * entryCounts[level] is the number of entries already written at that nesting level; a count
     * above zero makes the next entry start with a comma.
     */
    private int[] entryCounts = new int[32]; // initial nesting capacity, grown on demand
    
    /**
     * Used by outDateLiteral_ whenever no zone is passed; it stays null until setDefaultTimeZone
     * is called.
     */
    private TimeZone defaultTimeZone;
    
    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }
    
    protected void pushLevel() {
        // Growing one slot early keeps ++objectLevels in range. For example, at length 32 and
        // objectLevels 31 the array doubles to 64 before slot 32 is reset to 0.
        if (objectLevels==entryCounts.length-1) {
            // need bigger array
            int b[] = new int[entryCounts.length*2];
            System.arraycopy(entryCounts, 0, b, 0, entryCounts.length);
            entryCounts = b;
        }
        entryCounts[++objectLevels] = 0;
    }
    protected void popLevel() {
        // Leaving a level counts the closed object or array as one entry of the parent, so the
        // parent's next sibling gets a comma.
        entryCounts[--objectLevels]++;
    }
    
    public void setDefaultTimeZone(TimeZone tz) {
        this.defaultTimeZone = tz;
    }
    
    public abstract Writer getWriter() throws IOException;

    @Override
    public abstract void close() throws IOException;

    @Override
    public abstract void flush() throws IOException;

    public abstract void out(char c) throws IOException;

    public abstract void out(String s) throws IOException;

    @Override
    public void startObject() throws IOException {
        // Order matters: the opening bracket is written at the current indent, and only then are
        // the level and indent raised for the content.
        nl();indent();out('{');pushLevel();incIndent();
    }

    @Override
    public void endObject() throws IOException {
        // decIndent comes before indent so the closing brace lines up with its opening brace; in
        // compact mode nl and indent write nothing, giving output like {"a":1}.
        nl();decIndent();indent();out('}');popLevel();
    }

    @Override
    public void startArray() throws IOException {
        nl();indent();out('[');pushLevel();incIndent();
    }

    @Override
    public void endArray() throws IOException {
        nl();decIndent();indent();out(']');popLevel();        
    }

    @Override
    public void startArrayItem() throws IOException {
        // The comma is decided from the count before this item; endArrayItem raises it afterwards,
        // so a later item always gets a comma.
        if (entryCounts[objectLevels]>0) {
            out(',');
        }
        nl();
        indent();
    }

    @Override
    public void endArrayItem() throws IOException {
        entryCounts[objectLevels]++;
    }

    @Override
    public void startProperty(String propertyName) throws IOException {
        // The name is pushed before anything is written and popped in endProperty, so
        // getContextPath reflects this property while its value is written.
        push(propertyName);
        // Only the first property bumps the count, from 0 to 1, and later ones see 1 and write a
        // comma. The count therefore acts as a "has entries" flag here, and endProperty never
        // changes it.
        if (entryCounts[objectLevels]>0) {
            out(',');
        } else {
            entryCounts[objectLevels]++;
        }
        // Trace in non-compact mode: startObject at level 0, then outIntProperty("a",1), then
        // endObject. startObject writes a newline and {, then the indent goes to 1. Here the
        // indent rises to 2, so the line reads four spaces, "a":1. endProperty drops the indent
        // back to 1, and endObject writes a newline and } at indent 0.
        nl();incIndent();indent();outPropertyName(propertyName);out(':');
    }

    @Override
    public void endProperty() throws IOException {
        // Undoes the incIndent in startProperty, so a property's value, such as an object started
        // after the colon, is laid out one step deeper than the property line.
        decIndent();
        pop();
    }

    @Override
    public void outStringProperty(String prop, String value) throws IOException {
        startProperty(prop);
        if (value!=null) {
            outStringLiteral(value);
        } else {
            outNullLiteral();
        }
        endProperty();
    }

    @Override
    public void outBooleanProperty(String prop, boolean value) throws IOException {
        startProperty(prop);
        outBooleanLiteral(value);
        endProperty();
    }

    @Override
    public void outNumberProperty(String prop, double value) throws IOException {
        startProperty(prop);
        outNumberLiteral(value);
        endProperty();
    }

    @Override
    public void outIntProperty(String prop, int value) throws IOException {
        startProperty(prop);
        outIntLiteral(value);
        endProperty();        
    }

    @Override
    public void outLongProperty(String prop, long value) throws IOException {
        startProperty(prop);
        outLongLiteral(value);
        endProperty();
    }

    @Override
    public void outObjectProperty(String prop, Map<String,?> value) throws IOException, JsonException {
        startProperty(prop);
        if (value!=null) {
            outObjectLiteral(value);
        } else {
            outNullLiteral();
        }
        endProperty();        
    }

    @Override
    public void outArrayProperty(String prop, List<?> value) throws IOException, JsonException {
        startProperty(prop);
        if (value!=null) {
            outArrayLiteral(value);
        } else {
            outNullLiteral();
        }
        endProperty();
    }

    @Override
    public void outProperty(String prop, Object value) throws IOException, JsonException {
        startProperty(prop);
        if (value!=null) {
            outLiteral(value);
        } else {
            outNullLiteral();
        }
        endProperty();        
    }

    public void outJsonProperty(String prop, String json) throws IOException, JsonException {
        startProperty(prop);
        // Non-empty text is copied verbatim as the value without any escaping or checks; null or
        // empty text becomes the null literal.
        if(StringUtil.isNotEmpty(json)) {
            out(json);
        } else {
            outNullLiteral();
        }
        endProperty();        
    }

    @Override
    public void outArrayString(String value) throws IOException {
        startArrayItem();
        if (value!=null) {
            outStringLiteral(value);
        } else {
            outNullLiteral();
        }
        endArrayItem();
    }

    @Override
    public void outArrayBoolean(boolean value) throws IOException {
        startArrayItem();
        outBooleanLiteral(value);
        endArrayItem();
    }

    @Override
    public void outArrayNumber(double value) throws IOException {
        startArrayItem();
        outNumberLiteral(value);
        endArrayItem();
    }

    @Override
    public void outArrayInt(int value) throws IOException {
        startArrayItem();
        outIntLiteral(value);
        endArrayItem();        
    }

    @Override
    public void outArrayLong(long value) throws IOException {
        startArrayItem();
        outLongLiteral(value);
        endArrayItem();
    }

    @Override
    public void outArrayObject(Map<String,?> value) throws IOException, JsonException {
        startArrayItem();
        if (value!=null) {
            outObjectLiteral(value,false);
        } else {
            outNullLiteral();
        }
        endArrayItem();        
    }

    @Override
    public void outArrayArray(List<?> value) throws IOException, JsonException {
        startArrayItem();
        if (value!=null) {
            outArrayLiteral(value);
        } else {
            outNullLiteral();
        }
        endArrayItem();
    }

    @Override
    public void outArrayValue(Object value) throws IOException, JsonException {
        startArrayItem();
        if (value!=null) {
            outLiteral(value);
        } else {
            outNullLiteral();
        }
        endArrayItem();        
    }

    // compact output flag
    public boolean isCompact() {
        return (options & OPTION_COMPACT)!=0;
    }

    // comments output flag
    public boolean hasComments() {
        return (options & OPTION_COMMENTS)!=0;
    }

    public int getIndentLevel() {
        return indentLevel;
    }

    public void setIndentLevel(int indentLevel) {
        this.indentLevel = indentLevel;
    }
    
    public void incIndent() {
        indentLevel++;
    }
    
    public void decIndent() {
        indentLevel--;
    }
    
    public void indent() throws IOException {
        // Writes nothing for a zero or negative level; at level 3 it writes six spaces.
        if (!isCompact() && (indentLevel>0)) {
            for (int i=0; i<indentLevel; i++) {
                out("  ");
            }
        }
    }
    public void nl() throws IOException {
        if (!isCompact()) {
            out('\n');
        }
    }

    @Override
    public void outValue(Object value) throws IOException, JsonException {
        outLiteral(value,false);
    }
    
    public void outLiteral(Object value) throws IOException, JsonException {
        outLiteral(value, false);
    }

    /**
     * named selects a leading space instead of indentation for objects and arrays. The type checks
     * run in order, so the first matching type wins.
     */
    protected void outLiteral(Object value, boolean named) throws IOException, JsonException {
        if (value==null) {
            outNullLiteral();
        } else 
        if (value instanceof String) {
            outStringLiteral((String)value);
        } else
        if (value instanceof Number) {
            // Every Number goes through doubleValue, so outNumberLiteral alone decides between
            // integer and decimal form.
            outNumberLiteral(((Number)value).doubleValue());
        } else
        if (value instanceof Boolean) {
            outBooleanLiteral((Boolean)value);
        } else
        if (value instanceof Map) {
            outObjectLiteral((Map)value,named);
        } else
        if (value instanceof List) {
            outArrayLiteral((List)value,named);
        } else
        if(value instanceof Date) {
            // Dates become string literals, formatted by JsonUtil in the writer's default time
            // zone.
            outDateLiteral_((Date)value);            
       } else {
            throw new JsonException(null, "Unknown literal of class {0}, Path:{1}",value!=null ? value.getClass().getName() : "<null>",getContextPath());            
        }
    }
    protected void outNullLiteral() throws IOException {
        out("null");
    }
    public void outStringLiteral(String s) throws IOException {
        out('"');
        int len = s.length();
        for (int i=0; i<len; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':  out("\\\""); break;
            case '\\': out("\\\\"); break;
            case '\b': out("\\b"); break;
            case '\f': out("\\f"); break;
            case '\n': out("\\n"); break;
            case '\r': out("\\r"); break;
            case '\t': out("\\t"); break;
            default:
                if (c<0x20 || c>=0x80) {
                    out("\\u");
                    out(StringUtil.toUnsignedHex(c,4));
                } else {
                    out(c);
                }
            }
        }
        out('"');
    }

    
    /**
     * Unlike outStringLiteral, this also escapes the single quote and the slash. It writes chars
     * from 0x20 up to 0x7F unescaped.
     */
    public void outCharInString(char c) throws IOException {
        switch (c) {
        case '\b': out("\\b");break;
        case '\t': out("\\t");break;
        case '\n': out("\\n");break;
        case '\f': out("\\f");break;
        case '\r': out("\\r");break;
        case '\"': out("\\\"");break;
        case '\'': out("\\\'");break;
        case '\\': out("\\\\");break;
        case '/' : out("\\/");break;
        default:
            if (c>=0x20 && c<0x80) {
                out(c);
            } else {
                out("\\u");
                out(StringUtil.toUnsignedHex(c,4));
            }
        }        
    }
    public void outNumberLiteral(double d) throws IOException {
        // The check runs only while the static JsonJavaFactory.CHECK_VALUETYPE flag is set, and
        // throws when JsonUtil.isValidDouble rejects the value.
        if (JsonJavaFactory.CHECK_VALUETYPE) {
            if (!JsonUtil.isValidDouble(d)) {
                throw new IllegalArgumentException(StringUtil.format("{0} is not a valid JSON number, Path {1}",d,getContextPath()));
            }
        }
        // The cast and compare pick the form. 3.0 gives 3, equal, so "3" is written. 2.5 gives 2,
        // not equal, so "2.5". 1e20 casts to Long.MAX_VALUE, which differs, so it is written as
        // "1.0E20".
        long l = (long)d;
        if (l == d) {
            // Display the long instead, so that we don't lose precision.
            out(Long.toString(l));
        } else {
            out(Double.toString(d));
        }        
    }
    public void outDateLiteral_(Date value) throws IOException {
        outDateLiteral_(value,null);
    }
    public void outDateLiteral_(Date value, TimeZone tz) throws IOException {
        // The default zone is itself null until setDefaultTimeZone is called, and is then passed
        // on as null.
        if(tz==null) {
            tz =getDefaultTimeZone();
        }
        outStringLiteral(JsonUtil.dateToString(value,tz));
    }
    public void outIntLiteral(int value) throws IOException {
        out(Integer.toString(value));
    }
    public void outLongLiteral(long value) throws IOException {
        out(Long.toString(value));
    }
    public void outBooleanLiteral(boolean b) throws IOException {
        out(b ? "true" : "false");
    }
    public void outObjectLiteral(Map<String,?> object) throws IOException, JsonException {
        outObjectLiteral(object,false);
    }
    protected void outObjectLiteral(Map<String,?> object, boolean named) throws IOException, JsonException {
        // Objects and arrays do not change indentLevel themselves. Their content is indented
        // through startProperty or the per-item increments in outArrayLiteral.
        if (named) {
            out(' ');
        } else {
            indent();
        }
        out('{');
        pushLevel();
        // Each entry goes through outProperty in the map's iteration order, so null values become
        // null literals and any nesting recurses through outLiteral.
        outObjectContent(object);
        // The closing brace sits at the indent level current when the literal started.
        nl();indent();
        popLevel();
        out('}');
    }
    public void outObjectContent(Map<String,?> object) throws IOException, JsonException {
        for (Map.Entry<String,?> e: object.entrySet()) {
            String prop = e.getKey();
            Object value = e.getValue();
            outProperty(prop,value);
        }
    }
    public void outPropertyName(String s) throws IOException {
        outStringLiteral(s);
    }
    public void outArrayLiteral(List<?> array) throws IOException, JsonException {
        outArrayLiteral(array,false);
    }
    protected void outArrayLiteral(List<?> array, boolean named) throws IOException, JsonException {
        if (named) {
            out(' ');
        } else {
            indent();
        }
        // Item counts at this level are not kept, because the coma flag handles separators.
        // popLevel still counts the whole array once in the parent.
        pushLevel();
        out('[');
        nl();
        boolean coma = false;
        for (int i=0,count=array.size(); i<count; i++) {
            Object item = array.get(i);
            // Each item is written one level deeper and restored right after, so the closing
            // bracket returns to the starting indent.
            indentLevel++;
            if (coma) {
                out(',');
                nl();
            } else {
                coma=true;
            }
            indent();
            outLiteral(item);
            indentLevel--;
        }
        nl();indent();
        out(']');
        popLevel();
    }

    @Override
    public void commentLine(String s) throws IOException, JsonException {
        // With the comments option off nothing is written. In compact mode the comment is written
        // inline with no line breaks.
        if(hasComments()) {
            if(!isCompact()) {
                nl();
                indent();
            }
            out("/*");
            out(s);
            out("*/");
            if(!isCompact()) {
                nl();
            }
        }
    }
    // partial progress output flag
    @Override
    public boolean isPartialProgress() throws IOException, JsonException {
        return (options & OPTION_PARTIALPROGRESS)!=0;
    }
    
    @Override
    public void outPartialProgress(Object content) throws IOException, JsonException {
        // Requires option bit 2 and non-null content. The flush makes each marker reach the stream
        // as soon as it is written. A Map or List marker is no entry of the enclosing level, so its
        // count is kept.
        if(isPartialProgress() && content!=null) {
            // outLiteral on a Map or List runs pushLevel/popLevel, which raises this level's
            // count. Suppose the count is 0 and a Map marker is written: popLevel leaves 1.
            // Without the restore, the next real entry would get a leading comma with nothing
            // before it.
            int entries = entryCounts[objectLevels];
            out("/*%=");
            outLiteral(content);
            entryCounts[objectLevels] = entries;
            out("*/");
            flush();
        }
    }

}
