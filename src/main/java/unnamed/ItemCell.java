/*
 * One grid cell that paints an item image, loaded from the pack when type is 1 or from the record
 * store when type is 2. When focused, it plays a short bounce and then shows an overlay image.
 * GridPanel fills sprite and calls layoutCenter; clearSprite drops the sprite so the next page
 * build loads it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemCell extends Widget {

    /**
     * 所屬主頁
     */
    private final HomeScreen screen;
    /**
     * 類型：1 從圖片包載入圖片，2 從記錄庫載入圖片
     */
    public int type;
    /**
     * 物品ID
     */
    public int itemId;
    /**
     * 圖片在圖片包中的序號
     */
    public int slot;
    /**
     * 圖片sprite
     */
    public AnimatedImage sprite;
    /**
     * 選中時疊加的圖
     */
    public AnimatedImage overlaySprite;
    /**
     * 跳動動畫剩餘幀數
     */
    private int bounceFrames;

    /**
     * 圖片起點
     */
    public int posX;

    public int posY;

    /**
     * @param type 1 從圖片包載入，2 從記錄庫載入
     */
    public ItemCell(HomeScreen screen, int slotIndex, int type) {
        this.screen = screen;
        this.type = type;
        this.gradientColors = null;
        if (type == 1) {
            // The pack slot comes from the screen's slot order table, so index 2 maps to slot 13;
            // type 2 cells leave slot unset.
            int[] slotOrder = HomeScreen.getSlotOrder(screen);
            this.slot = slotOrder[slotIndex];
        }
    }

    /**
     * 畫出cell中的物品，如果被選中，會有跳動的動畫
     */
    public void paintContent(Graphics g) {
        super.paintContent(g);
        if (isFocused()) {
            // On gaining focus, three paints count bounceFrames down from 3, raising the sprite by
            // 4, then 2, then 0 pixels.
            if (bounceFrames > 0) { // 實作跳一跳動畫
                bounceFrames--;

                sprite.setPosition( (posX) + (bounceFrames) * 0,
                                   (posY) - (bounceFrames) * 2);
            } else if (overlaySprite != null && sprite != null) {
                // After the bounce, the overlay is centred horizontally on the sprite; a 40-wide
                // overlay over a 30-wide sprite starts 5 pixels to its left.
                overlaySprite.setPosition(sprite.getX()
                                           - (overlaySprite.getWidth2() - sprite.getWidth2()) / 2,
                                           sprite.getY());
                overlaySprite.paint(g);
            }
        } else {
            // Out of focus the counter is rearmed, so the next focus bounces again.
            bounceFrames = 3;
            if (sprite != null)
                sprite.setPosition(posX, posY);
        }
        if (sprite != null)
            sprite.paint(g); // 畫出圖片
    }

    /**
     * 將cell大小設為圖片大小，並讓圖片置中
     */
    public void layoutCenter() {
        if (sprite != null) {
            setSize(sprite.getWidth2(), sprite.getHeight2());
            // The offsets are kept so paintContent can return the sprite to rest after bouncing.
            posX = (width - sprite.getWidth2()) / 2;
            posY = (height - sprite.getHeight2()) / 2;
            sprite.setPosition(posX, posY);
        }
    }

    public void clearSprite() {
        if (sprite != null) {
            sprite = null;
        }
    }

}
