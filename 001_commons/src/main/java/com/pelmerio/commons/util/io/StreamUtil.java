/*
 * Static helpers for closing resources quietly, copying byte and char streams through a fixed-size
 * buffer, reading readers, streams and files into strings, and writing strings out. File-based
 * methods open their own stream and close it in a finally block through close, while streams
 * passed in by the caller are left open. readUTF and writeUTF frame a string that may be null with
 * a leading boolean flag, so both sides must use them as a pair.
 */
package com.pelmerio.commons.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Utility methods dealing with streams.
 *
 */
public class StreamUtil {
	public static final int BUFFER_SIZE = 8192;
	
	/**
	 * Swallows any IOException from close and always returns null, so a caller can clear a field
	 * with x = close(x).
	 */
	public static <T extends Closeable> T close(T c) {
		if(c!=null) {
			try {
				c.close();
			} catch(IOException ex) {
				// IGNORE
			}
		}
		return null;
	}
	
	/**
	 * Only Closeable elements are closed; other elements and nulls are skipped, and a failing
	 * close does not stop the rest.
	 */
	public static <T extends Closeable> void close(List<?> l) {
		if(l!=null) {
			for(Object o: l) {
				if(o instanceof Closeable) {
					close((Closeable)o);
				}
			}
		}
	}
	
	/**
	 * Closes only the map's Closeable values; keys are never closed.
	 */
	public static <T extends Closeable> void close(Map<?,?> m) {
		if(m!=null) {
			for(Object o: m.values()) {
				if(o instanceof Closeable) {
					close((Closeable)o);
				}
			}
		}
	}
	
	public static <T> void close(T[] a) {
		if(a!=null) {
			for(Object o: a) {
				if(o instanceof Closeable) {
					close((Closeable)o);
				}
			}
		}
	}

	public static long copyStream(InputStream is, OutputStream os) throws IOException {
		return copyStream(is,os,BUFFER_SIZE);
	}

	/**
	 * Creates or truncates target; only the file stream opened here is closed, not is.
	 */
	public static long copyStream(InputStream is, File target) throws IOException {
		FileOutputStream fos = new FileOutputStream(target);
		try {
			return copyStream(is,fos,BUFFER_SIZE);
		} finally {
			close(fos);
		}
	}

	public static long copyStream(File source, File target) throws IOException {
		FileInputStream fis = new FileInputStream(source);
		try {
			return copyStream(fis, target);
		} finally {
			close(fis);
		}
	}
	
	public static long copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		long totalBytes = 0l;
		int readBytes;
		// Stops at the first read that returns 0 or -1; the result is the total number of bytes
		// written.
		while( (readBytes=is.read(buffer)) > 0 ) {
			os.write(buffer, 0, readBytes);
			totalBytes += readBytes;
		}
		return totalBytes;
	}
	
	public static long copyStream(Reader reader, Writer writer) throws IOException {
		return copyStream(reader,writer,BUFFER_SIZE);
	}
	public static long copyStream(Reader reader, Writer writer, int bufferSize) throws IOException {
		char[] buffer = new char[bufferSize];
		long totalChars = 0l;
		int readChars;
		while( (readChars=reader.read(buffer)) > 0 ) {
			writer.write(buffer, 0, readChars);
			totalChars += readChars;
		}
		return totalChars;
	}

	public static String readUTF(ObjectInput in) throws IOException {
		// The flag is true for null, as writeUTF writes it, and only a false flag is followed by
		// the string.
		boolean isnull = in.readBoolean();
		return isnull ? null : in.readUTF();
	}

	public static void writeUTF(ObjectOutput out, String s) throws IOException {
		if(s==null) {
			out.writeBoolean(true);
		} else {
			out.writeBoolean(false);
			out.writeUTF(s);
		}
	}
	public static String readString(Reader reader) throws IOException {
		return readString( new StringBuilder(256), reader).toString();
	}	

	public static StringBuilder readString(StringBuilder sb, Reader reader) throws IOException {
		char[] c = new char[BUFFER_SIZE];
		int count;
		// Loops until read returns -1, so a zero-length read just appends nothing.
		while ((count = reader.read(c)) >= 0) {
			sb.append(c, 0, count);
		}
		return sb;
	}	
	public static String readString(InputStream is) throws IOException {
		// An InputStreamReader built without a charset decodes with the platform default charset.
		return readString(new InputStreamReader(is));
	}	
	public static String readString(InputStream is, String encoding) throws IOException {
		return readString(new InputStreamReader(is,encoding));
	}	
	public static String readString(File f) throws IOException {
		// A null or missing file yields null rather than an exception; FileReader uses the default
		// charset.
		if(f!=null && f.exists()) {
			FileReader rd = new FileReader(f);
			try {
				return readString(rd);
			} finally {
				close(rd);
			}
		}
		return null;
	}	
	public static String readString(File f, String encoding) throws IOException {
		if(f!=null && f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				return readString(fis,encoding);
			} finally {
				close(fis);
			}
		}
		return null;
	}	

	public static int fillBuffer(byte[] buffer, InputStream is) throws IOException {
		return fillBuffer(buffer,is,0,Integer.MAX_VALUE);
	}
	
	/**
	 * Returns the end position, not the count: with off 10 and a first read of 5 bytes, the result
	 * is 15. Each read is capped by both the remaining len and the space left in the buffer, and
	 * the loop ends once len is used up, a read returns 0 or -1, or one read returns at least
	 * buffer.length bytes.
	 */
	public static int fillBuffer(byte[] buffer, InputStream is, int off, int len) throws IOException {
		int pos = off;
		if(len>0) {
			for(;;) {
				int max = Math.min(len,buffer.length-pos);
		        int r = is.read(buffer, pos, max);
		        if (r>0) {
		        	pos+=r;
		        	len-=r;
		        }
		        if (len<=0 || r<=0 || r>=buffer.length) {
		        	break;
		        }
			}
		}
		return pos;		
	}
	
	public static void writeString(Writer writer, String s) throws IOException {
		if(s!=null) {
			writer.write(s);
		}
	}
	public static void writeString(OutputStream os, String s) throws IOException {
		if(s!=null) {
			os.write(s.getBytes());
		}
	}
	public static void writeString(OutputStream os, String s, String encoding) throws IOException {
		if(s!=null) {
			os.write(s.getBytes(encoding));
		}
	}
	public static void writeString(File f, String s) throws IOException {
		if(s!=null) {
			FileWriter wt = new FileWriter(f);
			try {
				writeString(wt, s);
				// The close flushes the encoder's last bytes, so its failure is reported.
				wt.close();
			} finally {
				close(wt);
			}
		} else {
			// A null string deletes the existing file instead of writing an empty one.
			if(f!=null && f.exists()) {
				f.delete();
			}					
		}
	}	
	public static void writeString(File f, String s, String encoding) throws IOException {
		if(s!=null) {
			FileOutputStream fo = new FileOutputStream(f);
			try {
				writeString(fo, s, encoding);
			} finally {
				close(fo);
			}
		} else {
			if(f!=null && f.exists()) {
				f.delete();
			}					
		}
	}	
	
	/**
	 * Appends until read returns 0 or -1; the caller's buffer sets the chunk size.
	 */
	public static void read(StringBuilder b, Reader r, char[] buffer) throws IOException {
		int readChars;
		while( (readChars=r.read(buffer)) > 0 ) {
			b.append(buffer,0,readChars);
		}
	}
	public static void read(StringBuilder b, Reader r) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		read(b,r,buffer);
	}
}
