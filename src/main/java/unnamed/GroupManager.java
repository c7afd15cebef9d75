/*
 * Shows the user's chat groups and acts on them, in one of two modes chosen at construction. In
 * management mode the list holds two fixed rows, then one row per group; a focused group row can
 * expand into a nested member list, and the soft buttons and popup menu send group requests
 * through sendGroupRequest. In picker mode, built by openGroupDialog inside a DialogPanel, it
 * lists only groups the user owns and sends op 9 on confirm. Group and category data live in
 * static parallel arrays shared by every instance, filled from server replies in dispatchAction.
 * pendingDialog holds a wait dialog opened before a request and closed once the matching reply is
 * handled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Also acts as the CommandListener of the LCDUI create/edit form, so form OK and Cancel arrive in
 * commandAction rather than dispatchCommand.
 */
public class GroupManager extends ChoiceList implements CommandListener {
  /**
   * refreshButtons pairs these three soft buttons by focus; dispatchCommand tells them apart by
   * reference, so each must stay a distinct instance.
   */
  private TextButton memberMenu = new TextButton((AnimatedImage)null, "");
  private TextButton adminMenu = new TextButton((AnimatedImage)null, "");
  private TextButton ownerMenu = new TextButton((AnimatedImage)null, "");

  private String groupTitle = "";
  private String createTitle = "";
  private String groupIntro = "";

  /**
   * Header and footer rows are created once and reused on every reload, while itemList is rebuilt
   * each time.
   */
  private Widget headerItem;
  private Widget footerItem;
  private Widget[] itemList;
  /**
   * Sprite loaded only in management mode; its height plus 4 gives the row height of every list
   * entry.
   */
  private AnimatedImage listLayout;

  /**
   * Form fields are valid only while the edit form is on screen; clearForm nulls them once it is
   * left.
   */
  private TextField nameField;
  private TextField introField;
  private TextField noticeField;
  private ChoiceGroup categoryChoice;
  private Form editForm;

  /**
   * In MIDP, command type 4 is Command.OK and type 2 is Command.BACK.
   */
  private Command okCommand = new Command("", 4, 1);
  private Command cancelCommand = new Command("", 2, 1);
  /**
   * Wait dialog opened with showTimed(-1, ...) before a request; whichever reply handler runs next
   * closes it and sets this back to null.
   */
  private DialogPanel pendingDialog;

  /**
   * Parallel category tables filled by the 196877 reply: the same index gives a code, its name and
   * its description. While null, deactivate requests them.
   */
  public static int[] categoryCodes;
  public static String[] categoryNames;
  public static String[] categoryDescs;
  /**
   * When true, deactivate in management mode clears it and loaded, so the group list is fetched
   * again.
   */
  public static boolean sessionReady;
  public boolean loaded;

  /**
   * Parallel per-group arrays from the last group-list reply, all with the same length and index
   * order. Being static, they let a new picker dialog build its list without a request.
   */
  public static int[] groupIds;
  public static String[] groupNames;
  public static int[] groupCategoryIdx;
  public static String[] groupDescs;
  public static String[] groupNotices;
  public static int[] groupOwnerIds;
  public static int[] memberCounts;
  public static int[] memberCapacities;
  public static int[] groupFlags;
  public static int[] groupStatus;  // 2 = frozen

  /**
   * Popup menu entries; dispatchCommand matches the selected entry by reference.
   */
  private RichTextLabel backItem = new RichTextLabel("");
  private RichTextLabel expelItem = new RichTextLabel("");
  private RichTextLabel demoteItem = new RichTextLabel("");
  private RichTextLabel promoteItem = new RichTextLabel("");
  private RichTextLabel editItem = new RichTextLabel(createTitle);
  private RichTextLabel viewItem = new RichTextLabel("");
  private RichTextLabel chatItem = new RichTextLabel("");
  private RichTextLabel profileItem = new RichTextLabel("");
  private RichTextLabel removeMemberItem = new RichTextLabel("");
  private RichTextLabel dissolveItem = new RichTextLabel("");
  private RichTextLabel quitItem = new RichTextLabel("");

  /**
   * Each confirm string is also passed to its DialogPanel as the command, and dispatchCommand
   * matches it by reference, so these instances must not be replaced.
   */
  private String removeMemberConfirm = "確認要刪除該成員嗎?";
  private String dissolveConfirm = "確認要解散該群嗎?";
  private String quitConfirm = "確認要退出該群嗎?";
  private boolean manageMode;
  /**
   * A fresh Integer per openGroupDialog call; it is both the picker dialog's command token and the
   * target id sent with op 9.
   */
  private static Integer pendingGroupId;

  /**
   * Management mode loads the sprite, focuses the list itself, builds rows from whatever the
   * static arrays hold now (null reader, no parsing) and sets the buttons. Picker mode only sets
   * colours, and openGroupDialog fills it.
   */
  public GroupManager(boolean managementMode) {
    gradientColors = getBarColors();
    manageMode = managementMode;
    if(managementMode) {
      listLayout = UiUtil.createSprites(new int[] {62}, "comm.pak")[0];
      setFocusedItem(this);
      loadGroups(0, null);
      refreshButtons();
    }
  }

  /**
   * Fetches data only while loaded is false, then sets it so later calls do nothing. Categories
   * are requested only when missing, and the group list always goes through showHome. In
   * management mode a wait dialog is opened first, which the 197123 handler needs before it will
   * accept the list.
   */
  public void deactivate() {
    super.deactivate();
    if(manageMode && sessionReady) {
      sessionReady = false;
      loaded = false;
    }

    if(!loaded) {
      loaded = true;
      if(manageMode) {
        pendingDialog = DialogPanel.showTimed(-1, "");
      }

      if(categoryCodes == null) {
        ChatScreen2.sendRequest(2, 12);
      }

      showHome();
    }
  }

  /**
   * Op 12 for the current user, whose id is settings int 0; the reply arrives as message 197123
   * and reaches loadGroups.
   */
  public static void showHome() {
    sendGroupRequest(12, 0, AppController.settings.getInt(0), "", 1);
  }

  /**
   * Focus index 0 or 1 is the header or footer row, and -1 also falls into this case. A focused
   * nested ChoiceList means a member is selected, and any other index is a group row.
   */
  public void refreshButtons() {
    if(manageMode) {
      if(getFocusIndex() <= 1) {
        setButtons(getOkButton(), getBackButton());
      } else if(getFocusedChild() instanceof ChoiceList) {
        setButtons(ownerMenu, memberMenu);
      } else {
        setButtons(adminMenu, memberMenu);
      }
    }
  }

  /**
   * Skips a 4-byte prefix, then reads an unsigned-short count and that many fixed-order records.
   * The ten arrays come back in the order the fields are read, and a count of 0 gives ten empty
   * arrays.
   */
  public static Object[] parseGroupData(int op, ByteReader reader) {
    reader.skip(4);

    int count = reader.readUnsignedShort();
    int[] idList = new int[count];
    String[] nameList = new String[count];
    int[] categoryList = new int[count];
    String[] descList = new String[count];
    String[] noticeList = new String[count];
    int[] ownerList = new int[count];
    int[] memberCountList = new int[count];
    int[] capacityList = new int[count];
    int[] flags = new int[count];
    int[] statusList = new int[count];

    for(int i = 0; i < count; ++i) {
      idList[i] = reader.readInt();
      nameList[i] = reader.readString();
      categoryList[i] = reader.readUnsignedShort();
      descList[i] = reader.readString();
      noticeList[i] = reader.readString();
      ownerList[i] = reader.readInt();
      memberCountList[i] = reader.readUnsignedShort();
      capacityList[i] = reader.readUnsignedShort();
      flags[i] = reader.readUnsignedShort();
      statusList[i] = reader.readUnsignedByte();
    }

    return new Object[] {idList, nameList, categoryList, descList, noticeList, ownerList, memberCountList, capacityList, flags, statusList};
  }

  /**
   * Replaces all ten static arrays together, so they keep matching lengths. The indices here must
   * follow the return order of parseGroupData.
   */
  public static void applyGroupData(int op, ByteReader reader) {
    Object[] parsed = parseGroupData(op, reader);
    groupIds = (int[])parsed[0];
    groupNames = (String[])parsed[1];
    groupCategoryIdx = (int[])parsed[2];
    groupDescs = (String[])parsed[3];
    groupNotices = (String[])parsed[4];
    groupOwnerIds = (int[])parsed[5];
    memberCounts = (int[])parsed[6];
    memberCapacities = (int[])parsed[7];
    groupFlags = (int[])parsed[8];
    groupStatus = (int[])parsed[9];
  }

  /**
   * A null reader rebuilds rows from the current static arrays without parsing; a reader first
   * replaces them. With no arrays yet, groupCount stays 0, and management mode shows just the two
   * fixed rows.
   */
  public void loadGroups(int op, ByteReader reader) {
    int groupCount = 0;
    if(reader != null) {
      applyGroupData(op, reader);
    }

    if(groupIds != null) {
      groupCount = groupIds.length;
    }

    Widget item;
    if(manageMode) {
      // The row width leaves out horizontal padding on both sides and the scroll bar.
      int itemWidth = width - 2 * paddingX - getScrollBarWidth();
      int lineHeight = listLayout.getHeight2() + 4;
      if(headerItem == null) {
        headerItem = createIconTextItem(listLayout, new RichTextLabel(groupTitle), itemWidth, lineHeight);
      }

      if(footerItem == null) {
        footerItem = createIconTextItem(listLayout, new RichTextLabel(groupIntro), itemWidth, lineHeight);
      }

      // Row i shows group i-2. For example, 3 groups give 5 rows, and row 4 shows group 2.
      itemList = new Widget[2 + groupCount];
      itemList[0] = headerItem;
      itemList[1] = footerItem;
      AnimatedImage icon = new AnimatedImage(ChatScreen.getCommIcon());

      for(int i = 2; i < itemList.length; ++i) {
        boolean isFrozen = groupStatus[i - 2] == 2;
        // Label format is name[members/capacity]; for example, 5 of 20 members gives "A[5/20]" for
        // a group named A.
        RichTextLabel label = new RichTextLabel(groupNames[i - 2] + "[" + memberCounts[i - 2] + "/" + memberCapacities[i - 2] + "]" + (isFrozen ? "" : ""));
        item = createIconTextItem(icon, label, itemWidth, lineHeight);
        if(isFrozen) {
          label.setTextColor(0x888888);
        }

        itemList[i] = item;
        // Slot 0 holds the array index that groupIndexAt and the command handlers read back.
        itemList[i].setInt(0, i - 2);
      }

      setItems(0, itemList);
      // Closes the wait dialog that made the 197123 handler accept this reply.
      if(pendingDialog != null) {
        pendingDialog.close();
        pendingDialog = null;
      }
    } else {
      Vector frozenGroups = new Vector();

      for(int i = 0; i < groupCount; ++i) {
        // Settings int 0 is the current user's id, the same value sent with showHome and compared
        // against member ids elsewhere.
        boolean isOwnGroup = AppController.settings.getInt(0) == groupOwnerIds[i];
        if(isOwnGroup) {
          item = new RichTextLabel(groupNames[i]);
          item.setTextColor(0);
          // Slot 0 keeps the index into the static arrays, not the row position, because the
          // filtered list skips groups owned by others.
          item.setInt(0, i);
          frozenGroups.addElement(item);
        }
      }

      if(frozenGroups.size() > 0) {
        itemList = new Widget[frozenGroups.size()];
        frozenGroups.copyInto(itemList);
        setItems(1, itemList);
        // Marks the focused row selected, so the picker confirm in dispatchCommand finds a row
        // through getFirstSelectedIndex.
        if(getFocusIndex() >= 0) {
          setSelected(getFocusIndex(), true);
        }
      } else {
        // When the user owns no group, any DialogPanel on top is closed before the 3-second notice
        // is shown.
        Widget topScreen = AppController.getActiveScreen();
        if(topScreen instanceof DialogPanel) {
          ((DialogPanel)topScreen).close();
        }

        DialogPanel.showTimed(3000, "您的群還沒建立,暫時不能添加群成員！");
      }
    }
  }

  // An expanded member list sits right below its group row, so step back to that row.
  public int groupIndexAt(int itemIndex) {
    Widget item = getItems()[itemIndex];
    // For example, group row 3 with its member list at 4: index 4 recurses to 3 and returns that
    // row's slot 0.
    return item instanceof ChoiceList ? groupIndexAt(itemIndex - 1) : item.getInt(0);
  }

  /**
   * The superclass gets first chance. Picker mode reacts only to its own pendingGroupId token and
   * consumes every other command. Management mode matches the command against buttons, rows and
   * menu entries by reference.
   */
  public boolean dispatchCommand(Object command, Widget sender) {
    if(super.dispatchCommand(command, sender)) {
      return true;
    } else if(!manageMode) {
      Widget selectedItem;
      int groupId;
      // The selected row's slot 0 is an array index. Frozen groups and rows that are not
      // selectable get a 2-second notice instead of the op 9 request.
      if(command == pendingGroupId && getItems().length > 0) {
        selectedItem = getItems()[getFirstSelectedIndex()];
        groupId = selectedItem.getInt(0);
        int groupIdValue = groupIds[groupId];
        if(selectedItem != null && groupStatus[groupId] == 2) {
          DialogPanel.showTimed(2000, "此群已被凍結！");
        } else if(selectedItem != null && selectedItem.selectable) {
          sendGroupRequest(9, groupIdValue, pendingGroupId.intValue(), "", 1);
        } else {
          DialogPanel.showTimed(2000, "您不是此群群主！");
        }
      }

      return true;
    } else if(command == memberMenu) {
      int groupId = groupIndexAt(getFocusIndex());
      int focusIndex = getFocusIndex();
      boolean valid = focusIndex + 1 < getItems().length && getItems()[focusIndex + 1] instanceof ChoiceList;
      boolean isOwner = AppController.settings.getInt(0) == groupOwnerIds[groupId];
      boolean hasChoice = getFocusedChild() instanceof ChoiceList;
      boolean selfSelected = false;
      if(hasChoice) {
        // The nested list's focused member carries its user id in slot 0, the id compared here
        // with the current user.
        selfSelected = ((ChoiceList)getFocusedChild()).getFocusedChild().getInt(0) == AppController.settings.getInt(0);
      }

      Widget[] items = new Widget[] {backItem, valid ? promoteItem : demoteItem, viewItem, chatItem, profileItem, removeMemberItem, dissolveItem, quitItem, getBackCommand()};
      if(groupStatus[groupId] == 2) {
        items = new Widget[] {expelItem, viewItem, quitItem, getBackCommand()};
      }

      PopupMenu popup = new PopupMenu((Widget[])null, this);
      popup.setItems(items);
      // Owners of groups that are not frozen get editItem at position 1; resize refits the popup
      // after the insert.
      if(isOwner && groupStatus[groupId] != 2) {
        popup.addItem(editItem, 1);
        popup.resize();
      }

      // Each entry's state is set from ownership, from whether a member is focused, and from
      // whether that member is the user.
      popup.setItemSelected(expelItem, isOwner);
      popup.setItemSelected(demoteItem, !hasChoice);
      popup.setItemSelected(promoteItem, !hasChoice);
      popup.setItemSelected(chatItem, hasChoice);
      popup.setItemSelected(profileItem, hasChoice && !selfSelected);
      popup.setItemSelected(removeMemberItem, hasChoice && isOwner);
      popup.setItemSelected(dissolveItem, isOwner);
      popup.setItemSelected(quitItem, !isOwner);
      // Places the popup at the bottom right, just above the bar.
      popup.setPosition(getWidth2() - popup.getWidth2(), getHeight2() - getBarHeight() - popup.getHeight2());
      popup.attachToCurrent();
      return true;
    } else if(command == adminMenu) {
      int groupId = groupIndexAt(getFocusIndex());
      if(groupStatus[groupId] == 2) {
        DialogPanel.showTimed(2000, "此群已被凍結！");
        return true;
      } else {
        Widget selectedItem = new Widget();
        selectedItem.setInt(0, groupIds[groupId]);
        ChatScreen chatScreen = new ChatScreen();
        chatScreen.openChat(selectedItem, 4, true);
        chatScreen.setBackComponent(AppController.getTopScreen());
        AppController.setScreen(chatScreen);
        return true;
      }
    } else {
      // Opens a chat with the focused member; acting on one's own entry is refused with a notice.
      if(command == ownerMenu) {
        if(getFocusedChild() instanceof ChoiceList) {
          Widget associatedItem = ((ChoiceList)getFocusedChild()).getFocusedChild();
          if(associatedItem.getInt(0) == AppController.settings.getInt(0)) {
            DialogPanel.showTimed(2000, "不能對自己進行此項操作!");
          } else {
            ChatScreen chatScreen = new ChatScreen();
            chatScreen.openChat(associatedItem, 1, true);
            chatScreen.setBackComponent(AppController.getTopScreen());
            AppController.setScreen(chatScreen);
          }
        }

        return true;
      } else if(command == headerItem) {
        if(AppController.getCurrentScreen().onKey(2)) {
          showCreateForm(0, groupTitle, "", 0, "", "");
        }

        return true;
      } else if(command == footerItem) {
        openGroupInfo();
        return true;
      } else if(command == promoteItem || command == demoteItem || UiUtil.indexOf(command, itemList) != -1) {
        int focusIndex = getFocusIndex();
        int index = groupIndexAt(focusIndex);
        if(groupStatus[index] != 2) {
          if(focusIndex + 1 < getItems().length && getItems()[focusIndex + 1] instanceof ChoiceList) {
            removeItem(focusIndex + 1);
          } else {
            pendingDialog = DialogPanel.showTimed(-1, "");
            sendGroupRequest(5, groupIds[index], AppController.settings.getInt(0), "", 1);
          }
        }

        return true;
      } else if(command == expelItem) {
        pendingDialog = DialogPanel.showTimed(-1, "");
        int groupIndex = groupIndexAt(getFocusIndex());
        // Op 11 carries no target; on success the 197125 handler reloads the whole list.
        sendGroupRequest(11, groupIds[groupIndex], 0, "", 1);
        return true;
      } else if(command == editItem) {
        int groupId = groupIndexAt(getFocusIndex());
        int groupIndex = UiUtil.indexOfInt(groupCategoryIdx[groupId], categoryCodes);
        showCreateForm(groupIds[groupId], createTitle, groupNames[groupId], groupIndex, groupDescs[groupId], groupNotices[groupId]);
        return true;
      } else {
        int focusIndex;
        if(command == viewItem) {
          // An unknown category code gives index -1 and shows no category name.
          focusIndex = groupIndexAt(getFocusIndex());
          int groupIndex = UiUtil.indexOfInt(groupCategoryIdx[focusIndex], categoryCodes);
          showGroupMessage(viewItem.getFirstLine(), groupIds[focusIndex], groupNames[focusIndex], groupIndex < 0 ? "" : categoryNames[groupIndex], groupDescs[focusIndex], groupNotices[focusIndex]);
          return true;
        } else if(command == chatItem) {
          if(getFocusedChild() instanceof ChoiceList) {
            focusIndex = ((ChoiceList)getFocusedChild()).getFocusedChild().getInt(0);
            PlayerProfileScreen.openProfile(focusIndex, chatItem.getFirstLine(), AppController.getTopScreen());
          }

          return true;
        } else if(command == profileItem) {
          if(getFocusedChild() instanceof ChoiceList) {
            focusIndex = ((ChoiceList)getFocusedChild()).getFocusedChild().getInt(0);
            FriendPanel.removeFriendById(focusIndex);
          }

          return true;
        } else if(command == removeMemberItem) {
          DialogPanel dialogPanel = new DialogPanel("", this, removeMemberConfirm);
          dialogPanel.createTextArea(removeMemberConfirm);
          dialogPanel.attachTo(AppController.getTopScreen());
          return true;
        } else if(command == removeMemberConfirm) {
          if(getFocusedChild() instanceof ChoiceList) {
            pendingDialog = DialogPanel.showTimed(-1, "");
            focusIndex = ((ChoiceList)getFocusedChild()).getFocusedChild().getInt(0);
            int index = groupIndexAt(getFocusIndex());
            sendGroupRequest(8, groupIds[index], focusIndex, "", 1);
          }

          return true;
        } else if(command == dissolveItem) {
          DialogPanel dialogPanel = new DialogPanel("", this, dissolveConfirm);
          dialogPanel.createTextArea(dissolveConfirm);
          dialogPanel.attachTo(AppController.getTopScreen());
          return true;
        } else if(command == dissolveConfirm) {
          pendingDialog = DialogPanel.showTimed(-1, "");
          focusIndex = groupIndexAt(getFocusIndex());
          sendGroupRequest(7, groupIds[focusIndex], 0, "", 1);
          return true;
        } else if(command == quitItem) {
          DialogPanel dialogPanel = new DialogPanel("", this, quitConfirm);
          dialogPanel.createTextArea(quitConfirm);
          dialogPanel.attachTo(AppController.getTopScreen());
          return true;
        } else if(command == quitConfirm) {
          pendingDialog = DialogPanel.showTimed(-1, "");
          focusIndex = groupIndexAt(getFocusIndex());
          sendGroupRequest(6, groupIds[focusIndex], 0, "", 1);
          return true;
        } else if(command == backItem) {
          loaded = false;
          return true;
        } else {
          return false;
        }
      }
    }
  }

  /**
   * Packet layout: three header bytes, the op byte, the group id int, the target id int, a string
   * and one trailing byte. Every caller shown passes "" and 1.
   */
  public static void sendGroupRequest(int op, int groupId, int targetId, String info, int extra) {
    PacketHandler.sendPacket((new ByteWriter()).writeBytes(new byte[] {0x03, 0x02, 0x02}).writeByte(op).writeInt(groupId).writeInt(targetId).writeString(info).writeByte(extra).toByteArray());
  }

  /**
   * Opens the wait dialog first; the 197125 reply closes it. The category code is written as a
   * short, after a different three-byte header from sendGroupRequest.
   */
  public void sendCreateGroup(int op, int groupId, String name, int categoryCode, String intro, String notice) {
    pendingDialog = DialogPanel.showTimed(-1, "");
    PacketHandler.sendPacket((new ByteWriter()).writeBytes(new byte[] {0x03, 0x02, 0x04}).writeByte(op).writeInt(groupId).writeString(name).writeShort(categoryCode).writeString(intro).writeString(notice).toByteArray());
  }

  /**
   * Drops the form and its fields so no stale form can be submitted later.
   */
  public void clearForm() {
    noticeField = null;
    introField = null;
    nameField = null;
    categoryChoice = null;
    editForm = null;
  }

  public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
    refreshButtons();
  }

  /**
   * The three texts are escaped and all must be non-empty. Otherwise a 1-second warning Alert
   * appears, after which the form is shown again with its input kept. Form size tells create from
   * edit: 4 items means op 1 with id 0, and 5 means op 2 with the focused group's id.
   */
  public void commandAction(Command action, Displayable context) {
    if(action == cancelCommand) {
      clearForm();
      AppController.setScreen(AppController.getTopScreen());
    } else if(action == okCommand && context == editForm) {
      String name = TextField2.escapeText(nameField.getString());
      int categoryCode = categoryCodes[categoryChoice.getSelectedIndex()];
      String intro = TextField2.escapeText(introField.getString());
      String notice = TextField2.escapeText(noticeField.getString());

      if(name.length() != 0 && intro.length() != 0 && notice.length() != 0) {
        clearForm();
        int op = 1;
        int groupId = 0;
        if(((Form)context).size() > 4) {
          op = 2;
          groupId = groupIds[groupIndexAt(getFocusIndex())];
        }

        sendCreateGroup(op, groupId, name, categoryCode, intro, notice);
      } else {
        Alert alert = new Alert("", "資訊不能為空!", null, AlertType.WARNING);
        alert.setTimeout(1000);
        AppController.setScreen(alert);
      }
    }

  }

  /**
   * Handles four reply codes; anything not consumed falls through to the superclass.
   */
  public boolean dispatchAction(int message, ByteReader reader) {
    switch(message) {
      case 196877:
        int op = reader.readUnsignedByte();
        // Other ops under this code rewind the reader to its mark before the superclass reads it.
        if(op != 12) {
          reader.resetToMark();
          break;
        }

        int count = reader.readUnsignedShort();
        categoryCodes = new int[count];
        categoryNames = new String[count];
        categoryDescs = new String[count];

        for(int i = 0; i < count; ++i) {
          categoryCodes[i] = reader.readInt();
          categoryNames[i] = reader.readString();
          categoryDescs[i] = reader.readString();
        }

        return true;
      case 197123:
        // In management mode the list is accepted only while a wait dialog is pending; otherwise
        // it goes to the superclass.
        if(!manageMode || pendingDialog != null) {
          loadGroups(message, reader);
          return true;
        }
        break;
      case 197124:
        int memberCount = reader.readUnsignedShort();
        int[] idList = new int[memberCount];
        String[] nameList = new String[memberCount];
        int[] countList = new int[memberCount];
        int[] statusList = new int[memberCount];
        int[] adminList = new int[memberCount];
        int[] levelList = new int[memberCount];
        String[] descList = new String[memberCount];
        int[] positionList = new int[memberCount];

        Widget[] memberItems = new Widget[memberCount];

        // Fixed record order: id, name, count int, status, admin and level bytes, then position
        // short, then description; each goes into its own widget slot.
        for(int i = 0; i < memberCount; ++i) {
          idList[i] = reader.readInt();
          nameList[i] = reader.readString();
          countList[i] = reader.readInt();
          statusList[i] = reader.readUnsignedByte();
          adminList[i] = reader.readUnsignedByte();
          levelList[i] = reader.readUnsignedByte();
          positionList[i] = reader.readUnsignedShort();
          descList[i] = reader.readString();

          memberItems[i] = new RichTextLabel(nameList[i]);
          memberItems[i].setTextColor(shared.getColor(statusList[i]));
          memberItems[i].setInt(0, idList[i]);
          memberItems[i].setObject(0, nameList[i]);
          memberItems[i].setInt(3, countList[i]);
          memberItems[i].setInt(5, statusList[i]);
          memberItems[i].setInt(2, adminList[i]);
          memberItems[i].setInt(6, levelList[i]);
          memberItems[i].setObject(1, descList[i]);
          memberItems[i].setInt(4, positionList[i]);
        }

        // A trailing int is read and dropped.
        reader.readInt();
        Object unusedRef = null;
        Widget item;
        // The group row is either the focused item or, when a member list has focus, the row just
        // above it.
        if(getFocusedChild() instanceof ChoiceList) {
          item = getItems()[getFocusIndex() - 1];
        } else {
          item = getFocusedChild();
        }

        boolean isFrozen = groupStatus[item.getInt(0)] == 2;
        // The stored member count becomes the number of records received, and the row label is
        // redrawn with it.
        memberCounts[item.getInt(0)] = memberCount;
        ((RichTextLabel)item.getChild(1)).setText(groupNames[item.getInt(0)] + "[" + memberCounts[item.getInt(0)] + "/" + memberCapacities[item.getInt(0)] + "]" + (isFrozen ? "" : ""));
        if(getFocusedChild() instanceof ChoiceList) {
          setFocusIndex(getFocusIndex() - 1);
        }

        // Walks backwards so removing an item does not shift the indices still to visit; this
        // closes any member list that is open.
        for(int i = getItems().length - 1; i >= 0; --i) {
          if(getItems()[i] instanceof ChoiceList) {
            removeItem(i);
          }
        }

        ChoiceList childList = new ChoiceList();
        childList.setBackgroundColor(-1);
        childList.setNextHandler(this);
        childList.setItems(0, memberItems);
        // Indented 20 pixels from the focused row, 60 narrower than the screen, and as tall as its
        // content plus top and bottom padding.
        childList.setBounds(getFocusedChild().getX() + 20, 0, width - 60, childList.getContentLength() + 2 * childList.paddingY);
        insertItem(childList, getFocusIndex() + 1);
        if(pendingDialog != null) {
          pendingDialog.close();
          pendingDialog = null;
        }

        return true;
      case 197125:
        // The fields are result, message, the op it answers and a target id. Result 0 is success;
        // other results only show the message.
        int result = reader.readUnsignedByte();
        String msg = reader.readString();
        int responseOp = reader.readUnsignedByte();
        int targetId = reader.readInt();
        if(pendingDialog != null) {
          pendingDialog.close();
          pendingDialog = null;
        }

        if(result == 0) {
          if(msg != null && msg.length() > 0) {
            pendingDialog = DialogPanel.showTimed(2000, msg);
          }

          if(responseOp == 1 || responseOp == 6 || responseOp == 7 || responseOp == 11) {
            // Any notice shown above already counts as pending, so the reloaded list passes the
            // 197123 check. Otherwise a wait dialog is opened.
            if(manageMode && pendingDialog == null) {
              pendingDialog = DialogPanel.showTimed(-1, "");
            }
            showHome();
          } else if(responseOp == 8 || responseOp == 10) {
            sendGroupRequest(5, targetId, AppController.settings.getInt(0), "", 1);
          }
        } else if(msg != null && msg.length() > 0) {
          DialogPanel.showMessage(msg);
        }

        return true;
    }

    return super.dispatchAction(message, reader);
  }

  /**
   * Opens GroupSearchScreen with Back set to the current top screen, then closes any wait dialog.
   */
  public void openGroupInfo() {
    GroupSearchScreen searchScreen = new GroupSearchScreen(new AnimatedImage(ChatScreen.getCommIcon()));
    searchScreen.setBackComponent(AppController.getTopScreen());
    AppController.setScreen(searchScreen);
    if(pendingDialog != null) {
      pendingDialog.close();
      pendingDialog = null;
    }

  }

  /**
   * Read-only list of five lines in this order: id, name, category, description, notice. Its only
   * button is Back.
   */
  public static void showGroupMessage(String title, int groupId, String name, String category, String desc, String notice) {
    ChoiceList choiceList = new ChoiceList();
    choiceList.gradientColors = getBarColors();
    choiceList.setButtonLabel((AnimatedImage)null, title);
    choiceList.setBackComponent(AppController.getTopScreen());
    choiceList.setButtons((TextButton)null, choiceList.getBackButton());
    choiceList.setItemsFromStrings(0, new String[] {groupId + "", name + "", category + "", desc + "", notice + ""});
    AppController.setScreen(choiceList);
  }

  /**
   * The second argument becomes the form title and the third the initial group name; callers pass
   * them in that order. A positive id adds an id line as the first item.
   */
  public void showCreateForm(int groupId, String name, String category, int categoryIndex, String desc, String notice) {
    editForm = new Form(name);
    if(groupId > 0) {
      editForm.append(groupId + "");
    }

    // TextField constraint 0 is TextField.ANY, limited to 8 characters here and to 30 for
    // introduction and notice.
    nameField = new TextField("請輸入群的名稱:", category, 8, 0);
    editForm.append(nameField);
    // Choice type 1 is Choice.EXCLUSIVE. A preset index is applied only when it is non-negative
    // and there are category names.
    categoryChoice = new ChoiceGroup("請選擇群的類別:", 1, categoryNames, null);
    if(categoryIndex >= 0 && categoryNames.length > 0) {
      categoryChoice.setSelectedIndex(categoryIndex, true);
    }

    editForm.append(categoryChoice);
    introField = new TextField("請輸入群的簡介:", desc, 30, 0);
    editForm.append(introField);
    noticeField = new TextField("請輸入群的公告:", notice, 30, 0);
    editForm.append(noticeField);
    editForm.setCommandListener(this);
    editForm.addCommand(okCommand);
    editForm.addCommand(cancelCommand);
    AppController.setScreen(editForm);
    if(pendingDialog != null) {
      pendingDialog.close();
      pendingDialog = null;
    }

  }

  /**
   * Runs only when the current screen's onKey(2) returns true. If group arrays exist, the list is
   * built now and loaded is set, so a later deactivate skips the fetch. Otherwise loaded stays
   * false and deactivate requests the list. The dialog is given pendingGroupId as its command,
   * which is how dispatchCommand recognises the confirm.
   */
  public static void openGroupDialog(int groupId) {
    if(AppController.getCurrentScreen().onKey(2)) {
      pendingGroupId = new Integer(groupId);
      GroupManager groupManager = new GroupManager(false);
      groupManager.loaded = groupIds != null;
      if(groupIds != null) {
        groupManager.loadGroups(0, null);
      }

      groupManager.setBackgroundColor(-1);
      DialogPanel dialogPanel = new DialogPanel("", groupManager, pendingGroupId);
      int width2 = dialogPanel.getWidth2();
      // Height is 50 when the width is under 50, else four fifths of it; for example, width 200
      // gives height 160.
      dialogPanel.setSize(width2, width2 < 50 ? 50 : width2 * 4 / 5);
      dialogPanel.setContent2(groupManager);
      dialogPanel.setOverlay(groupManager);
      dialogPanel.attachTo(AppController.getCurrentScreen());
    }
  }
}
