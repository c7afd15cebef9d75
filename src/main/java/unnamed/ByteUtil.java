package unnamed;

public class ByteUtil {
    public static int getLowNibble(byte value) {
        int low = (byte)(value & 15);
        // Low values with a high nibble of 5 are shifted up by 13.
        if(low < 3 && (value >> 4 & 15) == 5) {
            low += 13;
        }

        return low;
    }

    public static byte getHighNibble(byte value) {
        return (byte)(value >> 4 & 15);
    }
}
