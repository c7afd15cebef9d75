/*
 * Scrolls a banner made of a mode-chosen image followed by a caller-supplied anchor component
 * through a strip at the bottom of the screen. Each paintOverlay call lazily builds the banner and
 * a circular Scroller, then draws and advances it. When a run finishes with state 2, a second run
 * is started; any other finish drops the scroller and sets the flag that isFinished reports.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MatchStartOverlay extends Component {
    private Scroller scroller;
    private Component content;
    private int mode;
    private Component anchor;
    private boolean finished;

    
    public MatchStartOverlay(int mode, Component anchor) {
        this.mode = mode;
        this.anchor = anchor;
    }

    private void initView() {
        // Built only once; if buildBanner returns null (no anchor), scroller stays null, so each
        // later frame retries and draws nothing.
        if (this.scroller == null) {
            this.content = this.buildBanner(this.mode, this.anchor);
            if (this.content == null) {
                return;
            }

            this.scroller = new Scroller(this.content);
            // Inset by margin + 1 on both sides and 2 px inside the banner band; height
            // bannerHeight - 4 equals the content height set in buildBanner.
            this.scroller.setBounds(BaseScreen.margin + 1, this.screenHeight - BaseScreen.bannerHeight + 2,
                    this.screenWidth - (BaseScreen.margin + 1) * 2, BaseScreen.bannerHeight - 4);
            this.scroller.setCircular(true);
            // Content starts one strip-height down, just below the visible area.
            this.content.setLocation(0, this.scroller.getHeight());
            this.scroller.start(this.content.getHeight(), -2, 1, 90, -1, 800, 2, 2);
            this.scroller.reset();
        }
    }

    public void paintOverlay(Graphics g) {
        this.initView();
        if (this.scroller != null) {
            this.scroller.draw(g);
            this.scroller.advance();
            if (this.scroller.isFinished()) {
                // Only a finish with state 2 gets the second run, sized by content width; any
                // other finish ends the overlay for good.
                if (this.scroller.state == 2) {
                    this.scroller.start(this.content.getWidth(), -5, 1, 90, 0, 0, 1, 2);
                    this.scroller.reset();
                } else {
                    this.scroller = null;
                    this.content = null;
                    this.finished = true;
                }
            }

        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    public Component buildBanner(int mode, Component anchor) {
        if (anchor == null) {
            return null;
        }

        Component content = new Component();
        int imageIndex = 0;
        int imageType = 1;
        String imagePath = "comm.pak";
        // Modes 1-3, 7 and 8 read comm.pak; modes 4-6 read /local.pak; any other mode loads index
        // 0 from comm.pak.
        if (mode == 1) {
            imageIndex = 70;
        } else if (mode == 2) {
            imageIndex = 66;
        } else if (mode == 3) {
            imageIndex = 67;
        } else if (mode == 4) {
            imagePath = "/local.pak";
            imageIndex = 20;
        } else if (mode == 5) {
            imagePath = "/local.pak";
            imageIndex = 21;
        } else if (mode == 6) {
            imagePath = "/local.pak";
            imageIndex = 19;
        } else if (mode == 7) {
            imageIndex = 69;
        } else if (mode == 8) {
            imageIndex = 68;
        }

        Icon[] icons = Sprites.loadIcons(new int[]{imageIndex}, imagePath);
        Label status = new Label(150, -1);
        status.setFrames(icons[0].getImage(), imageType, 1);
        status.pack();
        content.setSize(status.getWidth() + anchor.getWidth(), BaseScreen.bannerHeight - 4);
        status.setLocation(0, (content.getHeight() - status.getHeight()) / 2);
        // Centres the anchor vertically; if the anchor is taller than the content (content 20,
        // anchor 26 gives -3), oy is clamped to 0 and the anchor overhangs the bottom.
        int oy = (content.getHeight() - anchor.getHeight()) / 2;
        if (oy < 0) {
            oy = 0;
        }

        // The anchor sits right of the status image, which is why the content width is the sum of
        // both widths.
        anchor.setLocation(status.getWidth(), oy);
        content.add(anchor);
        content.add(status);
        return content;
    }
}
