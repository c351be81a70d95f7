/*
 * Exercises the buffered stream, reader and writer classes and the StreamUtil and Base64Util
 * helpers against sources that deliver data in small pieces. trickle caps each read at three
 * bytes, and text builds strings full of multi-byte and surrogate-pair characters. Together they
 * hit buffer refills, partial reads and characters split across reads. Temporary files cover the
 * file helpers.
 */
package com.pelmerio.commons.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.util.io.base64_libs.MigBase64;

public class StreamsTest {

	/** At most 3 bytes per read, as a slow network stream gives. */
	private static InputStream trickle(byte[] b) {
		return new FilterInputStream(new ByteArrayInputStream(b)) {
			@Override
			public int read(byte[] buf, int off, int len) throws IOException {
				return super.read(buf, off, Math.min(len, 3));
			}
		};
	}

	/**
	 * Every seventh position adds a two-byte UTF-8 letter and a surrogate pair, so n positions
	 * yield more than n chars.
	 */
	private static String text(int n) {
		StringBuilder b = new StringBuilder();
		for(int i=0; i<n; i++) {
			b.append(i%7==0 ? "\u00e9\ud83d\ude00" : "x");
		}
		return b.toString();
	}

	@Test
	public void fastBufferedInputStream() throws Exception {
		FastBufferedInputStream is = FastBufferedInputStream.get(trickle("GZIPhello world".getBytes()));
		// get returns an already buffered stream as it is instead of wrapping it twice.
		assertSame(is, FastBufferedInputStream.get(is));
		// A failed signature check consumes nothing: the right signature still matches from the
		// start, and reading continues after it.
		assertFalse(is.matchSignature("GZIQ".getBytes()));
		assertTrue(is.matchSignature("GZIP".getBytes()));
		assertEquals("hello", is.readStringFromBytes(5, StandardCharsets.US_ASCII));
		assertEquals(' ', is.read());
		assertEquals("world", StreamUtil.readString(is, "US-ASCII"));

		FastBufferedInputStream big = FastBufferedInputStream.get(trickle(new byte[20000]));
		assertEquals(0, big.read());
		// 1 + 10,000 + 9,999 bytes account for all 20,000, and the long string is gathered through
		// many three-byte refills.
		assertEquals(10000, big.readStringFromBytes(10000, StandardCharsets.ISO_8859_1).length());
		assertEquals(9999, StreamUtil.copyStream(big, new ByteArrayOutputStream()));
	}

	@Test
	public void fastBufferedWritersRoundTrip() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FastBufferedOutputStream os = FastBufferedOutputStream.get(bos);
		os.write(new byte[100]);
		// The first 100 bytes stay buffered. After 9,000 more, the trailing b lands at offset
		// 9,100 once close flushes.
		assertEquals(0, bos.size());
		os.write(new byte[9000]);
		os.write('b');
		os.close();
		assertEquals('b', bos.toByteArray()[9100]);

		String s = text(10000);
		StringWriter sw = new StringWriter();
		FastBufferedWriter w = new FastBufferedWriter(sw);
		// Writing in two pieces that together exceed a buffer must keep the text intact through
		// the writer and both readers.
		w.write(s.substring(0, 5));
		w.write(s, 5, s.length()-5);
		w.close();
		assertEquals(s, StreamUtil.readString(new FastBufferedReader(new StringReader(sw.toString()))));
		assertEquals(s, StreamUtil.readString(new FastStringReader(s)));

		StringBuilder sb = new StringBuilder();
		// Writes 3 chars starting at offset 2.
		new StringBuilderWriter(sb).write("abcdef", 2, 3);
		assertEquals("cde", sb.toString());
	}

	@Test
	public void readerInputStreamEncodes() throws Exception {
		String s = text(5000);
		// Handing out one char per read splits each surrogate pair across two reads, yet the
		// encoded bytes must equal a one-shot UTF-8 encoding.
		Reader oneByOne = new StringReader(s) {
			@Override
			public int read(char[] c, int off, int len) throws IOException {
				return super.read(c, off, Math.min(len, 1));
			}
		};
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		StreamUtil.copyStream(new ReaderInputStream(oneByOne, "UTF-8"), os);
		assertArrayEquals(s.getBytes(StandardCharsets.UTF_8), os.toByteArray());
		assertEquals(-1, new ReaderInputStream(new StringReader("")).read());
	}

	@Test
	public void streamUtilFilesAndClose() throws Exception {
		File f = File.createTempFile("streams", ".txt");
		String s = text(100);
		StreamUtil.writeString(f, s, "UTF-8");
		assertEquals(s, StreamUtil.readString(f, "UTF-8"));
		// Writing null deletes the file, and reading a missing file yields null.
		StreamUtil.writeString(f, null);
		assertFalse(f.exists());
		assertNull(StreamUtil.readString(f));
		// Fills 5 bytes at offset 2 despite three-byte reads, and returns the end position 7.
		assertEquals(7, StreamUtil.fillBuffer(new byte[10], trickle(new byte[20]), 2, 5));

		int[] closed = new int[1];
		Closeable failing = () -> { closed[0]++; throw new IOException("x"); };
		// null and the non-Closeable string are skipped. An IOException from the first close does
		// not stop the second, so two closes are counted.
		StreamUtil.close(Arrays.asList(failing, null, "no", failing));
		assertEquals(2, closed[0]);
	}

	@Test
	public void writeStringReportsAFailedClose() {
		File full = new File("/dev/full");
		// On systems that have this device, every write to it fails for lack of space; elsewhere
		// the test is skipped.
		Assume.assumeTrue(full.canWrite());
		assertThrows(IOException.class, () -> StreamUtil.writeString(full, "text"));
	}

	@Test
	public void base64RoundTrip() throws Exception {
		String s = text(40);
		byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
		// Encoding a String uses its UTF-8 bytes, because the stream form over those same bytes
		// gives the same result.
		String enc = Base64Util.encodeBase64(s);
		assertEquals(s, Base64Util.decodeBase64String(enc));
		assertEquals(enc, Base64Util.encodeBase64(new ByteArrayInputStream(utf8)));
		ByteBlockBuffer bf = new ByteBlockBuffer();
		bf.append(new byte[] {0, -1, 127});
		// The bytes 00 FF 7F form the single group AP9/.
		assertEquals("AP9/", Base64Util.encodeBase64(bf));

		String wrapped = MigBase64.encodeToString(new byte[100], true);
		// With line breaks on, the first CR LF follows 76 characters, and decoding skips the
		// breaks to give back 100 bytes.
		assertEquals(76, wrapped.indexOf("\r\n"));
		assertEquals(100, Base64Util.decodeBase64(wrapped).length);
	}
}
