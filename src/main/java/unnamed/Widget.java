/*
 * Base of the UI tree. Each widget holds its bounds, an ordered list of children with one focus
 * index, and a stack of popups of which only the top one is painted, updated and given keys.
 * Painting translates into the widget's own coordinates, then draws its content, the focus border,
 * the children in index order and the top popup, so later children and popups appear above earlier
 * ones. Keys go to the top popup, or else to the focused child, falling back to moving focus.
 * Commands route to the back screen or a next handler, and actions to an overlay and then the back
 * component. Focus state flows down through setFocused, and focus changes flow up through
 * parentHandler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 基础 UI 组件，负责：
 * <ul>
 * <li>管理坐标/尺寸与子组件树</li>
 * <li>维护焦点与选择状态</li>
 * <li>处理按键、命令与动作分发</li>
 * <li>提供母版页/弹窗支持</li>
 * </ul>
 */
public class Widget {

    /**
     * A single theme shared by every widget; ProgressPanel reads the font height from it.
     */
    public static Theme shared = new Theme();

    /**
     * Default size copied into width and height when each widget is created, so changing these
     * values affects only widgets built afterwards.
     */
    public static int defaultX, defaultY;
    public int x = 0, y = 0, width = defaultX, height = defaultY;
    public int focusBorderColor = -1, focusFillColor = -1;

    /** 背景填充色（-1 表示透明） */
    public int fillColor = -1;
    /** 渐变背景色与多层边框色 */
    public int[] gradientColors, borderColors;
    /** 圆角半径 */
    public int cornerRadius, textColor;
    /** 边框颜色,如果<0则不绘制边框 */
    public int borderColor = -1;

    /** 可见性 */
    public boolean visible = true;
    /** 是否允许获得焦点 */
    public boolean selectable = true;

    /**
     * Created lazily when the first child is added; a null vector means no children.
     */
    private Vector children;
    /**
     * Index of the selected child; it may point past the end, or at a non-selectable child, until
     * updateFocus corrects it.
     */
    private int focusIndex;
    private boolean focused;
    /**
     * Popup stack; the last element is the top popup, which receives keys, painting and update
     * calls.
     */
    private Vector popups;

    /** 是否启用裁剪 */
    private boolean clipEnabled;
    /**
     * Key codes that move focus backward and forward when the focused child does not handle them;
     * they are changed through setSoftKeys.
     */
    private int leftKey = 1, rightKey = 6;

    /**
     * 返回命令触发时显示的组件
     */
    private Widget backComponent;
    /** 返回命令 */
    public Widget backCommand, backButton;
    /** 命令的下一个处理者 */
    public Widget nextHandler;
    /** 优先处理动作的母版页 */
    public Widget overlay;

    /** 父组件 */
    public Widget parentHandler;

    public void setBounds(int _x, int _y, int _w, int _h) {
        this.setPosition(_x, _y);
        this.setSize(_w, _h);
    }

    public void setPosition(int _x, int _y) {
        this.x = _x;
        this.y = _y;
    }

    public void setSize(int _w, int _h) {
        this.width = _w;
        this.height = _h;
    }

    /** 获得X */
    public int getX() {
        return x;
    }

    /** 获得Y */
    public int getY() {
        return y;
    }

    /** 获得宽度 */
    public int getWidth2() {
        return width;
    }

    /** 获得高度 */
    public int getHeight2() {
        return height;
    }

    public int getWidth() {
        return getWidth2();
    }

    public int getHeight() {
        return getHeight2();
    }

    // 子组件容器
    public void addChild(Widget component) {
        if (component == null) {

            return;
        }

        if (children == null) {
            children = new Vector();
        }
        children.addElement(component);
        // Focus is reapplied after every change so that a selectable child stays focused; the
        // first child added becomes the focus if it is selectable.
        updateFocus();
    }

    /**
     * 在指定索引位置插入子组件,若尚无子组件,则直接增加
     *
     * @param comp
     *            插入的组件
     * @param index
     *            插入的索引位置
     */
    public void insertChild(Widget comp, int index) {
        if (null == comp) {
            return;
        }
        if (null == children) {
            addChild(comp);
        } else {
            // Shifts the focus index so the same widget stays selected: with focus at 2, inserting
            // at 1 moves focus to 3.
            if (index <= focusIndex && focusIndex < getChildCount()) {
                focusIndex++;
            }
            children.insertElementAt(comp, index);
            updateFocus();
        }
    }

    public void removeChild(Widget component) {
        if (component == null || children == null) {
            return;
        }

        final int index = children.indexOf(component);
        // Only removals before the focus shift it back. Removing the focused child itself leaves
        // the index alone, so the next child slides into focus, or the last child if the removed
        // one was at the end.
        if (index >= 0 && index < focusIndex) {
            focusIndex--;
        }
        children.removeElement(component);
        updateFocus();
    }

    /**
     * 设置子组件,如原来存在则覆盖,否则增加
     *
     * @param comp
     *            插入的组件
     * @param index
     *            插入的索引位置,若超过则增加到最后
     */
    public void setChild(Widget comp, int index) {
        if (null == comp) {
            return;
        }
        // An index at or past the end appends instead of replacing.
        if (null == children || index >= getChildCount()) {
            addChild(comp);
        } else {
            children.setElementAt(comp, index);
            updateFocus();
        }
    }

    public void clearChildren() {
        if (children != null) {
            children.removeAllElements();
            updateFocus();
        }
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public Widget getChild(int index) {
        if (index < 0 || index >= getChildCount()) {
            return null;
        }
        return (Widget) children.elementAt(index);
    }

    /**
     * 获得子组件的索引
     *
     * @param comp
     *            需要获得索引的子组件的引用
     * @return 子组件存在返回索引值(0开始),否则为-1
     */
    public int indexOfChild(Widget comp) {
        if (getChildCount() <= 0 || null == comp) {
            return -1;
        }
        return children.indexOf(comp);
    }

    // 弹窗层，直接加, 掠过焦点更新
    public void addPopup(Widget widget) {
        if (widget == null) {
            return;
        }
        if (popups == null) {
            popups = new Vector(1);
        }
        popups.addElement(widget);
        // Popups bypass the child focus logic and are focused directly when added.
        widget.setFocused(true);
    }

    /**
     * 在指定索引位置插入弹出层,若索引超过范围,则直接增加到最顶层
     *
     * @param widget
     *            插入的组件
     * @param index
     *            插入的索引位置
     */
    public void insertPopup(Widget widget, int index) {
        // A negative index is ignored entirely, while an index past the end pushes the popup onto
        // the top.
        if (null == widget || index < 0) {
            return;
        }
        if (null == popups || index >= getPopupCount()) {
            addPopup(widget);
        } else {
            popups.insertElementAt(widget, index);
            widget.setFocused(true);
        }
    }

    public void removePopup(Widget widget) {
        if (widget == null || popups == null) {
            return;
        }
        // The removed popup's focus flag is left as it was.
        popups.removeElement(widget);
    }

    public void clearPopups() {
        if (popups == null) {
            return;
        }
        popups.removeAllElements();
    }

    /**
     * The most recently added popup is the top one.
     */
    public Widget getTopPopup() {
        if (popups != null && popups.size() > 0) {
            return (Widget) popups.lastElement();
        }
        return null;
    }

    public int getPopupCount() {
        return popups == null ? 0 : popups.size();
    }

    public Widget getPopup(int index) {
        if (popups == null || index < 0 || index >= popups.size()) {
            return null;
        }
        return (Widget) popups.elementAt(index);
    }

    /**
     * 开启裁剪.
     * <p>
     * 启用后,则在绘制子组件前裁剪超出边界的部分,在显示子组件后区域同样不会扩展
     */
    public void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    public void setBackgroundColor(int color) {
        this.fillColor = color;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void onShow() {
        // The top popup is notified before any child.
        Widget popup = getTopPopup();
        if (popup != null) {
            popup.onShow();
        }
        // 显示事件按照Z-往前
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Widget component = getChild(i);
            component.onShow();
        }
    }

    public void onHide() {
        Widget popup = getTopPopup();
        if (popup != null) {
            popup.onHide();
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Widget component = getChild(i);
            component.onHide();
        }
    }

    /**
     * 焦点移到前一个可选子组件.
     * @return 是否找到可选子组件
     */
    public boolean focusPrevious() {
        // When no earlier selectable child exists, updateFocus re-asserts the current focus and
        // false is returned, so the caller can treat the key as unhandled.
        final int prev = findPrevFocusable();
        if (prev != -1) {
            setSelectedIndex(prev);
        } else {
            updateFocus();
        }
        return prev != -1;
    }

    /// <summary>
    /// 移动焦点.
    /// </summary>
    public boolean focusNext() {
        final int next = findNextFocusable();
        if (next != -1) {
            setSelectedIndex(next);
        } else {
            updateFocus();
        }

        return next != -1;
    }

    public int findNextFocusable() {
        // The search starts after the current focus, so the current child is never returned; it
        // returns -1 at the end without wrapping.
        for (int i = focusIndex + 1; i < getChildCount(); i++) {
            final Widget next = getChild(i);
            if (next != null && next.selectable) {
                return i;
            }
        }
        return -1;
    }

    public int findPrevFocusable() {
        for (int i = focusIndex - 1; i >= 0; i--) {
            final Widget prev = getChild(i);
            if (prev != null && prev.selectable) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 处理按键
     */
    public boolean handleKey(int ukey, int key) {
        // While a popup is open, only the popup gets the key, and the key counts as handled
        // whatever the popup returns, so children never see it.
        Widget popup = this.getTopPopup();
        if (popup != null) {
            popup.setFocused(true);
            popup.handleKey(ukey, key);
            return true;
        }
        boolean result = false;
        final int focusIndex = this.focusIndex;
        if (focusIndex >= 0 && focusIndex < this.getChildCount()) {
            // 先由焦点处理
            final Widget focusTarget = this.getChild(focusIndex);
            // A non-selectable focus target receives no key; its focused flag then decides whether
            // the left and right keys move focus.
            if (focusTarget.selectable) {
                focusTarget.setFocused(true);
                result = focusTarget.handleKey(ukey, key);
            }
            // 子节点未处理按键时移动焦点
            if (!focusTarget.focused || !result) {
                if (key == this.leftKey) {
                    result = this.focusPrevious();
                } else if (key == this.rightKey) {
                    result = this.focusNext();
                }
            }
        }
        return result;
    }

    public void setSoftKeys(int left, int right) {
        this.leftKey = left;
        this.rightKey = right;
    }

    /**
     * Passes the update call to the top popup and to every child, last child first; ProgressPanel
     * uses this call as its periodic tick.
     */
    public void deactivate() {
        Widget popup = this.getTopPopup();
        if (popup != null) {
            popup.deactivate();
        }
        for (int i = this.getChildCount() - 1; i >= 0; i--) {
            final Widget child = this.getChild(i);
            child.deactivate();
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        // The clip is saved only when clipping is on, and clipRect narrows it to its intersection
        // with this widget's bounds.
        final boolean hasClip = this.clipEnabled;
        if (hasClip) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }

        final int boundX = this.getX();
        final int boundY = this.getY();
        if (hasClip) {
            g.clipRect(boundX, boundY, this.getWidth2(), this.getHeight2());
        }
        // Translating makes children and popups place themselves relative to this widget; the
        // translation is undone at the end so siblings see the parent's coordinates again.
        g.translate(boundX, boundY);

        // 内容
        this.paintContent(g);
        if (this.isFocused() && this.focusBorderColor >= 0) {
            g.setColor(this.focusBorderColor);
            g.drawRect(0, 0, this.width - 1, this.height - 1);
        }
        this.paintChildren(g);
        // The popup is painted after the children so it covers them.
        this.paintPopup(g);

        // 恢复坐标与裁剪
        g.translate(-boundX, -boundY);
        if (hasClip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public void paintPopup(Graphics g) {

        Widget popup = this.getTopPopup();
        if (popup != null) {
            popup.paint(g);
        }
    }
    
    public void paintChildren(Graphics g) {
        for (int i = 0; i < this.getChildCount(); i++) {
            final Widget child = this.getChild(i);
            child.paint(g);
        }
    }
    
    public void paintBorder(Graphics g) {
        if (borderColor >= 0) {
            g.setColor(borderColor);

            if (this.cornerRadius > 0) {
                g.drawRoundRect(0, 0, this.width - 1, this.height - 1, this.cornerRadius, this.cornerRadius);
            } else {
                g.drawRect(0, 0, this.width - 1, this.height - 1);
            }
        }
        // Leaves the graphics color at textColor when that value is non-negative; textColor starts
        // at 0, so by default anything drawn after the border starts in black.
        if(textColor>=0){
           g.setColor(textColor); 
        }
    }
    
    /**
     * 填充当前组件为选中或普通状态
     */
    public void paintFill(Graphics g) {
        // A non-negative fillColor takes precedence over gradientColors, so fillColor must be -1
        // for the gradient to show.
        if (this.fillColor >= 0) {
            final int realWidth = this.getWidth2(), realHeight = this.getHeight2();

            g.setColor(this.fillColor);
            if (this.cornerRadius > 0) {
                g.fillRoundRect(0, 0, realWidth, realHeight, this.cornerRadius, this.cornerRadius);
            } else {
                g.fillRect(0, 0, realWidth, realHeight);
            }
        } else if (this.gradientColors != null) {
            int realWidth = this.getWidth2(), realHeight = this.getHeight2();
            int squared;
            // The gradient is inset by one pixel per border ring: two border colors on a 50x20
            // widget give a gradient at (2,2) sized 46x16.
            if (this.borderColors != null) {
                squared = this.borderColors.length;
                realWidth -= 2 * this.borderColors.length;
                realHeight -= 2 * this.borderColors.length;
            } else if (this.borderColor != -1) {
                squared = 1;
                realWidth -= 2;
                realHeight -= 2;
            } else {
                squared = 0;
            }

            // Only the first two gradient colors are used, so the array needs at least two
            // entries.
            UiUtil.fillGradientRect(g, squared, squared, realWidth, realHeight, this.gradientColors[0],
                    this.gradientColors[1], true);
        }
        if (this.borderColors != null) {
            final int realWidth = this.getWidth2(), realHeight = this.getHeight2();

            if (this.cornerRadius > 0) {
                // Each border ring is drawn one pixel further in, with its corner radius reduced
                // by the same amount.
                for (int i = 0; i < this.borderColors.length; i++) {
                    g.setColor(this.borderColors[i]);
                    g.drawRoundRect(i, i, (realWidth - 2 * i) - 1, (realHeight - 2 * i) - 1, this.cornerRadius - i,
                            this.cornerRadius - i);
                }
            } else {
                for (int i = 0; i < this.borderColors.length; i++) {
                    g.setColor(this.borderColors[i]);
                    g.drawRect(i, i, (realWidth - 2 * i) - 1, (realHeight - 2 * i) - 1);
                }
            }
        }
        // The focus fill is painted last, over the background and the borders.
        if (this.isFocused() && this.focusFillColor >= 0) {
            g.setColor(this.focusFillColor);
            if (this.cornerRadius > 0) {
                g.fillRoundRect(0, 0, this.width - 1, this.height - 1, this.cornerRadius, this.cornerRadius);
            } else {
                g.fillRect(0, 0, this.width - 1, this.height - 1);
            }
        }
    }

    /**
     * 绘制组件自身内容,先填充背景再绘制边框.
     */
    public void paintContent(Graphics g) {
        paintFill(g);
        paintBorder(g);
    }

    public void setSelectedIndex(int selected) {
        if (children == null) {
            return;
        }

        // Out-of-range indexes are clamped: with 3 children, 7 becomes 2 and -1 becomes 0. An
        // empty but non-null list clamps to -1, and the method returns.
        if (selected < 0) {
            selected = 0;
        }
        if (selected >= this.getChildCount()) {
            selected = this.getChildCount() - 1;
        }
        if (selected < 0 || selected >= this.getChildCount()) {
            return;
        }

        final Widget selField = getChild(selected);
        // Selecting a non-selectable child changes nothing, and the old focus stays.
        if (!selField.selectable) {
            return;
        }

        final Widget oldField = this.getFocusedChild();
        if (oldField != null) {
            // The previous selection loses its focus flag before the new one gains it; listeners
            // are told only when the selected widget actually changes.
            oldField.setFocused(false);
        }

        selField.setFocused(true);
        this.focusIndex = selected;
        if (oldField != selField) {
            this.notifyFocusChange(oldField, selField);
        }
    }

    public void setSelected(Object component) {
        // A component that is not among the children gives -1, which setSelectedIndex clamps to 0,
        // so the first child is selected instead.
        final int index = children != null ? children.indexOf(component) : -1;
        this.setSelectedIndex(index);
    }

    public void updateFocus() {
        this.setSelectedIndex(this.focusIndex);
        // If the stored index leads to no focused selectable child, focus moves to the next
        // selectable child after it; earlier children are not searched.
        if (this.getFocusedChild() == null || !this.getFocusedChild().selectable) {
            final int next = this.findNextFocusable();
            if (next != -1) {
                this.setSelectedIndex(next);
            }
        }
    }

    public Widget getFocusedChild() {
        if (null == children || this.focusIndex < 0 || this.focusIndex >= this.getChildCount()) {
            return null;
        }

        final Widget child = this.getChild(this.focusIndex);
        // A child at the focus index counts only while its focused flag is set, so this returns
        // null after setFocused(false) on this widget.
        return child.focused ? child : null;
    }

    public int getSelectedIndex() {
        return this.focusIndex;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public void setFocused(boolean focused) {
        // Non-selectable widgets ignore focus changes. Otherwise the flag passes down to the child
        // at the focus index, and from there recursively down its own chain.
        if (!this.selectable) {
            return;
        }

        this.focused = focused;
        if (children != null && this.focusIndex >= 0 && this.focusIndex < this.getChildCount()) {
            final Widget child = getChild(this.focusIndex);
            if (child != null) {
                child.setFocused(focused);
            }
        }
    }

    public void notifyFocusChange(Widget oldComp, Widget newComp) {
        // Passes focus changes up the parent chain; a widget that names itself as its parent is
        // skipped.
        if (parentHandler != null && parentHandler != this) {
            parentHandler.notifyFocusChange(oldComp, newComp);
        }
    }

    public void onChildSelected(Widget widget) {

    }

    // 是否为返回命令
    public boolean isReturnCommand(Object command) {
        return command != null && (this.backCommand == command || this.backButton == command);
    }

    public boolean dispatchCommand(Object command, Widget cmdComp) {
        // A back command switches to the stored back screen. Any other command goes to nextHandler
        // and is reported as handled whatever that handler returns.
        if (this.backComponent != null && this.isReturnCommand(command)) {
            this.clearBackComponent();
            return true;
        }
        if (nextHandler != null) {
            nextHandler.dispatchCommand(command, cmdComp);
            return true;
        }
        return false;
    }

    public void clearBackComponent() {
        if (this.backComponent != null) {
            // The screen is switched before the reference is dropped, so a second back command
            // finds no back component and is passed on instead.
            ScreenHost.setScreen(this.backComponent);
        }
        this.backComponent = null;
    }

    public void setNextHandler(Widget nextHandler) {
        this.nextHandler = nextHandler;
    }

    public void setOverlay(Widget overlay) {
        this.overlay = overlay;
    }

    /// <summary>
    /// 设置组件的父指令处理者.
    /// </summary>
    public void setParentHandler(Widget parent) {
        this.parentHandler = parent;
    }

    /**
     * 设置返回命令触发时显示的组件
     *
     * @param ui 返回的组件
     */
    public void setBackComponent(Widget ui) {
        this.backComponent = ui;
    }

    public Widget getBackComponent() {
        return backComponent;
    }

    public RichTextLabel getBackCommand() {
        // Created on first use; the cast requires that any widget assigned to backCommand directly
        // is a RichTextLabel.
        if (this.backCommand == null) {
            this.backCommand = new RichTextLabel("返  回");
        }
        return (RichTextLabel) this.backCommand;
    }

    public TextButton getBackButton() {
        if (this.backButton == null) {
            this.backButton = new TextButton(null, "返回");
        }
        return (TextButton) this.backButton;
    }

    /**
     * 分发动作.
     *
     * @param id 动作编号,由子类自行定义
     * @param reader
     *            动作数据,每次转交前重置到标记位置
     *
     * @return 是否已处理
     */
    public boolean dispatchAction(int id, ByteReader reader) {
        switch (id) {
            default: {
                // 分发给母版页
                if (overlay != null && overlay.dispatchAction(id, reader)) {
                    return true;
                }
                reader.resetToMark();
                // 分发给回迁目标.
                if (backComponent != null && backComponent.dispatchAction(id, reader)) {
                    return true;
                }
                reader.resetToMark();
                return false;
            }
        }
    }

    public boolean intersects(final int x, final int y, final int w, final int h) {
        return Widget.rectsIntersect(this.x, this.y, this.width, this.height, x, y, w, h);
    }

    public static boolean rectsIntersect(int x, int y, int width, int height, int x2, int y2, int w2, int h2) {
        // Strict comparisons mean rectangles that only share an edge do not intersect: (0,0,10,10)
        // and (10,0,5,5) fail on 0+10 > 10.
        return x + width > x2 && y + height > y2 && x2 + w2 > x && y2 + h2 > y;
    }

    /**
     * Per-widget scratch slots; they start as the shared empty arrays and are replaced by private
     * arrays on the first write past their length.
     */
    private int[] extraInts = EMPTY_INTS;
    private Object[] extraObjects = EMPTY_OBJECTS;

    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    
    public int getInt(int index) {
        // Indexes past the end read as 0 instead of failing.
        if (index < extraInts.length)
            return extraInts[index];
        return 0;
    }
    
    public void setInt(int index, int value) {
        if (index >= extraInts.length) {
            // resize
            int[] newInts = new int[index + 4];
            System.arraycopy(extraInts, 0, newInts, 0, extraInts.length);
            extraInts = newInts;
        }
        
        extraInts[index] = value;
    }
    
    public void clearData() {
        // Slots are reset in place, and the arrays keep their grown size.
        for (int i = 0; i < extraObjects.length; i++) {
            extraObjects[i] = null;
        }
        
        for (int i = 0; i < extraInts.length; i++) {
            extraInts[i] = 0;
        }
    }
    
    public long getLong(int index) {
        // A long takes two int slots, with the low half at index and the high half at index + 1;
        // both must exist or 0 is returned. The mask keeps a negative low half from sign-extending
        // into the high bits.
        if (index + 1 < extraInts.length)
            return (extraInts[index] & 0xFFFFFFFFL) | ((long)(extraInts[index + 1] & 0xFFFFFFFFL) << 32L);
        return 0;
    }
    
    public void setLong(int index, long value) {
        int low = (int) (value & 0xFFFFFFFFL);
        // The unsigned shift takes the top 32 bits; writing index + 1 may grow the array a second
        // time.
        int high = (int) (value >>> 32L);
        
        setInt(index, low);
        setInt(index + 1, high);
    }
    
    public Object getObject(int index) {
        // Missing slots read as null.
        if (index < extraObjects.length)
            return extraObjects[index];
        return null;
    }
    
    public void setObject(int index, Object value) {
        if (index >= extraObjects.length) {
            // resize
            Object[] newObjects = new Object[index + 4];
            System.arraycopy(extraObjects, 0, newObjects, 0, extraObjects.length);
            extraObjects = newObjects;
        }
        
        extraObjects[index] = value;
    }

    public String toString() {
        return super.toString() + "[x=" + this.x + ",y=" + this.y + ",w=" + this.width + ",h=" + this.height + ",Focus="
                + this.focused + "]";
    }

    /**
     * 获得详细信息字符串
     */
    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[info]:").append(super.toString());
        buffer.append("[x=").append(this.x);
        buffer.append(",y=").append(this.y);
        buffer.append(",w=").append(this.width);
        buffer.append(",h=").append(this.height);
        buffer.append(",Focus=").append(this.focused);
        // Command bars also show the text of their button content.
        if (this instanceof CommandBar) {
            final CommandBar bar = (CommandBar) this;
            if (bar.content instanceof TextButton) {
                TextButton btn = (TextButton) bar.content;
                buffer.append(",title=").append(btn.getText());
            }
        }
        buffer.append("]");
        for (int i = 0; i < this.getPopupCount(); i++) {
            buffer.append("\n[Pop]: ").append(this.getPopup(i));
        }
        // Recurses into the back component, so the output lists the whole chain of back screens.
        if (this.backComponent != null) {
            buffer.append("\n[BackUI]: ").append(this.backComponent.describe());
        }
        return buffer.toString();
    }

}
