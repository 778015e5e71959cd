/*
 * Keeps bytes in an array whose first count entries are valid; adds grow it when full and removals
 * shift the tail left.
 */
package cn.alvarex.util;

/**
 * A growable byte buffer, pooled by the ByteBufferPoolManagers and used to read lines.
 */
public class ByteBuffer {
	private byte[] buf = new byte[256];
	private int count = 0;

	public void add(byte[] bs, int off, int len) {
		if (count + len > buf.length) {
			// Grows to the larger of double size and exact need: from 256 empty, adding 300 bytes
			// allocates 512, adding 600 allocates 600.
			byte[] nb = new byte[Math.max(buf.length * 2, count + len)];
			System.arraycopy(buf, 0, nb, 0, count);
			buf = nb;
		}
		System.arraycopy(bs, off, buf, count, len);
		count += len;
	}

	public int size() {
		return count;
	}

	public int length() {
		return count;
	}

	public byte get(int pos) {
		if (pos < 0 || pos >= count) {
			throw new IndexOutOfBoundsException("" + pos);
		}
		return buf[pos];
	}

	/** Removes len bytes from pos on; the bytes after them move up. */
	public void remove(int pos, int len) {
		if (pos < 0 || len < 0 || pos + len > count) {
			throw new IndexOutOfBoundsException(pos + "," + len);
		}
		System.arraycopy(buf, pos + len, buf, pos, count - pos - len);
		count -= len;
	}

	/** A copy of the content. */
	public byte[] getBuffer() {
		byte[] bs = new byte[count];
		System.arraycopy(buf, 0, bs, 0, count);
		return bs;
	}

	public void clear() {
		// Only the count is reset; the grown array stays and is overwritten by later adds.
		count = 0;
	}
}
