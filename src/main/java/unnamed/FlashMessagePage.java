/*
 * Stores, trims and shows short broadcast messages kept in the "nflash" record store. Each message
 * is an Object[] of sender, time, text and a numeric type of 2, 3 or 5. parseMessages reads a
 * server batch, appends the kept messages to the stored list, caps each type near 20 using static
 * counters, and saves the list back; type 5 messages also go to the open game room's chat.
 * nextFlashMessage hands out stored messages of one type in rotation using per-type static
 * cursors. The constructor lists the stored type 2 and 3 messages, newest first, and
 * resetFlashState clears the store together with all counters and cursors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FlashMessagePage extends ChoiceList
{
    /**
     * Per-type counts of messages added since the last reset. They are kept only in memory and are
     * never rebuilt from the store.
     */
    private static byte type2Count = 0;
    private static byte type3Count = 0;
    private static byte type5Count = 0;
    /**
     * Per-type cursors: the position just after the last message returned for that type, used as
     * the search start on the next call.
     */
    private static int type2Index = 0;
    private static int type3Index = 0;
    private static int type5Index = 0;
    
    /**
     * Version read from the last parsed batch; 5 until a batch sets it.
     */
    public static int version = 5; // default
    public static int defaultType = 2;
    
    public FlashMessagePage()
    {
        gradientColors = getBarColors();
        
        Vector messages = loadFlashMessages();
        // Leaves room for the scroll bar, padding on both sides and 3 more pixels; each item is
        // later sized 3 wider than this.
        int width = this.width - getScrollBarWidth() - (2 * paddingX) - 3;
        Vector items = new Vector();
        // Walks backwards so the most recently stored messages come first; type 5 entries are left
        // out of the page.
        for (int i = messages.size() - 1; i >= 0; i--)
        {
            Object[] values = (Object[])messages.elementAt(i);
            String from = (String)values[0];
            String time = (String)values[1];
            String message = (String)values[2];
            int type = ((Integer)values[3]).intValue();
            if (type == 5)
                continue;
            
            TextField2 textField = null;
            String fromLabel;
            // Type 2 labels show the sender and a content heading; every other shown type also
            // gets a time line.
            if (type == 2)
            {
                fromLabel = new StringBuffer(128)
                    .append("發佈者：")
                    .append(from)
                    .append("\n")
                    .append("內容：")
                    .toString();
            }
            else
            {
                fromLabel = new StringBuffer(128)
                    .append("發佈者：")
                    .append(from)
                    .append("\n")
                    .append("時間：")
                    .append(time)
                    .append("\n")
                    .append("內容：")
                    .toString();
            }
            RichTextLabel fromText = new RichTextLabel();
            fromText.setAlign(Graphics.LEFT);
            fromText.layout(fromLabel, width, false);
            textField = new TextField2();
            textField.setPadding(0, 0);
            textField.setFocused(false);
            textField.selectable = false;
            textField.gradientColors = null;
            textField.setBackgroundColor(-1);
            textField.setTextColor(0);
            // First sized to the page height so the text wraps at the full width, then shrunk to
            // the wrapped height plus 2.
            textField.setSize(width, this.height);
            textField.setTextWrapped(message, true);
            textField.setSize(textField.getWidth2(), textField.getHeight() + 2);
            fromText.setPosition(0, 0);
            // Places the text under the label, pulled up by the field's vertical padding and the
            // label padding so the two sit flush.
            textField.setPosition(0, fromText.getHeight2() - textField.paddingY - fromText.padding);
            
            Widget item = new Widget();
            item.setTextColor(0);
            item.addChild(fromText);
            item.addChild(textField);
            item.setSize(width + 3, fromText.getHeight2() + textField.getHeight2());
            items.addElement(item);
        }
        Widget[] itemArray = new Widget[items.size()];
        items.copyInto(itemArray);
        setItems(0, itemArray);

        setButtons(null, getBackButton());
        setButtonLabel(null, "蛙蛙閃報");
        // Scroll state is refreshed after the items are set, and focus index -1 leaves no item
        // focused.
        onScrollChanged();
        setFocusIndex(-1);
    }
    
    public boolean dispatchCommand(Object action, Widget source)
    {
        if (super.dispatchCommand(action, source)) return true;
        
        return false;
    }
    
    /**
     * Deletes the stored messages and zeroes all counters and cursors, so the next parse and
     * rotation start from an empty list.
     */
    public static void resetFlashState()
    {
        UiUtil.deleteStore("nflash");
        type2Count = 0;
        type3Count = 0;
        type5Count = 0;
        type2Index = 0;
        type3Index = 0;
        type5Index = 0;
    }

    /**
     * Batch layout: an int version and an unsigned short count, then for each message an int id, a
     * type byte, an int duration, three strings (sender, time, text) and a state byte. Ids and
     * durations are read only to move past them. An exception drops the batch without saving,
     * although the version may already be updated.
     */
    public static void parseMessages(ByteReader in)
    {
        try
        {
            Vector inQueue = loadFlashMessages();
            int msgVersion = in.readInt();
            int count = in.readUnsignedShort();
            FlashMessagePage.version = msgVersion;
            int[] ids = new int[count];
            int[] durations = new int[count];
            int[] types = new int[count];
            String[] froms = new String[count];
            String[] times = new String[count];
            String[] messages = new String[count];
            int[] states = new int[count];
            for (int i = 0; i < count; i++)
            {
                ids[i] = in.readInt();
                types[i] = in.readUnsignedByte();
                durations[i] = in.readInt();
                froms[i] = in.readString();
                times[i] = in.readString();
                messages[i] = in.readString();
                states[i] = in.readUnsignedByte();
                // A missing time becomes "" so stored records and page labels get a string.
                times[i] = (times[i] == null) ? "" : times[i];
            }
            
            GameRoom gameRoom = AppController.findGameScreen(AppController.getTopScreen());
            // Kept messages are appended in reverse batch order, so the last one in the batch is
            // stored first.
            for (int i = count - 1; i >= 0; i--)
            {
                // Only messages in state 0 or 2 are stored; any other state is skipped.
                if (states[i] != 0 && states[i] != 2)
                    continue;
                    
                inQueue.addElement(new Object[]{
                    froms[i], 
                    times[i],
                    messages[i], 
                    new Integer(types[i])
                });
                int[] nextIndex = new int[]{-1};
                if (types[i] == 2)
                {
                    type2Count++;
                    // Past 20, one stored message of this type is removed. nextIndexOfType returns
                    // position plus one, so the decrement gives the index of the earliest one. For
                    // example, with the oldest type 2 message at 0 the call returns 1, 1 − 1 = 0,
                    // and element 0 is dropped.
                    if (type2Count > 20) // queue up to 20 messages
                    {
                        nextIndex[0] = nextIndexOfType(inQueue, 2);
                        if (nextIndex[0] == -1)
                            continue;
                        nextIndex[0]--;
                        if (nextIndex[0] >= inQueue.size())
                            nextIndex[0] = inQueue.size() - 1;
                        inQueue.removeElementAt(nextIndex[0]);
                        type2Count--;
                    }
                }
                else if (types[i] == 3)
                {
                    type3Count++;
                    if (type3Count > 20) // queue up to 20 messages
                    {
                        nextIndex[0] = nextIndexOfType(inQueue, 3);
                        if (nextIndex[0] == -1)
                            continue;
                        nextIndex[0]--;
                        if (nextIndex[0] >= inQueue.size())
                            nextIndex[0] = inQueue.size() - 1;
                        inQueue.removeElementAt(nextIndex[0]);
                        type3Count--;
                    }
                }
                else if (types[i] == 5)
                {
                    // Type 5 messages also go to the chat of the game room found from the top
                    // screen, when there is one, and are then stored and capped like the others.
                    if (gameRoom != null)
                        gameRoom.onChatMessage(0, 0, 100, messages[i], null, 0);
                    type5Count++;
                    if (type5Count > 20) // queue up to 20 messages
                    {
                        nextIndex[0] = nextIndexOfType(inQueue, 5);
                        if (nextIndex[0] == -1 )
                            continue;
                        nextIndex[0]--;
                        if (nextIndex[0] >= inQueue.size())
                            nextIndex[0] = inQueue.size() - 1;
                        inQueue.removeElementAt(nextIndex[0]);
                        type5Count--;
                    }
                    
                }
            }
            // Saved even when nothing was added; saveFlashMessages writes nothing for an empty
            // list.
            saveFlashMessages(inQueue);
        }
        catch (Exception e) { }
    }

    /**
     * Returns one more than the index of the first message of the type, so a match at index 3
     * gives 4; returns -1 when none match, and never returns 0.
     */
    private static int nextIndexOfType(Vector messages, int type)
    {
        for (int i = 0; i < messages.size(); i++)
        {
            if (((Integer)((Object[])messages.elementAt(i))[3]).intValue() == type)
                return i + 1;
        }
        return -1;
    }

    public static String nextFlashMessageOne(int type)
    {
        return nextFlashMessage(type, 1);
    }

    /**
     * Type 0 is treated as 2, and types other than 2, 3 and 5 throw IllegalArgumentException. The
     * type's cursor advances only when a matching message was found. The result is "" rather than
     * null when nothing is stored.
     */
    public static String nextFlashMessage(int type, int amount)
    {        
        if (type == 0)
            type = 2;
        int nextIndex = -1;
        int[] nextIndexes = new int[]{-1};
        String message = null;
        int index = 0;
        if (type == 2)
            index = type2Index;
        else if (type == 3)
            index = type3Index;
        else if (type == 5)
            index = type5Index;
        else
        {
            throw new IllegalArgumentException("nextFlashMessage error type!");
        }
        message = collectFlashMessages(type, index, nextIndexes, amount);
        nextIndex = nextIndexes[0];
        if (nextIndex != -1)
        {
            if (type == 2)
                type2Index = nextIndex;
            else if (type == 3)
                type3Index = nextIndex;
            else if (type == 5)
                type5Index = nextIndex;
        }
        
        message = (message == null) ? "" : message;
        return message;
    }
    
    /**
     * Collect up to amount flash messages filtered by type. Set nextIndex to future entry
     * point for next call with same type.
     */
    public static String collectFlashMessages(int type, int startIndex, int[] nextIndex, int amount)
    {
        Vector messages = loadFlashMessages();
        // An empty store returns null and leaves nextIndex untouched.
        if (messages.size() == 0)
            return null;
        
        StringBuffer buffer = new StringBuffer(256);
        // The loop body runs at most size times, e.g. 3 times for 3 messages, so each entry is
        // visited at most once, wrapping past the end to 0. It stops early once amount reaches 0.
        int count = messages.size();
        do
        {
            // Wraps to 0 when the cursor is at or past the end, which also covers a cursor left
            // over from a longer list.
            if (startIndex >= messages.size())
                startIndex = 0;
            Object[] values = (Object[])messages.elementAt(startIndex++);
            String from = (String)values[0];
            String time = (String)values[1];
            String message = (String)values[2];
            if (type == ((Integer)values[3]).intValue())
            {
                // Updated after every match, so after the loop it points just past the last
                // message returned.
                if (nextIndex != null && nextIndex.length > 0)
                    nextIndex[0] = startIndex;
                if (amount > 0)
                {
                    // Type 2 gives "［sender］：text", type 3 adds "［time］" after the text, and type
                    // 5 gives the text alone.
                    if (type == 2)
                    {
                        buffer.append("［");
                        buffer.append(from).append("］：");
                        buffer.append(message);
                    }
                    else if (type == 3)
                    {
                        buffer.append("［");
                        buffer.append(from).append("］：");
                        buffer.append(message);
                        buffer.append("［");
                        buffer.append(time).append("］");
                    }
                    else
                    {
                        buffer.append(message);
                    }
                    amount--;
                    // A newline follows a message only while more are still wanted, so a run with
                    // fewer matches than requested ends with a newline.
                    if (amount > 0)
                        buffer.append("\n");
                }
            }
        } while (--count > 0 && amount != 0);

        return buffer.toString();
    }

    public static void saveFlashMessages(Vector messages)
    {
        // Stored layout: a short count, then for each message sender, time and text strings and a
        // type byte. Ids, durations and states from the server are not kept.
        ByteWriter buffer = new ByteWriter(256);
        int size = messages.size();
        buffer.writeShort(size);
        for (int i = 0; i < size; i++)
        {
            Object[] values = (Object[])messages.elementAt(i);
            String from = (String)values[0];
            String time = (String)values[1];
            String message = (String)values[2];
            int type = ((Integer)values[3]).intValue();
            buffer.writeString(from);
            buffer.writeString(time);
            buffer.writeString(message);
            buffer.writeByte(type);
        }
        // An empty list writes nothing and keeps the old record. Otherwise the store is deleted
        // first so it holds one record, the only one loadFlashMessages reads.
        if (size > 0)
        {
            UiUtil.deleteStore("nflash");
            byte[] record = buffer.toByteArray();
            UiUtil.saveRecord("nflash", record, 0, record.length);
        }
    }
    
    /**
     * Replaces the stored list with two fixed type 2 notices from one fixed sender with a null
     * time; counters and cursors are unchanged.
     */
    public static void seedDefaultMessages()
    {
        Vector defaultMessages = new Vector();
        String[] defaults = new String[]{
            "官方及客服小晴永遠不會要求玩家提供登入密碼！凡以官方名義索要密碼都屬詐騙！請蛙友提高警惕並積極舉報！",
            "蛙蛙全港頂尖手遊社區，玩Online game識天下朋友，引爆手機交友新潮流！",
        };
        int length = defaults.length;
        for (int i = 0; i < length; i++)
        {
            defaultMessages.addElement(new Object[]{"蛙蛙樂園", null, defaults[i], new Integer(2)});
        }
        FlashMessagePage.saveFlashMessages(defaultMessages);
    }

    /**
     * Reads only the first record; a missing or empty store gives an empty Vector. Each element is
     * Object[]{sender, time, text, Integer type}.
     */
    public static Vector loadFlashMessages()
    {
        byte[][] records = UiUtil.loadRecords("nflash");
        Vector messages = new Vector();
        if (records != null && records.length > 0)
        {
            ByteReader in = new ByteReader(records[0]);
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++)
            {
                String from = in.readString();
                String time = in.readString();
                String message = in.readString();
                int type = in.readUnsignedByte();
                messages.addElement(new Object[]{from, time, message, new Integer(type)});
            }
        }
        return messages;
    }

}
