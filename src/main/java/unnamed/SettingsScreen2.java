/*
 * Provides the personal settings menu with four entries: game options, the saved chat phrase list,
 * a hot-key help text and an external player-data page. Every sub-screen gets this screen as its
 * back component, and commands from the sub-screens and their dialogs arrive back in
 * dispatchCommand. The game options are checkmarked entries that write straight into static flags,
 * and one of them also sends its value in a transaction. The chat phrase list is kept in itemNames
 * and saved through AppController after every edit, insert or delete. The indexes for these
 * changes come from the focused row of the top screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class SettingsScreen2 extends ChoiceList {

    private TextButton okItem = new TextButton(null, "確定");
    private TextButton backItem = new TextButton(null, "返回");
    private TextButton menuItem = new TextButton(null, "菜單");
    private RichTextLabel gameSettingsItem = new RichTextLabel("遊戲設置");
    private RichTextLabel chatSettingsItem = new RichTextLabel("聊天語設置");
    private RichTextLabel hotKeyItem = new RichTextLabel("熱鍵說明");
    private RichTextLabel changePlayerItem = new RichTextLabel("更改玩家資料");
    private RichTextLabel soundItem = new RichTextLabel("打開聲音");
    private RichTextLabel startSoundItem = new RichTextLabel("啟動時總是提示聲音設置");
    private RichTextLabel allowPeekItem = new RichTextLabel("允許旁觀");
    private RichTextLabel friendNotifyItem = new RichTextLabel("好友上線通知");
    private final RichTextLabel useProxyItem = new RichTextLabel("使用代理");

    private RichTextLabel[] menuItems;
    private AnimatedImage headerImage;
    private String[] itemNames;
    private RichTextLabel editItem = new RichTextLabel("修改");
    private RichTextLabel addItemButton = new RichTextLabel("新增 ");
    private RichTextLabel deleteItem = new RichTextLabel("刪除");
    private String deleteConfirmText = "確認刪除嗎?";
    private int selectedIndex;
    /**
     * Static state shared across screens: friendNotifyItem reads and writes soundFlag, and
     * allowPeekItem reads and writes notifyFlag.
     */
    public static int soundFlag = 1;
    public static int notifyFlag = 0;
    /**
     * Set once the player-data page has been opened; leaving this screen then sends one cancel
     * with code 10 and clears the flag.
     */
    private boolean dirtyFlag;

    public SettingsScreen2() {
        gradientColors = getBarColors();
        setButtonLabel((AnimatedImage) null, "個人設置");
        setButtons(okItem, backItem);

        // One label is built for each theme name.
        final String[] menuNames = Theme.themeNames;

        menuItems = new RichTextLabel[menuNames.length];
        for (int i = 0; i < menuItems.length; ++i) {
            menuItems[i] = new RichTextLabel(menuNames[i]);
        }

        // The header icon is image 71 from comm.pak, used as a single frame.
        Image image = UiUtil.createImages(new int[]{71}, "comm.pak")[0];
        headerImage = new AnimatedImage();
        headerImage.setImageFrames(image, 1);
        setIconFrames(headerImage, new int[]{0, 0});

        String defaultChatIndex = (String) AppController.settings.getObject(14);

        RichTextLabel[] items = new RichTextLabel[]{
                gameSettingsItem,
                chatSettingsItem,
                hotKeyItem,
                changePlayerItem,
        };
        for (int i = 0; i < items.length; ++i) {
            items[i].firstIndent = 0;
            layoutButton(items[i]);
        }
        // The four top-level entries are laid out by layoutButton before being set.
        setItems(0, (Widget[]) items);
    }

    public void layoutButton(RichTextLabel label) {
        // icon + gap + text
        int labelWidth = width - 2 * innerX - getScrollBarWidth() - headerImage.getWidth2() - 5;
        int labelHeight = Math.max(headerImage.getHeight2(), label.getHeight2());
        // The label starts 8 pixels past the icon.
        label.setBounds(headerImage.getWidth2() + 8, 0, labelWidth, labelHeight);
        label.setAlign(4);
        label.setAutoScroll(true);
    }

    public boolean dispatchCommand(Object command, Widget source) {
        if (super.dispatchCommand(command, source)) {
            return true;
        } else if (backItem == command) {
            if (dirtyFlag) {
                dirtyFlag = false;
                PacketHandler.sendCancel(10);
            }
            clearBackComponent();
            return true;
        } else if (okItem == command) {
            // OK re-dispatches the focused entry as a command, so it behaves like selecting that
            // entry.
            dispatchCommand(getFocusedChild(), this);
            return true;
        } else if (gameSettingsItem == command) {
            ChoiceList list = new ChoiceList();
            list.gradientColors = getBarColors();
            list.setButtonLabel((AnimatedImage) null, gameSettingsItem.getFirstLine());
            list.setButtons(list.getOkButton(), list.getBackButton());
            soundItem.firstIndent = 0;
            startSoundItem.firstIndent = 0;
            allowPeekItem.firstIndent = 0;
            friendNotifyItem.firstIndent = 0;
            // The list is built with setItems mode 2, and each entry is then marked with
            // setSelected from its current value.
            list.setItems(2, new Widget[]{
                soundItem, startSoundItem, allowPeekItem, friendNotifyItem});
            // Marks follow SoundPlayer.enabled, AppController.clientType, notifyFlag and
            // soundFlag, each selected when the value is 1.
            list.setSelected(UiUtil.indexOf(soundItem, list.getItems()), SoundPlayer.enabled == 1);
            list.setSelected(UiUtil.indexOf(startSoundItem, list.getItems()), AppController.clientType == 1);
            list.setSelected(UiUtil.indexOf(allowPeekItem, list.getItems()), notifyFlag == 1);
            list.setSelected(UiUtil.indexOf(friendNotifyItem, list.getItems()), soundFlag == 1);
            list.setFocusedItem(this);
            list.setBackComponent(this);
            AppController.setScreen(list);
            return true;
        } else if (chatSettingsItem == command) {
            // Loads the saved chat phrases; itemNames stays the in-memory copy for edit, insert
            // and delete.
            itemNames = AppController.loadChatHistory();
            RichTextLabel[] items = new RichTextLabel[itemNames.length];
            for (int i = 0; i < items.length; ++i) {
                items[i] = new RichTextLabel();
                items[i].firstIndent = 0;
                items[i].layout(itemNames[i], 0, true);
                layoutButton(items[i]);
            }
            ChoiceList list = new ChoiceList();
            list.gradientColors = getBarColors();
            list.setButtonLabel((AnimatedImage) null, chatSettingsItem.getFirstLine());
            // Commands from this list come back here, including its menu button.
            list.setButtons(menuItem, list.getBackButton());
            list.setIconFrames(headerImage, new int[]{0, 0});
            list.setItems(0, items);
            list.setFocusedItem(this);
            list.setNextHandler(this);
            list.setBackComponent(this);
            AppController.setScreen(list);
            return true;
        } else if (menuItem == command) {
            PopupMenu menu = new PopupMenu(null, this);
            // With no phrases only add is offered; with 1 to 19, edit, add and delete; from 20 on,
            // add is left out.
            if (itemNames.length > 0) {
                if (itemNames.length < 20) {
                    menu.setItems(new Widget[]{editItem, addItemButton, deleteItem});
                } else {
                    menu.setItems(new Widget[]{editItem, deleteItem});
                }
            } else {
                menu.setItems(new Widget[]{addItemButton});
            }
            menu.setPosition(0, getHeight2() - getBarHeight() - menu.getHeight2());
            menu.attachTo(AppController.getTopScreen());
            return true;
        } else if (editItem == command) {
            Widget widget = AppController.getTopScreen();
            if (widget instanceof ChoiceList) {
                // The focused row is remembered because the edit result arrives later as a
                // separate command.
                selectedIndex = ((ChoiceList) widget).getFocusIndex();
            }
            MessageDialog.openChat(editItem.getFirstLine(), itemNames[selectedIndex]);
            return true;
        } else if (editItem.getFirstLine() == command) {
            if (source instanceof MessageDialog) {
                final MessageDialog msgDialog = (MessageDialog) source;
                itemNames[selectedIndex] = msgDialog.getText();
                Widget widget = AppController.getTopScreen();
                if (widget instanceof ChoiceList) {
                    ChoiceList chatList = (ChoiceList) widget;
                    RichTextLabel label = (RichTextLabel) chatList.getItems()[selectedIndex];
                    label.layout(itemNames[selectedIndex], 0, true);
                    layoutButton(label);
                    // Setting the same items again refreshes the list after the label's relayout.
                    chatList.setItems(0, chatList.getItems());
                }
                AppController.saveChatHistory(itemNames);
            }
        } else if (addItemButton == command) {
            Widget widget = AppController.getTopScreen();
            if (widget instanceof ChoiceList) {
                // New phrases go right after the focused row.
                selectedIndex = ((ChoiceList) widget).getFocusIndex() + 1;
            }
            MessageDialog.openChat(addItemButton.getFirstLine(), (String) null);
            return true;
        } else if (addItemButton.getFirstLine() == command) {
            if (source instanceof MessageDialog) {
                final MessageDialog msgDialog = (MessageDialog) source;
                // Example: [a,b,c] with selectedIndex 2 copies a and b, shifts c to index 3 and
                // puts the new text at index 2.
                String[] newNames = new String[itemNames.length + 1];
                if (selectedIndex > 0) {
                    System.arraycopy(itemNames, 0, newNames, 0, selectedIndex);
                }
                if (itemNames.length - selectedIndex > 0) {
                    System.arraycopy(itemNames, selectedIndex, newNames, selectedIndex + 1, itemNames.length - selectedIndex);
                }
                newNames[selectedIndex] = msgDialog.getText();
                itemNames = newNames;
                AppController.saveChatHistory(itemNames);
                Widget widget = AppController.getTopScreen();
                if (widget instanceof ChoiceList) {
                    ChoiceList chatList = (ChoiceList) widget;
                    RichTextLabel label = new RichTextLabel(newNames[selectedIndex]);
                    label.firstIndent = 0;
                    label.layout(newNames[selectedIndex], 0, true);
                    layoutButton(label);
                    chatList.insertItem(label, selectedIndex);
                    chatList.setFocusIndex(selectedIndex);
                }
                return true;
            }
        } else if (deleteItem == command) {
            Widget widget = AppController.getTopScreen();
            if (widget instanceof ChoiceList) {
                // The confirmation dialog is built with the deleteConfirmText instance; confirming
                // arrives back here as that same object.
                DialogPanel dialog = new DialogPanel("提示", widget, deleteConfirmText);
                dialog.createTextArea(deleteConfirmText);
                dialog.attachToCurrent();
            }
            return true;
        } else if (deleteConfirmText == command) {
            Widget widget = AppController.getTopScreen();
            if (widget instanceof ChoiceList) {
                ChoiceList chatList = (ChoiceList) widget;
                int deletedIndex = chatList.getFocusIndex();
                // Example: [a,b,c,d] with row 1 deleted copies a, then c and d into indexes 1 and
                // 2.
                chatList.removeItem(deletedIndex);
                String[] newNames = new String[itemNames.length - 1];
                if (deletedIndex > 0) {
                    System.arraycopy(itemNames, 0, newNames, 0, deletedIndex);
                }
                if (newNames.length - deletedIndex > 0) {
                    System.arraycopy(itemNames, deletedIndex + 1, newNames, deletedIndex, newNames.length - deletedIndex);
                }
                itemNames = newNames;
                AppController.saveChatHistory(itemNames);
            }
            return true;
        } else if (hotKeyItem == command) {
            // Shows the pak string with id 66 as wrapped, read-only help text.
            TextField2 editor = new TextField2();
            editor.setBackgroundColor(0xe2f8fd);
            editor.setButtons(null, editor.getBackButton());
            editor.setButtonLabel((AnimatedImage) null, hotKeyItem.getFirstLine());
            editor.setTextWrapped(PakReader.loadString(66), true);
            editor.setBackComponent(this);
            AppController.setScreen(editor);
            return true;
        } else if (changePlayerItem == command) {
            // Opening this page marks the settings as dirty so that leaving the screen sends the
            // cancel.
            AppController.openLink(AppController.buildLoginUrl(22), changePlayerItem.getFirstLine());
            dirtyFlag = true;
            return true;
        } else if (soundItem == command) {
            Widget top = AppController.getTopScreen();
            if (top instanceof ChoiceList) {
                ChoiceList list = (ChoiceList) top;
                // Each toggle stores the focused row's checked state as 1 or 0, then calls onPause
                // on the current screen.
                SoundPlayer.enabled = list.isSelected(list.getFocusIndex()) ? 1 : 0;
            }
            AppController.getCurrentScreen().onPause();
            return true;
        } else if (startSoundItem == command) {
            Widget top = AppController.getTopScreen();
            if (top instanceof ChoiceList) {
                ChoiceList list = (ChoiceList) top;
                AppController.clientType = list.isSelected(list.getFocusIndex()) ? 1 : 0;
            }
            AppController.getCurrentScreen().onPause();
            return true;
        } else if (allowPeekItem == command) {
            Widget top = AppController.getTopScreen();
            if (top instanceof ChoiceList) {
                ChoiceList list = (ChoiceList) top;
                notifyFlag = list.isSelected(list.getFocusIndex()) ? 1 : 0;
                // Shows a 1000 ms sending notice and sends notifyFlag in a transaction whose other
                // arguments are fixed.
                DialogPanel.showTimed(1000, "正在發送...");
                PacketHandler.sendTransaction(null, null,
                        -1, -1, notifyFlag,
                        null, 0, -1, -1,
                        null, -2, -1, -1);

            }
            return true;
        } else if (friendNotifyItem == command) {
            Widget top = AppController.getTopScreen();
            if (top instanceof ChoiceList) {
                ChoiceList list = (ChoiceList) top;
                // Only this toggle calls onPause inside the type check, so the call is skipped
                // when the top screen is not a ChoiceList.
                soundFlag = list.isSelected(list.getFocusIndex()) ? 1 : 0;
                AppController.getCurrentScreen().onPause();
            }
            return true;
        }
        return false;
    }
}
