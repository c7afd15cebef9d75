/*
 * Fills a flat record from a ByteReader, reading the fields in a fixed order that must match how
 * the bytes were written.
 */
package unnamed;

import java.util.Calendar;

public class EntryRecord {
	public int code;
	public String title;
	public int level;
	public int score;
	public String note;
	public int flags;
	public String time;
	public int count;
	public int x;
	public int y;
	public String label;
	public int size;
	public String text;
	public byte[] data;
	public int extra;
	public boolean enabled;

	public void readFrom(ByteReader reader) {
		code = reader.readInt();
		title = reader.readString();
		level = reader.readInt();
		score = reader.readInt();
		note = reader.readString();
		flags = reader.readUnsignedShort();
		time = reader.readString();
		// A null time is replaced by the current local time as HH:MM, e.g. 9:05 gives "09:05".
		if (time == null) {
			Calendar now = Calendar.getInstance();
			int h = now.get(Calendar.HOUR_OF_DAY);
			int m = now.get(Calendar.MINUTE);
			time = (h < 10 ? "0" + h : "" + h) + ":"
					+ (m < 10 ? "0" + m : "" + m);
		}
		count = reader.readInt();
		x = reader.readUnsignedByte();
		y = reader.readUnsignedByte();
		label = reader.readString();
		size = reader.readUnsignedByte();
		text = reader.readString();

		data = reader.readLengthPrefixedBytes();
		// The last two fields are read only if bytes remain. Otherwise extra and enabled keep
		// their current values (0 and false on a new object).
		if (reader.available() > 0) {
			extra = reader.readInt();
		}
		if (reader.available() > 0) {
			enabled = reader.readBoolean();
		}
	}

}
