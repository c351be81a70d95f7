/*
 * Reads values from a compact binary JSON encoding. The constructor checks the signature and two
 * version numbers, so those are consumed before any other read. readJson then reads a one-byte
 * type tag and recurses through objects and arrays, using the variable-length readInt for counts,
 * readName for property names and readString for text. Property names can be stored once and later
 * referred to by index, so the names table is state shared by all readJson calls on one instance,
 * and the stream must be read strictly in order.
 */
package com.pelmerio.commons.json.serialization;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastBufferedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class JsonBinaryDeserializer implements Closeable {
	/**
	 * Shared boxed values returned for the payload-free number tags.
	 */
	private static final Double DOUBLE_0 = 0.0;
	private static final Double DOUBLE_1 = 1.0;
	private static final Double DOUBLE_M1 = -1.0;
	
	private JsonFactory jsonFactory;
	private JsonProgress jsonProgress;
	private InputStream is;
	/**
	 * Set only when the stream is a FastBufferedInputStream; it provides the signature match and
	 * direct string decoding in readString.
	 */
	private FastBufferedInputStream fis; // if 'is' is a FastBufferedInputStream
	private int binVersion; // Binary internal version
	private int version; // Data version
	/**
	 * Names stored by readName in order of arrival; entry 0 here is referenced from the stream as
	 * index 2.
	 */
	private List<String> names=new ArrayList<String>();

	public JsonBinaryDeserializer(InputStream is) throws IOException {
		this(JsonJavaFactory.instance,is,null);
	}
	public JsonBinaryDeserializer(JsonFactory jsonFactory, InputStream is) throws IOException {
		this(jsonFactory,is,null);
	}
	public JsonBinaryDeserializer(JsonFactory jsonFactory, InputStream is, JsonProgress jsonProgress) throws IOException {
		this(jsonFactory,is,jsonProgress,0);
	}
	public JsonBinaryDeserializer(JsonFactory jsonFactory, InputStream is, JsonProgress jsonProgress, int minVersion) throws IOException {
		this.jsonFactory=jsonFactory;
		this.jsonProgress=jsonProgress;
		this.is=is;
		// A FastBufferedInputStream can match the signature itself and also detect a GZIP header,
		// which gives a clearer error for a compressed stream. Any other stream is compared byte
		// by byte.
		if(is instanceof FastBufferedInputStream) {
			fis=(FastBufferedInputStream)is;
			if(!fis.matchSignature(JsonBinarySerializer.SIGNATURE)) {
				if(fis.matchSignature(JsonBinarySerializer.GZIPSIGNATURE)) {
					throw new IOException("Invalid JSON serializer signature in stream.\n"
							+ "The stream seems to have a GZIP signature and it is not decompressed."
							+ " Make sure that your web application server is properly confured.");
				} else {
					throw new IOException("Invalid JSON serializer signature in stream");
				}
			}
		} else {
			int sigLen = JsonBinarySerializer.SIGNATURE.length;
			for(int i=0; i<sigLen; i++) {
				byte b = (byte)_readByte();
				if(b!=JsonBinarySerializer.SIGNATURE[i]) {
					throw new IOException("Invalid JSON serializer signature in stream");
				}
			}
		}
		
		this.binVersion = readInt();
		// Streams written with a newer binary format are rejected while older ones are accepted;
		// the data version instead has a lower bound, minVersion.
		if(binVersion>JsonBinarySerializer.BIN_VERSION) {
			throw new IOException(StringUtil.format("Current deserializer does not support serialization binary version {0} (current version={1}). Please upgrade your library.",binVersion,JsonBinarySerializer.BIN_VERSION));
		}
		this.version = readInt();
		if(version<minVersion) {
			// Invalid version
			throw new IOException(StringUtil.format("Current deserializer does not support serialization version {0} (min version={1}). Please upgrade your library.",this.version, minVersion));
		}
	}
	
    @Override
	public void close() throws IOException {
		// Closes the wrapped stream too, so the deserializer owns it after construction.
		is.close();
	}
	
	public int getBinVersion() {
		return binVersion;
	}
	public int getVersion() {
		return version;
	}
	public JsonFactory getJsonFactory() {
		return jsonFactory;
	}
	public JsonProgress getJsonProgress() {
		return jsonProgress;
	}
	public InputStream getOutputStream() {
		return is;
	}

	/**
	 * raw read - internal use only
	 */
	public int _readByte() throws IOException {
		return is.read();
	}
	
	public short _readShort() throws IOException {
		// Little-endian: bytes 0x34 then 0x12 give 0x1234. The cast to short makes values above
		// 0x7FFF negative.
		int byte0 = is.read() & 0xff;
		int byte1 = (is.read()<<8) & 0xff00;
		return (short) (byte0 | byte1);
	}
	
	public int _readInt() throws IOException {
		int byte0 = is.read() & 0xff;
		int byte1 = (is.read()<<8) & 0xff00;
		int byte2 = (is.read()<<16) & 0xff0000;
		int byte3 = (is.read()<<24) & 0xff000000;
		return byte0 | byte1 | byte2 | byte3;
	}
	
	public long _readLong() throws IOException {
		long byte0 = is.read() & 0xFFL;
		// Each byte is widened to long before shifting, because an int shifted by 32 or more uses
		// only the low five bits of the shift count.
		long byte1 = ((long)is.read()<<8) & 0xFF00L;
		long byte2 = ((long)is.read()<<16) & 0xFF0000L;
		long byte3 = ((long)is.read()<<24) & 0xFF000000L;
		long byte4 = ((long)is.read()<<32) & 0xFF00000000L;
		long byte5 = ((long)is.read()<<40) & 0xFF0000000000L;
		long byte6 = ((long)is.read()<<48) & 0xFF000000000000L;
		long byte7 = ((long)is.read()<<56) & 0xFF00000000000000L;
		return byte0 | byte1 | byte2 | byte3 | byte4 | byte5 | byte6 | byte7;
	}
	
	/**
	 * read int
	 */
	public int readInt() throws IOException {
		// Values 0 to 250 are stored in the tag byte itself; larger tags say what follows, e.g.
		// tag 252 then 0x2C, 0x01 gives 300. An end of stream (-1) passes the first test and is
		// returned as -1.
		int b = _readByte();
		if(b<=250) {
			return b;
		}
		switch(b) {
		case 251: // signed byte
			return (byte)_readByte();
		case 252: // short
			return _readShort();
		case 253: // int
			return _readInt();
		default:
			throw new IllegalStateException(StringUtil.format("Unknown int {0}", b));
		}
	}
	
	/**
	 * read long
	 */
	public long readLong() throws IOException {
		int b = _readByte();
		if(b<=250) {
			return (long)b;
		}
		switch(b) {
		case 251: // signed byte
			return (byte)_readByte();
		case 252: // short
			return _readShort();
		case 253: // int
			return _readInt();
		case 254: // long
			return _readLong();
		default:
			throw new IllegalStateException(StringUtil.format("Unknown long {0}", b));
		}
	}
	/**
	 * read double
	 */
	public double readDouble() throws IOException {
		// Integral doubles use the same compact forms as readLong; only tag 255 carries the full
		// IEEE 754 bit pattern.
		int b = _readByte();
		// positive ints are packed
		if(b<=250) {
			return (double)b;
		}
		switch(b) {
			case 251: // signed byte
				return (double)((byte)_readByte());
			case 252: // short
				return _readShort();
			case 253: // int
				return _readInt();
			case 254: // long
				return (double)_readLong();
			case 255: // raw double bits
				return Double.longBitsToDouble(_readLong());
		}
		throw new IllegalStateException(StringUtil.format("Unknown double {0}", b));
	}
	/**
	 * read boolean
	 */
	public boolean readBoolean() throws IOException {
		return _readByte()!=0;
	}
	
	/**
	 * read String
	 */
	public String readString() throws IOException {
		// Zero gives an empty string and a negative length gives null; a positive length is a
		// UTF-8 byte count.
		int length = readInt();
		if(length==0) {
			return "";
		} else if(length>0) {
			// Read UTF-8 bytes
			if(fis!=null) {
				return fis.readStringFromBytes(length, StringUtil.UTF_8);
			} else {
				return new String(readByteArray(length),StringUtil.UTF_8);
			}
		}
		return null;
	}

	private byte[] readByteArray(int length) throws IOException {
		// Lengths up to 8192 are read straight into an exact-size array. Longer ones are copied in
		// pieces, e.g. 20000 bytes as 8192, 8192 and 3616.
		byte[] chunk = new byte[Math.min(length, 8192)];
		if(chunk.length==length) {
			return _readBytes(chunk);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while(remaining>0) {
			int n = Math.min(remaining, chunk.length);
			_readBytes(chunk,0,n);
			bos.write(chunk,0,n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	public String readName() throws IOException {
		// Index 0 is a one-off name read inline, 1 is an inline name that is also stored, and 2 or
		// more refers to stored entry idx-2.
		int idx = readInt();
		if(idx<2) {
			// New name read from the stream
			String name = readString();
			if(idx==1) {
				// Add to the list
				names.add(name);
			}
			return name;
		}
		return names.get(idx-2);
	}

	/**
	 * Read input stream
	 */
	public void readInputStream(OutputStream os) throws IOException {
		// Use local byte buffer
		byte[] b = new byte[8192];
		for(;;) {
			// Data arrives as chunks, each prefixed by a two-byte length, and a zero length ends
			// it.
			int r = _readShort();
			if(r==0) break;
			os.write(_readBytes(b,0,r),0,r);
		}
	}
	public ByteBuffer readInputStream() throws IOException {
		ByteBuffer bs = new ByteBlockBuffer();
		for(;;) {
			int r = _readShort();
			if(r==0) break;
			bs.copyFrom(is, r);
		}
		return bs;
	}

	/**
	 * Raw read - ALWAYS the array buffer is read entirely
	 */
	public byte[] _readBytes(byte[] b) throws IOException {
		return _readBytes(b,0,b.length);
	}

	/**
	 * Raw read - ALWAYS the requested length is read entirely
	 */
	public byte[] _readBytes(byte[] b, int off, int len) throws IOException {
		// InputStream.read may return fewer bytes than asked, so the loop repeats until len is
		// met. A read of zero or -1 before then raises an IOException.
		while(len>0) {
			int r = is.read(b, off, len);
			if(r<=0) {
				throw new IOException("No more bytes in stream!");
			}
			off += r;
			len -= r;
		}
		return b;
	}
	
	public Object readJson() throws JsonException, IOException {
		// Read the type from the stream
		int type = _readByte();
		switch(type) {
		case 0: // null
			return null;
		case 1: // empty string
			return "";
		case 2: // string
			return readString();
		case 3: // zero
			return DOUBLE_0;
		case 4: // one
			return DOUBLE_1;
		case 5: // minus one
			return DOUBLE_M1;
        case 6: // double
        	return readDouble();
		case 7: // true
			return Boolean.TRUE;
		case 8: // false
			return Boolean.FALSE;
		case 9: { // object
			Object o = getJsonFactory().createObject();
			int count = readInt();
			for(int i=0; i<count; i++) {
				String name = readName();
				Object value = readJson();
				getJsonFactory().setProperty(o,name,value);
			}
			return o;
		}
		case 10: { // array
			Object o = getJsonFactory().createArray();
			int count = readInt();
			for(int i=0; i<count; i++) {
				Object value = readJson();
				getJsonFactory().addArrayItem(o,value);
			}
			return o;
		}
		case 11: { // entry: progress key followed by the value
			// The key is only reported to jsonProgress when one is set; the value that follows is
			// the result.
			Object key = readJson();
			if(jsonProgress!=null) {
				jsonProgress.progress(key);
			}
			return readJson();
		}
		}
		// Unknown tags, including -1 at end of stream, end in a JsonException.
		throw new JsonException(null,"Illegal byte {0} in JSON stream",type);
	}
}
