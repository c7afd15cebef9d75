package unnamed;

/**
 * Holds one category of shop items as parallel arrays, one slot per item, filled from a packet by
 * readFrom and turned into display text by getDescription. count must be set before readFrom,
 * since it sizes every array and bounds the loop; category, which selects the text layout, is also
 * set from outside.
 */
public class ItemTable {
   public int category;
   public int count;
   public boolean isLimited;
   public boolean isVisible;
   public int[] ids;
   public boolean[] isUsable;
   public boolean[] isEquipped;
   public boolean[] isGift;
   public int[] prices;
   public int[] vipPrices;
   public String[] codes;
   public String[] names;
   public String[] themes;
   public int[] validity;
   public int[] validityUnits;
   public String[] descriptions;
   public String[] extras;
   public int[] sortOrders;
   public int version;

   /**
    * Each record is read in fixed order: int id, three booleans, int price, int VIP price, three
    * strings, unsigned short validity, unsigned byte unit, two strings, int sort order. A count of
    * 0 yields empty arrays and reads nothing.
    */
   public void readFrom(ByteReader reader) {
      this.ids = new int[this.count];
      this.isUsable = new boolean[this.count];
      this.isGift = new boolean[this.count];
      this.isEquipped = new boolean[this.count];
      this.prices = new int[this.count];
      this.vipPrices = new int[this.count];
      this.codes = new String[this.count];
      this.names = new String[this.count];
      this.themes = new String[this.count];
      this.validity = new int[this.count];
      this.validityUnits = new int[this.count];
      this.descriptions = new String[this.count];
      this.extras = new String[this.count];
      this.sortOrders = new int[this.count];

      for (int i = 0; i < this.count; ++i) {
         this.ids[i] = reader.readInt();
         this.isUsable[i] = reader.readBoolean();
         // The wire order puts the gift flag before the equipped flag, unlike the order of the
         // field declarations.
         this.isGift[i] = reader.readBoolean();
         this.isEquipped[i] = reader.readBoolean();
         this.prices[i] = reader.readInt();
         this.vipPrices[i] = reader.readInt();
         this.codes[i] = reader.readString();
         this.names[i] = reader.readString();
         this.themes[i] = reader.readString();
         this.validity[i] = reader.readUnsignedShort();
         this.validityUnits[i] = reader.readUnsignedByte();
         this.descriptions[i] = reader.readString();
         this.extras[i] = reader.readString();
         this.sortOrders[i] = reader.readInt();
      }
   }

   /**
    * index must be below count. Categories 1 to 3 list name, theme, validity with its unit and VIP
    * price; 4 omits validity; 11 to 16 show a tribe label for category minus 10, so 13 uses
    * tribeName(3); 17, 18 and 21 to 23 start with the description. Any other category returns an
    * empty string, and null strings from readString are appended as "null".
    */
   public String getDescription(int index, boolean fullInfo) {
      StringBuffer sb = new StringBuffer(64);

      switch (this.category) {
         case 1:
         case 2:
         case 3:
            sb.append("\u540d\u79f0\uff1a").append(this.names[index]).append("\n");
            sb.append("\u4e3b\u9898\uff1a").append(this.themes[index]).append("\n");
            sb.append("\u6709\u6548\u671f\uff1a").append(this.validity[index]).append(this.unitName(this.validityUnits[index])).append("\n");
            sb.append("\u91d1VIP\u4ef7\u683c\uff1a").append(this.vipPrices[index]);
            if (fullInfo) {
               sb.append("\n").append(this.descriptions[index]);
            }
            break;

         case 4:
            sb.append("\u540d\u79f0\uff1a").append(this.names[index]).append("\n");
            sb.append("\u4e3b\u9898\uff1a").append(this.themes[index]).append("\n");
            sb.append("\u91d1VIP\u4ef7\u683c\uff1a").append(this.vipPrices[index]);
            if (fullInfo) {
               sb.append("\n").append(this.descriptions[index]);
            }
            break;

         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            sb.append("\u540d\u79f0\uff1a").append(this.names[index]).append("\n");
            sb.append("\u65cf\u7fa4\uff1a").append(this.tribeName(this.category - 10)).append("\n");
            sb.append("\u91d1VIP\u4ef7\u683c\uff1a").append(this.vipPrices[index]);
            if (fullInfo) {
               sb.append("\n").append(this.descriptions[index]);
            }
            break;

         case 17:
         case 18:
         case 21:
         case 22:
         case 23:
            sb.append(this.descriptions[index]);
            if (fullInfo) {
               sb.append("\n").append("\u4ef7\u683c\uff1a").append(this.prices[index]);
               sb.append("\n").append("\u91d1VIP\u4ef7\u683c\uff1a").append(this.vipPrices[index]);
            }
      }

      return sb.toString();
   }

   /**
    * Values 1 to 6 map to distinct labels; any other value falls back to the label for 1.
    */
   private String tribeName(int category) {
      switch (category) {
         case 1: return "\u86d9\u65cf";
         case 2: return "\u70b9\u70b9\u65cf";
         case 3: return "\u5947\u5947\u65cf";
         case 4: return "\u6b65\u6b65\u65cf";
         case 5: return "\u4e4c\u7c73\u65cf";
         case 6: return "\u5965\u7acb\u5b89\u65cf";
         default: return "\u86d9\u65cf";
      }
   }

   /**
    * Units 1 to 4 map to labels; any other value falls back to the label for 2.
    */
   private String unitName(int unit) {
      switch (unit) {
         case 1: return "\u6b21";
         case 2: return "\u5929";
         case 3: return "\u6708";
         case 4: return "\u5c0f\u65f6";
         default: return "\u5929";
      }
   }
}
