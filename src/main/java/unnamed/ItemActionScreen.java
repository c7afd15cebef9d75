/*
 * Adds an item action menu to the TradeScreen item list. The menu offers category switches
 * (tradeMode 2, 3, 1), gift and send entries, discard and renew. Discard and renew first open a
 * confirmation DialogPanel whose ok result is an action string. When the dialog forwards that
 * string back, dispatchCommand sets tradeType to 6 or 7 and sends the request through
 * ShopScreen.sendBuyItem. On each focus change the left soft key is set from the item's kind and
 * status and from AppController.settings values.
 */
package unnamed;

public class ItemActionScreen extends TradeScreen {
    public RichTextLabel petClothesItem = new RichTextLabel("寵物服飾");
    public RichTextLabel badgeItem = new RichTextLabel("隊  徽");
    public RichTextLabel personClothesItem = new RichTextLabel("人物服飾");
    public RichTextLabel discardItem = new RichTextLabel("丟  棄");
    public RichTextLabel continueBuyItem = new RichTextLabel("續  購");
    /**
     * dispatchCommand matches these strings by identity, which works because the dialog hands back
     * the exact object given to its constructor.
     */
    private String discardAction;
    private String continueBuyAction;

    /**
     * Passes type 1 to both the superclass and the VoucherList; the other constructor passes 2 to
     * the superclass and the caller's list type.
     */
    public ItemActionScreen() {
        super(1);
        discardAction = "destory";
        continueBuyAction = "continBuy";

        boxInfo = new VoucherList(1);

    }

    public ItemActionScreen(int listType) {
        super(2);
        discardAction = "destory";
        continueBuyAction = "continBuy";
        boxInfo = new VoucherList(listType);
    }

    /**
     * Re-fires a focus change on the same child after layout, so the soft keys match the item now
     * focused.
     */
    public void onDataChanged() {
        boxInfo.layout(this, itemList);
        if (boxInfo.count > 0) {
            itemList.notifyFocusChange(itemList.getFocusedChild(), itemList.getFocusedChild());
        }

    }

    public TextButton getConfirmButton() {
        return menuButton;
    }

    /**
     * Always clears the left button first. When b is true it adds the wear button for list type 1
     * and the use button for any other type.
     */
    public void setShowItems(boolean b) {
        this.setButtons((Widget) null, this.getConfirmButton());
        if (b) {
            this.setButtons(boxInfo.type == 1 ? this.wearButton : this.useButton,
                    this.getConfirmButton());
        }

    }

    public boolean dispatchCommand(Object command, Widget source) {
        if (super.dispatchCommand(command, source)) {
            return true;
        } else {
            DialogPanel dialog;
            PopupMenu menu;
            if (command == menuButton) {
                menu = new PopupMenu(new Widget[] { petClothesItem, badgeItem, personClothesItem,
                        friendGiftLabel, sendLabel, discardItem, continueBuyItem, getBackCommand() }, this);
                // Each category entry is flagged whenever it is not the current tradeMode.
                menu.setItemSelected(petClothesItem, tradeMode != 2);
                menu.setItemSelected(badgeItem, tradeMode != 3);
                menu.setItemSelected(personClothesItem, tradeMode != 1);
                // Fields 10 and 11 of the focused item decide the rest: gift and send need both
                // stat 2 and type 1, discard needs stat other than 1, and renew needs stat other
                // than 2.
                int stat = itemList.getFocusedChild().getInt(10);
                int type = itemList.getFocusedChild().getInt(11);
                menu.setItemSelected(friendGiftLabel, stat == 2 && type == 1);
                menu.setItemSelected(sendLabel, stat == 2 && type == 1);
                menu.setItemSelected(discardItem, stat != 1);
                menu.setItemSelected(continueBuyItem, stat != 2);
                menu.setPosition(width - menu.getWidth2(),
                        this.getHeight2() - this.getBarHeight() - menu.getHeight2());
                // Placed at the bottom right, just above the bar.
                menu.attachToCurrent();
                return true;
            } else if (command == petClothesItem) {
                // Choosing the category already shown changes nothing but still counts as handled.
                if (tradeMode != 2) {
                    tradeMode = 2;
                    clearBusy();
                }

                return true;
            } else if (command == badgeItem) {
                if (tradeMode != 3) {
                    tradeMode = 3;
                    clearBusy();
                }

                return true;
            } else if (command == personClothesItem) {
                if (tradeMode != 1) {
                    tradeMode = 1;
                    clearBusy();
                }

                return true;
            } else if (command == discardItem) {
                // this is the handler and discardAction the ok result, so confirming sends the
                // string back into dispatchCommand below.
                dialog = new DialogPanel("提示", this, discardAction);
                dialog.createTextArea("您确定丢弃物品“" + itemList.getFocusedChild().getObject(0)
                        + "”吗？");
                dialog.attachTo(AppController.getTopScreen());
                return true;
            } else if (command == continueBuyItem) {
                dialog = new DialogPanel("提示", this, continueBuyAction);
                dialog.createTextArea(
                        "您确定续购物品“" + itemList.getFocusedChild().getObject(0) + "”吗？");
                dialog.attachTo(AppController.getTopScreen());
                return true;
            } else if (command == discardAction) {
                // tradeType is set before the request, so the result handling can tell a discard
                // (6) from a renew (7).
                tradeType = 6;
                ShopScreen.sendBuyItem(itemList.getFocusedChild(), 3, 0, (String) null, null, 0);
                return true;
            } else if (command == continueBuyAction) {
                tradeType = 7;
                ShopScreen.sendBuyItem(itemList.getFocusedChild(), 4, 0, (String) null, null, 0);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The page-navigation labels and an empty list are skipped. For other items, kind 6 needs
     * settings 23 above zero. Kind 22 needs settings 9 above zero and the item's field 29 equal to
     * its field 9. Kind 30 needs settings 8 above zero. Kind 29 and all other kinds pass.
     */
    public void notifyFocusChange(Widget oldComponent, Widget newComponent) {
        super.notifyFocusChange(oldComponent, newComponent);
        if (boxInfo != null && boxInfo.count > 0 && newComponent != null && newComponent != nextPageLabel
                && newComponent != prevPageLabel) {
            int fightingState = AppController.settings.getInt(23);
            int focusPet = AppController.settings.getInt(9);
            int onDuty = AppController.settings.getInt(8);
            int kind = newComponent.getInt(3);
            int id = newComponent.getInt(29);
            int statusA = newComponent.getInt(9);
            int stat = newComponent.getInt(10);
            boolean active = true;
            switch (kind) {
                case 6:
                    active = fightingState > 0;
                    break;
                case 22:
                    active = focusPet > 0 && id == statusA;
                    break;
                case 29:
                    active = true;
                    break;
                case 30:
                    active = onDuty > 0;
                    break;
            }

            // Every item must also have stat 2; e.g. kind 30 with settings 8 at 0 leaves only the
            // confirm button.
            if (active) {
                active = stat == 2;
            }
            setShowItems(active);
        }

    }
}
