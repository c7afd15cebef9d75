/*
 * Builds the personal settings menu and acts as the command and item listener for every sub-screen
 * it opens. A single handleAction routes all of these by comparing the action object by reference
 * with its own items, commands and marker strings. The game settings entry opens a checkbox list,
 * and its toggles write the static allowWatch and friendNotify fields and the Sound and App flags.
 * The chat phrase entry loads the phrases array, which the later edit, add and delete actions
 * change and save back after each change. Results from a text input or a confirmation dialog come
 * back as the same label or prompt objects used to open them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PersonalSettingsScreen extends ListScreen {
   private Command2 okCommand;
   private Command2 backCommand;
   private Command2 menuCommand;
   private Icon icon;
   private RichTextItem gameSettingsItem;
   private RichTextItem chatPhrasesItem;
   private RichTextItem hotkeyHelpItem;
   private RichTextItem editProfileItem;
   private RichTextItem soundItem;
   private RichTextItem soundPromptItem;
   private RichTextItem allowWatchItem;
   private RichTextItem friendOnlineItem;
   private final RichTextItem proxyItem;
   private RichTextItem[] presetItems;
   /**
    * Loaded only when the chat phrase list is opened. The menu, edit, add and delete branches all
    * read it, so they rely on that list having been shown first.
    */
   private String[] phrases;
   private RichTextItem editItem;
   private RichTextItem addItem;
   private RichTextItem deleteItem;
   /**
    * Used both as the dialog text and as the confirm action. handleAction matches it by reference,
    * so this same String instance must be the one handed to the alert.
    */
   private String deleteConfirm;
   /**
    * Index of the phrase being edited, or the insert position for a new one. It is kept from the
    * moment the text input opens until its result arrives.
    */
   private int editIndex;
   /**
    * Stored as 1 for on and 0 for off, and shared by every instance. It is read back when the game
    * settings list is built, and it starts off.
    */
   public static int allowWatch;
   /**
    * Uses the same 1/0 encoding as allowWatch, but starts on.
    */
   public static int friendNotify = 1;
   /**
    * Set as soon as the profile screen is opened, whether or not anything is edited. While it is
    * set, the back command sends one request and then clears it.
    */
   private boolean profileChanged;

   public PersonalSettingsScreen() {
      this.okCommand = new Command2(null, "確定");
      this.backCommand = new Command2(null, "返回");
      this.menuCommand = new Command2(null, "菜單");
      this.gameSettingsItem = new RichTextItem("遊戲設置");
      this.chatPhrasesItem = new RichTextItem("聊天語設置");
      this.hotkeyHelpItem = new RichTextItem("熱鍵說明");
      this.editProfileItem = new RichTextItem("更改玩家資料");
      this.soundItem = new RichTextItem("打開聲音");
      this.soundPromptItem = new RichTextItem("啟動時總是提示聲音設置");
      this.allowWatchItem = new RichTextItem("允許旁觀");
      this.friendOnlineItem = new RichTextItem("好友上線通知");
      this.proxyItem = new RichTextItem("使用代理");
      this.editItem = new RichTextItem("修改");
      this.addItem = new RichTextItem("新增 ");
      this.deleteItem = new RichTextItem("刪除");
      this.deleteConfirm = "確認刪除嗎?";
      this.profileChanged = false;
      this.style = defaultStyle();
      this.setTitle(null, "個人設置");
      this.setCommands(this.okCommand, this.backCommand);
      String[] items = Presets.names;
      this.presetItems = new RichTextItem[items.length];

      for(int i = 0; i < this.presetItems.length; ++i) {
         this.presetItems[i] = new RichTextItem(items[i]);
      }

      Image image = Sprites.loadImages(new int[]{71}, "comm.pak")[0];
      this.icon = new Icon();
      this.icon.setImage(image, 1);
      this.setItemIcon(this.icon, new int[]{0, 0});
      String name = (String)App.store.get(14);

      RichTextItem[] menuItems;
      // Only these four entries form the top-level list. The other items belong to the sub-screens
      // built in handleAction.
      menuItems = new RichTextItem[]{this.gameSettingsItem, this.chatPhrasesItem, this.hotkeyHelpItem, this.editProfileItem};

      for(int i = 0; i < menuItems.length; ++i) {
         menuItems[i].setAlignment(0);
         this.layoutItem(menuItems[i]);
      }

      this.setItems(0, menuItems);
   }

   /**
    * Places the item to the right of the shared icon and sizes it to the remaining row width. For
    * example, a 176-pixel screen, 2-pixel margin, 4-pixel scroll bar and 16-pixel icon give a
    * width of 176 - 4 - 4 - 16 - 5 = 147 at x = 24. The height is the larger of the icon and the
    * text, so one-line items still fit the icon.
    */
   public void layoutItem(RichTextItem item) {
      int width = this.screenWidth - 2 * this.margin - this.scrollBarWidth() - this.icon.getWidth() - 5;
      int height = Math.max(this.icon.getHeight(), item.getHeight());
      item.setBounds(this.icon.getWidth() + 8, 0, width, height);
      item.setType(4);
      item.setFocusable(true);
   }

   /**
    * Tries the base class first, then matches the action by reference against commands, items and
    * marker strings in a fixed order. It returns true when a branch handled the action and false
    * when nothing matched.
    */
   public boolean handleAction(Object action, Component source) {
      if(super.handleAction(action, source)) {
         return true;
      } else if(this.backCommand == action) {
         // The request is sent at most once per profile visit because the flag is cleared before
         // sending.
         if(this.profileChanged) {
            this.profileChanged = false;
            MessageService.sendRequest(10);
         }

         this.goBack();
         return true;
      } else if(this.okCommand == action) {
         // OK acts on the selected entry.
         this.handleAction(this.selectedItem(), this);
         return true;
      } else {
         if(this.gameSettingsItem == action) {
            ListScreen list = new ListScreen();
            list.style = defaultStyle();
            list.setTitle(null, this.gameSettingsItem.getFirstLine());
            list.setCommands(list.defaultSelectCommand(), list.defaultBackCommand());
            this.soundItem.setAlignment(0);
            this.soundPromptItem.setAlignment(0);
            this.allowWatchItem.setAlignment(0);
            this.friendOnlineItem.setAlignment(0);
            // The check marks mirror the stored 1/0 values. indexOf finds each item in the list,
            // so the marks do not depend on the array order here.
            list.setItems(2, new Component[]{this.soundItem, this.soundPromptItem, this.allowWatchItem, this.friendOnlineItem});
            list.setChecked(Sprites.indexOf(this.soundItem, list.getItems()), Sound.enabled == 1);
            list.setChecked(Sprites.indexOf(this.soundPromptItem, list.getItems()), App.soundPrompt == 1);
            list.setChecked(Sprites.indexOf(this.allowWatchItem, list.getItems()), allowWatch == 1);
            list.setChecked(Sprites.indexOf(this.friendOnlineItem, list.getItems()), friendNotify == 1);
            // This screen receives the list's toggles and is returned to on back.
            list.setCommandListener(this);
            list.setReturnScreen(this);
            App.show((Object) list);
            return true;
         } else if(this.chatPhrasesItem == action) {
            // Reloaded each time the list opens, replacing any earlier copy.
            this.phrases = App.loadChatPhrases();
            RichTextItem[] phraseItems = new RichTextItem[this.phrases.length];

            for(int i = 0; i < phraseItems.length; ++i) {
               phraseItems[i] = new RichTextItem();
               phraseItems[i].setAlignment(0);
               phraseItems[i].setText(this.phrases[i], 0, true);
               this.layoutItem(phraseItems[i]);
            }

            ListScreen list = new ListScreen();
            list.style = defaultStyle();
            list.setTitle(null, this.chatPhrasesItem.getFirstLine());
            list.setCommands(this.menuCommand, list.defaultBackCommand());
            list.setItemIcon(this.icon, new int[]{0, 0});
            list.setItems(0, phraseItems);
            list.setCommandListener(this);
            list.setItemListener(this);
            list.setReturnScreen(this);
            App.show((Object) list);
            return true;
         } else if(this.menuCommand == action) {
            ActionMenu menu = new ActionMenu(null, this);
            // With no phrases only add is offered, since edit and delete need a phrase to act on.
            // Add is also dropped at 20 or more, so exactly 20 phrases give edit and delete only.
            if(this.phrases.length > 0) {
               if(this.phrases.length < 20) {
                  menu.setItems(new Component[]{this.editItem, this.addItem, this.deleteItem});
               } else {
                  menu.setItems(new Component[]{this.editItem, this.deleteItem});
               }
            } else {
               menu.setItems(new Component[]{this.addItem});
            }

            // Anchors the menu's bottom edge just above the command bar.
            menu.setPosition(0, this.getHeight() - this.commandBarHeight() - menu.getHeight());
            menu.showOver(App.currentScreen());
            return true;
         } else if(this.editItem == action) {
            Component current = App.currentScreen();
            if(current instanceof ListScreen) {
               // If the top screen is not a list, editIndex keeps its previous value.
               this.editIndex = ((ListScreen)current).getSelectedIndex();
            }

            TextInput.open(this.editItem.getFirstLine(), this.phrases[this.editIndex]);
            return true;
         } else if(this.editItem.getFirstLine() == action) {
            if(source instanceof TextInput) {
               TextInput input = (TextInput)source;
               this.phrases[this.editIndex] = input.getText();
               Component current = App.currentScreen();
               if(current instanceof ListScreen) {
                  ListScreen list = (ListScreen)current;
                  RichTextItem item = (RichTextItem)list.getItems()[this.editIndex];
                  item.setText(this.phrases[this.editIndex], 0, true);
                  this.layoutItem(item);
                  // Re-applies the item array so the list takes up the changed item.
                  list.setItems(0, list.getItems());
               }

               App.saveChatPhrases(this.phrases);
            }
         } else if(this.addItem == action) {
            Component current = App.currentScreen();
            if(current instanceof ListScreen) {
               // The new phrase goes just after the current selection.
               this.editIndex = ((ListScreen)current).getSelectedIndex() + 1;
            }

            TextInput.open(this.addItem.getFirstLine(), (String)null);
            return true;
         } else if(this.addItem.getFirstLine() == action) {
            if(source instanceof TextInput) {
               TextInput input = (TextInput)source;
               // Inserts at editIndex by copying the head and shifting the tail one place. With
               // phrases [a, b, c] and editIndex 2, a and b stay, c moves to slot 3, and the new
               // text fills slot 2, giving [a, b, new, c].
               String[] updated = new String[this.phrases.length + 1];
               if(this.editIndex > 0) {
                  System.arraycopy(this.phrases, 0, updated, 0, this.editIndex);
               }

               if(this.phrases.length - this.editIndex > 0) {
                  System.arraycopy(this.phrases, this.editIndex, updated, this.editIndex + 1, this.phrases.length - this.editIndex);
               }

               updated[this.editIndex] = input.getText();
               this.phrases = updated;
               App.saveChatPhrases(this.phrases);
               Component current = App.currentScreen();
               if(current instanceof ListScreen) {
                  ListScreen list = (ListScreen)current;
                  // The list gets a matching item at the same index, so the list rows and phrases
                  // stay aligned.
                  RichTextItem item = new RichTextItem(updated[this.editIndex]);
                  item.setAlignment(0);
                  item.setText(updated[this.editIndex], 0, true);
                  this.layoutItem(item);
                  list.insertItem(item, this.editIndex);
                  list.select(this.editIndex);
               }

               return true;
            }
         } else if(this.deleteItem == action) {
            Component current = App.currentScreen();
            if(current instanceof ListScreen) {
               // The alert's confirm command carries deleteConfirm, which comes back here as the
               // action handled below.
               Alert2 alert = new Alert2("提示", current, this.deleteConfirm);
               alert.setConfirmCommand(this.deleteConfirm);
               alert.show();
            }

            return true;
         } else {
            if(this.deleteConfirm == action) {
               Component current = App.currentScreen();
               if(current instanceof ListScreen) {
                  ListScreen list = (ListScreen)current;
                  // Removes the same index from the list and from phrases to keep them aligned.
                  // With four phrases and index 1, phrase 0 is copied, then phrases 2 and 3 fill
                  // slots 1 and 2 (a count of 4 - 1 - 1 = 2).
                  int index = list.getSelectedIndex();
                  list.removeItem(index);
                  String[] remaining = new String[this.phrases.length - 1];
                  if(index > 0) {
                     System.arraycopy(this.phrases, 0, remaining, 0, index);
                  }

                  if(remaining.length - index > 0) {
                     System.arraycopy(this.phrases, index + 1, remaining, index, remaining.length - index);
                  }

                  this.phrases = remaining;
                  App.saveChatPhrases(this.phrases);
               }

               return true;
            }

            if(this.hotkeyHelpItem == action) {
               ContentPanel panel = new ContentPanel();
               panel.setBackgroundColor(14874877);
               panel.setCommands(null, panel.defaultBackCommand());
               panel.setTitle(null, this.hotkeyHelpItem.getFirstLine());
               panel.setContent(StringTable.get(66), true);
               panel.setReturnScreen(this);
               App.show((Object) panel);
               return true;
            }

            if(this.editProfileItem == action) {
               App.openScreen(App.createScreen(22), this.editProfileItem.getFirstLine());
               this.profileChanged = true;
               return true;
            }

            if(this.soundItem == action) {
               Component current = App.currentScreen();
               if(current instanceof ListScreen) {
                  ListScreen list = (ListScreen)current;
                  // Stores the selected row's check state as 1 or 0, then refreshes the main
                  // screen to reflect it.
                  int checked = list.isChecked(list.getSelectedIndex())?1:0;
                  Sound.enabled = checked;
               }

               App.mainScreen().update();
               return true;
            }

            if(this.soundPromptItem == action) {
               Component current = App.currentScreen();
               if(current instanceof ListScreen) {
                  ListScreen list = (ListScreen)current;
                  int checked = list.isChecked(list.getSelectedIndex())?1:0;
                  App.soundPrompt = checked;
               }

               App.mainScreen().update();
               return true;
            }

            if(this.allowWatchItem == action) {
               Component current = App.currentScreen();
               if(current instanceof ListScreen) {
                  ListScreen list = (ListScreen)current;
                  int checked = list.isChecked(list.getSelectedIndex())?1:0;
                  allowWatch = checked;
                  // Unlike the other toggles, this one is also sent through MessageService right
                  // away, behind a progress indicator.
                  Alert2.showProgress(1000, "正在發送...");
                  MessageService.send(null, null, -1, -1, allowWatch, null, 0, -1, -1, null, -2, -1, -1);
               }

               return true;
            }

            if(this.friendOnlineItem == action) {
               Component current = App.currentScreen();
               if(current instanceof ListScreen) {
                  ListScreen list = (ListScreen)current;
                  int checked = list.isChecked(list.getSelectedIndex())?1:0;
                  // Same 1/0 conversion; here the main screen refresh happens only when the top
                  // screen is a list.
                  friendNotify = checked;
                  App.mainScreen().update();
               }

               return true;
            }
         }

         return false;
      }
   }

}
