package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes a (possibly animated) GIF image into frames and draws the
 * current frame centered.
 */
public class GifImage extends Widget {
    private InputStream in;
    public int status;
    public boolean hasGlobalTable;
    public int globalTableSize;
    public int loopCount = 1; // iterations from the NETSCAPE2.0 extension
    public int[] globalTable;
    public int[] localTable;
    public int[] activeTable;
    public int backgroundIndex;
    public int backgroundColor;
    public int previousBackground;
    public int pixelAspect;
    public boolean hasLocalTable;
    public boolean interlaced;
    public int localTableSize;
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;
    public int prevX;
    public int prevY;
    public int prevWidth;
    public int prevHeight;
    public Image frameImage;
    public Image previousImage;
    
    public byte[] blockBuffer = new byte[256]; // current data block
    public int blockLength = 0; // block size
    public int disposal = 0; // disposal method for current frame

    public int prevDisposal = 0; // disposal method for previous frame

    public boolean hasTransparency = false; // transparent color

    public int delayMs = 0; // delay in milliseconds

    public int transparentIndex; // transparent color index
    
    // LZW decoder working arrays

    public short[] prefixTable;
    public byte[] suffixTable;
    public byte[] pixelStack;
    public byte[] pixelIndices;
    
    public Vector frames;
    public int frameCount;

    private int fillColor2;
    
    public static int MAX_FRAMES = 65535;

	private int frameIndex;

	private long lastFrameTime;
	
	public int getFrameCount(){
		return frameCount;
	}
	
    public void renderFrame()
    {
    	// create new image for rendering and get pixel data
		int[] rawData = new int[width*height];
		if (fillColor2 > 0)
		{
			for (int count = 0; count < rawData.length; count++)
			{
				rawData[count] = fillColor2;
			}
		}
		// restore the previous frame according to its disposal method
		if (prevDisposal > 0) {
		    if (prevDisposal == 3) {
		    	int backupIndex = frameCount - 2;
		    	if (backupIndex > 0) {
		    		previousImage = getFrame(backupIndex - 1);
		    	} else {
		    		previousImage = null;
		    	}
		    }
		
		    if (previousImage != null) {
		    		previousImage.getRGB(rawData,0,width,0,0,width,height);
		    		
		    		if (prevDisposal == 2) {
		    			// fill image area with the background color
		    			int color2 = fillColor2;
		    			if (!hasTransparency) {
		    				color2 = previousBackground;
		    			}
		    			int i = 0;
		    			int right = Math.min(prevX + prevWidth, width);
		    			for (int y = 0; y < prevHeight && prevY + y < height; y++) {
		    				i = ((prevY+y) * width) + prevX;
		    				int end = ((prevY+y) * width) + right;
		    				for ( ; i < end; i++) {
		    					rawData[i] = color2;
		    				}
		    			}
		    		}
		    	}
		}
    	
		// evaluate rows
		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i=0; i<frameHeight; i++) {
		    int line = i;
		    if (interlaced) {
				if (iline >= frameHeight) {
					pass++;
					switch (pass) {
					    case 2:
						iline = 4;
						break;
		
					    case 3:
						iline = 2;
						inc = 4;
						break;
		
				    case 4:
						iline = 1;
						inc = 2;
						break;
				}
				}
				line = iline;
				iline += inc;
		    }
		    line += frameY;
	
		    // convert index values to RGB
		    if (line < height) {
				int k = line * width;
				int dx = k + frameX; // start of line in dest
				int dlim = dx + frameWidth; // end of dest line
				
				if ((k + width) < dlim) {
				    dlim = k + width; // past dest edge
				}
				
				int sx = i * frameWidth; // start of frame line
				while (dx < dlim) {
				    // map color index (as unsigned byte) to RGB
					int index = ((int) pixelIndices[sx++]) & 0xff;
					int rgb = activeTable[index];
					if (rgb != 0) {
						rawData[dx] = rgb;
					}
					dx++;
				}
		   } // line<height
		} // end rows
		frameImage = Image.createRGBImage(rawData,width,height,true);
	}
    
    public int load(InputStream i) {
		reset();
		if (i != null) {
		    in = i;
		    readHeader();
		    if (!hasError()) {
		    	readContents();
				if (frameCount < 0) {
				    status = 1; // format error
				}
			}
		} else {
		    status = 2; // open error
		}
		try { if (i != null) i.close(); } catch (Exception e) {};
		in = null;

		return status;
	}
    /**
     * Decodes LZW image data into pixel array.
     */

    public void decodeLzw() {
		final int MaxStackSize = 4096; // max decoder pixel stack size

		final int NullCode = -1;
	
		int i, // loop index
		        initialCodeSize, // number of bits/code
		        inCode, // input value
		        code, // decoded value
		        oldCode, // last code
		        clearCode, // equiv. of ClearCode
		        endOfInformationCode, // equiv. of EndOfInformation
		        availableCode, // next available code
		        topOfStack, // top of stack
		        bitPosition; // number of bits in the accumulator
	
		if ((long) frameWidth * frameHeight > Integer.MAX_VALUE) {
		    status = 1;
		    return;
		}
		int pixelCount = frameWidth * frameHeight;
	
		// allocate arrays as needed
		if ((pixelIndices == null) || (pixelIndices.length < pixelCount)) {
		    pixelIndices = new byte[pixelCount]; 
		}
	
		if (prefixTable == null){
		    prefixTable = new short[MaxStackSize]; 
		}
	
		if (suffixTable == null){
		    suffixTable = new byte[MaxStackSize]; 
		}
	
		if (pixelStack == null){
		    pixelStack = new byte[MaxStackSize + 1]; 
		}
	
		initialCodeSize = readByte();
		if (initialCodeSize > 11) {
		    status = 1;
		    return;
		}
		clearCode = 1 << initialCodeSize;
		endOfInformationCode = clearCode + 1;
		availableCode = clearCode + 2;
		oldCode = NullCode;
		int codeSize = initialCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (code = 0; code < clearCode; code++) {
		    prefixTable[code] = 0;
		    suffixTable[code] = (byte) code;
		}
		int dataOffset  = 0;
	    int pixels  = 0;
	    topOfStack  = 0;
		int first       = 0;
		int blockRemaining    = 0;
		bitPosition           = 0;
		int accumulator = 0;
		
		for (int pix = 0; pix < pixelCount; ) {
		    if (topOfStack == 0) {
		    	// if not too many bits for one code...
			    if (bitPosition < codeSize) {
				    if (blockRemaining == 0) {
					blockRemaining = readBlock();
					if (blockRemaining <= 0) {
					    break;
					}
					dataOffset = 0;
				    }
				    accumulator += (((int) blockBuffer[dataOffset]) & 0xff) << bitPosition;
				    bitPosition += 8;
				    dataOffset++;
				    blockRemaining--;
				    continue;
			    }
		
			    code = accumulator & codeMask;
			    accumulator >>= codeSize;
			    bitPosition -= codeSize;
			
			if ((code > availableCode) || (code == endOfInformationCode)) {
		    break;
			}
			if (code == clearCode) {
		    	codeSize = initialCodeSize + 1;
			    codeMask = (1 << codeSize) - 1;
			    availableCode = clearCode + 2;
			    oldCode = NullCode;
			    continue;
			}
			if (oldCode == NullCode) {
			    pixelStack[topOfStack++] = suffixTable[code];
			    oldCode = code;
			    first = code;
			    continue;
			}
			inCode = code;
			if (code == availableCode) {
			    pixelStack[topOfStack++] = (byte) first;
			    code = oldCode;
			}
			while (code > clearCode) {
				pixelStack[topOfStack++] = suffixTable[code];
			    code = prefixTable[code];
			}
			first = (int) (suffixTable[code]) & 0xff;
		    if (availableCode >= MaxStackSize) {
		    break;
			}
			pixelStack[topOfStack++] = (byte) first;
		    prefixTable[availableCode] = (short) oldCode;
		    suffixTable[availableCode] = (byte) first;
		    availableCode++;
		    if (((availableCode & codeMask) == 0) && (availableCode < MaxStackSize)) {
			codeSize++;
			codeMask += availableCode;
		    }
		    oldCode = inCode;
		}
	
	    // maintain pushdown stack
		topOfStack--;
		pixelIndices[pixels++] = pixelStack[topOfStack];
		pix++;
	}
    for (i = pixels; i < pixelCount; i++) {
    	pixelIndices[i] = 0; // clear missing pixels
    }
	}

    public boolean hasError() {
		return (status != 0);
    }

    /**
     * Initializes or re-initializes reader
     */

    public void reset() {
		height = 0;
		width = 0;
		status = 0;
		frameCount = 0;
		frames = new Vector();
		globalTable = null;
		localTable = null;
    }
    
    /**
     * Reads a single byte from the input stream.
     */

    private int readByte() {
		int current = 0;
		try {
		    current = in.read();
		} catch (Exception e) {
		    status = 1;
		}
		
		return current;
	}

    /**
     * Reads next variable length block from input.
     * 
     * @return number of bytes stored in "buffer"
     */

    private int readBlock() {
		blockLength = readByte();
		int n = 0;
	
		if (blockLength > 0) {
		    try {
			int count = 0;
			while (n < blockLength) {
				count = in.read(blockBuffer, n, blockLength - n);
			    if (count == -1) {
			    break;
				}
			    n += count;
			}
		    } catch (Exception e) {
			}
	
		    if (n < blockLength) {
			status = 1;
		    }
		}
	
		return n;
	}

    /**
     * Reads color table as 256 RGB integer values
     * 
     * @param nColors int number of colors to read
     * @return int array containing 256 colors (packed ARGB with full alpha)
     */

    private int[] readColorTable(int nColors) {
		int nBytes = 3 * nColors;
		int[] tab = null;
		byte[] c = new byte[nBytes];
	
		int n = 0;
		try {
		    int count = 0;
		    while (n < nBytes && (count = in.read(c, n, nBytes - n)) > 0) {
			n += count;
		    }
		} catch (Exception e) {
		}
	
		if (n < nBytes) {
		    status = 1;
		} else {
		    tab = new int[256]; // max size to avoid bounds checks
		    int i = 0;
		    int j = 0;
		    while (i < nColors) {
			int R = ((int) c[j++]) & 0xff;
			int G = ((int) c[j++]) & 0xff;
			int B = ((int) c[j++]) & 0xff;
			tab[i++] = 0xFF000000 | (R << 16) | (G << 8) | B;
		    }
		}

		return tab;
	}
    
    public void readContents() {
		// read GIF file content blocks
		boolean terminated = false;
		while (!terminated && !hasError()) {
		    switch (readByte()) {
		    case 0x2C: // image separator
			readImage();
			break;
	
		    case 0x21: // extension introducer
			switch (readByte()) {
			case 0xF9: // graphic control extension
			    readGraphicControl();
			    break;
	
			case 0xFF: // application extension
			    readBlock();
			    // look for the netscape loop extension
			    String baseLabel = "";
			    for (int i = 0; i < 11; i++) {
				baseLabel += (char) blockBuffer[i];
			    }
			    if (baseLabel.equals("NETSCAPE2.0")) {
				readLoopExtension();
			    } else {
				skipBlocks();
			    }
			    break;
	
			default: // uninteresting extension
			    skipBlocks();
			    break;
			}
			break;
	
		    case 0x3B: // trailer
			terminated = true;
			break;
	
		    case 0: // bad data, but keep trying
			break;
	
		    default:
			status = 1;
			break;
		    }
		}
	}

    /**
     * Reads Graphics Control Extension values
     */

    public void readGraphicControl() {
		readByte(); // block size
		int packed = readByte(); // packed fields
		disposal = (packed & 0x1c) >> 2; // disposal method
		if (disposal == 0) {
		    disposal = 1; // treat unspecified as 1
		}
		hasTransparency = (packed & 1) != 0;
		delayMs = readShort() * 10; // convert to milliseconds
		transparentIndex = readByte(); // transparent color index
		readByte(); // block terminator
    }

    /**
     * Reads the GIF header, the logical screen descriptor and the global color table.
     */

    public void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
		    id += (char) readByte();
		}
		if (!id.startsWith("GIF")) {
		    status = 1;
		    return;
		}
	
		readLogicalScreen();
		if (hasGlobalTable && !hasError()) {
		    globalTable = readColorTable(globalTableSize);
		    if (globalTable != null) {
			backgroundColor = globalTable[backgroundIndex];
		    }
		}
    }

    /**
     * Reads next frame image
     */

    public void readImage() {
		frameX = readShort(); // (sub)image position & size
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		
		int packed = readByte();
		hasLocalTable = (packed & 0x80) != 0; // 1 - local color table flag
		interlaced = (packed & 0x40) != 0; // 2 - interlace flag
		// 3 - sort flag
		// 4-5 - reserved
		localTableSize = 2 << (packed & 7); // 6-8 - local color table size
	
		if (hasLocalTable) {
		    localTable = readColorTable(localTableSize);
		    activeTable = localTable;
		} else {
		    activeTable = globalTable;
		    // make backgroundIndex transparent if it was transparent
		    if (backgroundIndex == transparentIndex) {
			backgroundColor = 0;
		    }
		}
		int saveColor = 0;
		if (hasTransparency && activeTable != null) {
		    saveColor = activeTable[transparentIndex];
		    activeTable[transparentIndex] = 0;
		}
		if (activeTable == null) {
		    status = 1; // no color table
	
		}
		if (hasError()) {
	
		    return;
		}
	
		decodeLzw();
		skipBlocks();
		if (hasError()) {
	
		    return;
		}
		frameCount++;
	
		if (frameCount <= MAX_FRAMES) {
		    renderFrame();
		    
		    // store the rendered frame with its delay
		    frames.addElement(new FrameEntry(frameImage, delayMs));
		
		} else {
			// cap the frame count at MAX_FRAMES
		    frameCount = MAX_FRAMES;
		    
		}
		if (hasTransparency) {
		    activeTable[transparentIndex] = saveColor;
		}
		prepareNextFrame();
    }

    /**
     * Reads logical screen descriptor
     */

    public void readLogicalScreen() {
		width = readShort(); // logical screen size
		height = readShort();
		if ((long) width * height > Integer.MAX_VALUE) {
		    status = 1;
		}
	
		int packed = readByte();
		hasGlobalTable = (packed & 0x80) != 0; // 1 : global color table flag
		globalTableSize = 2 << (packed & 7); // 2-4 : global color table size
		backgroundIndex = readByte(); // background color index
		pixelAspect = readByte(); // pixel aspect ratio
    }
    
    /**
     * Reads Netscape extension to obtain iteration count
     */

    public void readLoopExtension() {

		do {
		    readBlock();
		    if (blockBuffer[0] == 1) {
			// loop count sub-block
			int b1 = ((int) blockBuffer[1]) & 0xff;
			int b2 = ((int) blockBuffer[2]) & 0xff;
			loopCount = (b2 << 8) | b1;
		    }
		} while ((blockLength > 0) && !hasError());
    }

    /**
     * Reads next 16-bit value, LSB first
     */

    public int readShort() {
		// read 16-bit value, LSB first
		return readByte() | (readByte() << 8);
    }

    /**
     * Resets frame state for reading next image.
     */

    public void prepareNextFrame() {
		prevDisposal = disposal;
		prevX = frameX;
		prevY = frameY;
		prevWidth = frameWidth;
		prevHeight = frameHeight;
		previousImage = frameImage;
		previousBackground = backgroundColor;
		
		disposal = 0;
		hasTransparency = false;
		delayMs = 0;
		localTable = null;
		
    }

    /**
     * Skips variable length blocks up to and including next zero length block.
     */

    public void skipBlocks() {
		do {
		    readBlock();
		} while ((blockLength > 0) && !hasError());
    }
    
    public Image getFrame(int i){
		Image image = null;
		if (i >= 0 && i < frameCount){
			image = ((FrameEntry)frames.elementAt(i)).image;
		}
		return image;
	}
    
    public int nextFrame(){
		if (frameIndex+1 < getFrameCount()) 
			frameIndex++;
		else 
			frameIndex = 0;
		return frameIndex;
	}
    
    public Image getCurrentFrame(){
		return getFrame(frameIndex);
	}
    
    
    
    public void updateAnimation(){
		if (lastFrameTime == 0) {
		    lastFrameTime = System.currentTimeMillis();
		    frameIndex = 0;
		}
		else {
		    if (frameIndex < 0 || frameIndex >= getFrameCount()) {
			    // do nothing
		    }
		    else{
			    long current = System.currentTimeMillis();
			    FrameEntry frame = (FrameEntry)(frames.elementAt(frameIndex));
			    if (current + 20 >= lastFrameTime + frame.delay){
					lastFrameTime = current;
					nextFrame(); 
				}
		    }
		}
	    }
    
    public void paintContent(Graphics g){
		super.paintContent(g);
		    
		updateAnimation();
		Image currentPopup = getCurrentFrame();
	
		// draw the appropriate image
		if (currentPopup != null) {   
			g.drawImage(currentPopup, (width+1)/2, (height+1)/2, Graphics.VCENTER | Graphics.HCENTER);
		}
	    }
}
