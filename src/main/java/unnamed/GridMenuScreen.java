package unnamed;

import javax.microedition.lcdui.Image;

public class GridMenuScreen extends MenuPanel {
    private int sceneId;
    private Component listener;
    private Component[] items2;
    private SpriteImage[] images;
    private int itemCount;
    private final int margin = 12;
    private long lastSaveTime = 0L;
    private static int focusIndex3;
    private static int savedFocus = 0;
    public static int lastSelected = 0;
    private static int[] ids;
    private static int[] levels;
    private static int[] counts;
    private static int[][] subIds;
    private static int[][] subValues;

    public GridMenuScreen(boolean hasExtra, int sceneId) {
        this.gradientColors = createEmptyArray();
        this.sceneId = sceneId;
        buildLayout(hasExtra);
    }

    public void setListener(Component c) {
        this.listener = c;
    }

    public int getCurrentId() {
        return getFocusedChild().getInt(0);
    }

    public int getCurrentSubId() {
        Component c = getFocusedChild();
        if (c instanceof MenuPanel) c = ((MenuPanel) c).getFocusedChild();
        return c.getInt(1);
    }

    /** Builds the main navigation menu with category buttons. */
    private void buildLayout(boolean hasExtra) {
        int contentW = getWidth2() - getBorderWidth() - this.paddingX * 2;
        int[] iconIds = {
            isPackLoaded(0) ? 23 : 24,
            isPackLoaded(1) ? 25 : 26,
            isPackLoaded(2) ? 29 : 30,
            isPackLoaded(3) ? 31 : 32,
            isPackLoaded(4) ? 33 : 34,
            isPackLoaded(5) ? 27 : 28
        };
        if (hasExtra) iconIds = ArrayUtil.appendInt(iconIds, 42);
        this.images = ArrayUtil.createSprites(ArrayUtil.appendInt(iconIds, 2), "/local.pak");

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
        this.items2 = new Component[itemCount + (hasExtra ? 1 : 0)];

        // Sub-item counts per category
        int[][] subCounts = {};
        StyledText[] titles = new StyledText[labels.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = new StyledText(labels[i]);
            titles[i].mode = 0;
            this.items2[i] = MenuPanel.createIconTextItemAt(this.images[i], titles[i], contentW, this.images[i].getHeight2() + 8, this.margin);
            titles[i].attachScroll(true, this.items2[i]);
            this.items2[i].setInt(0, SessionManager.getEmptyIds()[i]);
            if (subCounts[i] != null && subCounts[i].length > 1) {
                SpriteImage arrow = new SpriteImage();
                arrow.setImageFrames(images[(itemCount + (hasExtra ? 1 : 0))].getImage(), 3);
                arrow.setPosition(-arrow.getWidth2() + this.margin, (this.items2[i].getHeight2() - arrow.getHeight2()) / 2);
                this.items2[i].setObject(0, arrow);
                this.items2[i].addChild(arrow);
            }
        }

        if (hasExtra) {
            this.items2[itemCount] = MenuPanel.createIconTextItemAt(this.images[itemCount], new StyledText(""), contentW, this.images[itemCount].getHeight2() + 8, this.margin);
        }
        setBounds(0, 0, GameManager.backgroundImage.getWidth(), GameManager.backgroundImage.getHeight());
        setItems(0, items2);
        setButtons(getOkButton(), getBackButton());
        onScrollChanged();

        // Restore selection from previous session
        int restoreIdx = ArrayUtil.indexOfInt(lastSelected, SessionManager.getEmptyIds());
        if (restoreIdx >= 0) {
            int savedSub = focusIndex3;
            int savedScroll = savedFocus;
            setFocusIndex(restoreIdx);

            boolean singleSub = subCounts[restoreIdx] == null || subCounts[restoreIdx].length == 1;
            if (!singleSub) {
                handleKey(0, 8);
                if (findNextSelectable() != -1 && savedSub != -1) {
                    setFocusIndex(restoreIdx + 1);
                    Component child = getFocusedChild();
                    if (child instanceof MenuPanel) ((MenuPanel) child).setFocusIndex(savedSub);
                }
            }
            setScrollPos(savedScroll);
        }
    }

    /** Handles category selection - navigates to sub-menu or loads content. */
    public boolean dispatchCommand(Object cmd, Component target) {
        if (super.dispatchCommand(cmd, target)) return true;

        int idx = ArrayUtil.indexOf(cmd, this.items2);

        if (idx == -1) {
            if (target != this && target instanceof MenuPanel) {
                onChildSelected(getOkButton());
                return true;
            }
            if (cmd == this.getBackButton()) {
                SessionManager.resetGlobals();
                ErrorLogger.setScreen(new AudioPlayer());
                return true;
            }
            return false;
        }

        // Extra entry opens an external link
        if (itemCount < this.items2.length && this.items2[itemCount] == cmd) {
            GameManager.openLink(GameManager.buildLoginUrl(46), "");
        } else {
            int[][] subCounts = {};
            boolean single = subCounts[idx] == null || subCounts[idx].length == 1;

            String pageKey = GameManager.getPageKey(idx);
            if (!GameManager.isResourceReady(pageKey)) {
                Component next = single ? this.getOkButton() : null;
                GameManager.startResourceDownload(pageKey, this, next,
                    "進入[meta fontColor=\"0xFF\" /]" + SessionManager.getLabelText(idx)
                    + "\n[meta fontColor=\"0x0\" /]正在下載組件...\n");
                if (single) return true;
            }
            if (single) {
                onChildSelected(this.getOkButton());
            } else {
                // Show sub-menu
                Component[] current = this.getItems();
                int focus = this.getFocusIndex();
                if (focus + 1 < current.length && current[focus + 1] instanceof MenuPanel) {
                    setItemFrame(focus, 0);
                    removeItem(focus + 1);
                } else {
                    Component selected = getFocusedChild();
                    for (int j = current.length - 1; j >= 0; j--) {
                        if (current[j] instanceof MenuPanel) {
                            setItemFrame(j - 1, 0);
                            removeItem(j);
                        }
                    }
                    setSelected(selected);

                    Component[] subItems = new Component[subCounts[idx].length];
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

                    StyledText[] titles = new StyledText[resolved.length];
                    SpriteImage[] icons = ArrayUtil.createSprites((new int[][]{
                            {39, 38, 41, 40},
                            {},
                            {45, 46, 47, 43},
                            {35, 36, 37},
                            {48, 49},
                            {}
                        })[idx], "/local.pak");

                    int margin = 3;
                    int itemW = getWidth2() - getBorderWidth() - this.paddingX * 2 - margin - margin - getFocusedChild().getX();
                    for (int j = 0; j < titles.length; j++) {
                        titles[j] = new StyledText(resolved[j]);
                        titles[j].mode = 0;
                        subItems[j] = MenuPanel.createIconTextItemAt(icons[j], titles[j], itemW, Math.max(this.images[idx].getHeight2(), shared.getPreferredHeight()) + 2, margin);
                        subItems[j].setInt(1, subCounts[idx][j]);
                    }

                    setItemFrame(getFocusIndex(), 1);
                    MenuPanel sub = new MenuPanel() {
                        public void notifyFocusChange(Component oldFocus, Component newFocus) {
                            super.notifyFocusChange(oldFocus, newFocus);
                            GridMenuScreen.setFocusIndex2(getFocusIndex());
                        }
                    };
                    sub.setInt(0, SessionManager.getEmptyIds()[idx]);
                    sub.gradientColors = null;
                    sub.scrollable = false;
                    sub.setBackgroundColor(-1);
                    sub.setFocusedItem(this);
                    sub.setItems(0, subItems);
                    sub.setBounds(getFocusedChild().getX() + margin, 0, getWidth2() - getBorderWidth() - this.paddingX * 2 - margin, sub.getPreferredHeight() + 2 * sub.paddingY);
                    insertItem(sub, getFocusIndex() + 1);
                    applyDataToItems();
                }
            }
        }
        return true;
    }

    public void setItemFrame(int idx, int frame) {
        SpriteImage img = (SpriteImage) this.getItems()[idx].getObject(0);
        if (img != null) img.setFrameValue(frame);
    }

    public void notifyFocusChange(Component oldFocus, Component newFocus) {
        super.notifyFocusChange(oldFocus, newFocus);
        lastSelected = getCurrentId();
        if (getFocusedChild() instanceof MenuPanel) {
            focusIndex3 = 0;
        } else {
            focusIndex3 = -1;
        }
    }

    /** Reports the chosen entry to the listener and refreshes the category icons. */
    public void onChildSelected(Component child) {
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
                int idx = ArrayUtil.indexOfInt(getCurrentId(), SessionManager.getEmptyIds());
                int[][] entryCounts = {};
                if (entryCounts[idx] == null || entryCounts[idx].length == 1) {
                    ReplyMessage.nickname = names[idx];
                } else {
                    String[][] subNames = {
                        { "", "", "", "" },
                        null,
                        { "", "", "", "" },
                        { "", "", "" },
                        { "", "" },
                        null};
                    ReplyMessage.nickname = subNames[idx][ArrayUtil.indexOfInt(getCurrentSubId(), entryCounts[idx])];
                }
                listener.dispatchCommand(getFocusedChild(), this);
            }
        }
        reloadImages();
    }

    public void deactivate() {
        super.deactivate();
        if (System.currentTimeMillis() - lastSaveTime > 60000L) {
            lastSaveTime = System.currentTimeMillis();
            sendHeartbeat();
        }
    }

    private void reloadImages() {
        Image[] loaded = ArrayUtil.createImages(new int[]{
            isPackLoaded(0) ? 23 : 24,
            isPackLoaded(1) ? 25 : 26,
            isPackLoaded(2) ? 29 : 30,
            isPackLoaded(3) ? 31 : 32,
            isPackLoaded(4) ? 33 : 34,
            isPackLoaded(5) ? 27 : 28
        }, "/local.pak");
        for (int i = 0; i < itemCount; i++) {
            this.images[i].setImageFrames(loaded[i], 1);
        }
    }

    public boolean isPackLoaded(int idx) {
        return GameManager.isResourceReady(GameManager.getPageKey(idx));
    }

    public void sendHeartbeat() {
        PacketWriter pw = new PacketWriter();
        pw.writeBytes(new byte[]{}).writeInt(3061);
        Network.sendPacket(pw.toByteArray());
    }

    public boolean dispatchAction(int action, DataReader reader) {
        switch (action) {
            case 393475:
                ReplyMessage ss = new ReplyMessage();
                ss.enter(this.sceneId);
                ss.onRoomListReceived(action, reader);
                return true;
            case 393489:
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
        Component[] allItems = this.getItems();
        for (int i = 0; i < allItems.length; i++) {
            Component item = allItems[i];
            int dataIdx = ArrayUtil.indexOfInt(item.getInt(0), ids);
            if (dataIdx >= 0) {
                if (item instanceof MenuPanel) {
                    Component[] subItems = ((MenuPanel) item).getItems();
                    for (int j = 0; j < subItems.length; j++) {
                        Component subItem = subItems[j];
                        int subIdx = ArrayUtil.indexOfInt(subItem.getInt(1), subIds[dataIdx]);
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

    private void setSubLabel(Component item, int count) {
        String text = "(" + count + "";
        StyledText existing = (StyledText) item.getObject(1);
        if (existing == null) {
            StyledText dummy = null;
            for (int i = 0; i < item.getChildCount(); i++) {
                if (item.getChild(i) instanceof StyledText) {
                    dummy = (StyledText) item.getChild(i);
                    break;
                }
            }
            StyledText newText = new StyledText();
            newText.setAlign(4);
            newText.setText(text);
            item.setObject(1, newText);
            if (dummy != null) {
                newText.setPosition(dummy.getX() + ArrayUtil.indexOfString(dummy.getFirstLine(), shared.getTopPopup()), (item.getHeight2() - newText.getHeight2()) / 2);
            }
            item.addChild(newText);
        } else {
            existing.setText(text);
        }
    }

    public void onHide() {
        super.onHide();
        savedFocus = getScrollPos();
    }

    public static int setFocusIndex2(int val) {
        focusIndex3 = val;
        return val;
    }
}
