/*
 * Full-screen category menu of six category rows, plus an optional extra row that opens a web
 * link, each tagged with a game id from GameRoom.supportedGames(). A category with more than one
 * sub-entry gets an arrow and, when chosen, expands an inline sub ChoiceList inserted right after
 * it. A single category reports the choice straight to the listener and sets
 * QuickMatchScreen.nickname. Counts received in action 393489 land in static arrays and are drawn
 * as labels by applyDataToItems. Static focus fields outlive the instance, so a new menu reopens
 * on the last category, sub-entry and scroll position.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GridMenuScreen extends ChoiceList {
    /**
     * Passed to QuickMatchScreen.enter when a room list arrives.
     */
    private int sceneId;
    private Widget listener;
    private Widget[] items2;
    private AnimatedImage[] images;
    private int itemCount;
    private final int margin = 12;
    /**
     * Starts at zero, so the first deactivate sends a heartbeat at once.
     */
    private long lastSaveTime = 0L;
    /**
     * Focus index inside the open sub-list, or -1 when a plain category row has focus; buildLayout
     * reads it back to restore focus.
     */
    private static int focusIndex3;
    private static int savedFocus = 0;
    /**
     * Game id, not row index, of the last focused category.
     */
    public static int lastSelected = 0;
    /**
     * Parallel arrays filled by action 393489, one entry per record; subIds[i] and subValues[i]
     * are themselves parallel.
     */
    private static int[] ids;
    private static int[] levels;
    private static int[] counts;
    private static int[][] subIds;
    private static int[][] subValues;

    public GridMenuScreen(boolean hasExtra, int sceneId) {
        this.gradientColors = getBarColors();
        this.sceneId = sceneId;
        buildLayout(hasExtra);
    }

    public void setListener(Widget c) {
        this.listener = c;
    }

    public int getCurrentId() {
        return getFocusedChild().getInt(0);
    }

    public int getCurrentSubId() {
        Widget c = getFocusedChild();
        // When an open sub-list has focus, the id comes from its focused entry, whose int(1) holds
        // the sub id set in dispatchCommand.
        if (c instanceof ChoiceList) c = ((ChoiceList) c).getFocusedChild();
        return c.getInt(1);
    }

    /** Builds the main navigation menu with category buttons. */
    private void buildLayout(boolean hasExtra) {
        int contentW = getWidth2() - getScrollBarOffset() - this.paddingX * 2;
        // One icon id per category, switching to the other id of the pair once that category's
        // resource pack is ready. reloadImages repeats this mapping and must stay in step with it.
        int[] iconIds = {
            isPackLoaded(0) ? 23 : 24,
            isPackLoaded(1) ? 25 : 26,
            isPackLoaded(2) ? 29 : 30,
            isPackLoaded(3) ? 31 : 32,
            isPackLoaded(4) ? 33 : 34,
            isPackLoaded(5) ? 27 : 28
        };
        if (hasExtra) iconIds = UiUtil.appendInt(iconIds, 42);
        // Id 2 goes last, so the arrow sprite sits at images[itemCount + (hasExtra ? 1 : 0)]:
        // index 6 without the extra row, 7 with it.
        this.images = UiUtil.createSprites(UiUtil.appendInt(iconIds, 2), "/local.pak");

        // Category labels
        String[] labels = {
            "",
            "",
            "",
            "",
            "",
            "",
        };
        this.itemCount = labels.length;
        this.items2 = new Widget[itemCount + (hasExtra ? 1 : 0)];

        // Sub-item counts per category
        int[][] subCounts = { { 2, 1, 7, 41 }, null, { 21, 31, 41, 1 }, { 2, 3, 1 }, { 2, 1 }, null };
        RichTextLabel[] titles = new RichTextLabel[labels.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = new RichTextLabel(labels[i]);
            titles[i].richText = false;
            this.items2[i] = ChoiceList.createIconTextItemAt(this.images[i], titles[i], contentW, this.images[i].getHeight2() + 8, this.margin);
            titles[i].attachScroll(true, this.items2[i]);
            // Slot int(0) carries the game id that applyDataToItems and lastSelected match
            // against.
            this.items2[i].setInt(0, GameRoom.supportedGames()[i]);
            if (subCounts[i] != null && subCounts[i].length > 1) {
                AnimatedImage arrow = new AnimatedImage();
                // The arrow has 3 frames; setItemFrame shows frame 0 while collapsed and 1 while
                // expanded, finding the arrow through object slot 0.
                arrow.setImageFrames(images[(itemCount + (hasExtra ? 1 : 0))].getImage(), 3);
                // x = margin - arrow width puts the arrow just inside the left margin (e.g. 12 - 9
                // = 3); y centres it on the row.
                arrow.setPosition(-arrow.getWidth2() + this.margin, (this.items2[i].getHeight2() - arrow.getHeight2()) / 2);
                this.items2[i].setObject(0, arrow);
                this.items2[i].addChild(arrow);
            }
        }

        if (hasExtra) {
            // The extra row gets neither a game id nor an arrow.
            this.items2[itemCount] = ChoiceList.createIconTextItemAt(this.images[itemCount], new RichTextLabel(""), contentW, this.images[itemCount].getHeight2() + 8, this.margin);
        }
        setBounds(0, 0, AppController.canvas.getWidth(), AppController.canvas.getHeight());
        setItems(0, items2);
        setButtons(getOkButton(), getBackButton());
        onScrollChanged();

        // Restore selection from previous session
        int restoreIdx = UiUtil.indexOfInt(lastSelected, GameRoom.supportedGames());
        if (restoreIdx >= 0) {
            // Both statics are read before focus moves, since focus changes reported to
            // notifyFocusChange overwrite focusIndex3 and lastSelected.
            int savedSub = focusIndex3;
            int savedScroll = savedFocus;
            setFocusIndex(restoreIdx);

            boolean singleSub = subCounts[restoreIdx] == null || subCounts[restoreIdx].length == 1;
            if (!singleSub) {
                // Sends game action 8 (Canvas.FIRE) with key code 0, so the restored multi-entry
                // category opens its sub-list as a user press would.
                handleKey(0, 8);
                // If a selectable row follows and a sub position was saved, focus moves into the
                // sub-list at restoreIdx + 1 and then to its saved entry.
                if (findNextSelectable() != -1 && savedSub != -1) {
                    setFocusIndex(restoreIdx + 1);
                    Widget child = getFocusedChild();
                    if (child instanceof ChoiceList) ((ChoiceList) child).setFocusIndex(savedSub);
                }
            }
            // savedFocus holds the scroll position stored by onHide.
            setScrollPos(savedScroll);
        }
    }

    /** Handles category selection - navigates to sub-menu or loads content. */
    public boolean dispatchCommand(Object cmd, Widget target) {
        if (super.dispatchCommand(cmd, target)) return true;

        int idx = UiUtil.indexOf(cmd, this.items2);

        if (idx == -1) {
            // A command coming from an open sub-list is handled as OK on its current entry.
            if (target != this && target instanceof ChoiceList) {
                onChildSelected(getOkButton());
                return true;
            }
            if (cmd == this.getBackButton()) {
                GameRoom.resetGlobals();
                AppController.setScreen(new HomeScreen());
                return true;
            }
            return false;
        }

        // Extra entry opens an external link
        if (itemCount < this.items2.length && this.items2[itemCount] == cmd) {
            AppController.openLink(AppController.buildLoginUrl(46), "");
        } else {
            int[][] subCounts = { { 2, 1, 7, 41 }, null, { 21, 31, 41, 1 }, { 2, 3, 1 }, { 2, 1 }, null };
            boolean single = subCounts[idx] == null || subCounts[idx].length == 1;

            String pageKey = AppController.getPageKey(idx);
            // If the pack isn't downloaded yet, a single category stops here and hands the OK
            // button to the download as its follow-up, while a multi-entry category goes on to
            // expand its sub-list.
            if (!AppController.isResourceReady(pageKey)) {
                Widget next = single ? this.getOkButton() : null;
                AppController.startResourceDownload(pageKey, this, next,
                    "進入[meta fontColor=\"0xFF\" /]" + GameRoom.gameName(idx)
                    + "\n[meta fontColor=\"0x0\" /]正在下載組件...\n");
                if (single) return true;
            }
            if (single) {
                onChildSelected(this.getOkButton());
            } else {
                // Show sub-menu
                Widget[] current = this.getItems();
                int focus = this.getFocusIndex();
                // Choosing an already expanded category collapses it: its arrow returns to frame 0
                // and the sub-list after it is removed.
                if (focus + 1 < current.length && current[focus + 1] instanceof ChoiceList) {
                    setItemFrame(focus, 0);
                    removeItem(focus + 1);
                } else {
                    Widget selected = getFocusedChild();
                    // Otherwise every other open sub-list is closed first, scanning from the end
                    // so earlier indices stay valid; each sub-list's arrow sits on the row just
                    // before it.
                    for (int j = current.length - 1; j >= 0; j--) {
                        if (current[j] instanceof ChoiceList) {
                            setItemFrame(j - 1, 0);
                            removeItem(j);
                        }
                    }
                    // Removals shift indices, so the chosen row is reselected by reference.
                    setSelected(selected);

                    Widget[] subItems = new Widget[subCounts[idx].length];
                    String[][] subLabels = {
                            { "", "", "", "" },
                            null,
                            { "", "", "", "" },
                            { "", "", "" },
                            { "", "" },
                            null
                        };
                    String[] resolved = new String[subCounts[idx].length];
                    for (int j = 0; j < resolved.length; j++) {
                        resolved[j] = subLabels[idx][j];
                    }

                    RichTextLabel[] titles = new RichTextLabel[resolved.length];
                    AnimatedImage[] icons = UiUtil.createSprites((new int[][]{
                            {39, 38, 41, 40},
                            {},
                            {45, 46, 47, 43},
                            {35, 36, 37},
                            {48, 49},
                            {}
                        })[idx], "/local.pak");

                    int margin = 3;
                    // Sub rows are narrowed by both margins and by the parent row's x, because the
                    // sub-list is indented by that x plus the margin.
                    int itemW = getWidth2() - getScrollBarOffset() - this.paddingX * 2 - margin - margin - getFocusedChild().getX();
                    for (int j = 0; j < titles.length; j++) {
                        titles[j] = new RichTextLabel(resolved[j]);
                        titles[j].richText = false;
                        // Row height is the larger of the category icon height and the primary
                        // font height, plus 2.
                        subItems[j] = ChoiceList.createIconTextItemAt(icons[j], titles[j], itemW, Math.max(this.images[idx].getHeight2(), shared.getPrimaryHeight()) + 2, margin);
                        // Slot int(1) holds the sub id, read by getCurrentSubId and matched by
                        // applyDataToItems.
                        subItems[j].setInt(1, subCounts[idx][j]);
                    }

                    setItemFrame(getFocusIndex(), 1);
                    // Mirrors the sub-list's focus index into the static focusIndex3 so it can be
                    // restored when the menu is rebuilt.
                    ChoiceList sub = new ChoiceList() {
                        public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
                            super.notifyFocusChange(oldFocus, newFocus);
                            GridMenuScreen.setFocusIndex2(getFocusIndex());
                        }
                    };
                    // Shares the category's game id so applyDataToItems finds its data record.
                    sub.setInt(0, GameRoom.supportedGames()[idx]);
                    sub.gradientColors = null;
                    sub.scrollable = false;
                    sub.setBackgroundColor(-1);
                    sub.setFocusedItem(this);
                    sub.setItems(0, subItems);
                    // Height is the full content plus top and bottom padding, so every entry shows
                    // without scrolling.
                    sub.setBounds(getFocusedChild().getX() + margin, 0, getWidth2() - getScrollBarOffset() - this.paddingX * 2 - margin, sub.getContentLength() + 2 * sub.paddingY);
                    insertItem(sub, getFocusIndex() + 1);
                    // The new sub rows take their counts from the last received data.
                    applyDataToItems();
                }
            }
        }
        return true;
    }

    public void setItemFrame(int idx, int frame) {
        // Rows without an arrow in slot 0 are left unchanged.
        AnimatedImage img = (AnimatedImage) this.getItems()[idx].getObject(0);
        if (img != null) img.setFrameValue(frame);
    }

    public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
        super.notifyFocusChange(oldFocus, newFocus);
        lastSelected = getCurrentId();
        // focusIndex3 becomes 0 when a sub-list takes focus and -1 for a plain row; the sub-list's
        // own override updates it as focus moves inside.
        if (getFocusedChild() instanceof ChoiceList) {
            focusIndex3 = 0;
        } else {
            focusIndex3 = -1;
        }
    }

    /** Reports the chosen entry to the listener and refreshes the category icons. */
    public void onChildSelected(Widget child) {
        if (child == this.getOkButton()) {
            if (listener != null) {
                String[] names = {
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                };
                int idx = UiUtil.indexOfInt(getCurrentId(), GameRoom.supportedGames());
                int[][] entryCounts = { { 2, 1, 7, 41 }, null, { 21, 31, 41, 1 }, { 2, 3, 1 }, { 2, 1 }, null };
                // A single category takes its nickname from names. A multi-entry one looks up the
                // position of the focused sub id in its row: e.g. sub id 3 in { 2, 3, 1 } is
                // position 1, giving subNames[3][1].
                if (entryCounts[idx] == null || entryCounts[idx].length == 1) {
                    QuickMatchScreen.nickname = names[idx];
                } else {
                    String[][] subNames = {
                        { "", "", "", "" },
                        null,
                        { "", "", "", "" },
                        { "", "", "" },
                        { "", "" },
                        null};
                    QuickMatchScreen.nickname = subNames[idx][UiUtil.indexOfInt(getCurrentSubId(), entryCounts[idx])];
                }
                // The listener receives the focused row, which is the sub-list itself when one has
                // focus.
                listener.dispatchCommand(getFocusedChild(), this);
            }
        }
        // Runs on every call, so icons switch to their ready variant once a download has finished.
        reloadImages();
    }

    public void deactivate() {
        super.deactivate();
        // When this is the canvas's current screen, ScreenCanvas.tick calls deactivate every
        // frame; the timestamp limits heartbeats to one per 60 seconds.
        if (System.currentTimeMillis() - lastSaveTime > 60000L) {
            lastSaveTime = System.currentTimeMillis();
            sendHeartbeat();
        }
    }

    private void reloadImages() {
        Image[] loaded = UiUtil.createImages(new int[]{
            isPackLoaded(0) ? 23 : 24,
            isPackLoaded(1) ? 25 : 26,
            isPackLoaded(2) ? 29 : 30,
            isPackLoaded(3) ? 31 : 32,
            isPackLoaded(4) ? 33 : 34,
            isPackLoaded(5) ? 27 : 28
        }, "/local.pak");
        // Only the category icons are refreshed; the extra-row and arrow sprites keep their
        // images.
        for (int i = 0; i < itemCount; i++) {
            this.images[i].setImageFrames(loaded[i], 1);
        }
    }

    public boolean isPackLoaded(int idx) {
        return AppController.isResourceReady(AppController.getPageKey(idx));
    }

    public void sendHeartbeat() {
        ByteWriter pw = new ByteWriter();
        pw.writeBytes(new byte[]{6, 1, 16}).writeInt(3061);
        PacketHandler.sendPacket(pw.toByteArray());
    }

    public boolean dispatchAction(int action, ByteReader reader) {
        switch (action) {
            case 393475:
                // Hands the room list to a new QuickMatchScreen entered with this menu's sceneId.
                QuickMatchScreen ss = new QuickMatchScreen();
                ss.enter(this.sceneId);
                ss.onRoomListReceived(action, reader);
                return true;
            case 393489:
                // Record layout: a one-byte count, then per record an int id, an unsigned short
                // level, a one-byte sub count and that many pairs of unsigned shorts (sub id, sub
                // value).
                byte count = reader.readByte();
                ids = new int[count];
                levels = new int[count];
                counts = new int[count];
                subIds = new int[count][];
                subValues = new int[count][];
                for (int i = 0; i < count; i++) {
                    ids[i] = reader.readInt();
                    levels[i] = reader.readUnsignedShort();
                    byte subCount = reader.readByte();
                    counts[i] = subCount;
                    subIds[i] = new int[subCount];
                    subValues[i] = new int[subCount];
                    for (int j = 0; j < subCount; j++) {
                        subIds[i][j] = reader.readUnsignedShort();
                        subValues[i][j] = reader.readUnsignedShort();
                    }
                }
                applyDataToItems();
                return true;
            default:
                return super.dispatchAction(action, reader);
        }
    }

    public void applyDataToItems() {
        Widget[] allItems = this.getItems();
        for (int i = 0; i < allItems.length; i++) {
            Widget item = allItems[i];
            // Rows are matched by game id, not position; a row without a record keeps whatever
            // label it already has.
            int dataIdx = UiUtil.indexOfInt(item.getInt(0), ids);
            if (dataIdx >= 0) {
                if (item instanceof ChoiceList) {
                    Widget[] subItems = ((ChoiceList) item).getItems();
                    for (int j = 0; j < subItems.length; j++) {
                        Widget subItem = subItems[j];
                        // Sub rows take the value paired with their sub id, while plain category
                        // rows take the record's level.
                        int subIdx = UiUtil.indexOfInt(subItem.getInt(1), subIds[dataIdx]);
                        if (subIdx >= 0) {
                            this.setSubLabel(subItem, subValues[dataIdx][subIdx]);
                        }
                    }
                } else {
                    this.setSubLabel(item, levels[dataIdx]);
                }
            }
        }
    }

    private void setSubLabel(Widget item, int count) {
        // Example: a count of 5 gives the text "(5".
        String text = "(" + count + "";
        // Object slot 1 keeps the count label, so later updates only change its text.
        RichTextLabel existing = (RichTextLabel) item.getObject(1);
        if (existing == null) {
            RichTextLabel dummy = null;
            for (int i = 0; i < item.getChildCount(); i++) {
                if (item.getChild(i) instanceof RichTextLabel) {
                    dummy = (RichTextLabel) item.getChild(i);
                    break;
                }
            }
            RichTextLabel newText = new RichTextLabel();
            newText.setAlign(4);
            newText.setText(text);
            item.setObject(1, newText);
            if (dummy != null) {
                // Places the label right after the title's first line: a title at x 40 with a
                // 60-pixel first line puts it at x 100, centred vertically. Without a title child
                // the label keeps its default position.
                newText.setPosition(dummy.getX() + UiUtil.stringWidth(dummy.getFirstLine(), shared.getPrimaryFont()), (item.getHeight2() - newText.getHeight2()) / 2);
            }
            item.addChild(newText);
        } else {
            existing.setText(text);
        }
    }

    public void onHide() {
        super.onHide();
        // buildLayout reads this on the next instance.
        savedFocus = getScrollPos();
    }

    /**
     * Static so the anonymous sub-list can write it; returns the value it was given.
     */
    public static int setFocusIndex2(int val) {
        focusIndex3 = val;
        return val;
    }
}
