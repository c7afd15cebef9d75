/*
 * Shows one mail: its body as read-only rich text, then a list of attachment titles, and opens a
 * panel with an attachment's text when one is chosen. handleServerPacket decodes the reply packet
 * and passes it to showMailContent. showMailContent stores titles and texts in two parallel fields
 * and lays components out from top to bottom. handleCommand later reads those fields by the list's
 * selected index. sendItemRequest builds a request from a mail id and an item id and sends it
 * through MessageService.
 */
package unnamed;

public class MailDetailScreen extends BaseScreen
{
    /**
     * MailDetailScreen
     * <p/>
     * 邮件详情页面：显示正文与附件列表，选中附件时打开其详情。
     */
    private String[] mailTitles;
    /**
     * Parallel to mailTitles: entry i is the text for title i. Both are replaced on every
     * showMailContent call.
     */
    private String[] mailBodies;

    // 构造：设置菜单标志与返回软键
    public MailDetailScreen()
    {
        // Only a back command is installed here; showMailContent adds the list's confirm command
        // once attachments exist.
        menuFlags = buildFlags();
        addButtons(null, getBackCommand());
    }

    /**
     * sendItemRequest - 向服务端发送附件请求
     *
     * @param mailId  邮件ID
     * @param itemId  附件项ID
     */
    public void sendItemRequest(int mailId, int itemId)
    {
        // The title is cleared before the request goes out.
        App.setTitle((String) null);

        // 组包并发送
        final ByteBuffer b = new ByteBuffer();
        // Fields are written in this order: a fixed three-byte header, the mail id as an int, the
        // item id as a short, then a trailing byte 2.
        b.write(new byte[] { 6, 1, 18 })
         .writeInt(mailId)
         .writeShort(itemId)
         .writeByte(2);
        MessageService.send(b.toBytes());
    }

    /**
     * showMailContent - 渲染邮件正文 + 附件列表
     *
     * @param mailBody     正文
     * @param attachTitles 附件标题
     * @param attachBodies 附件内容
     */
    public void showMailContent(String mailBody, String[] attachTitles, String[] attachBodies)
    {
        // 进入新邮件前，清空旧内容
        clearContent();

        // 记录附件标题/正文，前者供列表渲染，后者供详情面板显示
        mailTitles = attachTitles;
        mailBodies = attachBodies;

        // 顶部起始 Y：主区域顶部
        int startY = this.startY;

        // 显示正文
        if (mailBody != null && mailBody.length() > 0)
        {
            // startY is the running bottom edge: each block is placed at it and then pushes it
            // down, so the body sits above the list. A null or empty body skips this block, and
            // the list starts at the screen's own start Y.
            final RichTextItem label = new RichTextItem();
            label.setPosition(borderWidth, startY);
            label.layoutText(mailBody, screenWidth - getMargin(), true);
            label.setAlignment(4);
            label.selectable = false;                 // 只读
            label.defaultColor = label.color;       // 默认颜色取当前颜色
            addItem(label);

            startY = label.getY() + label.getHeight();
        }

        // 显示附件列表（只要有附件就建列表）
        if (attachTitles != null && attachTitles.length > 0)
        {
            // 附件标题列表（选择索引 -> 在 handleCommand 中显示详情面板）
            final ListScreen attachList = new ListScreen()
                                            {
                // 覆盖键处理：
                // - 上：当前项高出主区可视顶部时向上滚动
                // - 下：当前项超出主区可视底部时向下滚动
                public boolean handleKey(int keyCode,
                                         int action)
                {
                    switch (action)
                    {
                    case 1 :
                    {
                        final int index = getFocusIndex();
                        if (index == -1)
                            break;

                        final Component item = getItems()[index];
                        final int top = item.getY() + getY();
                        // Example: with getTop() 0 and a view height of 200, a focused row whose
                        // top is at 150 gives over = 50, so the screen scrolls to 150 and the key
                        // is consumed. A row at 250 gives a negative over and falls through.
                        final int over = MailDetailScreen.this.getTop() + MailDetailScreen.this.getViewHeight() - top;
                        if (over > 0)
                        {
                            MailDetailScreen.this.scrollTo(MailDetailScreen.this.getViewHeight() - over);

                            return true;
                        }

                        break;
                    }

                    case 6 :
                    {
                        // The row's bottom is measured against top plus content height plus view
                        // height; any positive excess scrolls to view height plus that excess.
                        final int index = getRowIndex();
                        if (index == -1)
                            break;

                        final Component item = getItems()[index];
                        final int bottom = item.getY() + item.getHeight() + getY();
                        final int over = bottom - (MailDetailScreen.this.getTop() + MailDetailScreen.this.getContentHeight() + MailDetailScreen.this.getViewHeight());
                        if (over > 0)
                        {
                            MailDetailScreen.this.scrollTo(MailDetailScreen.this.getViewHeight() + over);

                            return true;
                        }

                        break;
                    }
                    }

                    // Keys not consumed above reach ListScreen, including action 1 or 6 when there
                    // is no index or no overflow.
                    return super.handleKey(keyCode, action);
                }
            };
            attachList.setPosition(borderWidth, startY);
            // This first height of one row is provisional; it is replaced below once the entries
            // exist.
            attachList.setSize(screenWidth - getMargin(), rowHeight);

            // 列表项选择图标（本地资源sheet）
            final Icon icon = new Icon();
            // The sheet is loaded from local.pak on every call, and the list is given frames 0 and
            // 1 of the icon.
            icon.setSheet(Sprites.loadSheet(new int[] { 1 }, "/local.pak")[0], 2);
            attachList.setIcon(icon, new int[] { 0, 1 });

            // 创建可滚动的标题行文本
            final Component[] attachEntries = new Component[attachTitles.length];
            for (int i = 0; i < attachEntries.length; i++)
            {
                final RichTextItem item = new RichTextItem();
                item.setAlignment(4);
                item.layoutText(attachTitles[i], 0, true);
                // Each title starts to the right of the icon plus twice the gap plus two pixels,
                // and auto-scrolls within its width.
                item.setPosition(icon.getWidth() + gap * 2 + 2, 0);
                item.setSize(getContentWidth() - gap - item.getWidth(), item.getHeight());
                item.setAutoScroll(true);
                attachEntries[i] = item;
            }
            attachList.setItems(0, attachEntries);

            // 按条目总高调整列表尺寸
            attachList.setSize(screenWidth, attachList.getListHeight() + 2 * attachList.gapValue);
            // The screen listens to the list, so the list's confirm command reaches handleCommand
            // below.
            attachList.setCommandListener(this);
            addButtons(attachList.getConfirmCommand(), getBackCommand());
            // The list's bottom becomes the content bottom set below, before the view scrolls back
            // to the top.
            startY = attachList.getY() + attachList.getHeight();

            addItem(attachList);
        }

        // 主区域内容区高度最终确定
        setContentBottom(startY);

        // 回到顶部
        scrollTo(0);

        // 加载结束
        App.finishLoading();
    }

    // -------- 网络包处理入口 --------
    public boolean handleServerPacket(int cmd, DataReader src)
    {
        switch (cmd)
        {
        // 读取邮件后的响应：拿到正文与附件列表
        case 393491 :
            // The packet holds two leading fields that are read and dropped, then the body, a
            // short count, and count title/text pairs in that order. A negative count throws
            // NegativeArraySizeException.
            src.readUnsignedShort();        // 跳过
            src.readShort();                // 跳过
            final String mailBody = src.readUTF();

            final short count = src.readShort();
            final String[] mailTitles = new String[count];
            final String[] mailBodies = new String[count];
            for (int i = 0; i < count; i++)
            {
                mailTitles[i] = src.readUTF();
                mailBodies[i] = src.readUTF();
            }

            // 渲染详情
            showMailContent(mailBody, mailTitles, mailBodies);
            return true;
        }

        // 其余交给父类
        return super.handleServerPacket(cmd, src);
    }

    // -------- 命令处理（附件点击 / 返回）--------
    public boolean handleCommand(Object cmd, Component src)
    {
        // The base class sees each command first; only commands it declines continue here.
        if (super.handleCommand(cmd, src))
            return true;

        // 若由主区（this）触发确定命令，且焦点是附件列表，则把源替换为附件列表组件
        if (src == this)
        {
            // A confirm pressed on the screen itself arrives with this as its source. If the focus
            // is the attachment list and the command is that list's confirm, the source is
            // switched so the branch below treats it as a list selection.
            final Component focus = getFocused();
            if (focus instanceof ListScreen)
            {
                final ListScreen attachList = (ListScreen) focus;
                if (cmd == attachList.getConfirmCommand())
                {
                    src = attachList;
                }
            }
        }

        // 附件列表：被选中则弹出详情面板（标题+内容）
        if (src instanceof ListScreen)
        {
            final int index = ((ListScreen) src).getSelectedIndex();
            // The index is checked against mailBodies, which has the same length as mailTitles
            // when filled from a packet.
            if (mailBodies != null && index >= 0 && index < mailBodies.length)
            {
                final ContentPanel detail = new ContentPanel();
                detail.setTitle(null, mailTitles[index]);
                detail.setText(mailBodies[index], true);

                // 设置监听为当前屏
                detail.setListener(App.getCurrentScreen());
                detail.addButtons(null, detail.getBackCommand());

                detail.menuFlags = buildFlags();
                App.showScreen(detail);
                return true;
            }
        }

        // 返回：重置当前屏的索引
        if (cmd == getBackCommand())
        {
            // Back resets the current screen's index to 0 when that screen is a PagedScreen.
            final Component current = App.getCurrentScreen();

            if (current instanceof PagedScreen)
                ((PagedScreen) current).setIndex(0);

            return true;
        }

        // Every command that reaches this point is reported as handled.
        return true;
    }
}
