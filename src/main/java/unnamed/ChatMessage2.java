/*
 * Screen bar for sending a chat line. With useHistory false it shows a text editor above a list of
 * stored chat history entries; otherwise it shows only the list. OK sends the editor text, while a
 * chosen list entry, or OK with the list focused, sends that entry's first line, and
 * clearBackComponent follows. Call setRoute or prepare before sending, because sendMessage writes
 * the stored route fields and sends nothing while messageType is 0 or less.
 */
package unnamed;

public class ChatMessage2 extends CommandBar {
    private TextButton okButton = new TextButton(null, "");
    private ChoiceList listView;
    private int groupId;
    private int userId;
    private int messageType;
    private MetaTextEditor inputField;

    public ChatMessage2(Widget returnTarget, boolean useHistory) {
        this.gradientColors = getBarColors();
        setButtonLabel(null, "");
        setBackComponent(returnTarget);
        setButtons(this.okButton, this.getBackButton());
        int topY = innerY + 2;
        int inputH = 0;

        if (!useHistory) {
            this.inputField = new MetaTextEditor(16, "", "", null, null, 20);
            this.inputField.removeTip();
            this.inputField.setSize(this.inputField.getWidth2() - 2 * innerX, this.inputField.getPreferredHeight());
            this.inputField.setPosition(innerX, topY);
            addChild(this.inputField);
            inputH = this.inputField.getHeight2();
        }

        String[] entries = AppController.loadChatHistory();
        this.listView = new ChoiceList();
        int listY = topY + inputH + 4;
        this.listView.gradientColors = null;
        // The list fills the space the editor leaves, minus a 4-pixel gap. For example,
        // innerHeight 200 with a 30-pixel editor gives a 166-pixel list starting at topY + 34.
        this.listView.setBounds(innerX, listY, this.innerWidth, this.innerHeight - (inputH + 4));
        this.listView.setItemsFromStringsWithFlag(0, entries, true);
        Widget[] items = this.listView.getItems();
        for (int i = 0; i < items.length; i++) {
            // Narrows every entry so its text doesn't run under the list's scroll bar.
            items[i].setSize(this.innerWidth - this.listView.getScrollBarWidth(), items[i].getHeight2());
        }
        addChild(this.listView);
        this.listView.setNextHandler(this);
    }

    public boolean dispatchCommand(Object cmd, Widget source) {
        if (super.dispatchCommand(cmd, source)) return true;

        // The history path is taken when cmd is the list's focused entry, or when OK arrives from
        // a list source or from a source whose focused child is a list. Everything else falls
        // through to the editor branch.
        if (cmd != this.listView.getFocusedChild() && (cmd != this.okButton || !(source instanceof ChoiceList) && !(source.getFocusedChild() instanceof ChoiceList))) {
            if (cmd == this.okButton && this.inputField != null) {
                String cleanText = RichTextLabel.stripMeta(this.inputField.getText().trim());
                // Emptiness is tested on the meta-stripped text, but the text sent below keeps its
                // markup.
                if (cleanText == null || cleanText.length() == 0) {
                    this.inputField.commitInput();
                    return true;
                }
                sendMessage(this.inputField.getText().trim());
                clearBackComponent();
                return true;
            }
            return false;
        }

        sendMessage(((RichTextLabel) this.listView.getFocusedChild()).getFirstLine());
        clearBackComponent();
        return true;
    }

    public void setRoute(int groupId, int userId, int messageType) {
        this.groupId = groupId;
        this.userId = userId;
        this.messageType = messageType;
    }

    // GameRoom.openChat：new ChatMessage2(...) 後以 (目標玩家, 頻道, 房間) 呼叫，順序同 setRoute
    public void prepare(int targetId, int kind, int roomId) {
        // Arguments are stored by position: targetId into groupId, kind into userId, roomId into
        // messageType.
        setRoute(targetId, kind, roomId);
    }

    public void sendMessage(String text) {
        if (this.messageType > 0) {
            // Without an editor (history mode) the font style byte defaults to 1.
            PacketHandler.sendPacket(new ByteWriter().writeBytes(new byte[]{6, 1, 14})
                    .writeInt(this.messageType)
                    .writeInt(AppController.settings.getInt(0))
                    .writeByte(this.userId)
                    .writeString(text)
                    .writeString((String) AppController.settings.getObject(0))
                    .writeInt(this.groupId)
                    .writeByte(this.inputField != null ? this.inputField.getFontStyle() : 1)
                    .toByteArray());
        }
    }
}
