/*
 * Encodes JSON values into a compact binary stream. The constructor writes the signature bytes, a
 * zero pad and the version. writeJson then walks a value recursively through the JsonFactory,
 * emitting one tag byte per value followed by its payload. Integers use a variable-length
 * encoding: small non-negative values take one byte, and larger ones take a marker byte plus
 * little-endian bytes. Strings are UTF-8 with such a length prefix. Property names go into a
 * per-serializer table so repeated names become small indexes, and raw binary data goes out as
 * chunks, each with a two-byte length, ended by a zero length.
 */
package com.pelmerio.commons.json.serialization;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Write JSON objects in a binary format.
 * <p>
 * The format is composed of:<br>
 * - a signature (6 bytes)<br>
 * - a padding value (0)<br>
 * - a version<br>
 * - the content<br>
 * <br>
 * The format uses a list of names to compress the names. It starts with empty and gets filled as properties are written.
 */
public class JsonBinarySerializer implements Closeable {

    /**
     * Once the name table holds this many entries, new names are written inline on every use and
     * never get an index.
     */
    private static final int MAX_CACHED_NAMES = 2048; // cache up to 2K keys
    public static final int DEFAULT_VERSION = 0;
    static final int BIN_VERSION = 0;
    static final byte[] SIGNATURE = { 0x37, 0x39, 0x43, 0x4C, 0x38, 0x36 };
    static final byte[] GZIPSIGNATURE = { 0x1f, (byte)0x8b };
    
    private JsonFactory jsonFactory;
    private OutputStream os;
    private int version;
    private boolean partialProgress;
    /**
     * Maps each cached property name to its index in first-write order; entries are only added, so
     * an index stays the same for the life of the serializer and the output depends on the order
     * names are first written.
     */
    private Map<String,Integer> names = new HashMap<String, Integer>();
    
    public JsonBinarySerializer() throws IOException {
        this( JsonJavaFactory.instance, null, DEFAULT_VERSION, false );
    }
    public JsonBinarySerializer(OutputStream os) throws IOException {
        this( JsonJavaFactory.instance, os, DEFAULT_VERSION, false );
    }
    public JsonBinarySerializer(OutputStream os, int version) throws IOException {
        this( JsonJavaFactory.instance, os, version, false );
    }
    public JsonBinarySerializer(JsonFactory jsonFactory, OutputStream os) throws IOException {
        this( jsonFactory, os, DEFAULT_VERSION, false );
    }
    public JsonBinarySerializer(JsonFactory jsonFactory, OutputStream os, int version) throws IOException {
        this( jsonFactory, os, version, false );
    }
    /**
     * With a null stream the output goes to an in-memory buffer that getBytes can read. The header
     * is written here, so the stream receives bytes even if no value is ever written.
     */
    public JsonBinarySerializer(JsonFactory jsonFactory, OutputStream os, int version, boolean partialProgress) throws IOException {
        this.jsonFactory = jsonFactory;
        this.partialProgress = partialProgress;

        this.os = os;
        if(this.os==null) {
            this.os = new ByteArrayOutputStream(2048);
        }
        
        // Output the header
        this.writeBytes(SIGNATURE);
        
        // Then the version
        this.writeInt(0);   // pad with 0
        this.version = version;
        // The version goes through the variable-length int encoding, so versions 0 to 250 take a
        // single byte.
        writeInt(version);
    }
    public void close() throws IOException {
        // Closes the underlying stream as well, including one passed in by the caller.
        this.os.close();
    }
    public void flush() throws IOException {
        this.os.flush();
    }
    public JsonFactory getJsonFactory() {
        return jsonFactory;
    }
    
    public OutputStream getOutputStream() {
        return this.os;
    }
    
    public int getVersion() {
        return this.version;
    }
    
    /**
     * Get the bytes that have been written.
     * @return the bytes
     */
    public byte[] getBytes() {
        // Works only when the stream is a ByteArrayOutputStream, such as the one created when no
        // stream was passed; the returned bytes include the header.
        if( this.os instanceof ByteArrayOutputStream ) {
            return ((ByteArrayOutputStream)this.os).toByteArray();
        } else {
            throw new IllegalStateException(StringUtil.format("Accessing bytes is only allowed if the output stream is a ByteArrayOutputStream, not {0}",this.os.getClass()));
        }
    }
    
    public void _writeByte(byte b) throws IOException {
        os.write(b);
    }
    public void _writeShort(short b) throws IOException {
        // Little-endian, low byte first: 0x1234 is written as 0x34 then 0x12.
        os.write(b&0xFF);
        os.write((b>>8)&0xFF);
    }
    public void _writeInt(int b) throws IOException {
        os.write(b&0xFF);
        os.write((b>>8)&0xFF);
        os.write((b>>16)&0xFF);
        os.write((b>>24)&0xFF);
    }
    public void _writeLong(long b) throws IOException {
        os.write((int)b&0xFF);
        os.write((int)(b>>8)&0xFF);
        os.write((int)(b>>16)&0xFF);
        os.write((int)(b>>24)&0xFF);
        os.write((int)(b>>32)&0xFF);
        os.write((int)(b>>40)&0xFF);
        os.write((int)(b>>48)&0xFF);
        os.write((int)(b>>56)&0xFF);
    }
    

    public void writeLong(long l) throws IOException {
        // Bytes 0 to 250 stand for themselves, and 251 to 255 (-5 to -1 as signed bytes) mark
        // int8, int16, int32, int64 and double. For example 300 becomes 0xFC then 0x2C 0x01, and
        // -3 becomes 0xFB then 0xFD.
        if( l>=0 && l<=250 ) {
            _writeByte((byte)l);
        } else if( l>=-128 && l<=127 ) {
            _writeByte((byte)-5); // int8
            _writeByte((byte)l);
        } else if( l>=-32768L && l<=32767 ) {
            _writeByte((byte)-4); // int16
            _writeShort((short)l);
        } else if( l>=-2147483648L && l<=2147483647 ) {
            _writeByte((byte)-3); // int32
            _writeInt((int)l);
        } else {
            _writeByte((byte)-2); // int64
            _writeLong(l);
        }
    }
    /**
     * Same encoding as writeLong without the int64 case, so both give identical bytes for any int
     * value.
     */
    public void writeInt(int i) throws IOException {
        if( i>=0 && i<=250 ) {
            _writeByte((byte)i);
        } else if( i>=-128 && i<=127 ) {
            _writeByte((byte)-5); // int8
            _writeByte((byte)i);
        } else if( i>=-32768 && i<=32767 ) {
            _writeByte((byte)-4); // int16
            _writeShort((short)i);
        } else {
            _writeByte((byte)-3); // int32
            _writeInt(i);
        }
    }
    public void writeDouble(double d) throws IOException {
        long nl = (long)d;
        // Whole values in long range take the integer encoding, so 2.0 becomes the single byte 2.
        // A value like 2.5 takes marker 0xFF plus its eight raw IEEE bits, and so does NaN, whose
        // cast gives 0 but compares unequal.
        if( d==nl ) {
            writeLong(nl);
        } else {
            _writeByte((byte)-1); // double
            _writeLong(Double.doubleToRawLongBits(d));
        }
    }
    public void writeBoolean(boolean b) throws IOException {
        // A bare byte with no marker, 1 or 0.
        _writeByte((byte)(b?1:0)); // int8
    }
    public void writeString(String s) throws IOException {
        if( s!=null ) {
            if( s.length()==0 ) {
                writeInt(0); // empty string
            } else {
                // The prefix counts UTF-8 bytes, not chars, so "é" gets length 2.
                byte[] b = s.getBytes(StringUtil.UTF_8);
                writeInt(b.length);
                os.write(b);
            }
        } else {
            // -1 is outside 0..250 and goes out as 0xFB 0xFF, which keeps null distinct from the
            // single byte 0 of an empty string.
            writeInt(-1); // different from empty string
        }
    }
    public void writeName(String s) throws IOException {
        Integer idx = names.get(s);
        if( idx!=null ) {
            // A name first cached at index 0 is sent as code 2 on later uses; codes 0 and 1 are
            // taken by uncached and newly cached names.
            writeInt(idx+2); // shift + 2, 1 for null name 1 for a defined name
        } else {
            // Cap the number of cached values
            idx = names.size();
            // The index equals the table size before insertion, so names get 0, 1, 2 ... in the
            // order they are first written.
            if( idx < MAX_CACHED_NAMES ) {
                names.put(s,idx);
                writeInt(1); // indicate that the value is a name
                writeString(s);
            } else {
                writeInt(0); // indicate that the value is a one-time name, not cached
                writeString(s);
            }
        }
    }

    public void writeInputStream(InputStream is) throws IOException {
        byte[] b = new byte[8192];
        while(true) {
            // Each read becomes one chunk of at most 8192 bytes with a two-byte length. A read of
            // zero bytes writes nothing and loops again, and end of input writes the zero-length
            // terminator.
            int r = is.read(b);
            if( r<0 ) {
                _writeShort((short)0);
                break;
            } else if( r>0 ) {
                _writeShort((short)r);
                os.write(b, 0, r);
            }
        }
    }

    public OutputStream getBinaryOutputStream() throws IOException {
        return getBinaryOutputStream(8192);
    }

    public OutputStream getBinaryOutputStream(final int bufferSize) throws IOException {
        // Bytes written to the returned stream are gathered into chunks of bufferSize and sent
        // with the same two-byte length framing as writeInputStream. The caller must close it to
        // write the terminator, and closing it leaves the serializer's own stream open.
        return new OutputStream() {
            byte[] buffer = new byte[bufferSize];
            int count = 0;
            int length = 0;
            @Override
            public void close() throws IOException {
                flushBuffer();
                _writeShort((short)0);
            }
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                while( len>0 ) {
                    if( count>=buffer.length ) {
                        flushBuffer();
                    }
                    // Copies as much as fits and flushes when the buffer is full, so a 20000-byte
                    // write with an 8192 buffer sends chunks of 8192 and 8192, then 3616 on close.
                    int sz = Math.min(len, buffer.length-count);
                    System.arraycopy(b, off, buffer, count, sz);
                    len -= sz;
                    off += sz;
                    count += sz;
                }
            }
            @Override
            public void write(int b) throws IOException {
                if( count>=buffer.length ) {
                    flushBuffer();
                }
                buffer[count++] = (byte)(b&0xFF);
            }
            private void flushBuffer() throws IOException {
                // Skipping empty buffers means a zero length is written only by close, as the
                // terminator.
                if( count>0 ) {
                    _writeShort((short)count);
                    if( count>0 ) {
                        length += count;
                        os.write(buffer, 0, count);
                    }
                    count = 0;
                }
            }
        };
    }
    
    public void writeBytes(byte[] b) throws IOException {
        this.os.write(b);
    }
    public void writeBytes(byte[] b, int off, int len) throws IOException {
        this.os.write(b, off, len);
    }
    
    // ============================================================================
    // JSON data
    // ============================================================================
    
    public void writeJson( Object json ) throws JsonException, IOException {
        // Tags: 0 null, 1 empty string, 2 string, 3/4/5 the numbers 0/1/-1, 6 other numbers, 7
        // true, 8 false, 9 object, 10 array; writePartialProgress uses 11.
        if( json==null ) {
            _writeByte((byte)0); // null
        } else if( json instanceof String ) {
            String s = (String)json;
            if( s.length()==0 ) {
                // Empty string
                _writeByte((byte)1); // empty string
            } else {
                // Non empty string
                _writeByte((byte)2); // string
                writeString((String)json);
            }
        } else if( json instanceof Number ) {
            if( JsonJavaFactory.CHECK_VALUETYPE && !JsonUtil.isValidNumber((Number)json) ) {
                throw new IllegalArgumentException(StringUtil.format("Invalid JSON number {0}",json));
            }
            // Every Number is widened to double first, so Integer 300 and Double 300.0 give the
            // same bytes: tag 6, then 0xFC 0x2C 0x01.
            double n = ((Number)json).doubleValue();
            if( n==0 ) {
                _writeByte((byte)3); // 0
            } else if( n==1 ) {
                _writeByte((byte)4); // 1
            } else if( n==-1 ) {
                _writeByte((byte)5); // -1
            } else {
                _writeByte((byte)6); // number
                writeDouble(n);
            }
        } else if( json instanceof Boolean ) {
            boolean b = ((Boolean)json).booleanValue();
            _writeByte((byte)(b ? 7 : 8)); // true/false
        } else if( getJsonFactory().isObject(json) ) {
            _writeByte((byte)9); // object
            // The count comes before the properties, so it must match what the iterator yields.
            // For example {"a":1} gives tag 9, count 1, name code 1, length 1, 'a', then tag 4.
            int count = getJsonFactory().getPropertyCount(json);
            writeInt(count);
            for( Iterator<String> it=getJsonFactory().iterateObjectProperties(json); it.hasNext(); ) {
                String name = it.next();
                Object value = getJsonFactory().getProperty(json, name);

                writeName(name);
                writeJson(value);
            }
        } else if( getJsonFactory().isArray(json) ) {
            _writeByte((byte)10); // array
            int count = getJsonFactory().getArrayCount(json);
            writeInt(count);
            // Items are written in index order from 0 to count-1, each through the same recursive
            // dispatch.
            for( int i=0; i<count; i++ ) {
                Object value = getJsonFactory().getArrayItem(json, i);
                writeJson(value);
            }
        } else if( getJsonFactory().isDate(json) ) {
            // Dates are written as ISO 8601 strings, as the text writer does
            writeJson(JsonUtil.dateToString(getJsonFactory().getDate(json), null));
        } else {
            // Reached by values the factory treats as none of object, array or date, and by other
            // non-string, non-number, non-boolean types.
            throw new JsonException(null, "Unknown JSON value of class {0}", json.getClass().getName());
        }
    }

    public boolean isPartialProgress() throws IOException, JsonException {
        return this.partialProgress;
    }
    
    public void writePartialProgress(Object content) throws JsonException, IOException {
        // Unless the flag was set in the constructor, this writes nothing; null content is dropped
        // as well.
        if( !isPartialProgress() ) {
            return;
        }
        
        // Partial progress marker
        if( content!=null ) {
            _writeByte((byte)11);
            writeJson(content);
        }
    }
}
