/*
 * Decodes server packets and encodes outgoing ones for the client. Inbound bytes enter through
 * dispatch, which routes each opcode either to the top screen's dispatchAction or to a local
 * handler. Several handlers rely on the reader's mark: if one reading of a packet fails, the
 * reader is rewound and the packet is parsed again. Handlers write results into numbered slots of
 * AppController.settings, into toolbar flags and into dialogs. Outbound methods build a three-byte
 * header plus fields with ByteWriter and pass the bytes to sendPacket. sendPacket records the
 * header in addressText and then forwards the bytes to the current connection, if there is one.
 */
package unnamed;

//============================================================
// PacketHandler - 封包處理器
// 處理從伺服器接收到的封包，並組裝送往伺服器的封包
//============================================================
public class PacketHandler {

    /** 處理接收到的封包，依opcode分發 */
    public static boolean dispatch(int opcode, ByteReader reader) {
        // Returns true when the packet was consumed. For any opcode not listed, the result is
        // whatever the top screen's dispatchAction reports, so false there means nobody handled
        // it.
        switch (opcode) {
            case 0x00:
                // The top screen gets the first chance at this opcode, and the generic result-code
                // handler runs only when the screen declines it.
                if (!ScreenHost.getTopScreen().dispatchAction(opcode, reader)) {
                    // The screen may have consumed bytes before declining, so the reader goes back
                    // to its mark and handleResultCode parses from the same start the screen saw.
                    reader.resetToMark();
                    handleResultCode(reader);
                }
                return true;
            case 0x01:
                showPromptDialog(reader);
                return true;
            case 0x04:
            case 0x05:
                DialogPanel.showMessage(reader.readString());
                return true;
            case 0x06:
            {
                // Fields arrive in a fixed order: a flag byte, a link string, then page text. All
                // three are read before branching, so every case consumes the same bytes.
                int linkFlag = reader.readUnsignedByte();
                String linkUrl = reader.readString();
                String pageData = reader.readString();
                // With flag 1 the link becomes a bracketed prefix: link "abc" and text "xyz" open
                // the page "[abc]xyz". Any other flag shows a dialog using the link string as its
                // title.
                if (linkFlag == 1) {
                    if (linkUrl != null) {
                        pageData = "[" + linkUrl + "]" + pageData;
                    }
                    AppController.openPage(pageData, true);
                } else {
                    DialogPanel.show(linkUrl, pageData);
                }
                return true;
            }
            case 0x10103:
                // This is the only case whose false return comes from a local handler. It happens
                // when the packet's leading id does not match settings slot 0.
                return handleAcknowledge(opcode, reader);
            case 0x10107:
                // Same screen-first, rewind-then-fallback pattern as opcode 0x00, with the icon
                // batch loader as the fallback.
                if (!ScreenHost.getTopScreen().dispatchAction(opcode, reader)) {
                    reader.resetToMark();
                    CachedIcon.loadBatch(opcode, reader);
                }
                return true;
            case 0x10108:
            case 0x640102:
            case 0x640103:
            case 0x640104:
            case 0x640106:
                handleServerEvent(opcode, reader);
                return true;
            case 0x10109:
            case 0x10209:
                FlashMessagePage.parseMessages(reader);
                return true;
            case 0x1010B:
                HomeScreen.applyProfile(opcode, reader);
                return true;
            case 0x10112: {
                // Skips four leading bytes before the two strings. The wait dialog is hidden
                // before the SMS batch request starts and before the notice appears.
                reader.skip(4);
                String host = reader.readString();
                String url = reader.readString();
                ScreenHost.hideWaitDialog();
                SmsPurchase httpReq = new SmsPurchase();
                httpReq.sendSmsBatch(host, url, 1);
                DialogPanel.showMessage("後臺正在處理您的啟動蛙號！");
                return true;
            }
            case 0x20105:
                handleChatMessage(opcode, reader);
                return true;
            case 0x20108: {
                handleSwitchRoom(opcode, reader);
                return true;
            }
            case 0x4010B: {
                MessageScreen.receive(opcode, reader);
                return true;
            }
            case 0x4010C: {
                handleMailboxStatus(opcode, reader);
                return true;
            }
            case 0x4020C: {
                handleNewMessage(opcode, reader);
                return true;
            }
            case 0x60107: {
                GameRoom.onInvite(opcode, reader);
                return true;
            }
            case 0x60108: {
                handleContractRejected(opcode, reader);
                return true;
            }
            case 0x110204: {
                ShopScreen.loadVipLevels(opcode, reader);
                return true;
            }
            case 0x110304: {
                handleNotice(opcode, reader);
                return true;
            }
            default:
                // Unlisted opcodes go only to the top screen, so a screen must recognise them or
                // the packet is reported as unhandled.
                return ScreenHost.getTopScreen().dispatchAction(opcode, reader);
        }
    }

    /**
     * Checks that the packet is addressed to this client, then pulls out the account id and status
     * flag.
     */
    private static boolean handleAcknowledge(int opcode, ByteReader reader) {
        // The first int is compared with settings slot 0. On a mismatch the reader is rewound so
        // later code can still see the whole packet.
        if (reader.readInt() != AppController.settings.getInt(0)) {
            reader.resetToMark();
            return false;
        }
        int accountId = reader.readInt();
        // These discarded reads exist only to advance the reader to the last field. Their order
        // and widths must match the packet layout exactly, or statusFlag is taken from the wrong
        // byte.
        reader.readString();
        reader.readUnsignedByte();
        reader.readUnsignedByte();
        reader.readInt();
        reader.readString();
        reader.readString();
        reader.readUnsignedShort();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readUnsignedByte();
        reader.readUnsignedByte();
        int statusFlag = reader.readUnsignedByte();
        // The account id goes into slot 9 and the status flag into slot 0x1d.
        AppController.settings.setInt(9, accountId);
        AppController.settings.setInt(0x1d, statusFlag);
        AppController.settings.setInt(9, accountId);
        return true;
    }

    public static void handleSwitchRoom(int opcode, ByteReader reader) {
        // A seat state of zero means the packet carries no name strings, and both names are passed
        // on as null.
        int seatState = reader.readUnsignedByte();
        // The room's position among the supported games is looked up before reading further, so it
        // reflects GameRoom.roomId as it was when the packet arrived.
        int index = UiUtil.indexOfInt(GameRoom.roomId, GameRoom.supportedGames());
        String firstName = null;
        String secondName = null;

        if (seatState != 0) {
            firstName = reader.readString();
            secondName = reader.readString();
        }

        GameRoom.setGameSource(seatState, index, firstName, secondName);
        // Rejoins using the room's current phase and an empty string once the game source is
        // updated.
        GameRoom.rejoinRoom(GameRoom.phase, "");
    }

    public static void handleNewMessage(int opcode, ByteReader reader) {
        // Fixed layout: 9 bytes skipped, a block skipped whose length comes from a preceding
        // unsigned short, then the title, 5 more bytes skipped, and finally the mailbox-full byte.
        reader.skip(9);
        int skipLength = reader.readUnsignedShort();
        reader.skip(skipLength);
        String title = reader.readString();
        reader.skip(5);
        int mailboxFull = reader.readUnsignedByte();
        // Each call adds one unread message and shows the left toolbar item. The middle item is
        // shown only when the full byte is 1, and this handler never hides it.
        AppController.unreadCount++;
        AppController.toolbarLeft.visible = true;
        if (mailboxFull == 1) {
            AppController.toolbarMiddle.visible = true;
        }

        // A null title becomes an empty string before page type 8 is created.
        title = "" + (title == null ? "" : title);
        AppController.createPage(8, title, true);
    }

    public static void handleMailboxStatus(int opcode, ByteReader reader) {
        // A full flag of 0xff means no change: the middle toolbar keeps its current visibility.
        // Otherwise the item is visible only when the flag is 1.
        int fullFlag = reader.readUnsignedByte();
        short unread = reader.readShort();
        if (fullFlag != 0xff) {
            AppController.toolbarMiddle.visible = (fullFlag == 1);
        }

        // An unread value of -1 likewise leaves the count unchanged. Any other value replaces
        // unreadCount, and the left item is visible only when the value is positive.
        if (unread != -1) {
            AppController.unreadCount = unread;
            AppController.toolbarLeft.visible = (unread > 0);
        }

        // The warning depends on the toolbar's resulting state, so it also appears when the
        // mailbox was already marked full before this packet.
        if (AppController.toolbarMiddle.visible) {
            DialogPanel.showMessage("您的消息箱已滿，請注意清理。");
        }
    }

    public static void handleChatMessage(int opcode, ByteReader reader) {
        // Every field is read in wire order before chatType is checked, so packets of any type are
        // fully consumed.
        int senderId = reader.readInt();
        int chatType = reader.readUnsignedByte();
        int targetId = reader.readInt();
        String senderName = reader.readString();
        reader.skip(1);
        String content = reader.readString();
        reader.skip(1);
        short colorIndex = reader.readShort();
        switch (chatType) {
            case 0:
            case 2:
                // Types 0 and 2 both update the friend entry. Only type 2 with soundFlag 1 goes on
                // to build a page, and every other type is ignored.
                FriendPanel.updateFriend(chatType, targetId, senderName, senderId);
                if (chatType == 2 && SettingsScreen2.soundFlag == 1) {
                    int pageType = 3;
                    // colorIndex picks both the font colour and the page type. Index 1 gives page
                    // 4, 2 gives 5, 3 gives 6, and any other index keeps page 3.
                    int hex = Widget.shared.getColor(colorIndex);
                    switch (colorIndex) {
                        case 1: {
                            pageType = 4;
                            break;
                        }
                        case 2: {
                            pageType = 5;
                            break;
                        }
                        case 3: {
                            pageType = 6;
                            break;
                        }
                    }
                    // The content is wrapped in meta tags: the first sets the chosen colour and
                    // the closing tag resets it to 0x0.
                    content = ("[meta fontColor=\"" + hex + "\"/]") + content
                            + "[meta fontColor=\"0x0\"/]";
                    AppController.createPage(pageType, content + "", true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static void showPromptDialog(ByteReader reader) {
        // Every field is read in order before dialogType is checked, including ones no branch
        // uses. This keeps reads aligned no matter which dialog is shown.
        int dialogType = reader.readUnsignedByte();
        String title = reader.readString();
        String text = reader.readString();
        reader.readUnsignedByte();
        reader.readString();
        reader.readString();
        final byte[] options = reader.readLengthPrefixedBytes();
        final int selectionId = reader.readInt();
        String extra = reader.readString();
        reader.readLengthPrefixedBytes();
        // Types 0 and 2 show a plain dialog with a single left button. Type 0 also gets a 10000 ms
        // timeout.
        if (dialogType == 0 || dialogType == 2) {
            DialogPanel dialogPanel = new DialogPanel(title,
                    ScreenHost.getCurrentScreen(), null);
            // Width grows by twice half the current x, and the panel moves left by the same half.
            // So x 20 becomes 10 and width grows by 20, keeping the panel centred horizontally.
            // Height is the canvas height minus two command bars, and the panel is centred
            // vertically.
            int halfX = dialogPanel.getX() / 2;
            dialogPanel.setSize(dialogPanel.getWidth2() + halfX * 2,
                    ScreenHost.canvas.getHeight() - CommandBar.barHeight * 2);
            dialogPanel.setPosition(dialogPanel.getX() - halfX,
                    (ScreenHost.canvas.getHeight() - dialogPanel.getHeight2()) / 2);
            dialogPanel.createTextArea(text, true);
            dialogPanel.setButtons(dialogPanel.leftItem, null);
            dialogPanel.attachTo(0, ScreenHost.getCurrentScreen());
            if (dialogType == 0) {
                dialogPanel.setTimeout(10000L, true);
            }
        } else if (dialogType == 1) {
            // 以數字鍵選擇選項，並把選擇送回伺服器
            final DialogPanel dialogPanel = new DialogPanel(title,
                    ScreenHost.getCurrentScreen(), null) {
                @Override
                public boolean handleKey(int keyCode, int action) {
                    // The base panel's key handling runs first. Digit selection is tried only when
                    // the base handler leaves the key unhandled.
                    if (super.handleKey(keyCode, action)) {
                        return true;
                    }
                    // Key codes 48 to 57 are the characters '0' to '9', so subtracting 48 gives 0
                    // to 9. Pressing '5' yields digit 5.
                    if (keyCode >= 48 && keyCode <= 57 && options != null) {
                        byte digit = (byte) (keyCode - 48);
                        // A digit counts only if it appears in the options byte array. It is then
                        // sent back with the packet's selectionId and the dialog closes, while any
                        // other digit is ignored.
                        if (UiUtil.findByte(digit, options) != -1) {
                            PacketHandler.sendSelection(selectionId, digit);
                            close();
                            return true;
                        }
                    }
                    return false;
                }
            };
            int halfX = dialogPanel.getX() / 2;
            dialogPanel.setSize(dialogPanel.getWidth2() + halfX * 2,
                    ScreenHost.canvas.getHeight() - CommandBar.barHeight * 2);
            dialogPanel.setPosition(dialogPanel.getX() - halfX,
                    (ScreenHost.canvas.getHeight() - dialogPanel.getHeight2()) / 2);
            dialogPanel.createTextArea(text, true);
            // This type has no buttons at all, so it closes only through a matching digit key or
            // the base handler.
            dialogPanel.setObject(0, options);
            dialogPanel.setButtons(null, null);
            dialogPanel.attachTo(0, ScreenHost.getCurrentScreen());
        } else if (dialogType == 3) {
            final DialogPanel dialogPanel = new DialogPanel(title,
                    ScreenHost.getCurrentScreen(), null);
            // Type 3 sets the panel type to 1 and stores both the options bytes and the extra
            // string as one two-element array in object slot 0.
            dialogPanel.type = 1;
            Object dataPair[] = new Object[2];
            dataPair[0] = options;
            dataPair[1] = extra;
            dialogPanel.setObject(0, dataPair);
            int halfX = dialogPanel.getX() / 2;
            dialogPanel.setSize(dialogPanel.getWidth2() + halfX * 2,
                    ScreenHost.canvas.getHeight() - CommandBar.barHeight * 2);
            dialogPanel.setPosition(dialogPanel.getX() - halfX,
                    (ScreenHost.canvas.getHeight() - dialogPanel.getHeight2()) / 2);
            dialogPanel.createTextArea(text, true);
            dialogPanel.attachTo(0, ScreenHost.getCurrentScreen());
        }
    }

    public static void handleNotice(int opcode, ByteReader reader) {
        // After skipping 8 bytes, a flag byte of 1 opens the notice as typed page 7.
        reader.skip(8);
        int noticeFlag = reader.readUnsignedByte();
        String notice = reader.readString();
        if (noticeFlag == 1) {
            AppController.openTypedPage(7, notice);
        }
        // The reader is rewound so the top screen receives the whole notice packet, whatever the
        // flag was.
        reader.resetToMark();
        ScreenHost.getTopScreen().dispatchAction(opcode, reader);
    }

    public static void handleContractRejected(int opcode, ByteReader reader) {
        // Three leading ints are discarded, and the fourth is the opponent id shown in the
        // message.
        reader.readInt();
        reader.readInt();
        reader.readInt();
        int opponentId = reader.readInt();
        // The message appears only when the following byte is 1.
        if (reader.readUnsignedByte() == 1) {
            DialogPanel.showMessage(opponentId + "拒絕了您的約戰請求！");
        }
    }

    private static void handleResultCode(ByteReader reader) {
        // The result code is a 24-bit unsigned value, followed by 4 skipped bytes, a status byte
        // and an optional message.
        int resultCode = reader.readUInt24();
        reader.skip(4);
        int status = reader.readUnsignedByte();
        String message = reader.readString();
        // A null message is replaced with an empty string, so the later length checks in the
        // switch never see null.
        if (message == null) {
            message = "";
        }

        // The trailing short is read only to advance the reader past it.
        reader.readShort();

        switch (resultCode) {
            case 0:
                AppController.showNetworkError(0, message);
                break;
            // Status 0 sets AppController.pendingRestart. Any other status leaves it unchanged.
            case 65815:
                if (status == 0) {
                    AppController.pendingRestart = true;
                }
                break;
            case 196865: {
                // The home screen and message dialog appear only for status 1, and only while
                // GameRoom is not busy.
                if (status == 1 && !GameRoom.busy) {
                    ScreenHost.setScreen(new HomeScreen());
                    DialogPanel.show("", message);
                }
            }
            break;
            case 196875:
                // The wait dialog is hidden for every status. Status 2 hands the message to the
                // shop action, and other statuses show any non-empty message.
                AppController.hideWaitDialog();
                if (status == 2) {
                    AppController.handleShopAction(0, message);
                } else if (message != null && message.length() > 0) {
                    DialogPanel.showMessage(message);
                }
                break;
            case 197122: {
                if (message != null && message.length() > 0) {
                    DialogPanel.showTimed(3000, message);
                }
                // sessionReady is set to true even when no message is shown.
                GroupManager.sessionReady = true;
                break;
            }
            case 262404: {
                if (status == 1) {
                    // Status 1 sets the top screen as the current screen again before showing the
                    // message dialog.
                    ScreenHost.setScreen(ScreenHost.getTopScreen());
                    DialogPanel.show(null, message);
                }
                break;
            }
            case 264724:
            case 263185:
            case 262669:
                // On status 0, codes 263185 and 262669 also show an empty dialog. Then a non-empty
                // message is parsed as a whole number and stored in settings slot 0x15.
                if (status == 0) {
                    if (resultCode == 263185 || resultCode == 262669) {
                        DialogPanel.show(null, "");
                    }
                    if (message != null && message.length() > 0) {
                        // Integer.parseInt throws NumberFormatException if the message is not a
                        // plain decimal number, so the server must send digits here.
                        int balance = Integer.parseInt(message);
                        AppController.settings.setInt(0x15, balance);
                    }
                } else {

                    DialogPanel.showMessage("" + message);
                }
                // All three codes end by setting the top screen as current again, whatever the
                // status.
                ScreenHost.setScreen(ScreenHost.getTopScreen());
                break;
            case 393480: {
                if (status == 1) {
                    // Status 1 opens the message as a simple page.
                    AppController.openSimplePage(message);
                }
            }
            break;
            default:
                break;
        }
    }

    public static void sendPacket(byte packet[]) {
        // The first three header bytes are joined as signed decimals separated by colons, so the
        // header 0x04 0x01 0x06 becomes "4:1:6". This happens before the connection check, so the
        // text is updated even when nothing is sent.
        PacketHandler.addressText = new StringBuffer(8)
                .append((int) packet[0]).append(':').append((int) packet[1]).append(':')
                .append((int) packet[2]).toString();
        // Without a connection the packet is dropped silently.
        if (AppController.getConnection() != null) {
            AppController.getConnection().handlePacket(packet);
        }
    }

    public static void sendPair(int target, int mode) {
        // A query with both extra values set to zero.
        sendQuery(target, mode, 0, 0);
    }

    public static void sendRecord(int key, int targetId, int itemIndex,
            String name, int seq, int magicType) {
        ByteWriter writer = new ByteWriter();
        // Each outbound packet starts with a three-byte header: this one is 0x01 0x01 0x06,
        // followed by the fields in the order shown.
        writer.writeBytes(new byte[]{0x01, 0x01, 0x06});
        writer.writeByte(key);
        writer.writeByte(targetId);
        writer.writeInt(itemIndex);
        writer.writeString(name);
        writer.writeInt(seq);
        writer.writeInt(magicType);
        writer.writeByte(0);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendTransaction(String itemCode, String orderId,
            int channel, int amount, int serverId, String playerName,
            int playerId, int serverOpId, int platform, String username,
            int payMethod, int gameCoin, int peixCoin) {
        ByteWriter writer = new ByteWriter();
        writer.writeBytes(new byte[]{0x01, 0x01, 0x0D});
        // The leading int is the value in settings slot 0, sent before the transaction fields.
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeString(itemCode);
        writer.writeString(orderId);
        writer.writeByte(channel);
        writer.writeInt(amount);
        writer.writeByte(serverId);
        writer.writeString(playerName);
        writer.writeInt(playerId);
        writer.writeByte(serverOpId);
        writer.writeByte(platform);
        writer.writeString(username);
        writer.writeByte(payMethod);
        writer.writeInt(gameCoin);
        writer.writeInt(peixCoin);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendPing() {
        // The packet is only the three-byte header 0x04 0x01 0x06, with no body.
        ByteWriter writer = new ByteWriter(3);
        writer.writeBytes(new byte[]{0x04, 0x01, 0x06});
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendCommand(int command, int firstValue, int secondValue) {
        ByteWriter writer = new ByteWriter(8);
        // A command byte and two shorts follow the header.
        writer.writeBytes(new byte[]{0x04, 0x01, 0x01}).writeByte(command);
        writer.writeShort(firstValue).writeShort(secondValue);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendValuePair(int value, int flag) {
        ByteWriter writer = new ByteWriter(8);
        writer.writeBytes(new byte[]{0x04, 0x01, 0x04}).writeInt(value).writeByte(flag);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendIndexedValue(int value, int index) {
        ByteWriter writer = new ByteWriter(8);
        writer.writeBytes(new byte[]{0x04, 0x01, 0x08}).writeInt(value).writeByte(index);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendOpcode(int opcode) {
        ByteWriter writer = new ByteWriter(4);
        writer.writeBytes(new byte[]{0x04, 0x01, 0x09}).writeByte(opcode);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendNamedEntry(int flag, int category, String name,
            int value, int index) {
        // Flags below 4 are written as one byte and followed by the value. Flags of 4 or more are
        // written as an int and the value is left out, so the two forms differ in layout as well
        // as width.
        boolean smallFlag = (flag < 4);
        if (smallFlag) {
            ByteWriter writer = new ByteWriter();
            writer.writeBytes(new byte[]{0x04, 0x02, 0x0D}).writeByte(flag);
            writer.writeByte(category).writeString(name).writeInt(value);
            writer.writeByte(index);
            PacketHandler.sendPacket(writer.toByteArray());
        } else {
            ByteWriter writer = new ByteWriter();
            writer.writeBytes(new byte[]{0x04, 0x02, 0x0D}).writeInt(flag);
            writer.writeByte(category).writeString(name).writeByte(index);
            PacketHandler.sendPacket(writer.toByteArray());
        }

    }

    public static void sendShortPair(int value, int flag) {
        ByteWriter writer = new ByteWriter(8);
        // Despite the name, this writes an int and a byte after the header 0x04 0x01 0x0D.
        writer.writeBytes(new byte[]{0x04, 0x01, 0x0D}).writeInt(value).writeByte(flag);
        PacketHandler.sendPacket(writer.toByteArray());

    }

    public static final void sendStringRecord(String str,
            int first,
            int second,
            int third,
            int flag) {
        ByteWriter writer = new ByteWriter();
        // Header 0x04 0x04 0x11, then the string, three ints and a flag byte.
        writer.writeBytes(new byte[]{0x04, 0x04, 0x11}).writeString(str);
        writer.writeInt(first);
        writer.writeInt(second);
        writer.writeInt(third);
        writer.writeByte(flag);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static final void sendEmpty() {

        ByteWriter writer = new ByteWriter(3);
        // Header-only packet 0x04 0x01 0x0A.
        writer.writeBytes(new byte[]{0x04, 0x01, 0x0A});
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendShopRequest(int accountId,
            int action,
            int itemId) {
        ByteWriter writer = new ByteWriter(18);
        writer.writeBytes(new byte[]{0x64, 0x01, 0x01});
        // An accountId of 0 is replaced with the value in settings slot 0, so callers can pass 0
        // to mean the local account.
        writer.writeInt(accountId == 0 ? AppController.settings.getInt(0) : accountId);
        writer.writeByte(action);
        writer.writeInt(itemId);
        writer.writeShort(AppController.getUserOp());
        writer.writeInt(AppController.getUserSp());
        // The last field is the object in settings slot 9, cast to String, so that slot must hold
        // a String or null.
        writer.writeString((String) AppController.settings.getObject(9));
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendPhoneRequest(String phone,
            String code,
            int type) {
        // An 11-character number gets the prefix "86", making it 13 characters. Other lengths are
        // sent unchanged. phone must not be null, because length() is called on it.
        if (phone.length() == 11) {
            phone = "86" + phone;
        }
        ByteWriter writer = new ByteWriter();
        writer.writeBytes(new byte[]{0x01, 0x01, 0x11});
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeString(phone);
        writer.writeInt(AppController.getUserSp());
        writer.writeString(code);
        writer.writeShort(type);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendFormData(int id,
            int type,
            String first,
            String second,
            String third,
            String fourth,
            int value) {
        ByteWriter writer = new ByteWriter();
        // Header 0x64 0x01 0x05, then the id, a type byte, four strings and a trailing int.
        writer.writeBytes(new byte[]{0x64, 0x01, 0x05});
        writer.writeInt(id);
        writer.writeByte(type);
        writer.writeString(first)
                .writeString(second)
                .writeString(third)
                .writeString(fourth)
                .writeInt(value);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendSelection(int channel, int choice) {
        ByteWriter writer = new ByteWriter(9);
        writer.writeBytes(new byte[]{0x01, 0x01, 0x0E});
        // Used by the numeric-key prompt. Slot 0 comes first, then the packet's selectionId as a
        // byte and the chosen digit.
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeByte(channel);
        writer.writeByte(choice);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static final void sendQuery(int target,
            int mode,
            int first,
            int second) {
        // A non-positive target is replaced with settings slot 0 unless mode is 1. So sendPair(0,
        // 2) queries the local id, while sendPair(0, 1) sends 0.
        if (target <= 0 && mode != 1) {
            target = AppController.settings.getInt(0);
        }
        ByteWriter writer = new ByteWriter(10);
        writer.writeBytes(new byte[]{0x01, 0x01, 0x01});
        writer.writeInt(target);
        writer.writeByte(mode);
        writer.writeInt(first);
        writer.writeInt(second);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void sendCancel(int channel) {
        ByteWriter writer = new ByteWriter(10);
        writer.writeBytes(new byte[]{0x01, 0x01, 0x0A});
        // After slot 0 and the channel, two -1 bytes fill the positions where sendSelection puts
        // its channel and choice.
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeByte(channel);
        writer.writeByte(-1);
        writer.writeByte(-1);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * Holds the header of the last packet passed to sendPacket, as colon-separated decimals.
     */
    public static String addressText;

    public static void handleServerEvent(int eventType, ByteReader reader) {

        switch (eventType) {
            case 0x10108: {

                // Skips 4 bytes, then reads the action, result, message and balance before
                // branching. Only action 4 is handled, and the wait dialog is hidden for every
                // action.
                reader.skip(4);
                int action = reader.readUnsignedByte();
                int result = reader.readUnsignedByte();
                String message = reader.readString();
                int balance = reader.readInt();
                AppController.hideWaitDialog();
                switch (action) {
                    case 4: {
                        // Result 0 shows the message. Any other result stores the balance in slot
                        // 0x15 and opens the balance view.
                        if (result == 0) {
                            DialogPanel.showMessage(message);
                        } else {
                            AppController.settings.setInt(0x15, balance);
                            TopUpScreen.showBalanceQuery(balance);
                        }
                        break;
                    }
                }
                break;
            }

            case 0x640102: {
                int paymentType;
                int cnt = 0;
                ItemList data = null;
                paymentType = reader.readInt();
                // One byte and three length-prefixed blocks are skipped before the entry count.
                reader.skip(1);
                reader.skip(reader.readUnsignedShort());
                reader.skip(reader.readUnsignedShort());
                reader.skip(reader.readUnsignedShort());
                cnt = reader.readUnsignedShort();
                // For payment type 0 one extra slot is reserved for a blank entry, and the loop
                // reads one entry fewer. A count of 3 gives arrays of 4: entries 0 to 2 come from
                // the packet and entry 3 is blank.
                if (paymentType == 0) {
                    cnt++;
                }
                data = new ItemList();
                data.cols = paymentType;
                data.count = cnt;
                data.ids = new int[cnt];
                data.names = new String[cnt];
                data.enabled = new boolean[cnt];
                data.types = new int[cnt];
                data.labels = new String[cnt];
                data.descriptions = new String[cnt];
                data.extras = new String[cnt];
                data.notes = new String[cnt];
                data.levels = new int[cnt];
                data.tags = new String[cnt];
                int limit;
                limit = cnt;
                if (paymentType == 0) {
                    limit = cnt - 1;
                }
                for (int i = 0; i < limit; i++) {

                    // The fields of each entry are read in wire order, then stored under index i.
                    String label = reader.readString();
                    String extra = reader.readString();
                    String tag = reader.readString();
                    int itemId = reader.readInt();
                    String name = reader.readString();
                    boolean enabled = reader.readBoolean();
                    int type = reader.readUnsignedByte();
                    String description = reader.readString();
                    String note = reader.readString();
                    int level = reader.readUnsignedShort();
                    data.labels[i] = label;
                    data.extras[i] = extra;
                    data.tags[i] = tag;
                    data.ids[i] = itemId;
                    data.names[i] = name;
                    data.enabled[i] = enabled;
                    data.types[i] = type;
                    data.descriptions[i] = description;
                    data.notes[i] = note;
                    data.levels[i] = level;
                }
                if (paymentType == 0) {
                    // 最後一項為預設的空白項目
                    int last = cnt - 1;
                    // The blank entry has no strings, id -1, type 1700 and level -1.
                    data.labels[last] = null;
                    data.extras[last] = null;
                    data.tags[last] = null;
                    data.ids[last] = -1;
                    data.names[last] = "";
                    data.enabled[last] = false;
                    data.types[last] = 1700;
                    data.descriptions[last] = null;
                    data.notes[last] = null;
                    data.levels[last] = -1;
                    // Payment type 0 filters the list and starts the recharge screen directly.
                    data.filterItems();
                    RechargeScreen.startRecharge(data);
                    break;
                } else {

                    // For other payment types, a RechargeScreen one or two levels back supplies
                    // the product code and server host. If there is no back component, the top
                    // screen is passed as the parent.
                    Widget screen = AppController.getTopScreen().getBackComponent();
                    if (screen instanceof RechargeScreen) {
                        data.title = ((RechargeScreen) screen).productCode;
                        data.footer = RechargeScreen.serverHost;
                    } else if (screen != null && screen.getBackComponent() instanceof RechargeScreen) {
                        data.title = ((RechargeScreen) screen.getBackComponent()).productCode;
                        data.footer = RechargeScreen.serverHost;
                    } else if (screen == null) {
                        screen = AppController.getTopScreen();
                    }
                    data.filterItems();
                    TopUpScreen.openRecharge(data, screen);
                    break;
                }
            }
            case 0x640103: {
                // The player id comes first, then an update flag byte, then 4 skipped bytes.
                int playerId = reader.readInt();
                int updateFlag = reader.readByte();
                reader.skip(4);
                // The next int is stored in slot 0x15 only when the flag is 1 and the id matches
                // settings slot 0. Otherwise it is skipped, so the message string is read from the
                // same offset either way.
                if (updateFlag == 1 && playerId == AppController.settings.getInt(0)) {
                    AppController.settings.setInt(0x15, reader.readInt());

                } else {
                    reader.skip(4);
                }

                String message = reader.readString();
                // A non-null message is shown and attached to the current screen.
                if (message != null) {
                    DialogPanel dialogPanel = DialogPanel.showMessage(message);
                    dialogPanel.attachTo(AppController.getCurrentScreen());
                }
                break;
            }
            case 0x640104: {

                reader.skip(4);
                // A rule count of zero shows an empty message and returns to the top screen's back
                // component, without building a table.
                int ruleCount = reader.readUnsignedShort();
                TextField2 richText = new TextField2();
                richText.gradientColors = CommandBar.getBarColors();
                if (ruleCount > 0) {
                    TopUpScreen page = new TopUpScreen();
                    page.layoutContent(null, "");
                    page.setButtons(null, page.getBackButton());

                    TableView table = new TableView(1);
                    // Each rule becomes one two-cell row holding a label and a value.
                    MenuItem[][] rows = new MenuItem[ruleCount][2];
                    int labelWidth = 0;
                    int spareIndex = 0;
                    Object firstCell = null;
                    Object secondCell = null;
                    for (int row = 0; row < ruleCount; row++) {
                        String label = reader.readString();
                        String value = reader.readString();
                        rows[row][0] = new MenuItem(0, label, false);
                        rows[row][1] = new MenuItem(0, value, false);

                        // The label column is as wide as the widest label measured in the primary
                        // font.
                        int textWidth = Widget.shared.getPrimaryFont().stringWidth(label);
                        if (textWidth > labelWidth) {
                            labelWidth = textWidth;
                        }

                    }

                    // Six pixels of padding are added to the widest label.
                    labelWidth += 6;
                    String headers[] = new String[2];

                    headers[0] = "";
                    headers[1] = "";
                    ScreenCanvas canvas = ScreenHost.canvas;
                    int columnWidths[] = new int[2];
                    columnWidths[0] = labelWidth;
                    // 右欄寬 = 畫面寬 - 左欄寬 - 面板寬 - 15
                    columnWidths[1] = (canvas.getWidth() - labelWidth - page.getScrollBarOffset() - 15);
                    table.setTable(columnWidths, headers, rows);

                    richText.paddingY = 0;
                    richText.paddingX = 0;
                    // The text is sized to the page width first, so it wraps at that width. Its
                    // height is then set to the resulting content length.
                    richText.setSize(page.innerWidth, canvas.getHeight());
                    String notice = PakReader.loadString(23);
                    richText.setText(notice);
                    richText.setSize(richText.innerWidth, richText.getContentLength());
                    richText.setContentLength(richText.innerHeight);
                    // The text sits 8 pixels below the table, and the table is centred 5 pixels
                    // below the page's inner top.
                    richText.setPosition(page.innerX, page.innerY + 8 + table.getHeight2());
                    table.setPosition((canvas.getWidth() - table.getWidth2()) / 2,
                            page.innerY + 5);

                    page.setContentLength(table.getHeight2() + 8 + richText.getHeight2());
                    // If the combined content scrolls, the text is re-wrapped narrower by the
                    // scroll-bar offset and the table is re-centred. The content length is then
                    // recomputed for the new height.
                    boolean twoColumn = page.canScroll();
                    if (twoColumn) {
                        richText.setSize(page.innerWidth - page.getScrollBarOffset(), canvas.getHeight());
                        richText.setText(notice);
                        richText.setSize(richText.innerWidth, richText.getContentLength());
                        richText.setContentLength(richText.innerHeight);
                        table.setPosition(
                                (canvas.getWidth() - page.getScrollBarOffset() - table.getWidth2())
                                / 2, page.innerY + 5);
                        page.setContentLength(table.getHeight2() + 8 + richText.getHeight2());
                    }

                    page.addChild(table);
                    page.addChild(richText);

                    Widget activeWidget = AppController.getTopScreen();
                    // Pressing back on the new page returns to whatever the previous top screen's
                    // back component was.
                    page.setBackComponent(activeWidget.getBackComponent());

                    ScreenHost.setScreen(page);
                } else {
                    ScreenHost.setScreen(AppController.getTopScreen().getBackComponent());
                    DialogPanel.showMessage("");
                }
                break;
            }

            case 0x640106: {
                reader.skip(4);
                reader.readUnsignedByte();
                String body = reader.readString();
                String postUrl = reader.readString();

                // String.getBytes() without an argument encodes the body in the platform's default
                // charset before it is posted.
                byte bodyBytes[] = body.getBytes();
                SmsPurchase httpReq = new SmsPurchase();
                httpReq.isPosting = true;
                httpReq.setRequest(postUrl, true, bodyBytes);
                httpReq.start2();
                int pageIndex = 3;
                // Whatever the request's outcome, recharge page 3 opens right after the request
                // starts.
                RechargeScreen.openPage(pageIndex);
                break;
            }
            default:
                break;
        }

    }

    // 處理購買結果，失敗時回傳要顯示的訊息
    public static String handleBuyResult(ByteReader reader) {
        // One int and 8 bytes are discarded, then the result byte is read. After 4 more skipped
        // bytes comes the balance, which is stored in slot 0x15 whatever the result.
        reader.readInt();
        reader.skip(8);
        int result = reader.readUnsignedByte();
        reader.skip(4);
        int balance = reader.readInt();

        AppController.settings.setInt(0x15, balance);

        String shopStr = null;
        // Result 1 runs the shop action and returns null. Result 0xb returns the sold-out message,
        // and any other code not listed returns null.
        if (result == 1) {

            AppController.handleShopAction(0, null);
        } else if (result == 0xb) {
            shopStr = "物品不存在或者已經售馨，道具購買失敗。";
        } else if (result == -1) {
            shopStr = "";
        }

        return shopStr;
    }

    public static void sendCredentials(String first, String second) {
        ByteWriter writer = new ByteWriter();
        // The header is empty, so the packet starts directly with the first string. In
        // addressText, the first three bytes of that string's encoding stand in for the header.
        writer.writeBytes(new byte[]{});
        writer.writeString(first);
        writer.writeString(second);
        // After the two strings come the user SP value and StartupScreen.bonusFlag, each as an
        // int.
        writer.writeInt(AppController.getUserSp());
        writer.writeInt(StartupScreen.bonusFlag);
        PacketHandler.sendPacket(writer.toByteArray());
    }

}
