package unnamed;

public class ChatMessage2 extends BaseScreen {
    private Label okButton = new Label(null, "");
    private MenuPanel listView;
    private int groupId;
    private int userId;
    private int messageType;
    private ChatInput inputField;

    public ChatMessage2(Component returnTarget, boolean useHistory) {
        this.gradientColors = createEmptyArray();
        setButtonLabel(null, "");
        setBackComponent(returnTarget);
        setButtons(this.okButton, this.getBackButton());
        int topY = innerY + 2;
        int inputH = 0;

        if (!useHistory) {
            this.inputField = new ChatInput(16, "", "", null, null, 20);
            this.inputField.removeTip();
            this.inputField.setSize(this.inputField.getWidth2() - 2 * innerX, this.inputField.getPreferredHeight());
            this.inputField.setPosition(innerX, topY);
            addChild(this.inputField);
            inputH = this.inputField.getHeight2();
        }

        String[] entries = GameManager.loadChatHistory();
        this.listView = new MenuPanel();
        int listY = topY + inputH + 4;
        this.listView.gradientColors = null;
        this.listView.setBounds(innerX, listY, this.innerWidth, this.innerHeight - (inputH + 4));
        this.listView.setItemsFromStringsWithFlag(0, entries, true);
        Component[] items = this.listView.getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].setSize(this.innerWidth - this.listView.getLeftMargin(), items[i].getHeight2());
        }
        addChild(this.listView);
        this.listView.setNextHandler(this);
    }

    public boolean dispatchCommand(Object cmd, Component source) {
        if (super.dispatchCommand(cmd, source)) return true;

        if (cmd != this.listView.getFocusedChild() && (cmd != this.okButton || !(source instanceof MenuPanel) && !(source.getFocusedChild() instanceof MenuPanel))) {
            if (cmd == this.okButton && this.inputField != null) {
                String cleanText = StyledText.stripMeta(this.inputField.getText().trim());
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

        sendMessage(((StyledText) this.listView.getFocusedChild()).getFirstLine());
        clearBackComponent();
        return true;
    }

    public void setRoute(int groupId, int userId, int messageType) {
        this.groupId = groupId;
        this.userId = userId;
        this.messageType = messageType;
    }

    public void sendMessage(String text) {
        if (this.messageType > 0) {
            Network.sendPacket(new PacketWriter().writeBytes(new byte[]{})
                    .writeInt(this.messageType)
                    .writeInt(GameManager.settings.getInt(0))
                    .writeByte(this.userId)
                    .writeString(text)
                    .writeString((String) GameManager.settings.getObject(0))
                    .writeInt(this.groupId)
                    .writeByte(this.inputField != null ? this.inputField.getFontStyle() : 1)
                    .toByteArray());
        }
    }
}
