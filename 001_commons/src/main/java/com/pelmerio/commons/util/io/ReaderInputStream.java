package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * An input stream of the characters of a Reader, encoded with a charset (the platform default one
 * unless given). Characters that cannot be encoded are replaced. close() closes the reader.
 */
public class ReaderInputStream extends InputStream {

	private Reader reader;
	private CharsetEncoder encoder;
	/**
	 * Both buffers are kept ready for reading: chars holds what is read but not encoded yet (such as
	 * the first half of a surrogate pair), bytes what is encoded but not returned yet.
	 */
	private CharBuffer chars = CharBuffer.allocate(2048);
	private ByteBuffer bytes = ByteBuffer.allocate(8192);
	private boolean eof;
	private boolean flushed;

	public ReaderInputStream(Reader reader) {
		this(reader, Charset.defaultCharset());
	}

	/**
	 * An unknown encoding throws the unchecked UnsupportedCharsetException.
	 */
	public ReaderInputStream(Reader reader, String encoding) {
		this(reader, Charset.forName(encoding));
	}

	private ReaderInputStream(Reader reader, Charset charset) {
		this.reader = reader;
		this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		chars.flip();
		bytes.flip();
	}

	/**
	 * Encodes the next characters into the empty byte buffer.
	 */
	private void fill() throws IOException {
		bytes.clear();
		if(!eof) {
			chars.compact();
			eof = reader.read(chars)<0;
			chars.flip();
		}
		if(encoder.encode(chars, bytes, eof).isUnderflow() && eof) {
			flushed = encoder.flush(bytes).isUnderflow();
		}
		bytes.flip();
	}

	@Override
	public int read() throws IOException {
		while(!bytes.hasRemaining()) {
			if(flushed) {
				return -1;
			}
			fill();
		}
		return bytes.get() & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(len==0) {
			return 0;
		}
		while(!bytes.hasRemaining()) {
			if(flushed) {
				return -1;
			}
			fill();
		}
		int n = Math.min(len, bytes.remaining());
		bytes.get(b, off, n);
		return n;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
