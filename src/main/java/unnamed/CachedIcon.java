/*
 * Draws icons from a shared, size-bounded image cache and asks the server for any it lacks. Draw
 * calls build a key of the form type-id and look it up. On a miss they store an empty-string
 * marker and send a request, and while that marker stays, later misses for the same key send
 * nothing. Images arrive in batches through loadBatch, which decodes each entry and stores it with
 * a timestamp through putCache. Before each new request, evictOldest drops the loaded images with
 * the earliest stamps until fewer than ten entries remain or only markers are left.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CachedIcon extends AnimatedImage
{
    public boolean selected;
    /**
     * Fallback drawn by paintContent while the cached icon has not arrived; it is created blank at
     * 30 by 30 the first time it is needed.
     */
    public Image image;
    // Maps "type-key" to a loaded AnimatedImage, or to "" while a request is pending.
    public static Hashtable cache = new Hashtable(10);
    private int type;
    private int iconId;
    public int spacing;

    /**
     * Bounds start at the origin; the stored id and type are what paintContent hands to drawCached
     * on every paint.
     */
    public CachedIcon(int id, int type, int width, int height)
    {
        iconId = 0;
        image = null;
        spacing = 3;
        iconId = id;
        this.type = type;
        setBounds(0, 0, width, height);
    }

    public CachedIcon(int id, int type)
    {
        this(id, type, 30, 30);
    }

    public CachedIcon()
    {
        iconId = 0;
        image = null;
        spacing = 3;
    }

    public void setImage(Image image)
    {
        this.image = image;
        // Bounds follow the image's own size, so the image must not be null; setImageSized keeps a
        // size chosen by the caller instead.
        setBounds(0, 0, image.getWidth(), image.getHeight());
    }

    public void setImageSized(Image image, int width, int height)
    {
        this.image = image;
        setBounds(0, 0, width, height);
    }

    public void paintContent(Graphics g)
    {
        // The base content is painted first, then the icon over it at the top-left corner (anchor
        // 20 is Graphics.TOP | Graphics.LEFT).
        super.paintContent(g);
        // A false result means the icon is not loaded and a request has been issued, so the
        // fallback image stands in until a later paint finds it.
        if(!drawCached(g, iconId, type, 0, 0, 20))
        {
            if(image == null)
                image = Image.createImage(30, 30);
            g.drawImage(image, 0, 0, 20);
        }
    }

    public static boolean drawCached(Graphics g, int item_key, int iconid, int x, int y, int anchor)
    {
        // Always uses cache type 3 and colour drawing.
        return drawCachedEx(g, item_key, iconid, x, y, anchor, 3, false);
    }

    public static boolean drawCachedEx(Graphics g, int item_key, int iconid, int x, int y, int anchor, int type, boolean GrayScale)
    {
        // Only the id goes into the name; getCached adds the type prefix, so id 42 with type 3
        // looks up "3-42".
        String key = (new StringBuffer())
            .append(iconid)
            .append("")
            .toString();
        AnimatedImage animatedImage = getCached(key, type);
        if(animatedImage == null)
        {
            // A pending "" marker also counts as a miss here; requestIcon itself skips keys that
            // are already present, so no duplicate request is sent.
            requestIcon(item_key, iconid, type);
            return false;
        }
        if(GrayScale)
            UiUtil.drawGrayImage(animatedImage.getImage(), x, y, g);
        else
            g.drawImage(animatedImage.getImage(), x, y, anchor);
        return true;
    }

    public static AnimatedImage getCached(String key, int type)
    {
        key = (new StringBuffer())
            .append(type)
            .append("-")
            .append(key)
            .toString();
        Object obj = cache.get(key);
        // A pending request is stored as a String, so the instanceof test makes it read as a miss
        // rather than failing a cast.
        if(obj != null && (obj instanceof AnimatedImage))
            return (AnimatedImage)obj;
        else
            return null;
    }

    public static void loadBatch(int item_key, ByteReader pkt)
    {
        // Packet layout: a key-kind byte and an entry count, then for each entry an int id, one
        // byte, the image bytes and another int; after four skipped bytes come the cache type and
        // one string per entry.
        int keyKind = pkt.readUnsignedByte();
        int count = pkt.readUnsignedShort();
        int id[] = new int[count];
        int kl[] = new int[count];
        byte data[][] = new byte[count][];
        int x[] = new int[count];
        for(int i = 0; i < count; i++)
        {
            id[i] = pkt.readInt();
            kl[i] = pkt.readUnsignedByte();
            data[i] = pkt.readLengthPrefixedBytes();
            x[i] = pkt.readInt();
        }

        pkt.skip(4);
        int type = pkt.readUnsignedByte();
        for(int i1 = 0; i1 < count; i1++)
        {
            // The string is read even for entries without image data, so the reader stays aligned
            // for the next entry.
            String userName = pkt.readString();
            String key = (new StringBuffer())
                .append(id[i1])
                .append("")
                .toString();
            // With key kind 9 the entry is keyed by its string instead of its numeric id, so type
            // 3 with string "abc" gives "3-abc".
            if(keyKind == 9)
                key = userName;
            key = (new StringBuffer())
                .append(type)
                .append("-")
                .append(key)
                .toString();
            if(data[i1] == null)
                continue;
            Image image = Image.createImage(data[i1], 0, data[i1].length);
            // Storing the image replaces any "" marker and ends the pending state. putCache does
            // not evict, so a batch can push the table past ten entries until the next request.
            putCache(key, image);
        }

    }

    public static void putCache(String key, Image image)
    {
        // The load time goes into slot 1 of the wrapper, and evictOldest removes the smallest
        // stamp first; within this file only putCache writes that slot.
        long now = System.currentTimeMillis();
        AnimatedImage animatedImage = new AnimatedImage(image);
        animatedImage.setLong(1, now);
        cache.put(key, animatedImage);
    }

    public static void requestIcon(int item_key, int iconid, int type)
    {
        requestIconFromServer(item_key, iconid, "0", 0, 0, type);
    }

    public static void requestIconFromServer(int item_key, int iconid, String iconx, int icony, int usertype, int type)
    {
        // Non-positive ids, and any request made while logged out, return before a marker is
        // stored, so a later call can still send the request.
        if(iconid <= 0)
            return;
        if(!AppController.loggedIn)
            return;
        String key = (new StringBuffer())
            .append(iconid)
            .append("")
            .toString();
        // With item_key 9 the name joins icony, usertype and iconid, so 0, 0 and 42 with type 3
        // give "3-0|0|42".
        if(item_key == 9)
            key = (new StringBuffer())
                .append(icony)
                .append("|")
                .append(usertype)
                .append("|")
                .append(iconid)
                .toString();
        key = (new StringBuffer())
            .append(type)
            .append("-")
            .append(key)
            .toString();
        // Any existing entry, loaded or pending, suppresses the request. Room is made before the
        // marker is added, which keeps the table within ten entries.
        if(cache.get(key) == null)
        {
            evictOldest();
            cache.put(key, "");
            PacketHandler.sendRecord(item_key, type, iconid, iconx, icony, usertype);
        }
    }

    public static void evictOldest()
    {
        // Each pass removes at most one entry, and the loop repeats until fewer than ten remain.
        while(cache.size() >= 10)
        {
            long now = System.currentTimeMillis();
            String offName = null;
            for(Enumeration keys = cache.keys(); keys.hasMoreElements();)
            {
                String key = (String)keys.nextElement();
                // Keys without a dash can never be chosen for removal.
                int index = key.indexOf("-");
                if(index != -1)
                {
                    int type = Integer.parseInt(key.substring(0, index));
                    String name = key.substring(index + 1);
                    // Only loaded images are candidates, because pending markers fail getCached
                    // and stay. For example, stamps 100 and 50 plus one marker lead to removal of
                    // the entry stamped 50.
                    AnimatedImage animatedImage = getCached(name, type);
                    if(animatedImage != null)
                    {
                        long lastUsed = animatedImage.getLong(1);
                        // now starts at the current time and drops to each smaller stamp found, so
                        // the scan ends holding the earliest one. An entry stamped in the current
                        // millisecond is never picked.
                        if(lastUsed < now)
                        {
                            offName = (new StringBuffer())
                                .append(type)
                                .append("-")
                                .append(name)
                                .toString();
                            now = lastUsed;
                        }
                    }
                }
            }

            // When only markers or dash-less keys remain, nothing can be removed, so the loop
            // stops instead of spinning.
            if(offName == null)
                break;
            cache.remove(offName);
        }

    }
}
