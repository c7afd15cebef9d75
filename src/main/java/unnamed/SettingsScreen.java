/*
 * Settings screen with a small numeric input field and a list of rows received from the network.
 * loadList fills the list with icon-and-name rows keyed by id in int slot 0. Choosing a row clears
 * any open sub-lists, shows a wait dialog and sends a request via sendSetting. dispatchAction then
 * builds a sub-list from the reply, inserts it under the focused row and hides the wait dialog.
 * Choosing a sub-list label sends its id through sendValue, and the submit button sends the typed
 * number the same way. pageId from loadList and mode are carried into each request.
 */
package unnamed;

public class SettingsScreen extends CommandBar {
    private TextField2 input;
    private ChoiceList list;
    private int mode = 1;
    private int pageId;
    private AnimatedImage icon;
    private TextButton submitButton;

    public SettingsScreen() {
        this.submitButton = new TextButton(null, "");
        this.gradientColors = getBarColors();
        this.setButtonLabel(null, "");
        RichTextLabel header = new RichTextLabel("");
        header.selectable = false;
        header.color = 0;
        header.setTextColor(0);
        // The header's left edge starts at innerX and later shifts by 2 to become the list's left
        // margin.
        int leftEdge = this.innerX;
        header.setPosition(leftEdge, this.innerY + 4);
        this.addChild(header);
        int maxChars = 4;
        this.input = new InputField("", maxChars, 2);
        this.input.setPadding(3, 0);
        this.input.gradientColors = null;
        this.input.borderColor = 1991578;
        this.input.focusBorderColor = 1991578;
        this.input.setBackgroundColor(-1);
        this.input.setTextColor(0);
        int inputX = header.getX() + header.getWidth2() + 3;
        int inputW = this.innerWidth - inputX - 4;
        int charWidth = shared.getPrimaryFont().charWidth('8');
        // The width is capped to exactly maxChars digits plus padding. With '8' 6 pixels wide and
        // innerX 3 that is 6 * 4 + 6 + 1 = 31.
        if(inputW > charWidth * maxChars + 2 * this.input.innerX + 1) {
            inputW = charWidth * maxChars + 2 * this.input.innerX + 1;
        }

        this.input.setBounds(inputX, header.getY() - 2, inputW, header.getHeight2() + 2);
        this.input.setCursorOn(true);
        this.input.setInput(header.getFirstLine(), maxChars, 2);
        this.addChild(this.input);
        leftEdge += 2;
        this.icon = null;
        if(this.icon == null) {
            // One sprite instance is loaded here and reused as the icon for every row built in
            // loadList.
            this.icon = UiUtil.createSprites(new int[]{40}, "comm.pak")[0];
        }

        this.list = new ChoiceList();
        this.list.setBackgroundColor(-1);
        this.list.borderColor2 = -1;
        this.list.gradientColors = null;
        int listY = header.getY() + header.getHeight2() + 4;
        // The list fills from under the header down to 3 pixels above the command bar.
        this.list.setBounds(leftEdge, listY, this.getWidth2() - leftEdge, this.getHeight2() - this.getBarHeight() - listY - 3);
        this.addChild(this.list);
        this.setButtons(this.submitButton, this.getBackButton());
    }

    public boolean dispatchCommand(Object o, Widget source) {
        // The superclass handles its own commands first. Only unconsumed ones reach the logic
        // below.
        if(super.dispatchCommand(o, source)) {
            return true;
        } else {
            Widget focused = this.getFocusedChild();
            if(o == this.submitButton) {
                if(focused == this.input) {
                    String text = this.input.getText();
                    // Empty input reopens the editor instead of sending. Non-numeric text makes
                    // parseInt throw, and a timed message is shown.
                    if(text != null && text.length() > 0) {
                        try {
                            sendValue(Integer.parseInt(text));
                        } catch (Exception e) {
                            DialogPanel.showTimed(2000, "");
                        }
                    } else {
                        this.input.reopenEditor();
                    }
                } else if(focused == this.list) {
                    // With the list focused, submit is turned into a key event so it acts on the
                    // focused row.
                    this.list.handleGameKey(0, 8);
                }

                return true;
            } else {
                if(focused == this.list) {
                    int focusIndex = this.list.getFocusIndex();
                    if(o instanceof Widget) {
                        Widget item = (Widget)o;
                        // Only sub-list labels built in dispatchAction set int slot 2. Top-level
                        // rows from loadList set slot 0, so a positive value identifies which kind
                        // was chosen.
                        int value = item.getInt(2);
                        int alt = item.getInt(0);
                        if(value > 0) {
                            sendValue(value);
                            return true;
                        }

                        if(alt > 0) {
                            // An expanded sub-list right below the item is collapsed; otherwise all sub-lists are removed and the item is requested.
                            if(focusIndex + 1 < this.list.getItems().length && this.list.getItems()[focusIndex + 1] instanceof ChoiceList) {
                                this.list.removeItem(focusIndex + 1);
                            } else {
                                AppController.showWaitDialog((String)null);
                                int newIndex = this.list.getFocusIndex();

                                // Walks backward so removals don't shift indices not yet visited.
                                // Each removal at or before the focus moves the focus up one: in
                                // [A, sub, B] with focus 2, removing index 1 leaves focus 1, still
                                // on B.
                                for(int idx = this.list.getItems().length - 1; idx >= 0; --idx) {
                                    if(this.list.getItems()[idx] instanceof ChoiceList) {
                                        this.list.removeItem(idx);
                                        if(idx <= newIndex) {
                                            --newIndex;
                                        }
                                    }
                                }

                                this.list.setFocusIndex(newIndex);
                                // The reply arrives in dispatchAction as the list-data opcode,
                                // which inserts the sub-list and hides the wait dialog shown
                                // above.
                                this.sendSetting(this.mode, this.pageId, alt);
                            }

                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

    public boolean dispatchAction(int opcode, ByteReader reader) {
        switch(opcode) {
            case 0: {
                // Reads a 3-byte code, skips 4 bytes, then reads a kind byte and a text.
                int code = reader.readUInt24();
                reader.skip(4);
                int kind = reader.readUnsignedByte();
                String text = reader.readString();
                if(code == 196874) {
                    if(kind == 2 && text != null) {
                        // Kind 2 opens the required-level prompt, any other non-zero kind shows a
                        // plain message, and kind 0 is consumed silently.
                        AppController.showVipRequired(text);
                    } else if(kind != 0 && text != null) {
                        DialogPanel.showMessage(text);
                    }
                    return true;
                }

                // Rewinds so the superclass can parse the same packet from the mark.
                reader.resetToMark();
                break;
            }
            default:
                RichTextLabel[] labels;
                if(opcode == 196874) {
                    this.clearBackComponent();
                    ChatScreen2.onSystemNotice(opcode, reader);
                    return true;
                }

                if(opcode == 196879) {
                    // A leading int is read and ignored. Each entry that follows holds an int id,
                    // a string and two unsigned shorts.
                    reader.readInt();
                    int count = reader.readUnsignedShort();
                    labels = new RichTextLabel[count];

                    for(int idx = 0; idx < count; ++idx) {
                        int id = reader.readInt();
                        String text = reader.readString();
                        int num1 = reader.readUnsignedShort();
                        int num2 = reader.readUnsignedShort();
                        labels[idx] = new RichTextLabel(new StringBuffer().append(ChatScreen2.formatTitle(id, text)).append("").append(num1).append("").append(num2).append("").toString());
                        labels[idx].setTextColor(0);
                        // The id in slot 2 is what dispatchCommand reads to send the value when
                        // this label is chosen.
                        labels[idx].setInt(2, id);
                        labels[idx].setInt(3, num1);
                        labels[idx].setObject(2, text);
                    }

                    // With zero entries nothing is inserted, but the wait dialog is still hidden
                    // below.
                    if(count > 0) {
                        Widget parent = this.list.getFocusedChild();
                        ChoiceList subList = new ChoiceList();
                        subList.gradientColors = null;
                        subList.borderColor2 = -1;
                        subList.setBackgroundColor(-1);
                        subList.setFocusedItem(this);
                        subList.setItems(0, labels);
                        int itemX = parent.getX() + 10;
                        // Indented 10 pixels from the parent row. The height is the sub-list's
                        // content length plus vertical padding, so every label shows without
                        // scrolling.
                        subList.setBounds(itemX, 0, this.innerWidth - itemX - 2 * this.paddingX, subList.getContentLength() + 2 * subList.paddingY);
                        this.list.insertItem(subList, this.list.getFocusIndex() + 1);
                    }

                    AppController.hideWaitDialog();
                    return true;
                }
        }

        // Unhandled opcodes, and case 0 packets with other codes, go to the superclass.
        return super.dispatchAction(opcode, reader);
    }

    public void loadList(int page, ByteReader reader) {
        this.pageId = page;
        int count = reader.readUnsignedShort();
        Widget[] items = new Widget[count];
        int rowH = 0;

        // Each entry holds an int id and two strings. The id and both strings are stored on the
        // row, but only the name is displayed.
        for(int idx = 0; idx < count; ++idx) {
            int id = reader.readInt();
            String name = reader.readString();
            String value = reader.readString();
            Widget row = new Widget();
            row.setInt(0, id);
            row.setObject(0, name);
            row.setObject(1, value);
            RichTextLabel label = new RichTextLabel(name);
            label.setTextColor(0);
            if(rowH == 0) {
                // The row height is fixed from the first row as the larger of icon and label
                // height plus 8. For example, icon 12 and label 16 give 24.
                rowH = Math.max(this.icon.getHeight2() + 8, label.getHeight2() + 8);
            }

            row.setSize(label.getX() + label.getWidth2() + 4, rowH);
            this.icon.setPosition(2, (row.getHeight2() - this.icon.getHeight2()) / 2);
            label.setPosition(this.icon.getX() + this.icon.getWidth2() + 3, (row.getHeight2() - label.getHeight2()) / 2);
            row.addChild(this.icon);
            row.addChild(label);
            items[idx] = row;
        }

        this.list.setItemHeight(rowH);
        this.list.setItems(0, items);
        // Routes the list's commands and focus back to this screen, which is how row choices reach
        // dispatchCommand.
        this.list.setNextHandler(this);
        this.list.setFocusedItem(this);
    }

    public void sendSetting(int page, int item, int value) {
        // Nine bytes: three header bytes, one byte each for page and item, and a 4-byte value.
        ByteWriter writer = new ByteWriter(9);
        writer.writeBytes(new byte[]{0x03, 0x01, 0x0E}).writeByte(page).writeByte(item).writeInt(value);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendValue(int value) {
        // Sending is skipped when the value equals the one stored in settings slot 27. Otherwise
        // the packet carries both the current and the new value.
        int current = AppController.settings.getInt(27);
        if(current == value) {
            DialogPanel.showTimed(2000, "");
        } else {
            ByteWriter writer = new ByteWriter(13);
            writer.writeBytes(new byte[]{0x03, 0x01, 0x0A}).writeInt(current).writeInt(value).writeString((String)null);
            PacketHandler.sendPacket(writer.toByteArray());
        }

    }
}
