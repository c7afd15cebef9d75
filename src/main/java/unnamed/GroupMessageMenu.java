/*
 * Scrollable screen that asks the server for a list of titled messages and shows it:
 * sendGroupAction sends the request and raises a wait dialog, dispatchAction decodes the reply,
 * and buildLayout places an optional header above a choice list of titles and hides the dialog.
 * titles and messageTexts are parallel arrays indexed by the list's focus index, so
 * dispatchCommand can open a detail page for the chosen entry.
 */
package unnamed;

public class GroupMessageMenu extends ScrollableList {
   /**
    * Replaced on each buildLayout; both arrays come from the same reply and have the same length.
    */
   private String[] messageTexts;
   private String[] titles;

   public GroupMessageMenu() {
      this.gradientColors = getBarColors();
      this.setButtons(null, this.getBackButton());
   }

   public void sendGroupAction(int id, int actionType) {
      AppController.showWaitDialog((String)null);
      ByteWriter writer = new ByteWriter();
      // Packet: three fixed leading bytes, the 4-byte id, a 2-byte action type, then a trailing
      // byte 2. The wait dialog stays up until a reply reaches buildLayout.
      writer.writeBytes(new byte[]{6, 1, 18}).writeInt(id).writeShort(actionType).writeByte(2);
      PacketHandler.sendPacket(writer.toByteArray());
   }

   public void buildLayout(String header, String[] titleArr, String[] messageArr) {
      this.clearChildren();
      this.titles = titleArr;
      this.messageTexts = messageArr;

      // startY is the running bottom edge: each block is placed at it and moves it down, and its
      // final value becomes the content length.
      int startY = this.getViewY();
      // A null or empty header skips the label, so the list starts at the top of the view.
      if (header != null && header.length() > 0) {
         RichTextLabel headerLabel = new RichTextLabel();
         headerLabel.setPosition(this.paddingX, startY);
         headerLabel.layout(header, this.getViewWidth() - this.getScrollBarWidth(), true);
         headerLabel.setAlign(4);
         headerLabel.selectable = false;
         headerLabel.color = headerLabel.textColor;
         this.addChild(headerLabel);
         startY = headerLabel.getY() + headerLabel.getHeight2();
      }

      if (titleArr != null && titleArr.length > 0) {
         ChoiceList menu = new ChoiceList() {
            private final GroupMessageMenu outer;

            {
               outer = GroupMessageMenu.this;
            }

            // Keeps the newly selected row inside the visible area of the outer view.
            public boolean handleGameKey(int keyCode, int gameAction) {
               switch(gameAction) {
               case 1:
                  int prev = this.findPreviousSelectable();
                  if(prev != -1) {
                     Widget prevItem = this.getItems()[prev];
                     int scrollStart = this.outer.getViewY() + this.outer.getScrollPos();
                     int prevTop = prevItem.getY() + this.getY();
                     // Example: viewY 20 and scrollPos 40 give a scroll start of 60; an item at y
                     // 10 in a list at y 30 has its top at 40, so an overflow of 20 scrolls back
                     // to 20. Returning true skips super.handleGameKey for this key press.
                     int overflow = scrollStart - prevTop;
                     if(overflow > 0) {
                        this.outer.setScrollPos(this.outer.getScrollPos() - overflow);
                        return true;
                     }
                  }
                  break;
               case 6:
                  int next = this.findNextSelectable();
                  if(next != -1) {
                     Widget nextItem = this.getItems()[next];
                     int nextBottom = nextItem.getY() + nextItem.getHeight2() + this.getY();
                     int scrollEnd = this.outer.getViewY() + this.outer.getViewHeight() + this.outer.getScrollPos();
                     // Mirror of the upward case: the amount by which the next item's bottom
                     // passes the visible end is added to the scroll position.
                     int overflow = nextBottom - scrollEnd;
                     if(overflow > 0) {
                        this.outer.setScrollPos(this.outer.getScrollPos() + overflow);
                        return true;
                     }
                  }
               }

               return super.handleGameKey(keyCode, gameAction);
            }

         };
         menu.setPosition(this.paddingX, startY);
         // Provisional size; the list is resized to its content length once its items are set.
         menu.setSize(this.getViewWidth() - this.getScrollBarWidth(), this.height);

         AnimatedImage iconAnim = new AnimatedImage();
         iconAnim.setImageFrames(UiUtil.createImages(new int[]{1}, "/local.pak")[0], 2);
         menu.setIconFrames(iconAnim, new int[]{0, 1});

         Widget[] items = new Widget[titleArr.length];
         for(int idx = 0; idx < items.length; ++idx) {
            RichTextLabel label = new RichTextLabel();
            label.setAlign(4);
            label.layout(titleArr[idx], 0, true);
            // Labels start right of the icon, after a gap of 2*paddingY+2; laying out with width 0
            // measures the height before setSize fixes the width.
            label.setPosition(iconAnim.getWidth2() + this.paddingY * 2 + 2, 0);
            label.setSize(this.getViewWidth() - this.paddingY - label.getX(), label.getHeight2());
            label.setAutoScroll(true);
            items[idx] = label;
         }

         menu.setItems(0, items);
         menu.setSize(this.getViewWidth(), menu.getContentLength() + 2 * menu.paddingY);
         menu.setFocusedItem(this);
         // Replaces the constructor's null left button with the list's OK button, which
         // dispatchCommand redirects to the list.
         this.setButtons(menu.getOkButton(), this.getBackButton());
         startY = menu.getY() + menu.getHeight2();
         this.addChild(menu);
      }

      this.setContentLength(startY);
      this.setScrollPos(0);
      AppController.hideWaitDialog();
   }

   /** Empties the rules page when the hall leaves this tab (GameScreen.notifyFocusChange); the next visit reloads it. */
   public void reset() {
      this.clearChildren();
      this.setContentLength(0);
      this.setScrollPos(0);
   }

   public boolean dispatchAction(int opcode, ByteReader data) {
      switch(opcode) {
      case 393491:
         // Reply layout: an int and a short that are read and dropped, the header string, a signed
         // short count, then count title/message string pairs; every field must be read in this
         // order to keep the cursor aligned.
         data.readInt();
         data.readShort();
         String header = data.readString();
         short count = data.readShort();
         String[] titleArr = new String[count];
         String[] messageArr = new String[count];

         for(int i = 0; i < count; ++i) {
            titleArr[i] = data.readString();
            messageArr[i] = data.readString();
         }

         this.buildLayout(header, titleArr, messageArr);
         return true;
      default:
         return super.dispatchAction(opcode, data);
      }
   }

   public boolean dispatchCommand(Object command, Widget sender) {
      if(super.dispatchCommand(command, sender)) {
         return true;
      } else {
         ChoiceList menu;
         // OK pressed on the screen itself is redirected to the focused ChoiceList so it is
         // handled like a selection made in that list.
         if(sender == this) {
            Widget focused = this.getFocusedChild();
            if(focused instanceof ChoiceList) {
               menu = (ChoiceList)focused;
               if(command == menu.getOkButton()) {
                  sender = menu;
               }
            }
         }

         if(sender instanceof ChoiceList) {
            menu = (ChoiceList)sender;
            int selectedIndex = menu.getFocusIndex();
            // The focus index is checked against messageTexts, so no detail page opens when
            // nothing valid is focused or before any reply has arrived.
            if(this.messageTexts != null && selectedIndex >= 0 && selectedIndex < this.messageTexts.length) {
               TextField2 detailPage = new TextField2();
               detailPage.setButtonLabel(null, this.titles[selectedIndex]);
               detailPage.setTextWrapped(this.messageTexts[selectedIndex], true);
               detailPage.setBackComponent(AppController.getTopScreen());
               detailPage.setButtons(null, detailPage.getBackButton());
               detailPage.gradientColors = getBarColors();
               AppController.setScreen(detailPage);
               return true;
            }
         }

         // Back returns the enclosing LayoutPanel to its first tab; the back button and every
         // other unhandled command are consumed by returning true.
         if(command == this.getBackButton()) {
            Widget top = AppController.getTopScreen();
            if(top instanceof LayoutPanel) {
               ((LayoutPanel)top).setSelectedIndex(0);
            }

            return true;
         } else {
            return true;
         }
      }
   }

}
