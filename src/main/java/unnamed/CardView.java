/*
 * Draws one card: an icon taken from a cache or a shared sprite, an optional frame strip above it
 * with a number, an optional corner badge, an optional glow marker, and a tip popup that expires.
 * The shared images are static, loaded the first time they are needed, and reused by every
 * instance. configure sets the bounds from the icon size and the optional parts. paintContent
 * draws the layers in a fixed order so that later ones sit on top, and updateTip must be called
 * from time to time for a tip to disappear after five seconds.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardView extends CachedIcon {
    /**
     * iconImage, markerImage and barImage are loaded together by the first constructor call and
     * shared by all cards.
     */
    private static Image iconImage;
    private static Image markerImage;
    private static Image barImage;
    private AnimatedImage frame;
    private AnimatedImage badge;
    /**
     * smallIcon and largeIcon are the fallback sprites, created by loadSprites.
     */
    public static AnimatedImage smallIcon;
    public static AnimatedImage largeIcon;
    /**
     * Loaded when a glowing card is first painted, and dropped when glowing is turned off.
     */
    private Image glowImage;                               // 发光特效
    public int typeId;                                     // 类型ID
    /**
     * -1 means no frame strip and no number, and the strip's height is then left out of the
     * bounds.
     */
    public int progressValue;
    /**
     * -1 means no badge. configure turns a badge argument of 0 into -1.
     */
    public int badgeIndex;
    /**
     * -1 means the card's own icon is drawn and no overlay is tried.
     */
    public int overlayId = -1;                           // 叠加层ID
    /**
     * -1 means no tip. updateTip sets it back to -1 once the tip has shown for five seconds.
     */
    public int tipId = -1;
    private long tipShownAt;
    private Widget tipPanel = null;
    public boolean suppressIcon;                   // 不显示图标
    public boolean glowing;                           // 发光状态
    
    public CardView(int typeId, int state, int flags) {
        super(2, typeId);
        // All three images are loaded again if any one of them is missing.
        if (CardView.iconImage == null || CardView.markerImage == null || CardView.barImage == null) {
            Image[] images = UiUtil.createImages(new int[]{57, 79, 64}, 
                                                    "comm.pak");
            iconImage = images[0];
            markerImage = images[1];
            barImage = images[2];
        }
        this.frame = new AnimatedImage();
        this.badge = new AnimatedImage();
        // Scale 3 is the default.
        this.configure(typeId, state, flags, 3);
    }
    
    public CardView(int typeId, int state, int flags, int scale) {
        // configure runs twice here. The second call replaces the default scale with the given
        // one.
        this(typeId, state, flags);
        this.configure(typeId, state, flags, scale);
    }
    
    public void configure(int typeId, int progress, int badge, int iconSize) {
        // iconSize is kept in spacing and also passed as the cache type when drawing. A value of 0
        // selects the largeIcon sprite everywhere in this class.
        this.spacing = iconSize;
        boolean isSmall = iconSize == 0;
        this.typeId = typeId;
        this.progressValue = progress;
        this.badgeIndex = (badge == 0 ? -1 : badge);
        
        // 设置框
        if (this.progressValue != -1) {
            // The frame strip is cut into 4 frames, and the frame index comes from the badge
            // argument.
            this.frame.setImageFrames(CardView.iconImage, 4);
            this.frame.setPosition(0, 0);
            this.frame.setFrameValue(badge);
        }
        
        // 设置角标
        if (this.badgeIndex != -1) {
            // The badge's centre sits on the icon's right edge and its bottom lines up with the
            // icon's bottom, below the strip.
            this.badge.setImageFrames(CardView.markerImage, 5);
            this.badge.setPosition(this.getIconWidth(isSmall) - this.badge.getWidth2() / 2, 
                           this.frame.getHeight2() + this.getIconHeight(isSmall) - this.badge.getHeight2());
            // The bounds that follow add half the badge width and the strip height. Example: a
            // 40-by-40 icon, a 12-pixel strip and a 10-pixel badge give 45 by 52.
            this.badge.setFrameValue(badge);
        }
        
        // 设置尺寸
        super.setBounds(0, 0, this.getIconWidth(isSmall) + (this.badgeIndex == -1 ? 0 : this.badge.getWidth2() / 2), 
                   this.getIconHeight(isSmall) + (progress == -1 ? 0 : this.frame.getHeight2()));
    }
    
    
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
        if (!glowing) {
            this.glowImage = null;
        }
    }
    
    public void paintContent(Graphics g) {
        // The icon is drawn below the frame strip, so its top is at the strip height.
        int fx = 0;
        int fy = this.frame.getHeight2();
        
        if (this.overlayId != -1) {
            int type = this.spacing;
            if (this.spacing == 0) {
                type = 2;
            }
            
            // Tries the cached overlay image (type 5, scale 2 when spacing is 0), then the card's
            // cached icon. Only if both fail is the fallback sprite drawn at its current frame.
            if (!drawCachedEx(g, 5, this.overlayId, fx, fy, 20, type, false)
                    && !drawCachedEx(g, 2, this.typeId, fx, fy, 20, this.spacing, this.selected)) {
                loadSprites();
                if (this.spacing == 0) {
                    CardView.largeIcon.setPosition(fx, fy);
                    CardView.largeIcon.paint(g);
                } else {
                    CardView.smallIcon.setPosition(fx, fy);
                    CardView.smallIcon.paint(g);
                }
            }
        } else if (!this.suppressIcon) {
            // suppressIcon hides the icon only when there is no overlay.
            drawSprite(g, this.typeId, fx, fy, 20, this.spacing, this.selected);
        }
        
        if (this.glowing) {
            // The glow image loads on the first glowing frame. Anchor 20 is TOP|LEFT, and the
            // image is placed so it fills the bottom-right corner of the small icon area.
            if (this.glowImage == null) {
                this.glowImage = UiUtil.createImages(new int[] { 63 },
                        "comm.pak")[0];
            }
            g.drawImage(this.glowImage, this.getSmallWidth() - this.glowImage.getWidth(), 
                          this.frame.getHeight2() + this.getSmallHeight() - this.glowImage.getHeight(), 20);
        }
        
        // The badge is drawn over the icon and the glow.
        if (this.badgeIndex != -1) {
            this.badge.paint(g);
        }
        
        // 绘制数字
        if (this.progressValue != -1) {
            // The strip is drawn after the icon so it sits on top. The number uses glyphs one
            // tenth of barImage's width. Subtraction binds tighter than >>, so the y position
            // centres the glyph height inside the strip.
            this.frame.paint(g);
            UiUtil.drawNumber(g, CardView.barImage, 
                               CardView.barImage.getWidth() / 10, CardView.barImage.getHeight(), 
                               this.progressValue, this.frame.getX() + 18, 
                               this.frame.getHeight2() - CardView.barImage.getHeight() >> 1, 
                               1, false);
        }
        // The tip is drawn last, over everything else.
        this.drawTip(g, this.tipId, 0, this.frame.getHeight2());
    }
    
    private void drawTip(Graphics g, int tipId, int offsetX, int offsetY) {
        if (tipId != -1) {
            // Reuses the cached panel or loads a new one each frame. Slot 0 of the panel holds its
            // tip id, and -1 means nothing was loaded.
            this.tipPanel = (GifImage) this.loadTipPanel(tipId);
            if (this.tipPanel != null && this.tipPanel.getInt(0) != -1) {
                // The tip is centred over the small icon, then pulled back when the card's own x
                // or y would push it off the canvas. Example: a 60-pixel tip over a 40-pixel icon
                // gives hOffset 10, and a card at x 5 gets screenX 0.
                int hOffset = (this.tipPanel.getWidth2() - this.getSmallWidth()) / 2;
                int vOffset = (this.tipPanel.getHeight2() - this.getSmallHeight()) / 2;
                int screenX = offsetX - hOffset;
                int screenY = offsetY - vOffset;
                
                if (this.x - hOffset < 0) {
                    screenX = 0;
                }
                
                if (this.x + this.getSmallWidth() + hOffset > ScreenHost.canvas.getWidth()) {
                    screenX -= hOffset;
                }
                
                if (this.y - screenY < 0) {
                    screenY = this.y;
                }
                
                if (this.y + screenY + this.tipPanel.getHeight2() > ScreenHost.canvas.getHeight()) {
                    screenY = ScreenHost.canvas.getHeight() - (this.y + this.tipPanel.getHeight2());
                }
                
                this.tipPanel.setPosition(screenX, screenY);
                this.tipPanel.paint(g);
            }
        }
    }
    
    private Widget loadTipPanel(int tipId) {
        int currentTipId = -1;
        if (this.tipPanel != null) {
            currentTipId = this.tipPanel.getInt(0);
        }
        
        // The same tip id returns the existing panel without reloading it.
        if (currentTipId == tipId) {
            return this.tipPanel;
        } else {
            byte[][] data = (byte[][]) null;
            GifImage gif = new GifImage();
            // Stays -1 for ids without an image, and drawTip skips such panels.
            gif.setInt(0, -1);
            
            // Only ids 651 to 656 have an image, each a different entry in gameComm.pak. Any other
            // id returns null, so the load is tried again every frame.
            if (tipId == 651) {
                data = (byte[][]) PakReader.loadImages(new int[]{48}, "gameComm.pak", 0);
                gif.setInt(0, 651);
            } else if (tipId == 652) {
                data = (byte[][]) PakReader.loadImages(new int[]{47}, "gameComm.pak", 0);
                gif.setInt(0, 652);
            } else if (tipId == 653) {
                data = (byte[][]) PakReader.loadImages(new int[]{51}, "gameComm.pak", 0);
                gif.setInt(0, 653);
            } else if (tipId == 654) {
                data = (byte[][]) PakReader.loadImages(new int[]{49}, "gameComm.pak", 0);
                gif.setInt(0, 654);
            } else if (tipId == 655) {
                data = (byte[][]) PakReader.loadImages(new int[]{50}, "gameComm.pak", 0);
                gif.setInt(0, 655);
            } else if (tipId == 656) {
                data = (byte[][]) PakReader.loadImages(new int[]{52}, "gameComm.pak", 0);
                gif.setInt(0, 656);
            }
            
            if (data != null) {
                // Decodes the first returned image into the panel.
                gif.load(new ByteArrayInputStream(data[0]));
                return gif;
            } else {
                return null;
            }
        }
    }
    
    /**
     * 设置叠加层ID
     */
    public void setOverlayId(int dataKey) {
        this.overlayId = dataKey;
    }
    
    public void setTipId(int tipId) {
        // Restarts the five-second display timer along with the new id.
        this.tipShownAt = System.currentTimeMillis();
        this.tipId = tipId;
    }
    
    public void updateTip() {
        if (this.tipId != -1) {
            if (this.tipPanel != null) {
                // Whole seconds, so 4999 ms counts as 4 and the tip stays. At 5 s or more the tip
                // and its panel are cleared.
                long elapsed = (System.currentTimeMillis() - this.tipShownAt) / 1000L;
                if (elapsed >= 5L) {
                    this.tipId = -1;
                    this.tipPanel = null;
                }
            } else {
                // While the panel has not loaded yet, the timer keeps restarting, so the five
                // seconds count only from when the tip can be shown.
                this.tipShownAt = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * 获取框高度
     */
    public static int getFrameHeight() {
        // Returns 0 until the first CardView is constructed.
        return CardView.iconImage != null ? CardView.iconImage.getHeight() : 0;
    }
    
    public static int getSmallWidth() {
        // Uses smallIcon, the sprite for any iconSize other than 0.
        return getIconWidth(false);
    }
    
    public static int getSmallHeight() {
        return getIconHeight(false);
    }
    
    public static int getIconWidth(boolean isSmall) {
        loadSprites();
        // true selects largeIcon and false selects smallIcon. Both getters load the sprites first,
        // so they never read a null sprite.
        return isSmall ? largeIcon.getWidth2() : smallIcon.getWidth2();
    }
    
    public static int getIconHeight(boolean isSmall) {
        loadSprites();
        return isSmall ? largeIcon.getHeight2() : smallIcon.getHeight2();
    }
    
    private static void loadSprites() {
        // Only smallIcon is checked, because both sprites are always created together.
        if (CardView.smallIcon == null) {
            AnimatedImage[] images = UiUtil.createSprites(new int[]{44, 61}, 
                                                               "comm.pak");
            smallIcon = images[0];
            largeIcon = images[1];
        }
    }
    
    public static void drawSprite(Graphics g, int typeId, int x, int y, int anchor, int iconSize, boolean selected) {
        loadSprites();
        AnimatedImage img = CardView.smallIcon;
        boolean isSmall = iconSize == 0;
        
        if (isSmall) {
            img = CardView.largeIcon;
        }
        
        // Positive ids other than 11 try the cached image first and return once it draws.
        // Otherwise the fallback sprite is used, set to frame 0 for any non-negative id.
        if (typeId > 0 && typeId != 11 
                && drawCachedEx(g, 2, typeId, x, y, anchor, iconSize, selected)) {
            return;
        }
        
        if (typeId >= 0) {
            img.setFrameValue(0);
        }
        
        // Adjusts for the MIDP anchor bits (RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2) so that x
        // and y end up at the top-left. Example: a 40-by-40 icon anchored HCENTER|BOTTOM at (100,
        // 100) is drawn at (80, 60).
        if ((anchor & 8) == 8) {
            x -= getIconWidth(isSmall);
        } else if ((anchor & 1) == 1) {
            x -= getIconWidth(isSmall) / 2;
        }
        
        if ((anchor & 0x20) == 32) {
            y -= getIconHeight(isSmall);
        } else if ((anchor & 2) == 2) {
            y -= getIconHeight(isSmall) / 2;
        }
        
        // A selected card draws the sprite's image directly through drawImageAt instead of
        // painting the sprite.
        if (selected) {
            UiUtil.drawGrayImage(img.getImage(), x, y, g);
        } else {
            img.setPosition(x, y);
            img.paint(g);
        }
    }

    // Set by ChessRoomGame's seat card (buildButtons) before it draws the seat avatar:
    // actionFrame and speechFrame to -1, faceIndex to 0 in hard mode. Nothing here reads them yet.
    public int actionFrame = -1, speechFrame = -1, faceIndex;
}
