/*
 * Collects bytes into a growable array through chainable writers for raw ranges, single bytes,
 * booleans, shorts, ints, length-prefixed arrays and UTF-8 strings. Each writer appends at the
 * current length and grows the buffer when it is full. toByteArray then returns the written part.
 * The tag is a separate int that callers can carry alongside the bytes.
 */
package unnamed;

public final class ByteWriter {

	private byte[] buffer;
	private int length = 0;
	private int tag;

	public ByteWriter() {
		this(128);
	}

	public int getTag() {
		return this.tag;
	}

	public void setTag(int value) {
		this.tag = value;
	}

	public ByteWriter(int initialCapacity) {
		this.buffer = new byte[initialCapacity];
	}

	public byte[] toByteArray() {
		// Returns the backing array itself when it is exactly full, null when nothing was written
		// into a larger buffer, and otherwise resizeArray's result cut to the written length.
		return this.buffer.length == this.length ? this.buffer : (this.length == 0 ? null : UiUtil.resizeArray(this.buffer, this.length));
	}

	public ByteWriter writeBytes(byte[] data) {
		return this.writeBytesRange(data, 0, data == null ? 0 : data.length);
	}

	public ByteWriter writeBytesRange(byte[] data, int offset, int count) {
		if (data != null && count != 0) {
			int newLength = this.length + count;

			// Capacity becomes the larger of double and the exact need. For example, 120 of 128
			// bytes used plus 300 more gives 420, not 256.
			if (newLength > this.buffer.length) {
				this.buffer = UiUtil.resizeArray(this.buffer, Math.max(this.buffer.length << 1, newLength));
			}

			System.arraycopy(data, offset, this.buffer, this.length, count);
			this.length = newLength;
			return this;
		} else {
			return this;
		}
	}

	public ByteWriter writeInt(int value) {
		return this.writeBytes(UiUtil.intToBytes(value));
	}

	public ByteWriter writeShort(int value) {
		return this.writeBytes(UiUtil.shortToBytes(value));
	}

	public ByteWriter writeByte(int value) {
		int newLength = this.length + 1;

		if (newLength > this.buffer.length) {
			this.buffer = UiUtil.resizeArray(this.buffer, Math.max(this.buffer.length << 1, newLength));
		}

		this.buffer[this.length] = (byte) value;
		this.length = newLength;
		return this;
	}

	public ByteWriter writeBoolean(boolean value) {
		return this.writeByte(value ? 1 : 0);
	}

	public ByteWriter writeLengthPrefixed(byte[] data) {
		int dataLength = data == null ? 0 : data.length;

		// Lengths up to 0xfffe fit a two-byte prefix. Longer arrays write the marker 0xffff and
		// then a four-byte length. A null or empty array writes only a zero short.
		if (dataLength > 0xfffe) {
			this.writeShort(0xffff);
			this.writeInt(dataLength);
		} else {
			this.writeShort(dataLength);
		}
		return this.writeBytes(data);
	}

	public ByteWriter writeString(String value) {
		// Null and empty strings write only a zero length. If encoding throws, utf8Data stays
		// null, and writeLengthPrefixed also writes just a zero length.
		if (value != null && value.length() != 0) {
			byte[] utf8Data = null;

			try {
				utf8Data = value.getBytes("UTF-8");
			} catch (Throwable ignored) {
				;
			}

			return this.writeLengthPrefixed(utf8Data);
		} else {
			return this.writeShort(0);
		}
	}
}
