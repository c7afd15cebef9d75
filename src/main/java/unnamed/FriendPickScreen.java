/*
 * Builds a multi-select list of the player's friends for giving, presenting or asking for the item
 * held by a TradeScreen. open shows a wait dialog, and show sends the friend-list request.
 * readFriendList parses the reply, fills the rows, hides the wait dialog and puts this screen up.
 * handleKey and dispatchCommand enforce the same selection limits, and dispatchCommand turns the
 * chosen rows into ids and names for a TradeForm.
 */
package unnamed;

public class FriendPickScreen extends ChoiceList
{
    private TextButton giftButton;
    private TextButton presentButton;
    private TextButton askButton;
    /**
     * Item being traded; its shopInfo and boxInfo decide the selection limit and the gift form
     * title.
     */
    private final TradeScreen item;

    public FriendPickScreen(Widget widget, int i, TradeScreen _item)
    {
        giftButton = new TextButton(null, "贈 送");
        presentButton = new TextButton(null, "贈 送");
        askButton = new TextButton(null, "索要");
        gradientColors = CommandBar.getBarColors();
        setButtonLabel((AnimatedImage)null, "我的蛙友");
        Object obj = null;
        item = _item;
        TextButton textbutton;
        // Mode picks the left command: 0 gift, 1 present, any other value ask. handleKey and
        // dispatchCommand test leftItem or the pressed button against these.
        if(i == 0)
        {
            textbutton = giftButton;
        } else
        if(i == 1)
        {
            textbutton = presentButton;
        } else
        {
            textbutton = askButton;
        }
        setButtons(textbutton, getBackButton());
        // The screen on top when this is built becomes the back target and is passed on to the
        // TradeForm.
        setBackComponent(AppController.getTopScreen());
    }

    public static FriendPickScreen open(Widget widget, int i, TradeScreen item)
    {
        AppController.showWaitDialog((String)null);
        FriendPickScreen choicelist = new FriendPickScreen(widget, i, item);
        // show displays nothing here; it sends the list request with 1 and 40, and the screen
        // appears only once readFriendList accepts the reply.
        choicelist.show(1, 40);
        return choicelist;
    }

    public boolean readFriendList(ByteReader bytereader)
    {
        // Every record is parsed before the reply is checked, so the reader moves past the whole
        // list even when it is then rewound.
        int cmd = bytereader.readUnsignedByte();
        // Count is an unsigned 16-bit value, so 0 to 65535 rows; zero yields an empty list plus a
        // hint message.
        int count = bytereader.readUnsignedShort();
        int ids[] = new int[count];
        String names[] = new String[count];
        int levels[] = new int[count];
        String ranks[] = new String[count];
        int roomNums[] = new int[count];
        int logoTypes[] = new int[count];
        int positons[] = new int[count];
        int charmValues[] = new int[count];
        int vipStates[] = new int[count];
        int grades[] = new int[count];
        String personStates[] = new String[count];
        String blogs[] = new String[count];
        int groups[] = new int[count];
        for(int i = 0; i < count; i++)
        {
        	ids[i] = bytereader.readInt();
        	names[i] = bytereader.readString();
        	levels[i] = bytereader.readInt();
        	ranks[i] = bytereader.readString();
        	roomNums[i] = bytereader.readUnsignedByte();
        	logoTypes[i] = bytereader.readUnsignedByte();
        	positons[i] = bytereader.readUnsignedByte();
        	charmValues[i] = bytereader.readInt();
        	vipStates[i] = bytereader.readInt();
        	grades[i] = bytereader.readInt();
        	personStates[i] = bytereader.readString();
        	blogs[i] = bytereader.readString();
        	if(blogs[i] == null)
        		blogs[i] = "...";
        	groups[i] = bytereader.readUnsignedByte();
        }

        // A busy game room or a command byte other than 3 rewinds the reader to its mark and
        // returns false, leaving the wait dialog up.
        if(GameRoom.busy || cmd != 3)
        {
            bytereader.resetToMark();
            return false;
        }
        Widget listitem[] = new Widget[count];
        // Extra pixels added to the primary font height for each row.
        int i = 3;
        for(int j = 0; j < count; j++)
        {
            listitem[j] = new Widget();
            int k = shared.getPrimaryHeight() + i;
            listitem[j].setSize(innerWidth, k);
            RichTextLabel richtextlabel = new RichTextLabel(names[j]);
            richtextlabel.setAlign(4);
            richtextlabel.setTextColor(shared.getColor(roomNums[j]));
            richtextlabel.setPosition(0, (listitem[j].getHeight2() - richtextlabel.getHeight2()) / 2);
            RichTextLabel richtextlabel1 = new RichTextLabel((new StringBuffer()).append("(").append(ids[j]).append(")").toString());
            richtextlabel1.textColor = 0;
            // The id label is right-aligned with fixed margins: for innerWidth 200, paddingX 4 and
            // a 40-pixel label, x is 200-6-8-12-40 = 134.
            richtextlabel1.setPosition((innerWidth - 6 - 2 * paddingX - 12 - richtextlabel1.getWidth2()), (listitem[j].getHeight2() - richtextlabel1.getHeight2()) / 2);
            listitem[j].addChild(richtextlabel);
            listitem[j].addChild(richtextlabel1);
            // The friend data is kept in the row's int and object slots; int slot 0 (id) and
            // object slot 0 (name) are what dispatchCommand reads back.
            listitem[j].setInt(0, ids[j]);
            listitem[j].setInt(6, positons[j]);
            listitem[j].setInt(10, charmValues[j]);
            listitem[j].setInt(3, levels[j]);
            listitem[j].setInt(5, roomNums[j]);
            listitem[j].setInt(4, grades[j]);
            listitem[j].setObject(0, names[j]);
        }

        setItems(2, listitem);
        AppController.hideWaitDialog();
        AppController.setScreen(this);
        if(count == 0)
            DialogPanel.showMessage("您還沒有好友，趕緊去找幾個吧！");
        return true;
    }

    public void show(int i, int j)
    {
        // Uses the player id from settings slot 0, and the two arguments pass through as the last
        // values of the request.
        FriendPanel.sendRemove(AppController.settings.getInt(0), 99, 3, i, j);
    }

    public boolean handleKey(int i, int j)
    {
        // Key code 8 toggles the focused row and is always consumed; the checks below undo the
        // toggle when it breaks a limit.
        if(j == 8)
        {
            int i1 = getFocusIndex();
            setSelected(i1, !isSelected(i1));
            int ai[] = getSelectedIndices();
            // Asking allows one friend, a boxed item one recipient, and anything else at most ten.
            // For example, with ten rows chosen, an eleventh makes the length 11 and is deselected
            // again.
            if(leftItem == askButton && ai != null && ai.length > 1)
            {
                setSelected(i1, false);
                DialogPanel.showMessage("对不起，每次只能向一个好友索要！");
                return true;
            }
            if(item.boxInfo != null && ai != null && ai.length > 1)
            {
                setSelected(getFocusIndex(), false);
                DialogPanel.showMessage("对不起，一个物品只能向一个好友赠送！");
                return true;
            }
            if(ai != null && ai.length > 10)
            {
                setSelected(i1, false);
                DialogPanel.showMessage("对不起，你选择的好友过多，请重新选择！");
                return true;
            } else
            {
                return true;
            }
        } else
        {
            return super.handleKey(i, j);
        }
    }

    public boolean dispatchCommand(Object obj, Widget widget)
    {
        // The base class gets the first chance to handle the command.
        if(super.dispatchCommand(obj, widget))
            return true;
        int ai[] = getSelectedIndices();
        // Gift, present and ask all need at least one row, which also guarantees ai1[0] exists in
        // the ask branch.
        if((obj == giftButton || obj == presentButton || obj == askButton) && (ai == null || ai.length == 0))
        {
            DialogPanel.showMessage("对不起，你没有选择好友，请选择！");
            return true;
        }
        // These are the same limits as handleKey, checked again at send time; a breach deselects
        // the focused row and sends nothing.
        if(item.boxInfo != null && ai != null && ai.length > 1)
        {
            setSelected(getFocusIndex(), false);
            DialogPanel.showMessage("对不起，一个物品只能向一个好友赠送！");
            return true;
        }
        if(leftItem == askButton && ai != null && ai.length > 1)
        {
            setSelected(getFocusIndex(), false);
            DialogPanel.showMessage("对不起，每次只能向一个好友索要！");
            return true;
        }
        if(ai != null && ai.length > 10)
        {
            setSelected(getFocusIndex(), false);
            DialogPanel.showMessage("对不起，你选择的好友过多，请选择！");
            return true;
        }
        int ai1[] = null;
        String as[] = null;
        // Selected row indices are mapped to the friend ids and names stored by readFriendList.
        if(ai != null)
        {
            ai1 = new int[ai.length];
            as = new String[ai.length];
            for(int i = 0; i < ai.length; i++)
            {
                ai1[i] = getItems()[ai[i]].getInt(0);
                as[i] = (String)getItems()[ai[i]].getObject(0);
            }

        }
        if(obj == giftButton || obj == presentButton)
        {
            String title = null;
            // A shop item with category below 20, or a boxed item of type 1, gets the clothing
            // title and other items the goods title; with neither info set the title stays null.
            if(item.shopInfo != null)
                if(item.shopInfo.category < 20)
                    title = "赠送服饰";
                else
                    title = "赠送物品";
            else
            if(item.boxInfo != null)
                if(item.boxInfo.type == 1)
                    title = "赠送服饰";
                else
                    title = "赠送物品";
            // The last argument is true only for the present button, which is what separates it
            // from gift, since both show the same label.
            new TradeForm(getBackComponent(), item).showGiftForm(title, ai1, as, obj == presentButton);
            return true;
        }
        if(obj == askButton)
        {
            // Ask uses only the first selected friend, and the one-friend limit makes that the
            // only one.
            new TradeForm(getBackComponent(), item).showItemForm("索要", ai1[0], as[0]);
            return true;
        } else
        {
            // Commands other than the three buttons are left unhandled.
            return false;
        }
    }
}
