/*
 * Holds one page of catalog entries as parallel arrays and turns an entry into display text. The
 * caller sets type and count first, then calls readFrom, which sizes every array to count and
 * fills them from a ByteReader. describe(index, detailed) reads those arrays and uses type to
 * choose which lines to show. Two private lookups turn a tribe type or a validity unit code into a
 * label.
 */
package unnamed;

public class ItemCatalog
{
    // ==== 基本字段 ====
    public int     type;           // 道具类型
    public int     count;          // 条目数量

    public boolean enabled      = false;
    public boolean selected     = false;

    // ==== 条目数据 ====
    public int[]        ids;
    /**
     * Like ids, every array here is null until readFrom runs and then has length count; entry i of
     * each array describes the same item.
     */
    public boolean[]    locked;
    public boolean[]    isNew;
    public boolean[]    isGift;
    public int[]        prices;         // 价格
    public int[]        vipPrices;      // 金VIP价格
    public String[]     codes;
    public String[]     names;          // 名称
    public String[]     themes;         // 主题
    public int[]        validity;       // 有效期数值
    public int[]        validityUnits;  // 单位 1=次 2=天 3=月 4=小时
    public String[]     descriptions;   // 描述
    public String[]     extraDescriptions;
    public int[]        levels;

    public int     itemCount;


    /**
     * count must be set before this call because it sizes all fourteen arrays. A count of 0 leaves
     * them empty, and a negative count throws NegativeArraySizeException. Each call replaces the
     * arrays rather than appending to them.
     */
    public void readFrom(ByteReader src)
    {
        // 分配数组空间
        ids = new int[count];
        locked = new boolean[count];
        isNew = new boolean[count];
        isGift = new boolean[count];
        prices = new int[count];
        vipPrices = new int[count];
        codes = new String[count];
        names = new String[count];
        themes = new String[count];
        validity = new int[count];
        validityUnits = new int[count];
        descriptions = new String[count];
        extraDescriptions = new String[count];
        levels = new int[count];

        // 填入数据
        for (int i = 0; i < count; i++)
        {
            // Fields are read per entry in this fixed order, one record after another, so changing
            // any read shifts every later field. Unsigned reads limit ids, prices and levels to
            // 0..65535 and validity to 0..255.
            ids[i] = src.readUnsignedShort();
            locked[i] = src.readBoolean();
            isNew[i] = src.readBoolean();
            isGift[i] = src.readBoolean();
            prices[i] = src.readUnsignedShort();
            vipPrices[i] = src.readUnsignedShort();
            codes[i] = src.readString();
            names[i] = src.readString();
            themes[i] = src.readString();
            validity[i] = src.readUnsignedByte();
            validityUnits[i] = src.readInt();
            descriptions[i] = src.readString();
            extraDescriptions[i] = src.readString();
            levels[i] = src.readUnsignedShort();
        }
    }

    // ==========================================
    // 生成道具描述
    // ==========================================
    public String describe(int index, boolean detailed)
    {
        // index must lie in 0..count-1 or the array reads throw. For types 1 to 3, with validity
        // 30 and unit code 2, the third line reads 有效期：30天.
        final StringBuffer buf = new StringBuffer(64);

        // A type that matches no case appends nothing, so the method returns an empty string.
        switch (type)
        {
        case 1 :
        case 2 :
        case 3 :
            buf.append("名称：").append(names[index]).append("\n");
            buf.append("主题：").append(themes[index]).append("\n");
            buf.append("有效期：").append(validity[index]).append(getValidityUnit(validityUnits[index])).append("\n");
            buf.append("金VIP价格：").append(vipPrices[index]);
            if (detailed)
                buf.append("\n").append(descriptions[index]);
            break;

        case 4 :
            buf.append("名称：").append(names[index]).append("\n");
            buf.append("主题：").append(themes[index]).append("\n");
            buf.append("金VIP价格：").append(vipPrices[index]);
            if (detailed)
                buf.append("\n").append(descriptions[index]);
            break;

        // 族群类
        case 11 :
        case 12 :
        case 13 :
        case 14 :
        case 15 :
        case 16 :
            buf.append("名称：").append(names[index]).append("\n");
            buf.append("族群：").append(getTribeName(type)).append("\n");
            buf.append("金VIP价格：").append(vipPrices[index]);
            if (detailed)
                buf.append("\n").append(descriptions[index]);
            break;

        // These types lead with the description and add the normal and VIP prices only when
        // detailed is true; the other groups add the description only in that case.
        case 17 :
        case 18 :
        case 21 :
        case 22 :
        case 23 :
            buf.append(descriptions[index]);
            if (detailed)
            {
                buf.append("\n").append("价格：").append(prices[index]);
                buf.append("\n").append("金VIP价格：").append(vipPrices[index]);
            }
            break;
        }

        return buf.toString();
    }

    // ==========================================
    // 工具映射
    // ==========================================
    private String getTribeName(int type)
    {
        // Types 11 to 16 each get their own label; any other value falls back to the label for 11.
        switch (type)
        {
        case 11 :
            return "蛙族";
        case 12 :
            return "点点族";
        case 13 :
            return "奇奇族";
        case 14 :
            return "步步族";
        case 15 :
            return "乌米族";
        case 16 :
            return "奥立安族";
        default :
            return "蛙族";
        }
    }

    /**
     * Any unit code outside 1 to 4, including 0, is shown as days.
     */
    private String getValidityUnit(int unit)
    {
        switch (unit)
        {
        case 1 :
            return "次";
        case 2 :
            return "天";
        case 3 :
            return "月";
        case 4 :
            return "小时";
        default :
            return "天";
        }
    }
}
