/*
 * Draws one cell of an image that is cut into a grid of equal frames, optionally flipped or
 * rotated with a Sprite transform, and steps through a sequence of frame values. Every setImage*
 * method ends in setImageGridRegion. It stores the region, puts the cell size into the widget's
 * width and height, and resets the sequence to 0..frameCount-1. Each sequence entry packs a cell
 * index and a transform, which setFrameValue unpacks; nextFrame and setFrameCursor both move
 * through the sequence that way. setSize, getWidth2 and getHeight2 swap width and height for
 * quarter-turn transforms, and paintContent clips to one frame before drawing it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * MIDP 2.0 directional images (90, 180, 270 degrees rotation).
 *
 */
public class AnimatedImage extends Widget {

    /**
     * Top-left corner of the grid region inside the image; paintContent offsets every cell from
     * this point.
     */
    private int regionX;
    private int regionY;
    /**
     * Size of the whole grid region, not of one cell; the cell size lives in the inherited width
     * and height.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Cell index in row-major order, taken from the low 16 bits of the current sequence entry.
     */
    private int frameCell;
    /**
     * Position inside frameIndices; nextFrame wraps it back to 0 after the last entry.
     */
    private int frameCursor;
    private int frameCount;
    private int columns;
    private int rows;
    /**
     * Sprite TRANS_* value taken from the high bits of the current sequence entry.
     */
    private int transform;
    private Image image;
    private int[] frameIndices;
    /**
     * When set, untransformed frames are drawn through UiUtil.drawGrayImage instead of
     * Graphics.drawImage.
     */
    public boolean clipEnabled;

    public AnimatedImage() {
        // Calls the base setSize directly, bypassing the transform-aware override.
        super.setSize(0, 0);
    }

    public AnimatedImage(Image image) {
        // Treats the whole image as a single frame.
        setImageFrames(image, 1);
    }

    public final void setImageGridRegion(Image image, int regionX, int regionY, int regionWidth, int regionHeight, int columns, int rows) {
        this.image = image;
        this.regionX = regionX;
        this.regionY = regionY;
        this.imageWidth = regionWidth;
        this.imageHeight = regionHeight;
        // For a 64x32 region with 4 columns and 2 rows, frameCount is 8 and each cell is 16x16.
        frameCount = columns * rows;
        this.columns = columns;
        this.rows = rows;

        // A zero column or row count skips the divisions and keeps the previous cell size and
        // sequence.
        if (frameCount != 0) {
            width = this.imageWidth / this.columns;
            height = this.imageHeight / this.rows;
            // Passing null rebuilds the default sequence 0..frameCount-1 and moves the cursor to
            // 0.
            setFrameSequence((int[]) null);
        }
    }

    public final void setImageGrid(Image image, int columns, int rows) {
        setImageGridRegion(image, 0, 0, (image == null) ? 0 : image.getWidth(), (image == null) ? 0 : image.getHeight(), columns, rows);
    }

    public final void setImageRegion(Image image, int regionX, int regionY, int regionWidth, int regionHeight, int frameCount) {
        setImageGridRegion(image, regionX, regionY, regionWidth, regionHeight, frameCount, 1);
    }

    public final void setImageFrames(Image image, int frameCount) {
        // If the image and frame count are unchanged, the current sequence and cursor are kept
        // instead of being reset.
        if (image != this.image || columns != frameCount) {
            setImageRegion(image, 0, 0, (image == null) ? 0 : image.getWidth(), (image == null) ? 0 : image.getHeight(), frameCount);
        }
    }

    // low 16 bits: frame cell, high bits: sprite transform
    public void setFrameValue(int frameCell) {
        // For 0x50003 the cell is 3 and the transform is 5, which is Sprite.TRANS_ROT90; the
        // unsigned shift keeps the transform non-negative.
        this.frameCell = frameCell & 0xFFFF;
        transform = frameCell >>> 16;
    }

    public int nextFrame() {
        // Advances the cursor with wrap-around and applies the new entry, then returns the
        // resulting cell index. With no sequence, it only returns the current cell.
        int[] indices = getFrameSequence();

        if (indices != null) {

            if (frameCursor + 1 < indices.length) {
                frameCursor++;
            } else {
                frameCursor = 0;
            }
            setFrameValue(indices[frameCursor]);
        }
        return frameCell;
    }

    public void setFrameSequence(int[] sequence) {

        if (sequence == null) {
            // Default sequence: entry i is cell i with no transform in its high bits.
            sequence = new int[frameCount];

            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
        }
        frameCursor = 0;
        frameIndices = sequence;
        // Applies the first entry at once, so the cell and transform match the new sequence before
        // the next paint.
        setFrameValue(sequence[frameCursor]);
    }

    @Override
    public void setSize(int width, int height) {
        // Under a quarter turn, the stored width and height are swapped so that they keep
        // describing the unrotated cell, which paintContent uses to find the source rectangle.
        switch (transform) {
            case Sprite.TRANS_ROT90:
            case Sprite.TRANS_ROT270:
                this.width = height;
                this.height = width;
                break;

            default:
                this.width = width;
                this.height = height;
                break;
        }
    }

    public int getWidth2() {
        // Returns the on-screen width, which is the stored height when the frame is turned 90 or
        // 270 degrees.
        switch (transform) {
            case Sprite.TRANS_ROT90:
            case Sprite.TRANS_ROT270:
                return height;

            default:
                return width;
        }
    }

    public int getHeight2() {
        switch (transform) {
            case Sprite.TRANS_ROT90:
            case Sprite.TRANS_ROT270:
                return width;

            default:
                return height;
        }
    }

    public int getFrameCell() {
        return frameCell;
    }

    public int[] getFrameSequence() {
        return frameIndices;
    }

    public int getFrameCursor() {
        return frameCursor;
    }

    public Image getImage() {
        return image;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCursor(int frameCursor) {
        this.frameCursor = frameCursor;
        // The cursor is used as given, so it must index into the current sequence.
        setFrameValue(getFrameSequence()[this.frameCursor]);
    }

    @Override
    public void paintContent(Graphics g) {
        super.paintContent(g);

        int frameCell = this.frameCell;
        Image image = this.image;

        // Cells outside 0..frameCount-1 draw nothing beyond what the base class painted.
        if (image == null || frameCell < 0 || frameCell >= frameCount) {
            return;// nothing to show
        }
        // With 4 columns and 16x16 cells, cell 5 is at column 1, row 1, so the source is
        // regionX+16, regionY+16.
        int srcX = regionX + (frameCell % columns) * width;
        int srcY = regionY + (frameCell / columns) * height;
        int srcW = width;
        int srcH = height;
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int transform = this.transform;

        // For the quarter turns, srcW and srcH swap so that the clip below matches the rotated
        // frame's on-screen size.
        switch (transform) {
            case Sprite.TRANS_MIRROR_ROT180:
                srcY = imgH - (srcY + height);
                break;

            case Sprite.TRANS_MIRROR:
                srcX = imgW - (srcX + width);
                break;

            case Sprite.TRANS_ROT180:
                srcX = imgW - (srcX + width);
                srcY = imgH - (srcY + height);
                break;

            case Sprite.TRANS_ROT90:
                srcW = height;
                srcH = width;
                imgW = srcY;
                srcY = srcX;
                srcX = imgH - (imgW + height);
                break;

            case Sprite.TRANS_ROT270: {
                srcW = height;
                srcH = width;
                int temp = srcX;
                srcX = srcY;
                srcY = imgW - (temp + width);
                break;
            }
        }

        // Drawing the whole image at minus the cell offset puts the cell's top-left at 0,0, and
        // the clip hides the other cells.
        int dstX = -srcX;
        int dstY = -srcY;
        // The caller's clip is saved so it can be restored after being narrowed to one frame.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (transform == Sprite.TRANS_NONE) {
            g.clipRect(0, 0, srcW, srcH);

            if (clipEnabled) {
                UiUtil.drawGrayImage(image, dstX, dstY, g);
            } else {
                g.drawImage(image, dstX, dstY, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.clipRect(0, 0, srcW, srcH);
            // Transformed frames take the untransformed cell rectangle and let drawRegion apply
            // the transform, anchored at 0,0.
            g.drawRegion(image, regionX + (frameCell % columns) * width, regionY + (frameCell / columns) * height, width, height, transform, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the saved clip so later painting by the caller is not limited to this frame.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
