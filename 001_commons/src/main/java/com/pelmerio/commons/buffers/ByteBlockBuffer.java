package com.pelmerio.commons.buffers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A buffer made of a chain of fixed-size blocks: growing adds a block and never copies the bytes
 * already stored.
 */
public class ByteBlockBuffer extends ByteBuffer {

	private static final int BLOCK_SIZE = 8192;

	/**
	 * Every block is full except the last one, which holds the remaining count%BLOCK_SIZE bytes.
	 */
	private List<byte[]> blocks = new ArrayList<byte[]>();
	private int count;

	public ByteBlockBuffer() {
	}

	@Override
	public int length() {
		return count;
	}
	@Override
	public byte byteAt(int pos) {
		return blocks.get(pos/BLOCK_SIZE)[pos%BLOCK_SIZE];
	}
	@Override
	public void clear() {
		blocks.clear();
		count = 0;
	}
	@Override
	public void append(byte b) {
		int off = count%BLOCK_SIZE;
		if(off==0) {
			blocks.add(new byte[BLOCK_SIZE]);
		}
		blocks.get(blocks.size()-1)[off] = b;
		count++;
	}
	@Override
	public void append(byte[] b, int offset, int len) {
		while(len>0) {
			int off = count%BLOCK_SIZE;
			if(off==0) {
				blocks.add(new byte[BLOCK_SIZE]);
			}
			int n = Math.min(len, BLOCK_SIZE-off);
			System.arraycopy(b, offset, blocks.get(blocks.size()-1), off, n);
			offset += n;
			len -= n;
			count += n;
		}
	}
	@Override
	public void copyTo(OutputStream os) throws IOException {
		for(int i=0, pos=0; pos<count; i++) {
			int n = Math.min(count-pos, BLOCK_SIZE);
			os.write(blocks.get(i), 0, n);
			pos += n;
		}
	}
	@Override
	public byte[] toByteArray() {
		byte[] b = new byte[count];
		for(int i=0, pos=0; pos<count; i++) {
			int n = Math.min(count-pos, BLOCK_SIZE);
			System.arraycopy(blocks.get(i), 0, b, pos, n);
			pos += n;
		}
		return b;
	}
}
