/*
 * Tests of the byte and char buffers: round trips through streams, files, sub-sequences and
 * readers, skip and read at the end of data, growth of a full buffer, replace, and CharParser
 * escapes. Both ByteBuffer implementations run the same checks in one loop. The anonymous
 * CharBuffer in charReaderSkipAtEnd defines only length, charAt, clear and addChar, so the
 * copyFrom and getReader it uses come from CharBuffer itself.
 */
package com.pelmerio.commons.buffers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class BuffersTest {

	@Test
	public void byteBuffersRoundTrip() throws Exception {
		byte[] src = new byte[70000];
		for(int i=0; i<src.length; i++) {
			// The cast keeps the low 8 bits, so the bytes vary and a misplaced byte shows: i=9
			// gives 279, stored as 23.
			src[i] = (byte)(i*31);
		}
		for(ByteBuffer bf: new ByteBuffer[] {new ByteArrayBuffer(), new ByteBlockBuffer()}) {
			bf.copyFrom(new ByteArrayInputStream(src));
			// Appends the first 10 source bytes after the 70000 copied ones, so the buffer holds
			// 70010 and its last byte equals src[9].
			bf.append(src, 0, 10);
			byte[] all = bf.toByteArray();
			assertEquals(70010, all.length);
			assertArrayEquals(src, Arrays.copyOf(all, 70000));
			assertEquals(src[9], all[70009]);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			InputStream is = bf.getInputStream();
			for(int c; (c=is.read())>=0; ) {
				os.write(c);
			}
			assertArrayEquals(all, os.toByteArray());
			// The outer range covers offsets 8190 to 8199 and the inner range takes 2 to 4 of
			// those, so sub holds offsets 8192 to 8194 and byteAt(1) is offset 8193.
			ByteSequence sub = bf.subSequence(8190, 8200).subSequence(2, 5);
			assertEquals(3, sub.length());
			assertEquals(src[8193], sub.byteAt(1));

			// Writes the buffer to a temporary file and reads it into a fresh ByteBlockBuffer; the
			// file is deleted in finally even if the comparison fails.
			File f = File.createTempFile("buf", ".bin");
			try {
				bf.copyTo(f);
				ByteBuffer back = new ByteBlockBuffer();
				back.copyFrom(f);
				assertTrue(back.isEqual(bf));
			} finally {
				f.delete();
			}
		}
	}

	@Test
	public void byteStreamSkipAtEnd() throws Exception {
		ByteBuffer bf = new ByteBlockBuffer();
		bf.copyFrom("abcd", "UTF-8");
		InputStream is = bf.getInputStream();
		// Of the 4 bytes, skip takes 2 and read returns the other 2 of the 10 asked; at the end
		// skip gives 0 and read gives -1.
		assertEquals(2, is.skip(2));
		assertEquals(2, is.read(new byte[10], 0, 10));
		assertEquals(0, is.skip(4));
		assertEquals(-1, is.read(new byte[10], 0, 10));
		// A skip of Long.MAX_VALUE stops at the 4 bytes that are there.
		assertEquals(4, bf.getInputStream().skip(Long.MAX_VALUE));
	}

	@Test
	public void charArrayBufferCopyAndReplace() throws Exception {
		char[] src = new char[50000];
		Arrays.fill(src, 'q');
		CharArrayBuffer cb = new CharArrayBuffer();
		cb.copyFrom(new StringReader(new String(src)));
		cb.getWriter().write("XYZ");
		assertEquals(new String(src)+"XYZ", cb.toString());
		// The outer range is 49990 to 50002 and the inner one takes 11 and 12 of it, offsets 50001
		// and 50002, which hold "YZ".
		assertEquals("YZ", cb.subSequence(49990, 50003).subSequence(11, 13).toString());

		cb.clear();
		cb.copyFrom("abcdef");
		// The end index is exclusive: replace(1, 2, ...) swaps only 'b', and replace(0, 5, ...)
		// then drops "aXYZd", leaving "-ef".
		cb.replace(1, 2, "XYZ");
		assertEquals("aXYZdef", cb.toString());
		cb.replace(0, 5, new char[] {'-'});
		assertEquals("-ef", cb.toString());
	}

	@Test
	public void copyFromGrowsAFullBuffer() throws Exception {
		// The 16-byte buffer is already full, so copyFrom must grow it to 16 + 1000 = 1016; the
		// zero-capacity buffer must also grow, to 3.
		ByteArrayBuffer bf = new ByteArrayBuffer(16);
		bf.append(new byte[16], 0, 16);
		bf.copyFrom(new ByteArrayInputStream(new byte[1000]));
		assertEquals(1016, bf.length());
		ByteArrayBuffer empty = new ByteArrayBuffer(0);
		empty.copyFrom(new ByteArrayInputStream(new byte[3]));
		assertEquals(3, empty.length());

		CharArrayBuffer cb = new CharArrayBuffer();
		char[] full = new char[32768];
		cb.addChars(full, 0, full.length);
		cb.copyFrom(new StringReader("xyz"));
		assertEquals(32771, cb.length());
		assertEquals("xyz", cb.substring(32768, 32771));
	}

	@Test
	public void charParserKeepsEscapedCharacters() {
		// The input is a\xb" : the text up to the unescaped quote comes back with the backslash
		// and the escaped character kept, and getChar then gives the closing quote.
		CharParser p = new CharParser("a\\xb\"");
		assertEquals("a\\xb", p.readStringWithEscape('"'));
		assertEquals('"', p.getChar());
		p = new CharParser("say \\\"hi\\\"\" tail");
		assertEquals("say \\\"hi\\\"", p.readStringWithEscape('"'));
	}

	@Test
	public void charReaderSkipAtEnd() throws Exception {
		StringBuilder store = new StringBuilder();
		CharBuffer cb = new CharBuffer() {
			@Override public int length() { return store.length(); }
			@Override public char charAt(int pos) { return store.charAt(pos); }
			@Override public void clear() { store.setLength(0); }
			@Override public void addChar(char c) { store.append(c); }
		};
		cb.copyFrom("abcd");
		Reader r = cb.getReader();
		assertEquals(1, r.skip(1));
		assertEquals(3, r.read(new char[10], 0, 10));
		assertEquals(0, r.skip(5));
		assertEquals(-1, r.read());
		assertEquals(4, cb.getReader().skip(Long.MAX_VALUE));
	}
}
