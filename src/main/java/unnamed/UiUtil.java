/*
 * Static helpers for a MIDP (javax.microedition) user interface. They cover text measuring,
 * clipping and wrapping with inline emoticon codes, drawing primitives, small array and big-endian
 * byte helpers, URL encoding, stream reading, and RecordStore persistence. An emoticon code is a
 * '#' followed by two characters found in Emoticon.iconCodes. measureText, wrapText, textHeight,
 * splitByHashCodes and drawTextRow all treat such a code as one 20-pixel-wide unit. Wrapping runs
 * wrapTextLines, then splitString and splitAllBy, then wrapLines, then wrapText. Shared state is
 * limited to loadStage, which createImages steps through, and the colour tile reused by
 * fillColorRect. The three record-store save/load methods are synchronized on the class, so they
 * never interleave.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class UiUtil {

/**
 * Measures without emoticon handling, so the result is font.stringWidth(text), except that a null
 * text gives 0.
 */
public static int stringWidth( String text, Font font ) {
	return measureText( text, font, false );
}

/**
 * Produces one single-frame sprite per requested id, in the same order as imgID, each built from
 * the matching slot of createImages.
 */
public static AnimatedImage [] createSprites(int[] imgID, String pak)
{
	Image [] img = createImages(imgID, pak);
	
	if(img == null)
	{
		return null;
	}
	
	AnimatedImage[] sprites = new AnimatedImage[img.length];
	for (int i = 0; i < sprites.length; i++)
	{
		sprites[i] = new AnimatedImage();
		sprites[i].setImageFrames(img[i], 1);
	}
	
	return sprites;
}

/**
 * Fetches the raw bytes for all ids from the pak in one PakReader call, then decodes each entry
 * with Image.createImage. The result always has imgID.length slots. If PakReader returns null,
 * every slot stays null and nothing is reported. A slot whose decode fails is reported through the
 * current screen's onError and stays null. loadStage steps through 600, 610, 611 and 612, so its
 * last value shows how far the load got.
 */
public static Image[] createImages(int[] imgID, String pak) {
	loadStage= 600;
	
	Image[] ret = new Image[imgID.length];
	
	byte [][] imgBytes = (byte [][])PakReader.loadImages(imgID, pak, 0);
	if(imgBytes != null)
	{
		loadStage= 610;
		
		for( int i=0; i<ret.length; i++)
		{
			try
			{
				ret[i] = Image.createImage(imgBytes[i], 0, imgBytes[i].length);
			}
			catch (Throwable e)
			{
				StringBuffer sb = new StringBuffer(256);
				sb.append("createImage error");
				sb.append(" libName=").append(pak).append(" id=").append(imgID[i]);
				// The dump appends the Image objects already in ret, with null for slots not yet
				// decoded, under the label imgID[j].
				for (int j = 0; j < ret.length; j++)
				{
					sb.append(" imgID[").append(j).append("]=").append(ret[j]);
				}
				ScreenHost.getCurrentScreen().onError(e,sb.toString());
				System.out.println("Error at createImageFromLib id="+ imgID[i] +" from lib:"+ pak +",error="+e.toString());
			}
			
			loadStage= 611;
			
			// A slot left null, whether by an exception above or by a null result, is reported
			// here as a NullPointerException, so a thrown decode error produces two onError calls.
			if( ret[i] == null )
			{
				StringBuffer sb = new StringBuffer(256);
				sb.append("createImage error");
				sb.append(" libName=").append(pak).append(" id=").append(imgID[i]);
				for (int j = 0; j < ret.length; j++)
				{
					sb.append(" imgID[").append(j).append("]=").append(ret[j]);
				}
				ScreenHost.getCurrentScreen().onError(new NullPointerException("image is null"), sb.toString());
			}
		}
	}
	
	loadStage= 612;
	
	return ret;
}

/**
 * Any interruption is swallowed, so the caller can't tell whether the full delay elapsed.
 */
public static void sleep(long delay) {
	try {
		Thread.sleep(delay);
	}
	catch (Throwable t) {
	}
}

/**
 * Returns true only when every UTF-8 byte of str is an ASCII digit or letter. A non-ASCII char
 * encodes to bytes with the high bit set, which are negative as Java bytes and so fail every
 * range. Example: "ab1" gives true, while "a_" and "é" give false. A null or empty str gives
 * false.
 */
public static boolean isAlphanumeric( String str ) {
	if(str == null || str.length() <= 0) return false;
	try {
		byte[] bs = str.getBytes("UTF-8");
		for (int i = 0; i < bs.length; i++) {
			if( (bs[i] >= 0x30 && bs[i] <= 0x39) ||		//0-9
				(bs[i] >= 0x41 && bs[i] <= 0x5a) ||		//A-Z
				(bs[i] >= 0x61 && bs[i] <= 0x7a)		//a-z
			) continue;
			else return false;
		}
	} catch (Throwable e) {
		e.printStackTrace();
	}
	
	return true;
}

/**
 * The number's decimal text goes through ellipsize. Example: 123456 with maxLength 4 gives "123…".
 */
public static String formatIntLimited( int i, int maxLength ) {	
	String s = i +"";
	return ellipsize( s, maxLength );
}

/**
 * Strings up to maxLength chars are returned as is. A longer one is cut to maxLength-1 chars plus
 * one ellipsis char, so the result is exactly maxLength long. Example: "abcdef" with 4 gives
 * "abc…". A maxLength below 1 disables the cut, and null comes back as "".
 */
public static String ellipsize( String s, int maxLength ) {	
	char ellipsis = '\u2026'; // '…'
	
	if( s == null )
	{
		s = "";
	}
	
	if( maxLength < 1 || s.length() < 1 )
		return s;
	
	String ret = s;
	if( ret.length() > maxLength )
	{
		ret = s.substring( 0, maxLength -1 ) + ellipsis;
	}
	
	return ret;
}

/**
 * Drops one trailing char at a time and re-measures after each drop until the string fits
 * targetWidth, so it can end as "". Long strings cost one stringWidth call per removed char.
 */
public static String trimToWidth( String str, Font font, int targetWidth ) {
	String shortStr = str;
	while( font.stringWidth( shortStr ) > targetWidth && shortStr.length() > 0 )
	{
		shortStr = shortStr.substring( 0, shortStr.length() -1 );
	}
	
	return shortStr;
}

/**
 * Big-endian: buffer[0] is the high byte. Example: {0xFF, 0xFE} gives 65534.
 */
public static int readUnsignedShort( byte[] buffer ) {
	return ((0xff & buffer[0]) << 8 | (0xff & buffer[1]) << 0);
}

/**
 * Leaves buffer[0] unmasked so its sign survives the cast. Example: {0xFF, 0xFE} gives -2.
 */
public static short readShort( byte[] buffer ) {
	return (short) (buffer[0] << 8 | (0xff & buffer[1]) << 0);
}

/**
 * All three bytes are masked, so the result is always in 0..16777215.
 */
public static int readUInt24( byte[] buffer ) {
	return ( (0xff & buffer[0] ) << 16) | ( (0xff & buffer[1] ) << 8 ) | ( (0xff & buffer[2] ) << 0 );
}

/**
 * buffer[0] needs no mask, because shifting it left by 24 pushes its sign-extended upper bits out
 * of the int.
 */
public static int readInt( byte[] buffer ) {
	return ( buffer[0] << 24) | ( (0xff & buffer[1] ) << 16 ) | ( (0xff & buffer[2] ) << 8 ) | ( (0xff & buffer[3] ) << 0 );
}

/**
 * Writes only the low 16 bits of x, big-endian, as the inverse of readUnsignedShort and readShort.
 * Example: 70000 (0x11170) gives {0x11, 0x70}.
 */
public static byte[] shortToBytes(int x) {
	byte[] buffer = new byte[2];
	buffer[0] = (byte) ((x >>>  8) & 0xff);
	buffer[1] = (byte) ((x >>>  0) & 0xff);
	return buffer;
}

/**
 * Big-endian inverse of readInt. Example: 0x01020304 gives {1, 2, 3, 4}.
 */
public static byte[] intToBytes(int x) {
	byte[] buffer = new byte[4];
	buffer[0] = (byte) ((x >>>  24) & 0xff);
	buffer[1] = (byte) ((x >>>  16) & 0xff);
	buffer[2] = (byte) ((x >>>  8) & 0xff);
	buffer[3] = (byte) ((x >>>  0) & 0xff);
	return buffer;
}

/**
 * Returns a new array that is zero-filled past the old length when growing and truncated when
 * shrinking. A null data gives an all-zero array of newLen.
 */
public static byte[] resizeArray( byte[] data, int newLen ) {
	if (newLen < 0) {
		throw new IllegalArgumentException("Negative newLength: " +  newLen);
	}
	byte[] ret = new byte[newLen];
	
	if( data == null )
		return ret;
	
	System.arraycopy( data, 0, ret, 0, Math.min(data.length, newLen) );
	
	return ret;
}

/**
 * Copies data[start..end) into a new array. If end runs past data, the missing tail stays zero.
 * Example: data of length 5 with start 3 and end 6 copies 2 bytes, and the third byte is 0.
 */
public static byte[] copyRange( byte[] data, int start, int end ) {
	int newLen = end - start;
	if (newLen < 0) {
		throw new IllegalArgumentException("Negative newLength: " +  start + " > " + end);
	}
	byte[] ret = new byte[newLen];
	
	if( data == null )
		return ret;
	
	System.arraycopy( data, start, ret, 0, Math.min(data.length-start, newLen) );
	
	return ret;
}

/**
 * Renders each byte as two uppercase hex digits joined by colons. Example: {1, 0xAB} gives
 * "01:AB". Arrays longer than 2048 bytes show bytes 0..2047, then one run of dots in place of byte
 * 2048, then only the last 19 bytes (indices above length-20). A null array gives the text "null".
 */
public static String bytesToHex( byte[] data ) {
	if( data==null )
	{
		return "null";
	}
	
	String s="";
	int maxLen = 2048;
	StringBuffer ret = new StringBuffer(3*(data.length+1));
	
	for( int i=0; i<data.length; i++ )
	{
		if( i == maxLen )
		{
			ret.append(".......................");
		}
		else if( i < maxLen || i > data.length -20 )
		{
			// head bytes and the latest bytes
			s = Integer.toHexString(data[i] & 0xFF);
			if( s.length() == 1 )
			{
				ret.append("0").append(s);
			}
			else
			{
				ret.append(s);
			}
			
			if( i < data.length -1 )
			{
				ret.append(":");
			}
		}
	}
	
	return ret.toString().toUpperCase();
}

/**
 * Returns the first index of b from the start of buffer, or -1, as computed by findByteFrom and
 * cast to a byte.
 */
public static byte findByte( byte b, byte[] buffer ) {
	return (byte) findByteFrom( b, buffer, 0 );
}

/**
 * Linear scan from startIndex. Returns -1 for a null or empty buffer, or when b doesn't occur at
 * or after startIndex, including when startIndex is past the end.
 */
public static int findByteFrom( byte b, byte[] buffer, int startIndex ) {
	if( buffer == null || buffer.length == 0 )
		return -1;
	
	for( int i=startIndex; i<buffer.length; i++ )
	{
		if( buffer[i] == b )
		{
			return i;
		}
	}
	
	return -1;
}

/**
 * Same scan as findByteFrom for int arrays: returns the first match at or after startIndex, or -1.
 */
public static int findIntFrom( int x, int[] buffer, int startIndex ) {
	if( buffer == null || buffer.length == 0 )
		return -1;
	
	for( int i=startIndex; i<buffer.length; i++ )
	{
		if( buffer[i] == x )
		{
			return i;
		}
	}
	
	return -1;
}

/**
 * Always allocates a new array one longer than orig, treating null as empty. Example:
 * appendInt(null, 5) gives {5}.
 */
public static int[] appendInt(int[] orig, int x ) {
	int len = 0;
	if( orig != null )
	{
		len = orig.length;
	}
	
	int[] ret = new int[len +1];
	if( len > 0)
	{
		System.arraycopy(orig, 0, ret, 0, len);
	}
	ret[len] = x;
	
	return ret;
}

/**
 * Interpolates each RGB channel linearly from startColor to endColor over steps, which is h when
 * vertical and w otherwise. pos runs from 0 through steps inclusive. The alpha bits of both
 * colours are ignored. A zero or negative size draws nothing.
 */
public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int startColor, int endColor, boolean vertical) {
	int right = x + w;
	int bottom = y + h;
	
	int startR = (startColor & 0xff0000) >> 16;
	int startG = (startColor & 0xff00) >> 8;
	int startB = startColor & 0xff;
	int endR = (endColor & 0xff0000) >> 16;
	int endG = (endColor & 0xff00) >> 8;
	int endB = endColor & 0xff;
	int diffR = endR - startR;
	int diffG = endG - startG;
	int diffB = endB - startB;
	
	int steps;
	if( vertical )
	{
		steps = h;
	}
	else
	{
		steps = w;
	}
	if( steps <= 0 )
		return;
	
	int band;
	for( int pos=0; pos<=steps; pos+=band )
	{
		// Integer math truncates. Example: start 0, end 255, steps 100 and pos 50 give 12750/100 =
		// 127.
		int red = startR + pos*diffR/steps;
		int green = startG + pos*diffG/steps;
		int blue = startB + pos*diffB/steps;
		
		// merge the following lines while their color stays close enough
		band = 1;
		for( int next=pos+1; next<=steps; next++ )
		{
			int nextRed = startR + next*diffR/steps;
			int nextGreen = startG + next*diffG/steps;
			int nextBlue = startB + next*diffB/steps;
			if( Math.abs(nextRed - red) + Math.abs(nextGreen - green) + Math.abs(nextBlue - blue) > 6 )
				break;
			band++;
		}
		
		g.setColor(red, green, blue);
		if( vertical )
		{
			// A band of one line uses drawLine, while wider bands are filled in one fillRect of
			// band pixels.
			if( band > 1 )
			{
				g.fillRect(x, y + pos, w, band);
			}
			else
			{
				g.drawLine(x, y + pos, right, y + pos);
			}
		}
		else if( band > 1 )
		{
			g.fillRect(x + pos, y, band, h);
		}
		else
		{
			g.drawLine(x + pos, y, x + pos, bottom);
		}
	}
}

/**
 * Replaces every occurrence of oldSeq found at or after oldSeqIndex. Text before the first match,
 * including text before oldSeqIndex, is copied unchanged, because the first copied segment starts
 * at 0. Example: ("a-b-c", "-", "+", 2) gives "a-b+c". A null or empty str, or a null newSeq,
 * returns str unchanged.
 */
public static String replaceFrom( String str, String oldSeq, String newSeq, int oldSeqIndex ) {
	if( str == null || str.equals("") || newSeq==null || oldSeq.length() == 0 ) {
		return str;
	}
	
	StringBuffer sb = new StringBuffer(str.length());
	int endIndex = 0;
	int replaceIndex = str.indexOf(oldSeq, oldSeqIndex);
	while( replaceIndex >= 0 ) {
		sb.append(str.substring(endIndex, replaceIndex));
		sb.append(newSeq);
		endIndex = replaceIndex + oldSeq.length();
		replaceIndex = str.indexOf(oldSeq, endIndex);
	}
	if( endIndex < str.length() ) {
		sb.append(str.substring(endIndex));
	}
	
	return sb.toString();
}

public static String replaceAll( String str, String oldSeq, String newSeq ) {
	return replaceFrom( str, oldSeq, newSeq, 0 );
}

/** Clips the text after the given count, alphanumeric chars count 1, others 2. */
public static String clipText( Font font, String text, int clipWidth ) {
	// The limit is checked before a char is counted, so the char that pushes count past clipWidth
	// is still kept. Example: "abéc" with clipWidth 3 counts a=1, b=2 and é=4, then stops at c,
	// giving "abé". The font argument isn't consulted.
	if(text == null) return "";
	String ret = text;
	int count = 0;
	for(int i=0; i<text.length(); i++) {
		if(count >= clipWidth) {
			ret = text.substring(0, i);
			break;
		}
		count += UiUtil.isAlphanumeric(text.charAt(i) + "") ? 1 : 2;
	}
	
	return ret;
}

public static String clipTextWithDots( Font font, String text, int clipWidth ) {
	String ret = clipText(font, text, clipWidth);
	// "..." is added only when clipText shortened the text.
	if(ret.length() != text.length()) {
		ret += "...";
	}
	return ret;
}

/**
 * Treats img as a grid of frameWidth by frameHeight frames numbered row by row. The method clips
 * to the target cell and offsets the whole image so that only the chosen frame shows. Example: a
 * 100-pixel-wide image with 20-pixel frames has 5 columns, so index 7 is column 2, row 1, and the
 * image is drawn at (x-40, y-frameHeight). setClip replaces the caller's clip rather than
 * intersecting it, and the caller's clip is restored afterwards.
 */
public static void drawImageFrame( Graphics g, Image img, int imgIndex, int x, int y, int frameWidth, int frameHeight ) {
	if( img == null ) return;
	int orig_clipX = g.getClipX();
	int orig_clipY = g.getClipY();
	int orig_clipWidth = g.getClipWidth();
	int orig_clipHeight = g.getClipHeight();
	
	int columns = img.getWidth()/frameWidth;
	int x_img = x - frameWidth*( imgIndex%columns );
	int y_img = y - frameHeight*( imgIndex/columns );
	g.setClip(x, y, frameWidth, frameHeight);
	g.drawImage(img, x_img, y_img, Graphics.TOP | Graphics.LEFT);
	
	g.setClip(orig_clipX, orig_clipY, orig_clipWidth, orig_clipHeight);
}

/**
 * Matches by identity (==), not equals. Returns -1 for a null array or no match.
 */
public static int indexOf( Object o, Object[] arr ) {
	if( arr == null )
		return -1;
	
	for (int i = 0; i < arr.length; i++) {
		if( arr[i] == o ) {
			return i;
		}
	}
	return -1;
}

/**
 * Matches with s.equals, so a null entry in arr never matches.
 */
public static int indexOfString( String s, String[] arr ) {
	if( arr == null )
		return -1;
	
	for (int i = 0; i < arr.length; i++) {
		if( s.equals(arr[i]) ) {
			return i;
		}
	}
	return -1;
}

/**
 * Returns the index of the first row holding o by identity, not its column. Null rows never match,
 * because indexOf returns -1 for them.
 */
public static int indexOf2D( Object o, Object[][] arr ) {
	if( arr == null )
		return -1;
	
	for (int i = 0; i < arr.length; i++) {
		if( indexOf( o, arr[i] ) != -1 ) {
			return i;
		}
	}
	return -1;
}

public static int indexOfLong( long l, long[] arr ) {
	if( arr == null )
		return -1;
	
	for (int i = 0; i < arr.length; i++) {
		if( arr[i] == l ) {
			return i;
		}
	}
	return -1;
}

public static int indexOfInt( int j, int[] arr ) {
	if( arr == null )
		return -1;
	
	for (int i = 0; i < arr.length; i++) {
		if( arr[i] == j ) {
			return i;
		}
	}
	return -1;
}

//////////////////
// text utils

public static String[] wrapTextWidth(String msg, Font font, int lineWidth, boolean drawEmotion) {
	// Uses the same width for the first line and all following lines.
	return wrapTextLines( msg, font, lineWidth, lineWidth, drawEmotion );
}

/**
 * Breaks on explicit line endings first, then wraps each piece to width. Only the very first
 * output line gets firstLineWidth; every later line, including those after an explicit break, gets
 * lineWidth.
 */
public static String[] wrapTextLines(String msg, Font font, int firstLineWidth, int lineWidth, boolean drawEmotion) {
	if (msg == null) {
		return null;
	}
	
	// 先依照換行符號進行字串分割
	String[] ret = splitString(msg, "\r\n");
	// Splitting on "\r\n" before a lone "\n" keeps a CRLF from leaving a stray '\r' at the end of
	// a piece.
	ret = splitAllBy(ret, "\n");
	
	// 再依照換行符號分割後的字串，逐一進行字串自動換行計算
	ret = wrapLines(ret, font, firstLineWidth, lineWidth, drawEmotion);
	// Returns null only when msg is null.
	return ret;
}

/**
 * Newlines become spaces in collapseSpaces, so explicit breaks aren't honoured here, and emoticon
 * codes are measured as plain characters.
 */
public static String[] wrapCollapsedText(String msg, Font font, int firstLineWidth, int lineWidth) {
	if (msg == null) {
		return null;
	}
	
	return wrapSimple(collapseSpaces(msg), font, firstLineWidth, lineWidth);
}

/**
 * Trims the string, maps '\n' and '\t' to spaces, and keeps only the first space of each run.
 * Example: "a \t\nb" gives "a b". Strings with none of those patterns are returned after the trim
 * alone. '\r' inside the string isn't mapped.
 */
private static String collapseSpaces(String s) 
{
	s = s.trim();
	if ( s.indexOf( '\n' ) == -1 && s.indexOf( '\t' ) == -1 && s.indexOf( "  " ) == -1)
		return s;

	String tmp = s;
	StringBuffer sb = new StringBuffer();

	boolean skipSpace = false;
	boolean wasSpace = false;

	for ( int i = 0, l = tmp.length(); i < l; i++ ) 
	{
		char c = tmp.charAt( i );

		if ( c == '\n' || c == '\t' ) 
		{
			c = ' ';
		}

		// wasSpace tells whether the previous mapped char was a space, so the second and later
		// spaces of a run are dropped.
		wasSpace = skipSpace;
		skipSpace = ( c == ' ' );

		if ( skipSpace ) 
		{
			if ( !wasSpace )
			{
				sb.append( c );
			}
		}
		else
		{
			sb.append( c );
		}
	}

	return sb.toString();

}

/**
 * Always returns at least one element, and empty pieces are kept. Example: "a,,b" split by ","
 * gives {"a", "", "b"}, and "a," gives {"a", ""}. A null msg or sep gives null.
 */
public static String[] splitString( String msg, String sep ) {
	if( msg == null || sep == null ) return null;
	
	Vector ret = new Vector();
	int index;
	int start = 0;
	while ((index = msg.indexOf(sep, start)) >= 0) {
		ret.addElement(msg.substring(start, index));
		start = index + sep.length();
	}
	ret.addElement(msg.substring(start));
	String[] retStr = new String[ret.size()];
	ret.copyInto(retStr);
	ret.removeAllElements();
	ret = null;
	return retStr;
}

/**
 * Wraps with emoticon handling off, using a fresh output Vector.
 */
private static String[] wrapSimple( String msg, Font font, int firstLineWidth, int lineWidth) {
	return wrapText(null, msg, font, firstLineWidth, lineWidth, false);
}

/** 將多行字串轉換成多行自動換行字串陣列 */
private static String[] wrapLines(String[] lines, Font font, int firstLineWidth, int lineWidth, boolean drawEmotion) {
	// Wraps every line independently. Only the first line starts with firstLineWidth; later lines
	// use lineWidth throughout. Null entries are dropped. A non-positive lineWidth returns the
	// lines unwrapped. The first pass wraps each line and sums the counts, and the second pass
	// flattens the pieces into one array of exactly that size.
	if( lines == null) return null;
	if( lineWidth <= 0) return lines;
	
	int size = 0;
	String[][] tmp = new String[lines.length][];
	for( int i=0; i<lines.length; i++ )
	{
		if( lines[i] == null )
			continue;
		tmp[i] = wrapText(null, lines[i], font, firstLineWidth, lineWidth, drawEmotion);
		size += tmp[i].length;
		firstLineWidth = lineWidth;
	}
	
	String[] ret = new String[size];
	int destPos = 0;
	for( int i=0; i<tmp.length; i++ )
	{
		if( tmp[i] == null )
			continue;
		System.arraycopy(tmp[i], 0, ret, destPos, tmp[i].length);
		destPos +=tmp[i].length;
		tmp[i] = null;
	}
	
	return ret;
}

/**
 * Splits every non-null element by sep and flattens the pieces in order into one array. Null
 * elements are dropped.
 */
private static String[] splitAllBy(String[] ss, String sep) {
	if(ss == null || sep == null) return null;
	
	int size = 0;
	String[][] tmp = new String[ss.length][];
	for(int i=0; i<ss.length; i++) {
		if(ss[i] == null) continue;
		tmp[i] = splitString(ss[i], sep);
		size += tmp[i].length;
	}
	
	String[] ret = new String[size];
	int destPos = 0;
	for(int i=0; i<tmp.length; i++) {
		if(tmp[i] == null) continue;
		System.arraycopy(tmp[i], 0, ret, destPos, tmp[i].length);
		destPos += tmp[i].length;
		tmp[i] = null;
	}
	
	return ret;
}

/**
 * Walks the chars while adding font.charWidth to width. When a char overflows the current limit,
 * the line ends before it and a new segment starts at that char. An emoticon code counts 20 as one
 * unit. When a code overflows, the pending segment is emitted and the rest, starting at its '#',
 * is wrapped by a recursive call with lineWidth that appends to the same textList. An empty or
 * null msg gives {""}.
 */
private static String[] wrapText(Vector textList, String msg, Font font, int firstLineWidth, int lineWidth, boolean drawEmotion) {
	if (msg == null || msg.length() == 0) {
		return new String[] { "" };
	}
	if (textList == null) {
		textList = new Vector();
	}
	
	int width = 0;
	char[] chars = msg.toCharArray();
	int seg = 0;
	
	int temp_seg = 0;
	for (int i = 0; i < chars.length; i++) {
		// i < length-2 guarantees both code chars exist after the '#'.
		if( drawEmotion && chars[i] == '#' && i < chars.length -2 )
		{
			temp_seg = i + 1;
			char ch1 = chars[temp_seg];
			char ch2 = chars[temp_seg + 1];
			String s = "" + ch1 + "" + ch2;
			int icon = UiUtil.indexOfStringArray(s, Emoticon.iconCodes);
			
			if( icon != -1 )
			{
				width += 20;
				if (width > firstLineWidth) {
					textList.addElement(msg.substring(seg, i));
					return wrapText(textList, msg.substring(i), font, lineWidth, lineWidth, drawEmotion);
				} else if(i == chars.length -3) {
					textList.addElement(msg.substring(seg, chars.length));
					break;
				}
				i +=2;
				continue;
			}
		}
		
		width += font.charWidth(chars[i]);
		if (width > firstLineWidth) {
			// After the first break, every following line is limited by lineWidth.
			firstLineWidth = lineWidth;
			textList.addElement(msg.substring(seg, i));
			seg = i;
			width = 0;
			// i-- makes the loop's i++ revisit the overflowing char as the first char of the new
			// line, which starts from width 0.
			i--;
		} else if(i == chars.length -1) {
			textList.addElement(msg.substring(seg, chars.length));
			break;
		}
	}
	String[] s = new String[textList.size()];
	textList.copyInto(s);
	return s;
}

/**
 * With drawEmotion false this is font.stringWidth. With drawEmotion true, each recognised code
 * adds 20 and skips its two code chars, while every other char, including a '#' that starts no
 * code, adds its charWidth. A null s gives 0.
 */
public static int measureText( String s, Font f, boolean drawEmotion )
{
	int width = 0;
	if( s == null )
	{
		return width;
	}
	
	if (drawEmotion) {
		char[] carr = s.toCharArray();

		char ch;
		for (int i = 0; i < carr.length; i++)
		{
			ch = carr[i];

			if (ch == '#' && i < carr.length - 2)
			{
				char ch1 = s.substring(i + 1, i + 3).charAt(0);
				char ch2 = s.substring(i + 1, i + 3).charAt(1);
				String ss = String.valueOf(ch1);
				ss += String.valueOf(ch2);
				int icon = UiUtil.indexOfStringArray(ss, Emoticon.iconCodes);
				if (icon != -1)
				{
					width += 20;
					i += 2;
				}
				else
				{
					width += f.charWidth(carr[i]);
				}
			}
			else
			{
				width += f.charWidth(carr[i]);
			}
		}
	} else {
		width = f.stringWidth( s );
	}
	return width;
}

/**
 * The height is 20 when the text holds at least one recognised code, and otherwise 0. Either way
 * it is then raised to the font height, so the result is never below font.getHeight(). A null text
 * gives 0.
 */
public static int textHeight( String text, Font font, boolean drawEmotion ) {
	if( text == null ) {
		return 0;
	}
	int h = 0;
	if( drawEmotion ) {
		int start = 0;
		int index = text.indexOf('#', start);
		while( index != -1 && index < text.length() - 2 )
		{
			String code = text.substring( index +1, index +3 );
			if( UiUtil.indexOfStringArray( code, Emoticon.iconCodes ) != -1 )
			{
				h = 20;
				break;
			}
			// Moves the search start forward one position per try, so an unrecognised '#' is found
			// again until start passes it and the next '#' is reached.
			start++;
			index = text.indexOf('#', start);
		}
	}
	if( h < font.getHeight() ) h = font.getHeight();
	return h;
}

public static void drawColorBars( int x, int y, int width, int height, int[] colors, Graphics g ) {
	// Square corners, no background fill.
	drawColorBars( x, y, width, height, colors, 0, 0, g );
}

public static void drawColorBars( int x, int y, int width, int height, int[] colors, int arcWidth, int arcHeight, Graphics g ) {
	// No background fill.
	drawColorBars( x, y, width, height, colors, arcWidth, arcHeight, false, g );
}

/**
 * Draws concentric one-pixel outlines, colors[0] outermost, each inset one pixel per side.
 * Example: three colours on a 20 by 10 box give outlines of 20x10, 18x8 and 16x6 at offsets 0, 1
 * and 2. With fillBg, the area is first filled with the last (innermost) colour. Rounded shapes
 * are used when either arc is non-zero. A null or empty colors draws nothing.
 */
public static void drawColorBars( int x, int y, int width, int height, int[] colors, int arcWidth, int arcHeight, boolean fillBg, Graphics g ) {
	if( colors == null || colors.length == 0 ) {
		return;
	}
	
	int len = colors.length;
	
	if( fillBg )
	{
		g.setColor(colors[len-1]);
		if( arcWidth == 0 && arcHeight == 0 )
		{
			g.fillRect(x, y, width, height);
		}
		else
		{
			g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
	}
	
	for( int i=0; i<len; i++ )
	{
		g.setColor(colors[i]);
		if( arcWidth == 0 && arcHeight == 0 )
		{
			g.drawRect(x + i, y + i, width - (i<<1), height - (i<<1));
		}
		else
		{
			g.drawRoundRect(x + i, y + i, width - (i<<1), height - (i<<1), arcWidth, arcHeight);
		}
	}
}

/**
 * Compares with a[i].equals, so a and all its entries must be non-null.
 */
public static int indexOfStringArray( String str, String[] a ) {
	for( int i=0; i<a.length; i++ ) {
		if( a[i].equals(str) )
		{
			return i;
		}
	}
	return -1;
}

/**
 * Splits text into plain runs and three-char "#xx" tokens for recognised codes, keeping order.
 * Example: if "ab" is in Emoticon.iconCodes, "hi#abyo" gives {"hi", "#ab", "yo"}. A '#' that
 * starts no code stays inside the surrounding plain text. Without any match the result is {text},
 * and null gives null.
 */
public static String[] splitByHashCodes( String text )
{
	if( text == null )
	{
		return null;
	}
	
	Vector textList = new Vector();
	boolean isMatch = false;
	
	int endIndex = 0;
	int searchIndex = endIndex;
	int index = text.indexOf('#', searchIndex);
	while( index != -1 && index < text.length() - 2 )
	{
		String code = text.substring( index +1, index +3 );
		if( UiUtil.indexOfStringArray( code, Emoticon.iconCodes ) != -1 )
		{
			if( endIndex < index )
			{
				textList.addElement( text.substring(endIndex, index) );
			}
			// After a match, the next plain run starts right after the three code chars.
			textList.addElement( text.substring( index, index+3 ) );
			
			endIndex = index +3;
			searchIndex = endIndex;
			isMatch = true;
		}
		else
		{
			// Advances one position only, so an unrecognised '#' is found again until searchIndex
			// passes it.
			searchIndex++;
		}
		index = text.indexOf('#', searchIndex);
	}
	if( isMatch && endIndex < text.length() )
	{
		textList.addElement( text.substring(endIndex, text.length()) );
	}
	
	String [] ret;
	if( isMatch && textList.size() > 0 )
	{
		ret = new String[textList.size()];
		textList.copyInto(ret);
	}
	else
	{
		ret = new String[]{text};
	}
	textList.removeAllElements();
	textList = null;
	
	return ret;
}

/**
 * Draws the pieces produced by splitByHashCodes left to right from x. Each piece advances x by its
 * width, which is 20 for an emoticon. Text is vertically centred in maxHeight at (maxHeight -
 * fontHeight)/2, and icons at (maxHeight - 20)/2. A three-char piece starting with '#' that isn't
 * a known code is skipped without drawing and without advancing x. The colour and font in effect
 * on entry are restored at the end.
 */
public static void drawTextRow( Graphics g, String[] textPart, int x, int y, int anchor, int maxHeight ) {
	if( textPart == null )
	{
		return;
	}
	int contentWidth = 0;
	int curColor = g.getColor();
	Font curFont = g.getFont();
	if( textPart != null && textPart.length > 0 ) {
		int yOffset_icon;
		for( int j=0; j < textPart.length; j++ ) {
			if( textPart[j] == null )
				continue;
			
			// 插入icon在文字行
			if( textPart[j].length() == 3 && textPart[j].startsWith("#") ) {
				String iconName = textPart[j].substring(1, 3);
				int code = indexOfStringArray( iconName, Emoticon.iconCodes );
				if( code != -1 )
				{
					yOffset_icon = ( maxHeight -20 )/2;

					int translate_x = x;
					int translate_y = y + yOffset_icon;
					// When the anchor lacks TOP, y is taken as the bottom edge, so the icon is
					// lifted by its 20-pixel height.
					if( (anchor & Graphics.TOP) != Graphics.TOP )
					{
						translate_y -= 20;
					}

					// Emoticon.paintCell draws at the origin, so the graphics origin is moved to
					// the icon spot and moved back straight after.
					g.translate(translate_x, translate_y);

					Emoticon.paintCell( g, code );

					g.translate(-translate_x, -translate_y);

					x += 20;
				}
				continue;
			}

			// reset
			g.setColor( curColor );
			g.setFont( curFont );

			// 將文字行進行置中對齊

			int yOffset = ( maxHeight - g.getFont().getHeight() )/2;

			g.drawString(textPart[j], x, y + yOffset, anchor);

			contentWidth = UiUtil.stringWidth(textPart[j], curFont );
			x += contentWidth;
		}
		
		// reset
		g.setColor( curColor );
		g.setFont( curFont );
	}
}

/** Draws a boxed text with an arrow image on each side. */
public static void drawArrowLabel( Graphics g, AnimatedImage leftArrow, AnimatedImage rightArrow, String text, int x, int y, int textWidth, int anchor, Font font, int padding ) {
	// The layout runs left arrow, padding, text box of textWidth, padding, right arrow. Both
	// arrows are placed using leftArrow's width. A textWidth of -1 means the text width plus 10.
	if( leftArrow == null || rightArrow == null || text == null || font == null )
	{
		return;
	}
	
	if( textWidth == -1 )
	{
		textWidth = stringWidth( text, font ) + 10;
	}
	
	int fontHeight = font.getHeight();
	int totalWidth = leftArrow.getWidth()*2 + textWidth + padding*2;
	// The anchor is compared for equality, so only exactly HCENTER or RIGHT shift x; a combined
	// value such as HCENTER|TOP is laid out from the left. Example: arrows 8 wide, textWidth 50
	// and padding 4 give a total of 74, so HCENTER at x=100 starts at 63 and puts the right arrow
	// at 129.
	if( anchor == Graphics.HCENTER )
	{
		x -= totalWidth/2;
	}
	else if( anchor == Graphics.RIGHT )
	{
		x -= totalWidth;
	}
	
	int arrowY = y + ( fontHeight - leftArrow.getHeight() )/2;
	leftArrow.setPosition( x, arrowY );
	leftArrow.paint( g );
	rightArrow.setPosition( x + leftArrow.getWidth() + textWidth + padding*2, arrowY );
	rightArrow.paint( g );
	
	g.setColor( 0xFFFFFF );
	g.setFont( font );
	// Passes y+2 because drawStringRaised subtracts 2, so the white text sits at the box's top y,
	// centred in the box.
	drawStringRaised( g, text, x + leftArrow.getWidth() + padding + textWidth/2, y + 2, Graphics.HCENTER | Graphics.TOP );
	g.drawRect( x + leftArrow.getWidth() + padding, y, textWidth, font.getHeight() );
}

/**
 * Formats ms as hh:mm:ss, truncating milliseconds. Hours don't wrap at 24 and can take more than
 * two digits. Example: 3723000 gives "01:02:03". A negative value is formatted from its absolute
 * value with '-' appended at the end, so -5000 gives "00:00:05-".
 */
public static String formatDuration( long ms ) {
	boolean negative = false;
	if( ms < 0 )
	{
		negative = true;
	}

	ms = Math.abs(ms);

	long secs = ms /1000;
	long hrs = secs /3600;
	int mins = (int)( secs %3600 ) /60;
	int secs_remainder = (int)( secs %3600 ) %60;

	String ret = ( (hrs<10)? "0":"" ) + hrs +":"+ ( (mins<10)? "0":"" ) + mins +":"+ ( (secs_remainder<10)? "0":"" ) + secs_remainder;

	if( negative )
	{
		ret += "-";
	}

	return ret;
}

/**
 * Draws l one digit at a time through drawImageFrame, using the digit as the frame index, so
 * numSrc must hold frames 0..9 in grid order. Negative values are drawn as 0. Digits sit w apart
 * horizontally, or h apart vertically, and in vertical mode the anchor treats the number as one
 * digit wide. Returns the left x used. Example: 305 with w=10 and HCENTER at 100 draws at 85, 95
 * and 105 and returns 85.
 */
public static int drawNumber( Graphics g, Image numSrc, int w, int h, long l, int x, int y, int anchor, boolean vertical ) {
	if( numSrc == null )
		return 0;
	
	if( l < 0 ) l = 0;
	
	String strL = l +"";
	int numLen = strL.length();
	
	if( vertical )
	{
		numLen = 1;
	}
	
	int _x = x;
	if( anchor == Graphics.HCENTER )
	{
		_x = x - (w*numLen)/2;
	}
	else if( anchor == Graphics.RIGHT )
	{
		_x = x - w*numLen;
	}

	for( int i=0; i<strL.length(); i++ )
	{
		int numX = _x + w*i;
		int numY = y;
		
		if( vertical )
		{
			numX = _x;
			numY = y + h*i;
		}
		
		UiUtil.drawImageFrame( g,
			numSrc,
			Integer.parseInt(strL.substring(i, i+1)),
			numX,
			numY,
			w,
			h );
	}
	
	return _x;
}

/**
 * Returns null if either array is null. Otherwise returns a new Object[] holding arr1 followed by
 * arr2, whatever the element types.
 */
public static Object[] concatArrays( Object[]arr1, Object[]arr2 ) {
	if( arr1 == null || arr2 == null ) return null;
	
	Object[] ret = new Object[arr1.length + arr2.length];
	System.arraycopy( arr1, 0, ret, 0, arr1.length );
	System.arraycopy( arr2, 0, ret, arr1.length, arr2.length );
	
	return ret;
}

public static void drawGrayImage(Image img, int x, int y, Graphics g) {
	// Builds a fresh gray copy of img on every call before drawing it.
	g.drawImage(toGrayImage(img), x, y, Graphics.TOP|Graphics.LEFT);
}

/**
 * Replaces each pixel with non-zero alpha by an opaque gray equal to the average of its R, G and
 * B. Fully transparent pixels are kept as is, while partly transparent ones become opaque.
 * Example: 0x80FF0000 averages to 85 and becomes 0xFF555555.
 */
public static int[] getGrayPixels(Image img) {
	int[] pixels = new int[img.getWidth() * img.getHeight()];
	img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
	for (int i = 0; i < pixels.length; i++) {
		if ((pixels[i] & 0xFF000000) == 0)
			continue;
		int avg = ((pixels[i] & 0x00FF0000) >> 16) + ((pixels[i] & 0x0000FF00) >> 8);
		avg = avg + (pixels[i] & 0x000000FF);
		avg /= 3;		
		pixels[i] = 0xFF000000 | avg << 16 | avg << 8 | avg;
	}
	return pixels;
}

public static Image toGrayImage(Image img) {
	// processAlpha is true, so the pixels left fully transparent stay transparent.
	return Image.createRGBImage(getGrayPixels(img), img.getWidth(), img.getHeight(), true);
}

/**
 * 斜面表面
 */
public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int outerColor, int highlightColor, int backgroundColor, int roundSize) {
	// 暫存原始 clip
	int orig_clipX = g.getClipX();
	// drawBevelBox draws an outerColor outline, then two inner outlines in backgroundColor. It
	// then redraws those inner outlines in highlightColor, clipped first to a two-pixel strip
	// along the top and then to one along the left, which lights the top and left edges.
	int orig_clipY = g.getClipY();
	int orig_clipWidth = g.getClipWidth();
	int orig_clipHeight = g.getClipHeight();
	
	// outer
	g.setColor(outerColor);
	drawRectRounded(g, x, y, w, h, roundSize, roundSize);
	// middle
	g.setColor(backgroundColor);
	drawRectRounded(g, x +1, y +1, w -2, h -2, roundSize, roundSize);
	drawRectRounded(g, x +2, y +2, w -4, h -4, roundSize, roundSize);
	// highlight
	g.setColor(highlightColor);
	// top highlight
	g.clipRect(x +1, y +1, w -2, 2);
	// clipRect intersects with the caller's clip, so the highlight can't spill outside it.
	drawRectRounded(g, x +1, y +1, w -2, h -2, roundSize, roundSize);
	drawRectRounded(g, x +2, y +2, w -4, h -4, roundSize, roundSize);
	
	// 還原 clip
	g.setClip(orig_clipX, orig_clipY, orig_clipWidth, orig_clipHeight);
	
	// left highlight
	g.clipRect(x +1, y +1, 2, h -2);
	// The clip was restored before this strip; without that, the top strip and the left strip
	// would intersect into a tiny corner and the left highlight would mostly vanish.
	drawRectRounded(g, x +1, y +1, w -2, h -2, roundSize, roundSize);
	drawRectRounded(g, x +2, y +2, w -4, h -4, roundSize, roundSize);
	
	// 還原 clip
	g.setClip(orig_clipX, orig_clipY, orig_clipWidth, orig_clipHeight);
}

public static void drawLabelBox(Graphics g, int x, int y, int w, int h, int outerColor, int highlightColor, int backgroundColor, int roundSize, int bgColor, String labelStr, int labelTextColor) {
	// Outlines cover w+1 by h+1 pixels, so shrinking by one keeps the box inside w by h.
	w--;
	h--;
	
	// A bgColor of -1 skips the background fill.
	if( bgColor != -1 ) {
		g.setColor(bgColor);
		g.fillRoundRect(x, y, w, h, roundSize, roundSize);
	}
	
	drawBevelBox(g, x, y, w, h, outerColor, highlightColor, backgroundColor, roundSize);
	
	if(labelStr != null) {
		g.setColor(labelTextColor);
		x++;
		// The label is centred on the box and sits 3 pixels below its top.
		g.drawString(labelStr, x+w/2, y+3, Graphics.HCENTER | Graphics.TOP);
	}
}

/**
 * 畫進度條
 * 白邊 灰底
 * @param color
 * 0 灰底
 * 1 白邊
 * 2 畫進度底
 * 3 灰邊
 * 4 白頭(上下限)
 */
public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int progress, int pgH, int[] color) {
	// Nothing is drawn when pgH is non-positive, or when progress is at most 0 and h is at least
	// pgH. color needs at least five entries, as listed above.
	if( pgH <= 0 || (progress <= 0 && h >= pgH) )
	{
		return;
	}
	
	int roundSize = 4;
	
	// 畫底
	g.setColor(color[0]);
	fillRectRounded(g, x, y, w, h, roundSize, roundSize);

	// 畫框
	g.setColor(color[1]);
	drawRectRounded(g, x, y, w, h, roundSize, roundSize);

	
	int limitH = 8;
	// 高到一定以上，頭尾加強白邊
	if (h > limitH*2)
	{
		// 上頭畫線
		g.drawLine(x, y+limitH, x+w, y+limitH);
		
		// 底邊畫線
		g.drawLine(x, y+h-limitH, x+w, y+h-limitH);
		
		// 加強邊緣
		g.setColor(color[4]);
		g.drawLine(x +1, y +6		, x +w -1, y +6);
		g.drawLine(x +1, y +5		, x +w -1, y +5);
		g.drawLine(x +2, y +4		, x +w -2, y +4);
		g.drawLine(x +3, y +3		, x +w -3, y +3);
		g.drawLine(x +4, y +2		, x +w -4, y +2);
		g.drawLine(x +1, y +h -6	, x +w -1, y +h -6);
		g.drawLine(x +1, y +h -5	, x +w -1, y +h -5);
		g.drawLine(x +2, y +h -4	, x +w -2, y +h -4);
		g.drawLine(x +3, y +h -3	, x +w -3, y +h -3);
		g.drawLine(x +4, y +h -2	, x +w -4, y +h -2);
		
		// 縮短高度
		h-=limitH*2;
		// For h above 16, divider lines are drawn 8 pixels in from the top and bottom, and the
		// caps are thickened in color[4]. The track then shrinks to the middle h-16 pixels, with
		// progress and pgH scaled by the same ratio. Example: h=116 leaves a track of 100, scales
		// progress 58 to 50 and scales pgH 232 to 200.
		progress = progress*h/(h+limitH*2);
		pgH = pgH*h/(h+limitH*2);
		y+=limitH;
	}

	// 畫色塊
	g.setColor(color[2]);

	int x1= x;
	// The block starts progress/pgH of the way down the track and is h*h/pgH tall, rounded up.
	// Example: h=100, pgH=200 and progress=50 give y1 = y+25 and h1 = 50.
	int y1= y + progress * h / pgH;
	int w1= w;
	int h1= (h * h + pgH - 1) / pgH;

	// 長度修正
	if (y1 + h1 > (y + h)) h1= y + h - y1;
	
	// The block is trimmed by one because an outline of height h1-1 covers h1 pixels.
	fillRectRounded(g, x1, y1, w1, h1 -1, 0, 0);
	
	// 邊框
	g.setColor(color[3]);
	drawRectRounded(g, x1, y1, w1, h1 -1, 0, 0);
	
	return;
}

public static void fillRectRounded(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight) {
	// A rounded shape is used only when both arcs are positive; otherwise a plain rectangle is
	// filled.
	if( arcWidth > 0 && arcHeight > 0 ) {
		g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	} else {
		g.fillRect(x, y, w, h);
	}
}

public static void drawRectRounded(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight) {
	// Same rule as fillRectRounded, drawing an outline instead of a fill.
	if( arcWidth > 0 && arcHeight > 0 ) {
		g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
	} else {
		g.drawRect(x, y, w, h);
	}
}

/**
 * The outline comes from four copies shifted one pixel left, right, up and down, with the main
 * text drawn on top. The graphics colour is left set to fontColor.
 */
public static void drawOutlinedString(Graphics g, String str, int x, int y, int fontColor, int outlineColor, int anchor) {
	g.setColor(outlineColor);
	g.drawString(str, x-1, y, anchor);
	g.drawString(str, x+1, y, anchor);
	g.drawString(str, x, y-1, anchor);
	g.drawString(str, x, y+1, anchor);
	g.setColor(fontColor);
	g.drawString(str, x, y, anchor);
}

public static void drawStringRaised(Graphics g, String str, int x, int y, int anchor) {
	// Shifts the text 2 pixels up from the given y.
	y-=2;
	g.drawString(str, x, y, anchor);
}

/**
 * One 16 by 16 tile of a single ARGB colour, shared by all fillColorRect calls and refilled only
 * when the colour changes.
 */
private static final int[] colorBuffer = new int[256];
private static int cachedColor = 0;

/**
 * drawRGB is called with processAlpha true, so the colour's top byte acts as alpha and an opaque
 * fill needs 0xFF there. setClip replaces the caller's clip rather than intersecting it, and the
 * caller's clip is restored afterwards.
 */
public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
	if(cachedColor != color) {
		for (int i = 0; i < colorBuffer.length; i++) {
			colorBuffer[i] = color;
		}
		cachedColor = color;
	}
	
	int orig_clipX = g.getClipX();
	int orig_clipY = g.getClipY();
	int orig_clipWidth = g.getClipWidth();
	int orig_clipHeight = g.getClipHeight();
	
	g.setClip(x, y, w, h);
	// fill with 16x16 tiles of the cached color
	int w_count = (w + 16 - 1) / 16;
	int h_count = (h + 16 - 1) / 16;
	for (int i = 0; i < w_count; i++) {
		for (int j = 0; j < h_count; j++) {
			g.drawRGB(colorBuffer, 0, 16, x  + i * 16, y + j * 16, 16, 16, true);
		}
	}
	g.setClip(orig_clipX, orig_clipY, orig_clipWidth, orig_clipHeight);
}

public static void tileImage( Graphics g, Image img, int x, int y, int w, int h ) {
	if (img == null)
		return;
	
	int img_w = img.getWidth();
	int img_h = img.getHeight();
	
	// Rounds the tile counts up; clipRect trims the partial tiles and also keeps the drawing
	// inside the caller's clip. Example: w=50 with a 16-pixel image takes 4 columns.
	int h_count = (h + img_h - 1) / img_h;
	int w_count = (w + img_w - 1) / img_w;
	
	int orig_clipX = g.getClipX();
	int orig_clipY = g.getClipY();
	int orig_clipWidth = g.getClipWidth();
	int orig_clipHeight = g.getClipHeight();
	
	g.clipRect(x, y, w, h);
	for (int i = 0; i < h_count; i++) {
		for (int j = 0; j < w_count; j++) {
			g.drawImage(img, x + j * img_w, y + i * img_h, Graphics.TOP | Graphics.LEFT);
		}
	}
	g.setClip(orig_clipX, orig_clipY, orig_clipWidth, orig_clipHeight);
}

public static void drawCornerFrame(Graphics g, int x, int y, int w, int h, int level, int arc) {
	int _x = x;
	int _y = y;
	int _w = w;
	int _h = h;
	int _arc = arc;
	
	// rect
	g.drawRect(_x, _y, _w, _h);
	// Each level adds a diagonal stroke across every corner and doubles the corner size. Example:
	// arc 3 with level 3 gives strokes at 3, 6 and 12 pixels. Everything is drawn in the current
	// colour.
	for (int i = 0; i < level; i++) {
		// top left
		g.drawLine(_x, _y + _arc, _x + _arc, _y);

		// top right
		g.drawLine(_x + _w - _arc, _y, _x + _w, _y + _arc);

		// bottom right
		g.drawLine(_x + _w, _y + _h - _arc, _x + _w - _arc, _y + _h);

		// bottom left
		g.drawLine(_x, _y + _h - _arc, _x + _arc, _y + _h);

		_arc <<= 1;
	}
}

/**
 * @param cx
 * 圓心 x 座標
 * @param cy
 * 圓心 y 座標
 * @param radius
 * 圓半徑
 * @param startDegree
 * 起始角度
 * @param degree
 * 角度
 * @param count
 * 線段數量
 * @return
 * 算出的線段坐標 [x1,y1],[x2,y2]...
 */
public static int[][] pointsOnArc(int cx, int cy, int radius, int startDegree, int degree, int count) {
	// Uses cos(a) = sinScaled(90 - a) and sinScaled(a), both scaled by 256, and steps by
	// degree/count with integer division, so leftover degrees are dropped. The last point is at
	// startDegree + (count-1)*step, so the end angle itself isn't included. Example: radius 100 at
	// 0 degrees gives (cx+100, cy). y grows with the angle, which on screen means downward. count
	// must be positive.
	int step = degree / count;
	int[][] ret = new int[count][2];
	
	for (int i = 0; i < ret.length; i++) {
		ret[i][0] = cx + radius * sinScaled(90 - startDegree) / 256;
		ret[i][1] = cy + radius * sinScaled(startDegree) / 256;
		
		startDegree += step;
	}
	
	return ret;
}

public static int maxSize(Widget[] widgets) {
	// Returns the largest getWidth2() among the widgets, or 0 for a null or empty array.
	int ret = 0;
	if(widgets != null) {
		for (int i = 0; i < widgets.length; i++) {
			int w = widgets[i].getWidth2();
			if(w > ret) {
				ret = w;
			}
		}
	}
	return ret;
}

	// ---------- common ----------
		
	public static int loadStage = 0;


	// ---------- math ----------
	
	public static final int[] sineTable = { 0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256 };
	
	/**
	 * With 19 entries this is 5 degrees, so entry k holds sin(5k degrees) scaled by 256.
	 */
	public static final int sineStep = 90 / (sineTable.length - 1);

	/**
	 * Fast sine table lookup.
	 * @param d the degree to calculate. since this is a lookup table
	 *            implementation it should be an integral multiple of the table's 
	 *            degree step.
	 * @return int the sine value scaled to 256. <br>
	 *         ie: sine 0 = 0, sine 90 = 256
	 */
	private static int sineLookup(int d) {
		// each table entry covers sineStep degrees
		int degree = sineStep;

		// calculate our offset to the table, rounded to the nearest entry.
		int tablePos = ((d + (degree >> 1)) / degree);

		// Rounds to the nearest entry. Example: d=7 gives (7+2)/5 = 1, i.e. 5 degrees, and d=8
		// gives 2, i.e. 10 degrees. d must be in 0..90; sinScaled only passes values in that
		// range.
		return sineTable[tablePos];
	}

	/**
	 * @param d the actual degree of the circle. 0-360
	 * @return Sine of x scaled by 256
	 */
	public static int sinScaled(int d) {
		// Java's % keeps the sign, so -30 stays -30 and takes the negative branch through sin(-x)
		// = -sin(x). Quadrant mapping example: 135 uses lookup(45), 200 uses -lookup(20) and 300
		// uses -lookup(60).
		d = d % 360;

		if (d < 0) {
			return -sinScaled(-d);
		}

		// the table covers a quarter circle, so every other quarter
		// is mapped onto it.
		if (d <= 90) {
			return sineLookup(d);
		} else if (d <= 180) {
			return sineLookup(180 - d);
		} else if (d <= 270) {
			return -sineLookup(d - 180);
		} else {
			return -sineLookup(360 - d);
		}
	}
	
	public static String percentEncodeChars( String s ) {
		StringBuffer ret = new StringBuffer();
		
		// Chars in 0..0xFF pass through unchanged, including spaces and Latin-1 letters. Every
		// other char is UTF-8 encoded, and each byte becomes %XX in uppercase. Example: '€'
		// becomes %E2%82%AC. If encoding throws, the char is dropped.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if( c >= 0x00 && c <= 0xff )
			{
				ret.append(c);
				continue;
			}
			
			byte[] bytes = new byte[0];
			try {
				bytes = (c+"").getBytes("UTF-8");
			} catch (Throwable e) {}
			
			for (int j = 0; j < bytes.length; j++) {
				int x = bytes[j];
				if(x < 0)
				{
					// Maps a negative Java byte back to 0..255 before it is formatted as hex.
					x+= 0x100;
				}
				ret.append( "%"+ Integer.toHexString(x).toUpperCase() );
			}
		}
		
		return ret.toString();
	}

	public static String urlEncode(String l, String codePage) throws IOException
	{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		// writeUTF emits modified UTF-8 behind a two-byte length prefix, and it throws for strings
		// whose encoding exceeds 65535 bytes. In modified UTF-8 every char takes one to three
		// bytes, so the lead-byte branches below cover every case.
		dos.writeUTF(l);
		ByteArrayInputStream bai = new ByteArrayInputStream(bao
				.toByteArray());

		StringBuffer sb = new StringBuffer();
		bai.read(); // 捨去組成項目前兩個byte
		bai.read();

		int c = bai.read();
		while (c >= 0)
		{
			// Letters, digits and '.', '-', '*', '_' are kept, a space becomes '+', and every
			// other byte is escaped in lowercase hex. Example: "a b/" gives "a+b%2f".
			if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90)
					|| (c >= 48 && c <= 57) || c == 46 || c == 45
					|| c == 42 || c == 95) // 在這些byte直接append成字串
			{
				sb.append((char) c);
			}
			else if (c == 32) // space是把它換成+號
			{
				sb.append('+');
			}
			else
			{ // 非上述字元，根據UTF-8編碼格式逐一讀取來處理。

				// The lead byte gives the sequence length: below 0x80 is one byte, below 0xE0 two
				// and below 0xF0 three, and the continuation bytes are read and escaped with it.
				if (c < 128)
					appendHex(c, sb);
				else if (c < 224)
				{
					appendHex(c, sb);
					appendHex(bai.read(), sb);
				}
				else if (c < 240)
				{
					appendHex(c, sb);
					appendHex(bai.read(), sb);
					appendHex(bai.read(), sb);
				}
			}
			c = bai.read();
		}
		bai.close();
		return sb.toString();
	}

	private static void appendHex(int h, StringBuffer sb)
	{
		// Always two lowercase hex digits, with a zero pad below 16.
		sb.append('%');
		if (h < 16)
			sb.append('0');
		sb.append(Integer.toHexString(h));
	}
	
	// hashtag helper
	
	public static Vector splitHashTokens( String text )
	{
		// Collects the two chars after every '#' that has two chars after it, whether or not they
		// are emoticon codes. The search resumes one past each '#', so tokens may overlap.
		// Example: "#ab#cd" gives {"ab", "cd"}, and "##ab" gives {"#a", "ab"}. Returns null when
		// the text is shorter than 3, has no '#', or yields no token.
		if( text == null || text.length() < 3 || text.indexOf('#') == -1 )
		{
			return null;
		}
		
		int startIndex = 0;
		int index = text.indexOf('#', startIndex);
		Vector ret = null;
		while( index != -1 && index <= text.length() - 3 )
		{
			if( ret == null )
			{
				ret = new Vector();
			}
			
			String token = text.substring( index +1, index +1 +2 );
			
			ret.addElement( token );
			
			startIndex = index +1;
			index = text.indexOf('#', startIndex);
		}

		return ret;
	}
	
	public static byte[] readStream(int length, InputStream is) throws Exception {
		// Copies the bytes actually read into an array of exactly that size, so the result is
		// shorter than length when the stream ended early.
		Object[] bufferSet = readStreamWithLength(length, is);
		byte[] buffer = (byte[]) bufferSet[0];
		int readLength = ((Integer)bufferSet[1]).intValue();
		
		if(readLength < buffer.length) {
			byte[] buffer_copy = new byte[readLength];
			System.arraycopy(buffer, 0, buffer_copy, 0, readLength);
			buffer = buffer_copy;
		}
		
		return buffer;
	}
	
	/**
	 * Read stream by is.read(buffer, length);
	 * @param length
	 * if length <= 0, this method will read the whole stream.
	 * @param is
	 * @return
	 * the obj[0] means bytes read from is.
	 * the obj[1] means the real length of buffer write in.
	 */
	public static Object[] readStreamWithLength(int length, InputStream is) throws Exception {
		// A positive length reads into a fixed buffer, looping over short reads until it is full
		// or the stream ends; the buffer keeps its full size, and readCount tells how much was
		// filled. Otherwise the stream is read byte by byte into a buffer that starts at 1024 and
		// doubles; errors while reading are swallowed and the bytes read so far are returned.
		// Example: 3000 bytes grow the buffer from 1024 to 2048 to 4096, with a count of 3000.
		byte []ret = null;
		int readCount = 0;
		
		if(length > 0) {
			byte[] buffer = new byte[length];
			while(readCount < length) {
				int read = is.read(buffer, readCount, length - readCount);
				if(read < 0) {
					break;
				}
				readCount += read;
			}
			ret = buffer;
		} else {
			try {
				ret = new byte[1024];
				readCount = 0;
				
				int b;
				while ((b = is.read()) != -1) {
					if( readCount >= ret.length )
					{
						byte[] buffer_copy = new byte[ret.length*2];
						System.arraycopy(ret, 0, buffer_copy, 0, ret.length);
						ret = buffer_copy;
					}
					ret[readCount++] = (byte)b;
				}
				
			} catch (Throwable e) {
			}
		}
		
		if(ret != null) {
			return new Object[]{ret, new Integer(readCount)};
		}
		return null;
	}
	
	public static synchronized boolean saveRecord( String rmsName, byte[] data, int offset, int savelen ) {
		
		// Deleting first leaves the store with exactly one record, id 1, holding
		// data[offset..offset+savelen). A failed delete, such as when the store doesn't exist yet,
		// is ignored.
		deleteStore(rmsName);
		RecordStore store = null;
		
		try
		{
            store = RecordStore.openRecordStore(rmsName, true);
            store.setMode(RecordStore.AUTHMODE_PRIVATE, true);
            
			// The space check runs before addRecord so an oversized save fails with
			// RecordStoreFullException; every failure is reported through onError and gives false,
			// and the store is closed in finally either way.
			int sizeAvailable = store.getSizeAvailable();
            if( savelen > sizeAvailable )
            {
            	throw new RecordStoreFullException("saveLen:"+ savelen +" > sizeAvailable:"+ sizeAvailable);
            }
			
			store.addRecord(data, offset, savelen);
			
		}
		catch (Throwable e)
		{
			StringBuffer sb = new StringBuffer(128);
			sb.append("saveDataToRms rmsName:").append(rmsName);
			sb.append(" data.len:").append(data.length);
			sb.append(" offset:").append(offset);
			sb.append(" savelen:").append(savelen);
			ScreenHost.getCurrentScreen().onError(e, sb.toString());
			
			return false;
		}
		finally
		{
            closeStore(store);
		}
		
		return true;
	}
	
	public static synchronized boolean saveRecords( String rmsName, byte[][] data ) {
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			rs.setMode(RecordStore.AUTHMODE_PRIVATE, true);
			
			// Writes data[i] as record i+1: existing ids are overwritten with setRecord and the
			// rest are appended. A store holding more records than data is deleted and recreated
			// first, so no stale records remain past the new count.
			int recordCount = rs.getNumRecords();
			
			//如果原有資料大於傳入的資料量，就刪除重做
			if( recordCount > data.length )
			{
				closeStore(rs);
				deleteStore(rmsName);
				rs = RecordStore.openRecordStore(rmsName, true);
				rs.setMode(RecordStore.AUTHMODE_PRIVATE, true);
				
				recordCount = rs.getNumRecords();
			}
			
			for( int i=0; i<data.length; i++ )
			{
				if( i < recordCount )
				{
					// Assumes the existing records carry ids 1..recordCount with no gaps, which
					// holds because ids start at 1 and nothing here deletes single records.
					rs.setRecord(i+1, data[i], 0, data[i].length);
				}
				else
				{
					rs.addRecord(data[i], 0, data[i].length);
				}
			}
			
		} catch (Throwable e) {
			StringBuffer sb = new StringBuffer(128);
			sb.append("saveDataToRms rmsName:").append(rmsName);
			sb.append(" len:").append(data.length);
			ScreenHost.getCurrentScreen().onError(e, sb.toString());
			
			return false;
			
		} finally {
			closeStore( rs );
		}
		
		return true;
	}
	
	public static void closeStore( RecordStore rms )
	{
		// A null store is ignored and close errors are swallowed.
		if( rms != null )
		{
			try
			{
				rms.closeRecordStore();
			}
			catch (Throwable e) {}
		}
	}
	
	public static void deleteStore( String rmsName )
	{
		try
		{
			// Any failure, such as a missing store, is ignored.
			RecordStore.deleteRecordStore(rmsName);
		}
		catch (Throwable e) {}
	}
	
	public static synchronized byte[][] loadRecords( String rmsName ) {
		
		RecordStore rm = null;
		try
		{
            // Opens without creating the store. Returns records 1..n in order; a missing store
            // silently gives null, and any other error is reported through onError and gives null.
            // The store is always closed in finally.
            rm = RecordStore.openRecordStore(rmsName, false);
            rm.setMode(RecordStore.AUTHMODE_PRIVATE, false);
            
			int recordCount = rm.getNumRecords();
			byte[][] ret = new byte[recordCount][];
			
			for (int i = 0; i < ret.length; i++)
			{
				ret[i] = rm.getRecord(i+1);
			}
			
			return ret;
		}
		catch ( RecordStoreNotFoundException rmsx)
		{
		}
		catch ( Throwable e )
		{
			StringBuffer sb = new StringBuffer(32);
			sb.append("loadDataFromRms");
			sb.append(" rmsName=").append(rmsName);
			ScreenHost.getCurrentScreen().onError(e, sb.toString());
		}
		finally
		{
			closeStore(rm);
		}
		
		return null;
	}

	private static char randomAlphanumChar() {
		Random random = new Random();
		char c;
		do {
			// Draws from 0..0x79 via the absolute remainder and retries until the value is an
			// ASCII digit, uppercase letter or lowercase letter. Each call builds a new Random.
			c = (char) Math.abs(random.nextInt() % 0x7A);
		} while(0x30/*0*/ > c
				|| ((0x39/*9*/ < c) && c < 0x41/*A*/)
				|| ((0x5A/*Z*/ < c) && c < 0x61/*a*/));
		return c;
	}

	public static String randomAlphanumString(int len) {
		char[] str = new char[len];
		for (int i = 0; i < str.length; i++) {
			// Sleeps 5 ms between chars, so the call takes at least 5*len ms.
			str[i] = randomAlphanumChar();
			sleep(5);
		}
		return new String(str);
	}
}
