/*
 * Shows one conversation, either private (entry type 1, matched on the sender code) or group (type
 * 4, matched on the count field), as a header box, a message list and a text editor above the
 * command bar. Incoming entries wait in the static chatQueue, and a bounded history is kept in
 * recentMessages. openNextMessage picks the next conversation from the queue. removeMessagesFor
 * replays that conversation's history into the list and drops its queued entries, while openChat
 * and openChatWith build the layout and set target. Sending goes through buildChatPacket, which
 * transmits the packet and is echoed locally, and dispatchAction appends live entries that belong
 * to the current target.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ChatScreen extends CommandBar {
    private TextButton chatButton = new TextButton(null, "聊天");
    private TextButton sendButton = new TextButton(null, "發送");
    private TextButton menuButton = new TextButton(null, "菜單");
    private final RichTextLabel profileButton = new RichTextLabel("玩家檔案");
    private MetaTextEditor chatDialog;
    private Widget target;
    private ChoiceList panel = new ChoiceList();
    /**
     * Pending incoming entries shared by every instance; enqueueMessage orders them, and
     * removeMessagesFor and openNextMessage drain the entries for one id.
     */
    public static final Vector chatQueue = new Vector();
    /**
     * History of received entries, replayed when a chat opens; recordMessage bounds it per sender
     * and overall.
     */
    public static final Vector recentMessages = new Vector();
    /**
     * Kind of the open chat (1 private, 4 group); it picks the right-hand button in updateButtons
     * and is sent as the mode in outgoing packets.
     */
    private int messageType;
    private static Image commIcon;
    /**
     * Set when a group chat is opened for an id not in GroupManager.groupIds; deactivate consumes
     * it once.
     */
    private boolean pendingNotify;

    public ChatScreen() {
        this.gradientColors = getBarColors();
        // The bar keeps the standard gradient while the list's gradient is cleared.
        this.panel.gradientColors = null;
    }

    /**
     * Only the newest queued entry is checked: its level is returned when it is private (x == 1),
     * otherwise -1. For example, a queue [type 1, type 4] gives -1, and an empty queue also gives
     * -1.
     */
    public static int getLastChatId() {
        if (chatQueue.size() > 0) {
            EntryRecord last = (EntryRecord) chatQueue.lastElement();
            if (last.x == 1) {
                return last.level;
            }
        }
        return -1;
    }

    /**
     * Needs target to be set; its int 0 is the partner or group id used for the replay and
     * cleanup.
     */
    public void refreshCurrentTarget() {
        removeMessagesFor(this.target.getInt(0));
    }

    /**
     * The first pass replays each history entry for id into the panel in stored order. A type 1
     * entry matches on its code, and either type matches on its count. While no chat is open, the
     * first match opens one: a private match reuses the view returned by dispatch, and a group
     * match wraps count in a new Widget at int 0. openChat sets target, so later matches only
     * append.
     */
    private void removeMessagesFor(int id) {
        if (recentMessages.size() > 0) {
            for (int idx = 0; idx < recentMessages.size(); idx++) {
                EntryRecord msg = (EntryRecord) recentMessages.elementAt(idx);
                int type = msg.x;
                if (type == 1 || type == 4) {
                    int code = msg.code;
                    int count = msg.count;
                    if ((id == code && type == 1) || id == count) {
                        Widget view = ChatScreen2.dispatchMessage(msg, this.panel, false);
                        if (this.target == null) {
                            if (type == 1 && id == code) {
                                openChat(view, type, false);
                            } else if (type == 4 && id == count) {
                                Widget wrapper = new Widget();
                                wrapper.setInt(0, count);
                                openChat(wrapper, type, false);
                            }
                        }
                    }
                }
            }
        }
        // The second pass removes every queued type 1 or 4 entry whose code or count equals id. It
        // walks from the end so that removeElement never shifts entries not yet visited.
        if (chatQueue.size() > 0) {
            for (int idx = chatQueue.size() - 1; idx >= 0; idx--) {
                EntryRecord msg = (EntryRecord) chatQueue.elementAt(idx);
                int type = msg.x;
                if ((type == 1 || type == 4) && (id == msg.code || id == msg.count)) {
                    chatQueue.removeElement(msg);
                }
            }
        }
    }

    /**
     * The kind comes from the newest queued entry, but the id comes from the oldest queued entry
     * of that kind. For example, [1/code 7, 4/count 3, 1/code 9] picks type 1 and id 7.
     */
    public void openNextMessage() {
        if (chatQueue.size() > 0) {
            int id = -1;
            int type = ((EntryRecord) chatQueue.lastElement()).x;
            int idx = 0;
            for (idx = 0; idx < chatQueue.size(); ++idx) {
                EntryRecord msg = (EntryRecord) chatQueue.elementAt(idx);
                int type1 = msg.x;
                if (type == type1 && type == 1) {
                    int code = msg.code;
                    if (id == -1) {
                        id = code;
                    }
                    if (id == code) {
                        // With no chat open, the first matching entry opens the conversation and
                        // the method returns. With a chat already open, every entry for that id is
                        // dropped, and idx steps back so the next element is not skipped.
                        if (this.target == null) {
                            removeMessagesFor(id);
                            // If replaying the history put nothing in the panel, this entry is
                            // shown and its view opens the chat.
                            if (!(this.panel.getItems().length > 0)) {
                                Widget view = ChatScreen2.dispatchMessage(msg, this.panel, false);
                                if (this.target == null) {
                                    view.getInt(1);
                                    openChat(view, type, false);
                                }
                            }
                            return;
                        }
                        chatQueue.removeElementAt(idx);
                        --idx;
                    }
                    continue;
                }
                // Group branch: the same flow, but the id is the entry's count.
                if (type1 == type && type == 4) {
                    int count = msg.count;
                    if (id == -1) {
                        id = count;
                    }
                    if (id == count) {
                        if (this.target == null) {
                            Widget wrapper = new Widget();
                            wrapper.setInt(0, count);
                            removeMessagesFor(id);
                            // Shows the entry when the history replay left the panel empty, and
                            // records the group kind.
                            if (!(this.panel.getItems().length > 0)) {
                                ChatScreen2.dispatchMessage(msg, this.panel, false);
                                this.messageType = type;
                            }
                            // A group id absent from GroupManager.groupIds sets pendingNotify for
                            // deactivate.
                            if (UiUtil.indexOfInt(count, GroupManager.groupIds) == -1) {
                                this.pendingNotify = true;
                            }
                            return;
                        }
                        chatQueue.removeElementAt(idx);
                        --idx;
                    }
                }
            }
        }
    }

    // Entries of type 1 stay at the end of the queue; other entries are placed before them.
    public static void enqueueMessage(EntryRecord msg) {
        int type;
        int idx;
        EntryRecord other;
        // Entries of other types scan from the tail and go right after the last entry that is not
        // type 1; reaching index 0 inserts at the front. For example, [A4, E4, B1] plus D4 gives
        // [A4, E4, D4, B1], while [A4, B1, C1] plus D4 reaches index 0 and gives [D4, A4, B1, C1].
        // An empty queue just appends.
        if (msg.x != 1 && chatQueue.size() != 0) {
            for (idx = chatQueue.size() - 1; idx >= 0; idx--) {
                other = (EntryRecord) chatQueue.elementAt(idx);
                type = other.x;
                if (idx == 0) {
                    chatQueue.insertElementAt(msg, 0);
                } else if (type != 1) {
                    // When the matched entry is the last element, the new entry is appended
                    // instead.
                    if (idx + 1 < chatQueue.size()) {
                        chatQueue.insertElementAt(msg, idx + 1);
                    } else {
                        chatQueue.addElement(msg);
                    }
                    break;
                }
            }
        } else {
            chatQueue.addElement(msg);
        }
    }

    // Keeps the latest 8 entries per sender and at most 24 entries overall.
    public static void recordMessage(EntryRecord msg) {
        recentMessages.addElement(msg);
        int count = 0;
        // Walks from newest to oldest, counting entries with msg's code (msg itself included). The
        // first 8 found stay and older ones are removed; removing at idx while moving downward
        // leaves the unvisited indices in place.
        int idx = recentMessages.size() - 1;
        EntryRecord other;
        while (idx >= 0) {
            other = (EntryRecord) recentMessages.elementAt(idx);
            if (other.code == msg.code) {
                if (count >= 8) {
                    recentMessages.removeElementAt(idx);
                } else {
                    ++count;
                }
            }
            --idx;
        }
        // Drops the oldest entry once the total passes 24, one removal for the single addition
        // above.
        if (recentMessages.size() > 24) {
            recentMessages.removeElementAt(0);
        }
        // Logs an event only for private or group entries from someone other than the local user
        // (settings int 0), and only while no game screen is found from the top screen.
        if (msg.code != AppController.settings.getInt(0) && (msg.x == 1 || msg.x == 4) && AppController.findGameScreen(AppController.getTopScreen()) == null) {
            AppController.logEvent("awoke.mid", 1);
        }
    }

    /**
     * Builds the header icon by kind. Private chats use a CardView from info ints 3 and 5,
     * selected when FriendPanel.isOfflineType on info int 6 holds. Group chats use the shared comm
     * icon and, when the group id is known, replace info objects 0 and 1 with that group's name
     * and notice. Only kinds 1 and 4 create an icon.
     */
    public void openChat(Widget info, int type, boolean z) {
        AnimatedImage icon = null;
        if (type == 1) {
            icon = new CardView(info.getInt(3), -1, info.getInt(5));
            ((CardView) icon).selected = FriendPanel.isOfflineType(info.getInt(6));
        } else if (type == 4) {
            icon = new AnimatedImage(getCommIcon());
            int index = UiUtil.indexOfInt(info.getInt(0), GroupManager.groupIds);
            if (index != -1) {
                info.setObject(0, GroupManager.groupNames[index]);
                info.setObject(1, GroupManager.groupNotices[index]);
            }
        }
        openChatWith(info, type, icon, z);
    }

    /**
     * Lays out the screen for info and makes it the target. setContent adds the header first, then
     * the panel is placed from getContentWidth() down to the editor, and the editor is placed
     * directly under the panel and selected. When z is true the history is replayed, which needs
     * target to be set first.
     */
    public void openChatWith(Widget info, int type, Widget icon, boolean z) {
        this.messageType = type;
        setBackgroundColor(-1);
        this.target = info;
        TextButton box = new TextButton(null, null);
        String text = (String) info.getObject(1);
        // The header height is the larger of two text lines plus 8 and the small card width plus
        // height plus 6.
        int width = shared.getPrimaryHeight() * 2 + 8;
        int minWidth = CardView.getSmallWidth() + CardView.getSmallHeight() + 6;
        box.setSize(this.width, Math.max(width, minWidth));
        int gap = 2;
        // The icon sits at x 20, vertically centred. Both labels start 2 pixels to its right: the
        // id label ends at the middle line and the text label starts there.
        icon.setPosition(gap + 18, (box.getHeight2() - icon.getHeight2()) / 2);
        box.addChild(icon);
        // Label text such as "(1234)name", built from info int 0 and object 0.
        RichTextLabel idLabel = new RichTextLabel(new StringBuffer().append("(").append(info.getInt(0)).append(")").append(info.getObject(0)).toString());
        int textY = icon.getX() + icon.getWidth2() + gap;
        idLabel.setPosition(textY, box.getHeight2() / 2 - idLabel.getHeight2());
        idLabel.setTextColor(shared.getColor(info.getInt(5)));
        box.addChild(idLabel);
        RichTextLabel textLabel = new RichTextLabel(text);
        textLabel.setPosition(textY, box.getHeight2() / 2);
        // A text line that runs past the screen edge is narrowed to end at the screen width.
        if (textLabel.getX() + textLabel.getWidth2() > getWidth2()) {
            textLabel.setSize(getWidth2() - textLabel.getX(), textLabel.getHeight2());
            textLabel.setSelected(true);
        }
        textLabel.setTextColor(15721226);
        box.addChild(textLabel);
        setContent(box);
        updateButtons();
        this.chatDialog = new MetaTextEditor(32, "聊天語信息", new StringBuffer().append("您對").append(info.getObject(0)).append("說").toString(), null, null, 30);
        this.chatDialog.gradientColors = null;
        // The editor height is a third of innerHeight or the editor's preferred height, whichever
        // is larger.
        int inputHeight = this.innerHeight / 3 > this.chatDialog.getPreferredHeight() ? this.innerHeight / 3 : this.chatDialog.getPreferredHeight();
        this.panel.setParentHandler(this);
        this.panel.setNextHandler(this);
        this.panel.borderColor = 1991578;
        int contentTop = getContentWidth();
        // The panel fills the space between the content top and the editor plus the command bar.
        this.panel.setBounds(0, contentTop, this.width, this.height - contentTop - getBarHeight() - inputHeight);
        this.addChild(this.panel);
        this.chatDialog.setParent(this);
        this.chatDialog.removeTip();
        this.chatDialog.setPosition(0, this.panel.getY() + this.panel.getHeight2());
        this.chatDialog.setSize(this.panel.getWidth2(), inputHeight);
        this.addChild(this.chatDialog);
        setSelected(this.chatDialog);
        if (z) {
            refreshCurrentTarget();
        }
    }

    /**
     * The left button is send once the editor holds text after meta markup is stripped, and chat
     * otherwise. The right button is the menu for private chats and back for the rest; in the send
     * case the current rightItem is kept.
     */
    public void updateButtons() {
        TextButton right = null;
        if (messageType == 1) {
            right = menuButton;
        } else {
            right = getBackButton();
        }
        String s = null;
        if (this.chatDialog != null) {
            s = RichTextLabel.stripMeta(this.chatDialog.getText());
        }
        if (s != null && s.length() > 0) {
            setButtons(this.sendButton, this.rightItem);
        } else {
            setButtons(this.chatButton, right);
        }
    }

    /**
     * Re-evaluates the buttons only when the editor is the selected child.
     */
    public void onChildSelected(Widget child) {
        if (child == this.chatDialog) {
            String s = RichTextLabel.stripMeta(this.chatDialog.getText());
            if (s != null && s.length() > 0) {
                setButtons(this.sendButton, this.rightItem);
            } else {
                updateButtons();
            }
        }
    }

    public boolean dispatchCommand(Object command, Widget source) {
        // The superclass gets the first chance; selecting the focused list row then acts as the
        // current left command.
        if (super.dispatchCommand(command, source)) {
            return true;
        }
        if (source instanceof ChoiceList && command == ((ChoiceList) source).getFocusedChild()) {
            command = leftItem;
        }
        if (this.menuButton == command) {
            // The popup offers the profile and back commands, anchored at the bottom right just
            // above the bar.
            PopupMenu menu = new PopupMenu(null, this);
            menu.setItems(new Widget[]{this.profileButton, this.getBackCommand()});
            menu.setPosition(getWidth2() - menu.getWidth2(), getHeight2() - getBarHeight() - menu.getHeight2());
            menu.attachToCurrent();
            return true;
        } else if (this.chatButton == command) {
            this.chatDialog.commitInput();
            return true;
        } else if (this.sendButton == command) {
            // buildChatPacket transmits and returns the bytes. The font style fills the slot
            // buildChatPacket names extra, and 0 fills flags. Unless the style is 11, the bytes
            // after the 3-byte header are read back into an EntryRecord and appended as a local
            // echo; a read failure is ignored and the record is still dispatched.
            String text = this.chatDialog.getText();
            int extra = 0;
            String title = "";
            byte[] payload = new byte[0];
            int fontStyle = this.chatDialog.getFontStyle();
            byte[] packet = buildChatPacket(AppController.settings, this.target, messageType, fontStyle, text, extra, title, payload);
            if (fontStyle != 11) {
                EntryRecord msg = new EntryRecord();
                ByteReader reader = new ByteReader(packet);
                reader.skip(3);
                try {
                    msg.readFrom(reader);
                } catch (Exception ex) {
                }
                ChatScreen2.dispatchMessage(msg, this.panel, true);
            }
            this.chatDialog.clearInput();
            return true;
        } else if (this.profileButton == command) {
            if (this.target != null) {
                PlayerProfileScreen.openProfile(this.target.getInt(0), this.profileButton.getFirstLine(), AppController.getTopScreen());
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean dispatchAction(int action, ByteReader reader) {
        // Action 197123 applies group data, rebuilds the current chat with the same target and
        // kind, then hides the wait dialog.
        switch (action) {
            case 197123:
                GroupManager.applyGroupData(action, reader);
                openChat(this.target, messageType, false);
                ScreenHost.hideWaitDialog();
                return true;
            case 264724: {
                EntryRecord msg = new EntryRecord();
                msg.readFrom(reader);
                // The local user's own entries with enabled false and y other than 11 are consumed
                // without display. Private entries from the partner or the local user, and group
                // entries for the open group, are appended. Any other entry resets the reader to
                // its mark and passes to the superclass.
                if (!msg.enabled && msg.y != 11 && msg.code == AppController.settings.getInt(0)) {
                    return true;
                }
                if (msg.x == 1 && (msg.code == this.target.getInt(0) || msg.code == AppController.settings.getInt(0))) {
                    ChatScreen2.dispatchMessage(msg, this.panel, true);
                    return true;
                } else if (msg.x == 4 && msg.count == this.target.getInt(0)) {
                    ChatScreen2.dispatchMessage(msg, this.panel, true);
                    return true;
                } else {
                    reader.resetToMark();
                    break;
                }
            }
        }

        return super.dispatchAction(action, reader);
    }

    /**
     * Collects the sender fields from source (id int 0, name object 0, ints 3, 5 and 4, object 1)
     * and the partner id, then encodes and sends. Mode 3 prefixes the name with a tag for role 2
     * or 1. Mode 1 also calls FriendPanel.removeFriend with partner before encoding.
     */
    public static byte[] buildChatPacket(Widget source, Widget partner, int mode, int extra, String text, int flags, String text2, byte[] payload) {
        int id = source.getInt(0);
        String name = (String) source.getObject(0);
        if (mode == 3) {
            int role = source.getInt(13);
            if (role == 2) {
                name = new StringBuffer().append("[幫主]").append(name).toString();
            } else if (role == 1) {
                name = new StringBuffer().append("[副幫主]").append(name).toString();
            }
        }

        int rank = source.getInt(3);
        int level = source.getInt(5);
        String title = (String) source.getObject(1);
        int flag = source.getInt(4);
        String emptyText = null;
        int partnerId = partner.getInt(0);
        if (mode == 1) {
            FriendPanel.removeFriend(partner);
        }

        return encodeChatPacket(id, name, rank, level, title, flag, emptyText, partnerId, mode, extra, text, flags, text2, payload);
    }

    /**
     * Writes a fixed 3-byte header, then the fields in this exact order; dispatchCommand reads the
     * echo back with EntryRecord.readFrom after skipping those 3 bytes. The packet is sent before
     * it is returned, so every call transmits.
     */
    public static byte[] encodeChatPacket(int id, String name, int rank, int level, String title, int flag, String emptyText, int partnerId, int mode, int extra, String text, int flags, String text2, byte[] payload) {
        ByteWriter writer = new ByteWriter();
        writer.writeBytes(new byte[]{4, 10, 20});
        writer.writeInt(id);
        writer.writeString(name);
        writer.writeInt(rank);
        writer.writeInt(level);
        writer.writeString(title);
        writer.writeShort(flag);
        writer.writeString(emptyText);
        writer.writeInt(partnerId);
        writer.writeByte(mode);
        writer.writeByte(extra);
        writer.writeString(text);
        writer.writeByte(flags);
        writer.writeString(text2);
        writer.writeLengthPrefixed(payload);
        byte[] packet = writer.toByteArray();
        PacketHandler.sendPacket(packet);
        return packet;
    }

    @Override
    public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
        super.notifyFocusChange(oldFocus, newFocus);
        // Refreshes the buttons after each focus change.
        updateButtons();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // The flag is cleared first so the wait dialog and the GroupManager home are shown only
        // once.
        if (this.pendingNotify) {
            this.pendingNotify = false;
            ScreenHost.showWaitDialog((String) null);
            GroupManager.showHome();
        }
    }

    public static Image getCommIcon() {
        // Loads image 39 from comm.pak on first use and caches it in a static shared by all
        // instances.
        if (commIcon == null) {
            commIcon = UiUtil.createImages(new int[]{39}, "comm.pak")[0];
        }
        return commIcon;
    }
}
