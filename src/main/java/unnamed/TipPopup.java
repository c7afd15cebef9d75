/*
 * Scrolls a notice, made of an icon and a content widget, inside the command bar strip between the
 * two soft buttons. The panel and its MotionAnimator are created on the first paint that has
 * content. Each paint draws the animator and then checks whether it has stopped. A stop with axis
 * 2 starts a second run sized by the panel width; any other stop clears both and sets finished for
 * the owner to poll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TipPopup extends Widget {
    private MotionAnimator scroller;
    private Widget panel;
    private int type;
    private Widget content;
    private boolean finished;

    public TipPopup(final int type, final Widget content) {
        this.type = type;
        this.content = content;
    }

    private void buildPanel() {
        if (scroller == null) {
            panel = this.createIconPanel(type, content);
            // With no content nothing is drawn, and the next paint tries again.
            if (panel == null) {
                return;
            }
            scroller = new MotionAnimator(panel);
            // Sits between the soft buttons with a 1 pixel gap beside each, and 2 pixels inside
            // the bar top and bottom.
            scroller.setBounds(CommandBar.buttonWidth + 1, this.height - CommandBar.barHeight + 2, this.width - (CommandBar.buttonWidth + 1) * 2, CommandBar.barHeight - 4);
            scroller.setClipEnabled(true);
            // The panel starts one full scroller height down from the top of the clip area.
            panel.setPosition(0, scroller.getHeight2());
            scroller.configure(panel.getHeight2(), -2, 1, 90, -1, 800, 2, 2);
            scroller.start();
        }
    }

    public void paintContent(final Graphics graphics) {
        this.buildPanel();
        if (scroller != null) {
            scroller.paint(graphics);
            scroller.deactivate();
            if (scroller.isStopped()) {
                if (scroller.axis == 2) {
                    scroller.configure(panel.getWidth2(), -5, 1, 90, 0, 0, 1, 2);
                    scroller.start();
                } else {
                    scroller = null;
                    panel = null;
                    finished = true;
                }
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Types 1–8 map to a sprite index and pak file; any other type uses index 0 of comm.pak. The
     * icon sits at the left, centered vertically. The body sits to its right, centered, but is
     * pinned to the top when taller than the box.
     */
    public Widget createIconPanel(final int iconType, final Widget body) {
        if (body == null) {
            return null;
        }
        final Widget box = new Widget();
        int iconIndex = 0;
        int frameCount = 1;
        String pakName = "comm.pak";
        if (iconType == 1) {
            iconIndex = 70;
        } else if (iconType == 2) {
            iconIndex = 66;
        } else if (iconType == 3) {
            iconIndex = 67;
        } else if (iconType == 4) {
            pakName = "/local.pak";
            iconIndex = 20;
        } else if (iconType == 5) {
            pakName = "/local.pak";
            iconIndex = 21;
        } else if (iconType == 6) {
            pakName = "/local.pak";
            iconIndex = 19;
        } else if (iconType == 7) {
            iconIndex = 69;
        } else if (iconType == 8) {
            iconIndex = 68;
        }
        final AnimatedImage[] sprites = UiUtil.createSprites(new int[] { iconIndex }, pakName);
        final TextPanel icon = new TextPanel(150, -1);
        icon.setImageGrid(sprites[0].getImage(), frameCount, 1);
        icon.start();
        box.setSize(icon.getWidth2() + body.getWidth2(), CommandBar.barHeight - 4);
        icon.setPosition(0, (box.getHeight2() - icon.getHeight2()) / 2);
        int contentY = (box.getHeight2() - body.getHeight2()) / 2;
        if (contentY < 0) {
            contentY = 0;
        }
        body.setPosition(icon.getWidth2(), contentY);
        box.addChild(body);
        box.addChild(icon);
        return box;
    }
}
