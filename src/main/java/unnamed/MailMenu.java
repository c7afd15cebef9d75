/*
 * Mailbox menu built as a ChoiceList of icon items whose widget references double as commands:
 * dispatchCommand compares each incoming command by identity with the item fields, then sends a
 * request, opens a screen or builds a submenu. The group-send and clear submenus are rebuilt on
 * every visit and pass selections back here through setNextHandler(this). Server replies reach
 * dispatchAction, which opens a MailListener or passes mailbox counters to the static
 * applyMailStats, whose results the mailbox requests later read.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MailMenu extends ChoiceList {
   /**
    * Group labels indexed 0 and 1, matching the index passed to showGroupSendPrompt.
    */
   private static String[] groupNames = new String[]{"\u6211\u7684\u597d\u53cb", "\u6211\u7684\u6230\u968a"};
   private Widget first;
   private Widget second;
   private Widget third;
   private Widget fourth;
   private Widget fifth;
   private Widget sixth;
   private Widget seventh;
   /**
    * Submenu items stay null until openGroupMenu or openClearMailboxMenu builds them and are
    * replaced on each call, so they refer to the items of the latest submenu.
    */
   private Widget secondGroup;
   private Widget thirdGroup;
   private Widget eighthGroup;
   private Widget sixthGroup;
   private Widget fifteenth;
   private Widget thirdGroup1;
   private Widget fourthGroup;
   private TextButton firstButton;
   private TextButton secondButton;
   /**
    * Filled by applyMailStats from the first byte of each group record; entries 0 and 1 become the
    * first argument of the system and personal mailbox requests, so those items rely on stats
    * having arrived with at least two groups.
    */
   private static int[] unreadCounts;
   /**
    * Static so applyMailStats can rewrite the titles shown by the third and fourth items without
    * holding a menu instance.
    */
   private static final RichTextLabel systemMailTitle = new RichTextLabel("\u7cfb\u7d71\u4fe1\u7bb1");
   private static final RichTextLabel personalMailTitle = new RichTextLabel("\u500b\u4eba\u4fe1\u7bb1");
   private Image iconImage;
   /**
    * Group-send costs for groups 0 and 1, looked up once in the constructor.
    */
   private int[] groupPrices;
   public static boolean mailReady;

   public MailMenu(boolean isLocal) {
      this.gradientColors = getBarColors();
      // Without isLocal only the colours are set: no items, icon image or prices are created.
      if (!isLocal) {
         return;
      }

      this.groupPrices = new int[]{ShopScreen.lookupShopCode(786), ShopScreen.lookupShopCode(787)};
      if (AppController.settings.getInt(5) == 1) {
         for (int i = 0; i < this.groupPrices.length; i++) {
            // Applies 80% when setting 5 is 1; multiplying first keeps precision in integer math,
            // so 125 becomes 1000 / 10 = 100 and 13 becomes 104 / 10 = 10.
            this.groupPrices[i] = this.groupPrices[i] * 8 / 10;
         }
      }

      this.iconImage = UiUtil.createImages(new int[]{59}, "comm.pak")[0];
      // Items span the row between both horizontal paddings, less the scroll bar offset, and take
      // the icon image's height.
      int itemWidth = this.width - 2 * this.paddingX - this.getScrollBarOffset();
      int itemHeight = this.iconImage.getHeight();
      AnimatedImage icon = new AnimatedImage();
      // The icon image is split into 5 frames; setFrameValue chooses the frame each item shows.
      icon.setImageFrames(this.iconImage, 5);
      icon.setFrameValue(2);
      this.first = createIconTextItem(icon, new RichTextLabel("\u7cfb\u7d71\u516c\u544a"), itemWidth, itemHeight);

      AnimatedImage img = new AnimatedImage();
      img.setImageFrames(this.iconImage, 5);
      img.setFrameValue(2);
      this.second = createIconTextItem(img, new RichTextLabel("\u86d9\u86d9\u9583\u5831"), itemWidth, itemHeight);

      AnimatedImage img2 = new AnimatedImage();
      img2.setImageFrames(this.iconImage, 5);
      img2.setFrameValue(2);
      this.third = createIconTextItem(img2, systemMailTitle, itemWidth, itemHeight);

      AnimatedImage img3 = new AnimatedImage();
      img3.setImageFrames(this.iconImage, 5);
      img3.setFrameValue(0);
      this.fourth = createIconTextItem(img3, personalMailTitle, itemWidth, itemHeight);

      AnimatedImage img4 = new AnimatedImage();
      img4.setImageFrames(this.iconImage, 5);
      img4.setFrameValue(0);
      this.fifth = createIconTextItem(img4, new RichTextLabel("\u767c\u9001\u8cc7\u8a0a"), itemWidth, itemHeight);

      AnimatedImage img5 = new AnimatedImage();
      img5.setImageFrames(this.iconImage, 5);
      img5.setFrameValue(0);
      this.sixth = createIconTextItem(img5, new RichTextLabel("\u767c\u4ef6\u7bb1"), itemWidth, itemHeight);

      AnimatedImage img6 = new AnimatedImage();
      img6.setImageFrames(this.iconImage, 5);
      img6.setFrameValue(3);
      this.seventh = createIconTextItem(img6, new RichTextLabel("\u7fa4\u767c\u4fe1\u606f"), itemWidth, itemHeight);

      AnimatedImage img7 = new AnimatedImage();
      img7.setImageFrames(this.iconImage, 5);
      img7.setFrameValue(4);
      this.sixthGroup = createIconTextItem(img7, new RichTextLabel("\u6e05\u7a7a\u4fe1\u7bb1"), itemWidth, itemHeight);

      // Array order is the on-screen order of the items.
      this.setItems(0, new Widget[]{this.first, this.second, this.third, this.fourth, this.fifth, this.sixth, this.seventh, this.sixthGroup});

      this.firstButton = new TextButton(null, "\u78ba\u5b9a");
      this.secondButton = new TextButton(null, "\u8fd4\u56de");
      this.setButtons(this.firstButton, this.secondButton);

      this.setButtonLabel(null, "\u6211\u7684\u4fe1\u7bb1");
      this.onScrollChanged();
   }

   public boolean dispatchCommand(Object command, Widget sender) {
      if (super.dispatchCommand(command, sender)) {
         return true;
      }

      if (command == this.firstButton) {
         // OK re-dispatches with the focused item as the command, so it behaves exactly like
         // selecting that item.
         this.dispatchCommand(this.getFocusedChild(), sender);
         return true;
      } else if (command == this.secondButton) {
         AppController.setScreen(new HomeScreen());
         return true;
      } else if (command == this.first) {
         ProgressPanel.create("\u6b63\u5728\u7372\u53d6\u7cfb\u7d71\u516c\u544a");
         PacketHandler.sendCommand(1, 1, 50);
         return true;
      } else if (command == this.second) {
         FlashMessagePage page = new FlashMessagePage();
         page.setBackComponent(this);
         AppController.setScreen(page);
         return true;
      } else if (command == this.third) {
         ProgressPanel.create("\u6b63\u5728\u7372\u53d6\u7cfb\u7d71\u4fe1\u7bb1");
         PacketHandler.sendCommand(unreadCounts[0], 1, 100);
         return true;
      } else if (command == this.fourth) {
         ProgressPanel.create("\u6b63\u5728\u7372\u53d6\u500b\u4eba\u4fe1\u7bb1");
         PacketHandler.sendCommand(unreadCounts[1], 1, 100);
         return true;
      } else if (command == this.sixth) {
         // The sent-box request goes out only when the current screen's onKey(1) returns true;
         // otherwise the command is consumed with no request.
         if (!AppController.getCurrentScreen().onKey(1)) {
            return true;
         }
         ProgressPanel.create("\u6b63\u5728\u7372\u53d6\u767c\u4ef6\u7bb1");
         PacketHandler.sendCommand(4, 1, 20);
         return true;
      } else if (command == this.fifth) {
         showMessage("\u767c\u9001\u8cc7\u8a0a", 0);
         return true;
      } else if (command == this.seventh) {
         this.openGroupMenu();
         return true;
      } else if (command == this.secondGroup) {
         this.showGroupSendPrompt(0);
         return true;
      } else if (command == this.thirdGroup) {
         this.showGroupSendPrompt(1);
         return true;
      } else if (command == this.sixthGroup) {
         this.openClearMailboxMenu();
         return true;
      } else if (command != this.eighthGroup && command != this.thirdGroup1 && command != this.fourthGroup && command != this.fifteenth) {
         if (command instanceof Object[]) {
            Object target = ((Object[])command)[0];
            if (target == this.eighthGroup) {
               PacketHandler.sendOpcode(unreadCounts[0]);
            } else if (target == this.thirdGroup1) {
               PacketHandler.sendOpcode(unreadCounts[1]);
            } else if (target == this.fourthGroup) {
               if (!AppController.getCurrentScreen().onKey(1)) {
                  return true;
               }
               PacketHandler.sendOpcode(4);
            } else if (target == this.fifteenth) {
               // Clearing all sends the system, personal and sent-box opcodes in that order.
               PacketHandler.sendOpcode(unreadCounts[0]);
               PacketHandler.sendOpcode(unreadCounts[1]);
               PacketHandler.sendOpcode(4);
            }

            // Every Object[] command, whatever its first element, ends with a ping and a
            // one-second timed notice.
            PacketHandler.sendPing();
            DialogPanel.showTimed(1000, "\u6b63\u5728\u6e05\u7a7a...");
            return true;
         } else {
            return false;
         }
      } else {
         DialogPanel dialog = new DialogPanel("\u63d0\u793a", this, new Object[]{command});
         dialog.createTextArea("\u662f\u5426\u6e05\u7a7a\u90f5\u7bb1?");
         dialog.attachTo(AppController.getTopScreen());
         return true;
      }
   }

   /**
    * Builds four new clear items on each call and stores them in fields so dispatchCommand can
    * recognise them; the list gets this menu as both back component and next handler.
    */
   public void openClearMailboxMenu() {
      String prefix = "\u6e05\u7a7a";
      int itemWidth = this.width - 2 * this.paddingX - this.getScrollBarOffset();
      int itemHeight = this.iconImage.getHeight();

      AnimatedImage icon1 = new AnimatedImage();
      icon1.setImageFrames(this.iconImage, 5);
      icon1.setFrameValue(4);
      this.eighthGroup = createIconTextItem(icon1, new RichTextLabel(prefix + "\u7cfb\u7d71\u4fe1\u7bb1"), itemWidth, itemHeight);

      AnimatedImage icon2 = new AnimatedImage();
      icon2.setImageFrames(this.iconImage, 5);
      icon2.setFrameValue(4);
      this.thirdGroup1 = createIconTextItem(icon2, new RichTextLabel(prefix + "\u500b\u4eba\u4fe1\u7bb1"), itemWidth, itemHeight);

      AnimatedImage icon3 = new AnimatedImage();
      icon3.setImageFrames(this.iconImage, 5);
      icon3.setFrameValue(4);
      this.fourthGroup = createIconTextItem(icon3, new RichTextLabel(prefix + "\u767c\u4ef6\u7bb1"), itemWidth, itemHeight);

      AnimatedImage icon4 = new AnimatedImage();
      icon4.setImageFrames(this.iconImage, 5);
      icon4.setFrameValue(4);
      this.fifteenth = createIconTextItem(icon4, new RichTextLabel(prefix + "\u6240\u6709\u4fe1\u7bb1"), itemWidth, itemHeight);

      ChoiceList list = new ChoiceList();
      list.setButtons(list.getOkButton(), list.getBackButton());
      list.setButtonLabel(null, "\u6e05\u7a7a\u4fe1\u7bb1");
      list.setItems(0, new Widget[]{this.eighthGroup, this.thirdGroup1, this.fourthGroup, this.fifteenth});
      list.setBackComponent(this);
      list.setNextHandler(this);
      list.setFocusedItem(this);
      list.gradientColors = getBarColors();
      AppController.setScreen(list);
   }

   /**
    * Same pattern as openClearMailboxMenu, with two group items drawn at frame 3.
    */
   public void openGroupMenu() {
      int itemWidth = this.width - 2 * this.paddingX - this.getScrollBarOffset();
      int itemHeight = this.iconImage.getHeight();

      AnimatedImage icon1 = new AnimatedImage();
      icon1.setImageFrames(this.iconImage, 5);
      icon1.setFrameValue(3);
      this.secondGroup = createIconTextItem(icon1, new RichTextLabel(groupNames[0]), itemWidth, itemHeight);

      AnimatedImage icon2 = new AnimatedImage();
      icon2.setImageFrames(this.iconImage, 5);
      icon2.setFrameValue(3);
      this.thirdGroup = createIconTextItem(icon2, new RichTextLabel(groupNames[1]), itemWidth, itemHeight);

      ChoiceList list = new ChoiceList();
      list.setButtons(list.getOkButton(), list.getBackButton());
      list.setButtonLabel(null, "\u7fa4\u767c\u4fe1\u606f");
      list.setItems(0, new Widget[]{this.secondGroup, this.thirdGroup});
      list.setBackComponent(this);
      list.setNextHandler(this);
      list.setFocusedItem(this);
      list.gradientColors = getBarColors();
      AppController.setScreen(list);
   }

   private void showGroupSendPrompt(int i) {
      // A price of zero or less stops with a message; group 1 also requires setting 23 to be
      // non-zero.
      if (this.groupPrices[i] <= 0) {
         DialogPanel.showMessage("\u7121\u7fa4\u767c\u50f9\u683c!");
         return;
      }
      if (i == 1 && AppController.settings.getInt(23) == 0) {
         DialogPanel.showMessage("\u4f60\u9084\u6c92\u6709\u52a0\u5165\u4efb\u4f55\u7ad9\u968a!");
         return;
      }

      StringBuffer text = new StringBuffer(128);
      // The prompt is assembled from fixed pieces: one label from its fourth character on, the
      // group name and a newline, the first two characters of another label, then the cost and its
      // currency text.
      text.append("\u8acb\u9078\u64c7\u7fa4\u767c\u7d44\uff1a".substring(3));
      text.append(groupNames[i]).append('\n');
      text.append("\u7fa4\u767c\u4fe1\u606f".substring(0, 2));
      text.append("\u8cbb\u7528").append(":").append(this.groupPrices[i]).append("\u86d9\u5e63");

      // Group 0 maps to message type 1 and group 1 to type 3; the price travels with the text.
      MessageDialog.openGroupMessage(i == 0 ? 1 : 3, text.toString(), this.groupPrices[i]);
   }

   /**
    * Each group record is an unsigned byte stored in unreadCounts, then total, unread and limit as
    * unsigned shorts. Entries 0 and 1 are read for the titles, so count must be at least 2.
    * Example: records (total 5, unread 2, limit 5) and (3, 0, 50) give a first title showing 2/5
    * with the full marker, show toolbarMiddle, and set unreadCount to 2 with toolbarLeft visible.
    */
   public static void applyMailStats(int opcode, ByteReader reader) {
      int count = reader.readUnsignedShort();
      unreadCounts = new int[count];
      int[] totals = new int[count];
      int[] unreads = new int[count];
      int[] limits = new int[count];

      for (int i = 0; i < count; i++) {
         unreadCounts[i] = reader.readUnsignedByte();
         totals[i] = reader.readUnsignedShort();
         unreads[i] = reader.readUnsignedShort();
         limits[i] = reader.readUnsignedShort();
      }

      // The full marker is added once the total reaches or passes the limit.
      systemMailTitle.setText("\u7cfb\u7d71\u4fe1\u7bb1(" + unreads[0] + "/" + totals[0] + ")" + (totals[0] >= limits[0] ? "[\u6eff]" : ""));
      personalMailTitle.setText("\u500b\u4eba\u4fe1\u7bb1(" + unreads[1] + "/" + totals[1] + ")" + (totals[1] >= limits[1] ? "[\u6eff]" : ""));

      boolean hasFull = false;
      for (int i = 0; i < limits.length; i++) {
         if (limits[i] <= totals[i]) {
            hasFull = true;
            break;
         }
      }
      // toolbarMiddle is shown when any group, not only the first two, is at or above its limit.
      AppController.toolbarMiddle.visible = hasFull;

      int totalUnread = 0;
      for (int i = 0; i < unreads.length; i++) {
         totalUnread += unreads[i];
      }
      AppController.unreadCount = totalUnread;
      AppController.toolbarLeft.visible = totalUnread > 0;
   }

   public boolean dispatchAction(int opcode, ByteReader reader) {
      // Two star icons at frames 0 and 1 are built on every call, whatever the opcode.
      AnimatedImage blueStar = new AnimatedImage();
      blueStar.setImageFrames(this.iconImage, 5);
      blueStar.setFrameValue(0);
      AnimatedImage redStar = new AnimatedImage();
      redStar.setImageFrames(this.iconImage, 5);
      redStar.setFrameValue(1);
      MailListener listener;

      switch (opcode) {
         case 262402:
            // The reply does not say which mailbox it lists; the focused item decides: system (2),
            // personal (3), or the sent box (4) for anything else.
            if (this.getFocusedChild() == this.third) {
               listener = new MailListener("\u7cfb\u7d71\u4fe1\u7bb1", 2);
            } else if (this.getFocusedChild() == this.fourth) {
               listener = new MailListener("\u500b\u4eba\u4fe1\u7bb1", 3);
            } else {
               listener = new MailListener("\u767c\u4ef6\u7bb1", 4);
            }
            listener.readItemsWithSources(opcode, reader, blueStar, redStar);
            listener.setBackComponent(this);
            AppController.setScreen(listener);
            return true;

         case 262403:
            // The notice list uses a single icon at frame 2.
            listener = new MailListener("\u7cfb\u7d71\u516c\u544a", 1);
            AnimatedImage mailIcon = new AnimatedImage();
            mailIcon.setImageFrames(this.iconImage, 5);
            mailIcon.setFrameValue(2);
            listener.readItems(opcode, reader, mailIcon);
            listener.setBackComponent(this);
            AppController.setScreen(listener);
            return true;

         case 262407:
            applyMailStats(opcode, reader);
            return true;

         default:
            return super.dispatchAction(opcode, reader);
      }
   }

   public static void showMessage(String message, int id) {
      MessageDialog.openAskId(message, id);
   }
}
