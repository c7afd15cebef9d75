/*
 * Shows a full-screen loading panel with a title, a looping progress bar and a one-row rotating
 * tip field between a top and a bottom sprite. The constructor computes every vertical position
 * once, from the sprite and font heights. paintContent draws the frame and the bar from those
 * positions and the current progress. deactivate runs as the periodic update: it advances the
 * progress and now and then swaps the tip text. The static create methods build a panel, record
 * the screen to return to, and make the panel the current screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressPanel extends Widget {

   
    /**
     * Progress wraps back to 0 after reaching this value, so the bar fills from empty to full and
     * then starts over.
     */
    private int maxValue = 30;

    // 当前进度
    private int progress;

    /**
     * Time of the last progress step; deactivate steps at most once per call, and only when at
     * least 10 ms have passed.
     */
    private long lastTickTime;
    /**
     * Time of the last tip refresh, compared in whole seconds against FlashMessagePage.version.
     */
    private long lastCheckTime;

    private TextField2 menu;
    private AnimatedImage topImage, bottomImage;
    /**
     * Height left below the info box, used to size the tip field.
     */
    private int bottomY;

    /// <summary>
    /// 标题.
    /// </summary>
    private String title;

    /// <summary>
    /// 进度条绘制区域.
    /// </summary>
    private int barX;

    private int barY;

    private int barWidth;

    private int barHeight = 6;

    /// <summary>
    /// 提示信息框.
    /// </summary>
    private int boxTop;

    private int boxBottom;

   
    private int titleY;
    private int mode;

    /**
     * 创建进度面板.
     */
    public ProgressPanel(String title) {
        this(title, 0, 1);
    }

    public ProgressPanel(String title, int mode, int subMode) {
        this.title = title;
        this.mode = mode;
        this.fillColor = 5230591;

        // Layout cursor walking down the screen: a 20-pixel top sprite and a 16-pixel font give
        // boxTop 20, titleY 24, barY 44 and boxBottom 54.
        int y = 0;
        AnimatedImage[] sprits = UiUtil.createSprites(new int[] { 4, 3 }, "/local.pak");
        topImage = sprits[0];
        // Both sprites are centered horizontally; width and height here are the defaults the panel
        // got from Widget at construction.
        topImage.setPosition((width - topImage.getWidth2()) / 2, 0);
        y += topImage.getHeight2();

        bottomImage = sprits[1];
        bottomImage.setPosition((width - bottomImage.getWidth2()) / 2, height - bottomImage.getHeight2());
        // 顶部的留空
        y += 0;

        boxTop = y;
        y += 4;
        // title
        titleY = y;
        y += shared.getPrimaryHeight();
        y += 4;

        // 进度条
        barY = y;
        y += barHeight + 4;
        boxBottom = y;

        // Space between the box bottom and the bottom sprite, less a 4-pixel margin.
        bottomY = height - 4 - y - bottomImage.getHeight2();

        // 提示信息
        this.menu = new TextField2() {

            /** 每捲完一遍換下一條提示 */
            public void onScrollEnd() {
                onClick();
            }

            public void onClick() {
                super.onScrollEnd();
                this.setTextWrapped(FlashMessagePage.nextFlashMessage(mode, subMode), true);
            }


        };

        // The field height is bottomY minus 6, which keeps a 3-pixel gap above and below.
        menu.setBounds(11, boxBottom + 4 + 3, this.width - 22 + 3, bottomY - 2 * 3);
        menu.fillColor = 0xCCCCCC;

        // Mode 5 turns on auto-scroll and caret selection; in this mode deactivate also never
        // replaces the tip text.
        if (mode == 5) {
            menu.setAutoScroll(true, 100);
            // 设置默认光标选择
            menu.setCaretPosition(0);
            menu.autoSelect = true;
            menu.maxLength = 6;
        }
        // Fill and gradient are cleared after the earlier fill color was set, so the field paints
        // no background of its own.
        menu.fillColor = -1;
        menu.gradientColors = null;
        menu.setTextWrapped(FlashMessagePage.nextFlashMessage(mode, subMode), true);
        menu.rows = 1;
        super.addChild(menu);
        // Giving the field focus lets key presses reach it through Widget.handleKey.
        setSelected(menu);

        this.lastTickTime = System.currentTimeMillis();

        this.lastCheckTime = System.currentTimeMillis();
    }

    // 进度条
    public void paintContent(Graphics g) {
        super.paintContent(g);

        topImage.paint(g);
        bottomImage.paint(g);
        // 背景
        int x = 4;
        int y = boxTop;
        int w = width - 2 * x - 1;
        // The background box runs from boxTop down to just above the command bar.
        int h = height - y - CommandBar.barHeight;
        g.setColor(0xbbff);
        g.fillRoundRect(x, y, w, h, 10, 10);

        g.setColor(0x8bbd);
        g.drawRoundRect(x, y, w, h, 10, 10);

        int roundW = 8;
        // 进度条底
        h = height - boxBottom - CommandBar.barHeight - 4;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(roundW, boxBottom, w - roundW + 1, h + 1, 10, 10);

        // 进度条标题
        UiUtil.drawOutlinedString(g, title, this.getWidth2() / 2, titleY, 0xFFFFFF, 0x24B66, Graphics.TOP | Graphics.HCENTER);

        // 进度条绘制
        this.barX = 0 + roundW;
        this.barWidth = w - this.barX;
        g.setColor(0x6CDEFC);

        g.fillRect(barX, barY, barWidth, barHeight);

        // The filled length scales progress to pixels: progress 15 of 30 on a 100-pixel bar gives
        // 50 pixels.
        int realProgress = progress * barWidth / maxValue;
        g.setColor(0x77BB28);
        g.fillRect(barX, barY, realProgress, barHeight);
        // The lighter upper half-strip is drawn only once some progress exists, and it is inset by
        // 2 pixels.
        if (progress > 0) {
            g.setColor(0xBBD77A);
            g.fillRect(barX + 2, barY, realProgress - 2, 1 + barHeight / 2);
        }

        // 边框
        g.setColor(0x8c41);
        g.drawRect(barX, barY, barWidth, barHeight);
    }

    // 更新整个加载进度
    public void deactivate() {
        super.deactivate();
        // 进度条滚动
        if (System.currentTimeMillis() - lastTickTime >= 10/* 10毫秒 */) {
            this.progress++;
            this.progress %= this.maxValue + 1;
            this.lastTickTime = System.currentTimeMillis();
        }

        // lastCheckTime is reset only once comm.pak is ready, so until then this check passes on
        // every call. Any exception while fetching the tip is ignored, after the timestamp has
        // already been reset.
        if ((System.currentTimeMillis() - lastCheckTime) / 1000 >= FlashMessagePage.version) {
            // 资源就绪后才刷新提示信息
            if(AppController.isResourceReady("comm.pak")){
                try {
                    this.lastCheckTime = System.currentTimeMillis();
                    if(mode!=5){
                        menu.setText(FlashMessagePage.nextFlashMessageOne(0));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /// <summary>
    /// 创建一个加载Widget,此方法将显示弹窗.
    /// </summary>
    /// <param name="message">提示信息.</param>
    public static ProgressPanel create(String message) {
        return create(message, ScreenHost.getTopScreen());
    }

    /// <summary>
    /// 创建一个加载Widget,此方法将显示弹窗.
    /// </summary>
    /// <param name="message">提示信息.</param>
    /// <param name="backUi">返回时显示的界面.</param>
    public static ProgressPanel create(String message, Widget backUi) {
        // The previous screen is stored so the back command can return to it; then the panel
        // replaces the current screen.
        ProgressPanel ui = new ProgressPanel(message);
        ui.setBackComponent(backUi);
        ScreenHost.setScreen(ui);
        return ui;
    }


}
