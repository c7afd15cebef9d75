/*
 * Help screen that lists six fixed topics with a two-frame icon; the topics open text dialogs, a
 * question submenu or a message box, with text loaded from PakReader by number. populateMenu
 * builds both this list and the submenu and shares one icon image, loaded on first use.
 * dispatchCommand routes commands from this page by focus index and commands from the submenu by
 * its own focus index. Any other command is matched against stored buttons or values, some of
 * which open a phone link or a login link.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpPage extends ChoiceList
{
    private TextButton okButton2 = new TextButton(null, "確定");
    private RichTextLabel mobileUserButton = new RichTextLabel("移動用戶");
    private RichTextLabel unicomUserButton = new RichTextLabel("聯通用戶");
    /**
     * Label of the chosen link topic; it is passed to the message box as its value and later
     * matched by identity in dispatchCommand.
     */
    private String selectedUser;
    /**
     * Submenu of questions; dispatchCommand compares it with the command source to route its
     * selections.
     */
    private ChoiceList helpSubPage;
    private AnimatedImage helpIcons;

    public HelpPage()
    {
        this.setButtonLabel(null, "蛙園幫助");
        this.populateMenu(this, new String[]{
            "蛙蛙樂園介紹",
            "新手必看11問",
            "操作按鍵說明",
            "撥打客服電話",
            "訪問WAP社區",
            "免責聲明條款"
        });
    }

    public void populateMenu(ChoiceList host, String[] labels)
    {
        // The icon image is loaded once and reused for every menu built by this instance.
        if (helpIcons == null)
        {
            helpIcons = new AnimatedImage();
            Image image = UiUtil.createImages(new int[]{8}, "/local.pak")[0];
            helpIcons.setImageFrames(image, 2);
        }
        Widget[] items = new Widget[labels.length];
        for (int i = 0; i < items.length; i++)
        {
            RichTextLabel label = new RichTextLabel();
            label.setAlign(Graphics.LEFT);
            label.setText(labels[i]);
            // Each label starts after the icon width plus twice paddingY plus 2 and stretches to
            // the view edge minus paddingY.
            label.setPosition(helpIcons.getWidth2() + this.paddingY * 2 + 2, 0);
            label.setSize(getViewWidth() - this.paddingY - label.getX(), label.getHeight2());
            label.setAutoScroll(true);
            items[i] = label;
        }
        host.setItems(0, items);
        host.wrapAround = true;
        host.setButtons(host.getOkButton(), host.getBackButton());
        // Frames 0 and 1 of the shared icon are given to the list.
        host.setIconFrames(helpIcons, new int[]{0, 1});
        host.gradientColors = getBarColors();
    }

    /**
     * Shows the dialog at once through AppController.setScreen and returns it; its back button
     * leads to nextHandler.
     */
    public TextField2 createDialog(String title, String text, Widget nextHandler)
    {
        TextField2 field = new TextField2();
        field.setButtonLabel(null, title);
        field.setTextWrapped(text, true);
        field.setBackComponent(nextHandler);
        field.setButtons(null, field.getBackButton());
        field.gradientColors = getBarColors();
        AppController.setScreen(field);
        return field;
    }

    public boolean dispatchCommand(Object action, Widget source)
    {
        if (super.dispatchCommand(action, source)) return true;
        
        if (source == this)
        {
            RichTextLabel label = null;
            int focusIndex = this.getFocusIndex();

            // Each index++ test matches one label in constructor order, so adding or reordering a
            // topic needs the same change in these blocks.
            int index = 0;
            if (focusIndex == index++)
            {
                label = (RichTextLabel)action;
                TextField2 helpPage = createDialog(label.getFirstLine(), PakReader.loadString(67), this);
                return true;
            }
            if (focusIndex == index++)
            {
                label = (RichTextLabel)action;
                helpSubPage = new ChoiceList();
                helpSubPage.setButtonLabel(null, label.getFirstLine());
                // These eleven string numbers label the submenu, and helpQuestions below must list
                // the answers in the same order, because both are indexed by the submenu focus.
                populateMenu(helpSubPage, PakReader.loadStrings(new int[]{
                    8, 3, 10, 2, 1, 7, 4, 6, 14, 12, 11
                }));
                helpSubPage.setBackComponent(this);
                helpSubPage.setFocusedItem(this);
                AppController.setScreen(helpSubPage);
                return true;
            }
            if (focusIndex == index++)
            {
                label = (RichTextLabel)action;
                TextField2 aboutTextBox = createDialog(label.getFirstLine(), PakReader.loadString(66), this);
                return true;
            }
            if (focusIndex == index++)
            {
                label = (RichTextLabel)action;
                TextField2 serviceCenterTextBox = createDialog(label.getFirstLine(), PakReader.loadString(53), this);
                // Adds the ok button, and this page becomes the handler, so pressing it arrives
                // here as okButton2 and opens the phone link.
                serviceCenterTextBox.setButtons(this.okButton2, serviceCenterTextBox.getBackButton());
                serviceCenterTextBox.setNextHandler(this);
                return true;
            }
            if (focusIndex == index++)
            {
                label = (RichTextLabel)action;
                this.selectedUser = label.getFirstLine();
                // selectedUser becomes the box's value; when it comes back as the action, the
                // identity check below opens the login link.
                DialogPanel msgBox = new DialogPanel(label.getFirstLine(), this, this.selectedUser);
                msgBox.createTextArea(PakReader.loadString(15));
                msgBox.attachToCurrent();
                return true;
            }
            if (focusIndex == index++)
            {
                label = (RichTextLabel)action;
                TextField2 downloadTextBox = createDialog(label.getFirstLine(), PakReader.loadString(58), this);
                return true;
            }
            // Any other focus index is still reported as handled.
            return true;
        }
        if (source == helpSubPage)
        {
            TextField2 textBox;
            int[] helpQuestions = new int[]{
                61, 36, 42, 51, 54, 57, 45, 52, 60, 43, 55
            };
            // The submenu focus indexes helpQuestions, so a focus outside 0 to 10 would throw.
            textBox = createDialog("新手必看11問", PakReader.loadString(helpQuestions[this.helpSubPage.getFocusIndex()]), helpSubPage);
            return true;
        }
        if (action == this.okButton2)
        {
            AppController.openPlatformUrl("tel:55500000");
            return true;
        }
        if (action == this.mobileUserButton)
        {
            AppController.openPlatformUrl("tel:55500000");
            return true;
        }
        if (action == this.unicomUserButton)
        {
            AppController.openPlatformUrl("tel:55500000");
            return true;
        }
        // Compared by identity, so only the same String object stored in selectedUser matches.
        if (action == this.selectedUser)
        {
            AppController.openLink(AppController.buildLoginUrl(1), this.selectedUser);
            return true;
        }
        return false;
    }

}
