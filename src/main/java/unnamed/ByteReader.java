/*
 * Sequential cursor over a byte array used to decode server packets: each read consumes bytes at
 * the current position and advances it, while setMark and resetToMark rewind to one saved
 * position. Multi-byte integers are decoded by UiUtil from a copied slice, and strings carry an
 * unsigned 16-bit length prefix that can escape to a 32-bit length.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class ByteReader {
   private final byte[] data;
   private final int length;
   private int position = 0;
   private int mark = 0;

   public ByteReader(byte[] data) {
      this.data = data;
      this.length = data.length;
   }

   public int available() {
      return this.length - this.position;
   }

   public void setMark() {
      this.mark = this.position;
   }

   public void resetToMark() {
      this.position = this.mark;
   }

   public int getPosition() {
      return this.position;
   }

   public int getLength() {
      return this.length;
   }

   /**
    * Clamped to the remaining bytes, so skipping 10 with 4 left moves the cursor to the end
    * instead of past it.
    */
   public ByteReader skip(int count) {
      this.position += count > this.available() ? this.available() : count;
      return this;
   }

   /**
    * A count of zero or less returns null rather than an empty array, and the cursor advances only
    * after the copy, so a thrown exception leaves the position unchanged.
    */
   public byte[] readBytes(int count) {
      if (count <= 0) {
         return null;
      }
      if (count > this.available()) {
         throw new IndexOutOfBoundsException("read len:" + count + " > available:" + this.available());
      }
      byte[] result = UiUtil.copyRange(this.data, this.position, this.position + count);
      this.position += count;
      return result;
   }

   /**
    * Returns -1 at the end of data instead of throwing; readByte has no such check and fails with
    * the array's own bounds exception.
    */
   public int readUnsignedByte() {
      return this.available() > 0 ? 255 & this.data[this.position++] : -1;
   }

   public byte readByte() {
      return this.data[this.position++];
   }

   public boolean readBoolean() {
      return this.readUnsignedByte() != 0;
   }

   public short readShort() {
      return UiUtil.readShort(this.readBytes(2));
   }

   public int readUnsignedShort() {
      return UiUtil.readUnsignedShort(this.readBytes(2));
   }

   public int readUInt24() {
      return UiUtil.readUInt24(this.readBytes(3));
   }

   public int readInt() {
      return UiUtil.readInt(this.readBytes(4));
   }

   /**
    * A prefix of 65535 means a 4-byte length follows, so FF FF followed by an int of 70000 reads
    * 70000 bytes; a length of 0 gives null, and so does a negative int length, through readBytes.
    */
   public byte[] readLengthPrefixedBytes() {
      int len = this.readUnsignedShort();
      if (len == 65535) {
         len = this.readInt();
      }
      return len == 0 ? null : this.readBytes(len);
   }

   public String readString() {
      byte[] raw = this.readLengthPrefixedBytes();
      if (raw != null) {
         try {
            return new String(raw, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            return new String(raw);
         }
      }
      return null;
   }

   public byte[] getData() {
      return this.data;
   }
}
