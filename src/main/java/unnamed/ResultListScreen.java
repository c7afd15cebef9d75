/*
 * Shows a panel of named categories, each a ChoiceList of priced entries that the server sends a
 * page at a time. The first deactivate call shows a wait dialog and requests the category list,
 * and the reply builds one ChoiceList per category. Later calls request the first page of the
 * selected category once, and each page reply fills the matching list. The menu offers a jump
 * field and previous and next paging, and choosing an entry sends a chat packet built from its
 * stored values. Each ChoiceList holds its category id in int slot 0, a loaded flag in slot 1, its
 * starting item index in slot 2 and the page reply's count in slot 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ResultListScreen extends LayoutPanel
{
    /**
     * True until the first deactivate call, which clears it so the category request is sent only
     * once.
     */
    private boolean currentlyShown = true;
    private TextButton btnDetail = new TextButton(null,"");
    private TextButton btnMenu = new TextButton(null,"");
    private RichTextLabel lblShowJump = new RichTextLabel("");
    private RichTextLabel lblNextPage = new RichTextLabel("");
    private RichTextLabel lblPrevPage = new RichTextLabel("");
    /**
     * optionsAddress and adventPort go unchanged into the chat packet; sourceId and replyId
     * replace the /#1 and /#2 placeholders in an entry's text.
     */
    private int optionsAddress;
    private int adventPort;
    private String sourceId;
    private String replyId;

    /**
     * Text shown by the detail dialog; the send branch also compares commands against this same
     * String object.
     */
    public String lblDetail = "";

    public ResultListScreen(int optionsAddress, int adventPort, String sourceId, String replyId)
    {
        gradientColors = getBarColors();
        setButtons(this.btnDetail, this.btnMenu);
        this.optionsAddress = optionsAddress;
        this.adventPort = adventPort;
        this.sourceId = sourceId;
        this.replyId = replyId;
    }

    public void paintContent(Graphics g)
    {
        // Nothing is painted until the category reply has added children.
        if(getChildCount() == 0)
            return;
        super.paintContent(g);
    }

    public boolean dispatchCommand(Object command, Widget sender)
    {
        if(super.dispatchCommand(command, sender))
            return true;
        if(command == btnDetail)
        {
            Widget selectedItem = getSelectedItem();
            // The dialog opens only when the selected category has a focused entry, and the
            // command counts as handled either way.
            if((selectedItem instanceof ChoiceList) && ((ChoiceList)selectedItem).getFocusedChild() != null)
            {
                DialogPanel dialogPanel = new DialogPanel("", this, lblDetail);
                dialogPanel.createTextArea(lblDetail);
                dialogPanel.attachToCurrent();
            }
            return true;
        }
        else if(command == lblDetail)
        {
            Widget selectedItem = getSelectedItem();
            Widget focusedChild = null;
            if(selectedItem instanceof ChoiceList)
                focusedChild = ((ChoiceList)selectedItem).getFocusedChild();
            if(focusedChild instanceof RichTextLabel)
            {
                RichTextLabel richTextLabel = (RichTextLabel)focusedChild;
                // The entry's int slot 0 holds its item id and slot 1 its price, and object slot 0
                // holds the text read from the reward field of the page reply.
                int string = richTextLabel.getInt(1);
                String string1 = (String)richTextLabel.getObject(0);
                // Placeholders are replaced before sending, so "/#1 x" with sourceId "7" becomes
                // "7 x".
                string1 = UiUtil.replaceAll(string1, "/#1", sourceId);
                string1 = UiUtil.replaceAll(string1, "/#2", replyId);
                ChatScreen.encodeChatPacket(0, "撩撩", richTextLabel.getInt(0), string, null, 0, null, optionsAddress, adventPort, 0, string1, 0, "", null);
                // The back link is cleared only after a packet has been sent.
                clearBackComponent();
            }
            return true;
        }
        else if(command == btnMenu)
        {
            PopupMenu popupMenu = new PopupMenu(null, this);
            // The menu is built empty and then given a fixed entry list that ends with the
            // screen's back command.
            popupMenu.setItems(new Widget[] {
                lblShowJump, lblPrevPage, lblNextPage, getBackCommand()
            });
            Widget selectedItem = getSelectedItem();
            if(selectedItem instanceof ChoiceList)
            {
                ChoiceList listPanel = (ChoiceList)selectedItem;
                int currentPage = listPanel.getInt(2);
                int hasMore = listPanel.getInt(3);
                // Previous is enabled only when the stored start is past 1, and next only when
                // slot 3 is positive. Both stay enabled when the selection is not a ChoiceList.
                popupMenu.setItemSelected(lblPrevPage, currentPage > 1);
                popupMenu.setItemSelected(lblNextPage, hasMore > 0);
            }
            // The menu is anchored bottom-right, just above the command bar.
            popupMenu.setPosition(getWidth2() - popupMenu.getWidth2(), getHeight2() - getBarHeight() - popupMenu.getHeight2());
            popupMenu.attachToCurrent();
            return true;
        }
        else if(command == lblShowJump)
        {
            TextField2 textField2 = new TextField2();
            textField2.gradientColors = getBarColors();
            textField2.setBackComponent(this);
            textField2.setButtonLabel(null, "");
            textField2.setButtons(null, textField2.getBackButton());
            // Opens a text field preset with a string from the resource table; its back button
            // returns to this screen.
            textField2.setText(PakReader.loadString(46));
            AppController.setScreen(textField2);
            return true;
        }
        else if(command == lblPrevPage)
        {
            Widget selectedItem = getSelectedItem();
            if(selectedItem instanceof ChoiceList)
            {
                ChoiceList listPanel = (ChoiceList)selectedItem;
                int currentPage = listPanel.getInt(2);
                // Steps back six items from the stored start, and moveCursor clamps anything below
                // 1, so a start of 4 goes to 1.
                moveCursor(listPanel, currentPage - 6, 6);
            }
            return true;
        }
        else if(command == lblNextPage)
        {
            Widget selectedItem = getSelectedItem();
            if(selectedItem instanceof ChoiceList)
            {
                ChoiceList listPanel = (ChoiceList)selectedItem;
                int currentPage = listPanel.getInt(2);
                // Continues after the items now shown, so a start of 7 with 6 items asks for items
                // from 13.
                moveCursor(listPanel, currentPage + listPanel.getItems().length, 6);
            }
            return true;
        }
        return false;
    }

    public void deactivate()
    {
        super.deactivate();
        // Nothing new is requested while a wait dialog is up.
        if(ScreenHost.isWaitDialogShown())
            return;
        if(currentlyShown)
        {
            currentlyShown = false;
            ScreenHost.showWaitDialog((String)null).showBackground = false;
            relayoutItems();
            return;
        }
        Widget selectedItem = getSelectedItem();
        if(!(selectedItem instanceof ChoiceList))
            return;
        ChoiceList listPanel = (ChoiceList)selectedItem;
        // Slot 1 marks a category whose first page was already requested, so it is requested only
        // once.
        if(selectedItem.getInt(1) == 1)
            return;
        selectedItem.setInt(1, 1);
        moveCursor(listPanel, 1, 6);
    }

    public void moveCursor(ChoiceList listPanel, int itemIndex, int count)
    {
        // The index is clamped to 1 and stored in slot 2 before the request goes out, so the
        // paging menu reads the new start while the reply is pending.
        if(itemIndex < 1)
            itemIndex = 1;
        ScreenHost.showWaitDialog((String)null);
        int categoryId = listPanel.getInt(0);
        listPanel.setInt(2, itemIndex);
        sendPage(categoryId, itemIndex, count);
    }

    public void relayoutItems()
    {
        // Six bytes: three header bytes, the short 53 and one byte, which matches the size given
        // to ByteWriter.
        PacketHandler.sendPacket(new ByteWriter(6)
            .writeBytes(new byte[] {0x11, 0x05, 0x01})
            .writeShort(53)
            .writeByte(2)
            .toByteArray());
    }

    public void sendPage(int categoryId, int pageIndex, int pageSize)
    {
        // Fourteen bytes: 3 header bytes, the short 53 (2), the category id (4), one byte, then
        // the page index and page size (2 each).
        PacketHandler.sendPacket(new ByteWriter(14)
            .writeBytes(new byte[] {0x11, 0x05, 0x03})
            .writeShort(53)
            .writeInt(categoryId)
            .writeByte(2)
            .writeShort(pageIndex)
            .writeShort(pageSize)
            .toByteArray());
    }

    public boolean dispatchAction(int actionType, ByteReader reader)
    {
        // Other action codes, and replies whose leading short is not 53, are passed to the parent
        // class.
        switch(actionType)
        {
            default:
                break;

            case 1115394:
                int type68 = reader.readUnsignedShort();
                if(type68 == 53)
                {
                    // The category reply is a count followed by id and name pairs; each pair
                    // becomes a named ChoiceList tagged with its id.
                    int itemCount = reader.readUnsignedShort();
                    for(int j = 0; j < itemCount; j++)
                    {
                        int categoryId = reader.readInt();
                        String categoryName = reader.readString();
                        ChoiceList categoryList = new ChoiceList();
                        categoryList.gradientColors = null;
                        categoryList.setInt(0, categoryId);
                        addItem(categoryName, categoryList);
                    }
                    ScreenHost.hideWaitDialog();
                    return true;
                }
                break;

            case 1115396:
                int recvType = reader.readUnsignedShort();
                if(recvType == 53)
                {
                    int categoryId = reader.readInt();
                    // The page reply carries the category id, one byte kept in slot 3, an entry
                    // count, then per entry an id, a name, the text kept for sending, a
                    // description and a price.
                    int totalPages = reader.readUnsignedByte();
                    int itemCount = reader.readUnsignedShort();
                    RichTextLabel[] labelChildren = new RichTextLabel[itemCount];
                    for(int l = 0; l < itemCount; l++)
                    {
                        int itemId = reader.readInt();
                        String itemName = reader.readString();
                        String reward = reader.readString();
                        String itemDesc = reader.readString();
                        int itemPrice = reader.readInt();
                        labelChildren[l] = new RichTextLabel();
                        labelChildren[l].layout(
                            (new StringBuffer())
                                .append("")
                                .append(itemName)
                                .append(" (")
                                .append(itemPrice)
                                .append("蛙幣)\n撩撩說明: ")
                                .append(itemDesc)
                                .toString(), innerWidth - 6 - 2 * paddingX, true);
                        labelChildren[l].setObject(0, reward);
                        labelChildren[l].setInt(0, itemId);
                        labelChildren[l].setInt(1, itemPrice);
                        labelChildren[l].setAlign(4);
                        ((RichTextLabel)labelChildren[l]).borderColor = -1;
                        labelChildren[l].setSize(width, labelChildren[l].getHeight2());
                    }
                    // The page goes to the first ChoiceList with the same category id. If none
                    // matches, the labels are dropped, but the wait dialog is still hidden.
                    for(int m = 0; m < getChildCount(); m++)
                    {
                        Widget item = getItem(m);
                        if(!(item instanceof ChoiceList))
                            continue;
                        ChoiceList categoryList = (ChoiceList)item;
                        if(categoryList.getInt(0) != categoryId)
                            continue;
                        // The new page replaces the old items instead of being appended to them.
                        categoryList.clearItems();
                        categoryList.setItems(0, labelChildren);
                        categoryList.setInt(3, totalPages);
                        break;
                    }
                    ScreenHost.hideWaitDialog();
                    return true;
                }
                break;
        }
        return super.dispatchAction(actionType, reader);
    }
}
