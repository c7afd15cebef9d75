/*
 * Runs a browser screen for WML cards and simple HTML. navigate starts a Loader thread that
 * fetches a page, parses it with kXML into an XmlDocument kept in currentDeck, and applies its
 * head CSS and card events. Each paint walks that tree through paintNode, openTag and closeTag.
 * One shared pen (cursorX, cursorY) plus font, colour and box stacks lay out text, form controls,
 * images, tables and divs, and elements' screen bounds are recorded in their flags arrays. Key
 * handling moves focus among visible controls using those bounds, and activate follows links,
 * submits forms or opens editors and popups. Redraws are collected into one dirty rectangle that
 * tick hands to the canvas each frame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.kxml2.io.KXmlParser;

/**
 * State is shared between the UI thread and Loader threads: loaders replace currentDeck, fill the
 * deck's image cache and set needsRepaint, while painting reads them, so layout always reflects
 * whichever deck was installed last.
 */
public class WmlBrowser extends ScrollableList implements CommandListener {
    /**
     * Static, so the setting outlives this screen and is shared by every instance; when false,
     * loadResource never starts image downloads and images stay placeholders.
     */
    private static boolean prefetchEnabled = true;
    /**
     * Deck being shown. Its data holds the HttpConnectionImpl it came from, which is the base for
     * relative URLs and the target of reload. name2 holds the selected card id, and attributes
     * caches loaded images keyed by resolved URL.
     */
    private XmlDocument currentDeck;
    /**
     * Focused control or link; its flags give the bounds from the last paint. updateSoftKeys shows
     * the OK key only while this is non-null.
     */
    private TaggedText focusNode;
    /**
     * Layout pen, reset by paintDocument at the start of every paint and moved by the tag handlers
     * and paintText; x returns to marginLeft at each new line.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Left limit of the content area; lines wrap at marginLeft + rightEdge minus the scroll bar
     * width.
     */
    public int marginLeft;
    /**
     * Top y of the innermost open div and table, restored from divStack and tableStack when each
     * closes; borders and recorded heights are measured from them.
     */
    public int divTop;
    public int tableTop;
    public int rightEdge;
    public Font currentFont;
    private int lineHeight;
    /**
     * Radio groups by name attribute, each a Vector of radio elements registered while painting;
     * activate unchecks a whole group through it. Reset to null for each new deck.
     */
    private Hashtable radioGroups;
    private TextButton okButton;
    private TextButton cancelButton;
    private TextButton menuButton;
    private RichTextLabel backItem;
    private RichTextLabel reloadItem;
    private RichTextLabel exitItem;
    private RichTextLabel settingsItem;
    private RichTextLabel fontItem;
    private String userAgent;
    /**
     * Visited requests, at most 30, with historyIndex pointing at the one shown; entries past the
     * index are dropped when a new page is added.
     */
    private Vector history;
    private int historyIndex;
    /**
     * Cap on loaders checked by loadResource before it starts an image load; exit sets it to -1,
     * which no Vector size can be below, so no image load starts afterwards.
     */
    private int maxConcurrentLoads;
    /**
     * Every running Loader, page or image, so cancelLoads can reach them; activeLoadCount counts
     * only page loads and drives isLoading.
     */
    private Vector activeLoaders;
    private int activeLoadCount;
    /**
     * One cookie string (the name=value part) per host; the whole table is cleared once it holds
     * more than 20 hosts.
     */
    private Hashtable cookies;
    /**
     * Maps a file input element to the path last chosen for it in the file browser; readPickedFile
     * only reads a path equal to its entry.
     */
    private Hashtable pickedFiles = new Hashtable();
    /**
     * Sentinel stored in the deck's image cache while a URL is being fetched, so later paints
     * neither start it again nor treat it as an image.
     */
    private Object loadingPlaceholder;
    private TextBox inputBox;
    private Command backCommand2;
    private Command submitCommand;
    private int textColor2;
    private int focusColor;
    private int linkColor;
    private int inputBackground;
    private int inputBorderOuter;
    private int inputBorderInner;
    private int inputTextColor;
    private int caretColor;
    private int selectedColor;
    private int focusInputText;
    private int scrollThumbColor;
    private int scrollThumbBorder;
    private int scrollThumbMark;
    private int buttonFill;
    private int buttonStroke;
    private int focusLinkBackground;
    /**
     * Request of the page load in progress, read by tick and paintProgress for the progress bar;
     * cleared when that loader is cancelled or finishes.
     */
    private HttpConnectionImpl pendingRequest;
    /**
     * Makes tick mark the whole canvas dirty on the next frame instead of only the collected
     * rectangle.
     */
    private boolean needsRepaint;
    /**
     * Union of areas to redraw this frame; a zero width or height means empty, and tick resets it
     * after each frame.
     */
    private int dirtyX;
    private int dirtyY;
    private int dirtyWidth;
    private int dirtyHeight;
    /**
     * Save stacks for nested styling: fontStack holds Font objects, colorStack colours as decimal
     * strings; pushes in openTag and at box opens are undone by pops in closeTag.
     */
    public Vector fontStack;
    public Vector colorStack;
    /**
     * Top y values of open divs and tables as decimal strings, parsed back when the box closes.
     */
    public Vector divStack;
    public Vector tableStack;
    /**
     * CSS rules by selector, each a Vector of property:value strings, loaded from the page's
     * stylesheet link or style element.
     */
    public Hashtable cssRules;
    public boolean underlineLinks;
    /**
     * Set when a title or style element opens so the next text node is consumed without being
     * painted.
     */
    public boolean skipNextChild;
    /**
     * True between a td or th open and its close; a br inside a cell returns to the cell's
     * lineStartX instead of the page margin.
     */
    public boolean inCell;
    /**
     * Per-column start x positions: cell closes on the first row store where the next column
     * begins, and later rows snap to them. Reset to marginLeft at each table open and close.
     */
    public int[] columnWidths;
    private boolean focusPending;
    /**
     * Tallest item on the current line so far; takeLineHeight reads and clears it when the line
     * ends.
     */
    private int lineMaxHeight;
    /**
     * Styles of open divs, tables and cells, pushed only when resolveStyle found rules and popped
     * at the matching close to undo padding, colour and font.
     */
    private Vector divBoxes;
    private Vector tableBoxes;
    private int tableBorder;
    private Vector formBoxes;
    private CssStyle blockStyle;
    /**
     * Tables opened in the current paint; reset by paintDocument and at body close.
     */
    public int tableCount;
    public int columnIndex;
    /**
     * Rows seen in the current table, 1 at the first tr; cell closes record column starts only
     * while it is 1.
     */
    public int rowIndex;
    /**
     * Origin of the current cell after its margin, used for br inside the cell and for the cell
     * border.
     */
    public int lineStartX;
    public int lineStartY;
    /**
     * Heights of divs and tables that have a CSS background, measured at their close and read at
     * the matching open in the next paint to size the fill. Entries are indexed in open order by
     * divIndex and tableIndex, which start at -1 and are reset at body close.
     */
    public int[] divHeights;
    public int[] tableHeights;
    public int divIndex;
    public int tableIndex;
    public int cellIndex;
    /**
     * Width and height per backgrounded cell of the current row, by cellIndex; cleared at each row
     * close.
     */
    public int[] rowWidths;
    public int[] rowHeights;

    // the page AppController.openLink returns: the caller's title on top, the deck that navigate loads below
    public WmlBrowser(String title) {
        // Title text goes on the screen's top button with no icon; the page background starts
        // white.
        setButtonLabel((AnimatedImage) null, title);
        fillColor = 0xFFFFFF;
        currentFont = shared.getPrimaryFont();
        // Line pitch is the font height plus 2 px; text rows, br and the trailing layout reserve
        // use it.
        lineHeight = currentFont.getHeight() + 2;
        // Content starts at the view's left edge and spans the inner width.
        marginLeft = getViewX();
        rightEdge = innerWidth;
        // okButton, cancelButton and menuButton are the soft keys updateSoftKeys chooses between;
        // the RichTextLabel items fill the menu and settings dialog built in handleEvent.
        okButton = new TextButton(null, "\u78ba\u5b9a");
        cancelButton = new TextButton(null, "\u53d6\u6d88");
        menuButton = new TextButton(null, "\u83dc\u55ae");
        backItem = new RichTextLabel("\u8fd4\u56de");
        reloadItem = new RichTextLabel("\u5237\u65b0");
        settingsItem = new RichTextLabel("\u8a2d\u7f6e");
        exitItem = new RichTextLabel("\u9000\u51fa");
        fontItem = new RichTextLabel("\u8f09\u5165\u5716\u7247");
        // Commands of the input TextBox: type 2 is Command.BACK and 4 is Command.OK in MIDP;
        // commandAction tells them apart by identity.
        backCommand2 = new Command("\u53d6\u6d88", 2, 2);
        submitCommand = new Command("\u78ba\u5b9a", 4, 1);
        history = new Vector();
        activeLoaders = new Vector();
        cookies = new Hashtable();
        loadingPlaceholder = new Object();
        maxConcurrentLoads = 3;
        // Fixed capacities: 16 columns or cells per row and 32 backgrounded divs or tables per
        // page.
        columnWidths = new int[16];
        rowWidths = new int[16];
        rowHeights = new int[16];
        divHeights = new int[32];
        tableHeights = new int[32];
        // Start at -1 so the first pre-increment at a backgrounded box yields index 0.
        divIndex = -1;
        tableIndex = -1;
        cellIndex = -1;
        linkColor = 0x0000FF;
        focusColor = 0xFF0000;
        // Negative turns off the fill behind a focused link in drawLines; an a:focus
        // background-color rule can set it.
        focusLinkBackground = -1;
        inputBackground = 0xFFFFFF;
        inputBorderOuter = 0x808080;
        inputBorderInner = 0xC0C0C0;
        selectedColor = 0x3980F4;
        focusInputText = 0xFFFFFF;
        caretColor = 0xFF0000;
        scrollThumbColor = 0xB9FF61;
        scrollThumbBorder = 0x2BA45F;
        scrollThumbMark = 0x8FE9;
        buttonFill = 0xDBF7FD;
        buttonStroke = 0x1796C0;
        underlineLinks = true;
        // Installs the first soft keys: nothing is loading or focused yet, so only the menu key
        // shows.
        updateSoftKeys();
    }

    /**
     * While a page loads only cancel shows, on the right; otherwise menu is on the right and OK on
     * the left when something is focused. setButtons runs only on a change, which also requests a
     * full repaint.
     */
    public void updateSoftKeys() {
        TextButton left;
        TextButton right;
        if (isLoading()) {
            left = null;
            right = this.cancelButton;
        } else {
            left = focusNode == null ? null : okButton;
            right = menuButton;
        }
        if (leftItem != left || rightItem != right) {
            setButtons(left, right);
            needsRepaint = true;
        }
    }

    /**
     * Grows the dirty rectangle to the bounding box of itself and the new area; the new area's
     * right and bottom are clamped to the screen only when merging. Example: dirty (10,10,20,20)
     * plus (0,25,10,10) gives x 0, y 10, width max(10,30)-0 = 30, height max(35,30)-10 = 25.
     */
    public void addDirtyRect(int x, int y, int width, int height) {
        if (this.dirtyWidth != 0 && this.dirtyHeight != 0) {
            int right = x + width;
            int bottom = y + height;
            if (right > getWidth()) {
                right = getWidth();
            }
            if (bottom > getHeight()) {
                bottom = getHeight();
            }
            int oldRight = this.dirtyX + this.dirtyWidth;
            int oldBottom = this.dirtyY + this.dirtyHeight;
            this.dirtyX = Math.min(x, this.dirtyX);
            this.dirtyY = Math.min(y, this.dirtyY);
            this.dirtyWidth = Math.max(right, oldRight) - this.dirtyX;
            this.dirtyHeight = Math.max(bottom, oldBottom) - this.dirtyY;
        } else {
            // Empty rectangle: the new area is taken as given, without clamping.
            this.dirtyX = x;
            this.dirtyY = y;
            this.dirtyWidth = width;
            this.dirtyHeight = height;
        }
    }

    public void addDirtyComponent(Widget component) {
        addDirtyRect(component.getX(), component.getY(), component.getWidth(), component.getHeight());
    }

    /**
     * flags is read as groups of four ints, x, y, width, height, one group per wrapped line; each
     * box grows by 2 px on every side to cover focus rings. Example: a group (20,40,50,16) marks
     * (18,38,54,20).
     */
    public void addDirtyNode(TaggedText node) {
        for (int i = 0; i < node.flags.length; i += 4) {
            addDirtyRect(node.flags[i + 0] - 2, node.flags[i + 1] - 2, node.flags[i + 2] + 4, node.flags[i + 3] + 4);
        }
    }

    /**
     * Steps back one entry and reloads it without changing the history list, so forward entries
     * stay until a new page is added; load errors are ignored.
     */
    public void goBack() {
        if (historyIndex > 0) {
            historyIndex--;
            try {
                navigate((HttpConnectionImpl) history.elementAt(historyIndex), false);
            } catch (Exception e) {}
        }
    }

    /**
     * Keeps only the text before the first ';' (the name=value pair) under the URL's host, so a
     * later cookie from the same host replaces the earlier one. Example: 'sid=42; path=/' stores
     * 'sid=42'. The header must contain ';', which connect checks before calling.
     */
    public void storeCookie(String url, String header) {
        if (cookies.size() > 20) {
            cookies.clear();
        }
        String cookie = header.substring(0, header.indexOf(";"));
        String key = HttpConnectionImpl.extractHost(url, false);
        cookies.put(key, cookie);
    }

    /**
     * Returns the stored pair for the URL's host, or null, for connect to send as the Cookie
     * header.
     */
    public String getCookie(String url) {
        String key = HttpConnectionImpl.extractHost(url, false);
        return (String) cookies.get(key);
    }

    /**
     * Turns a link into a fetchable URL. Null gives an empty string, and a '#card' link selects
     * that card in the current deck and returns null. Anything else is made absolute against the
     * deck's URL, with '/../' segments folded.
     */
    public String resolveUrl(String s) {
        if (s == null) {
            return "";
        }
        XmlDocument deck = this.currentDeck;
        // a leading '#' switches to another card of the current deck
        if (s.startsWith("#")) {
            if (deck != null) {
                deck.name2 = s.substring(1);
            }
            setFocus((TaggedText) null);
            needsRepaint = true;
            return null;
        }
        String url = s.trim();
        if (url.toLowerCase().startsWith("http://")) {
            String rest = url.substring(7);
            if (rest.indexOf("/") > 0) {
                String host = rest.substring(0, rest.indexOf("/"));
                if (host.length() > 0 && host.indexOf(".") == -1) {
                    url = url.substring(7);
                }
            }
        }
        if (deck != null && deck.data != null && !url.toLowerCase().startsWith("http://")
                && !url.toLowerCase().startsWith("https://")) {
            String base = ((HttpConnectionImpl) deck.data).getURL();
            int indexOf;
            if (url.startsWith("/")) {
                indexOf = base.indexOf(47, 8);
            } else {
                indexOf = base.lastIndexOf(47);
            }
            if (indexOf == -1 || indexOf < 8) {
                indexOf = base.length();
            }
            String prefix = base.substring(0, indexOf);
            if (!url.startsWith("/")) {
                url = new StringBuffer().append("/").append(url).toString();
            }
            url = new StringBuffer().append(prefix).append(url).toString();
        }
        int indexOf;
        while ((indexOf = url.indexOf("/../")) != -1) {
            int lastIndexOf = url.lastIndexOf(47, indexOf - 1);
            if (lastIndexOf != -1) {
                url = new StringBuffer().append(url.substring(0, lastIndexOf + 1)).append(url.substring(indexOf + 4))
                        .toString();
            } else {
                break;
            }
        }
        return url;
    }

    /**
     * Replaces each '$name' or '$(name)' with the value of the matching named field in the current
     * deck. A variable runs from '$' (char 36) to the next '&' (char 38) or the end, and unknown
     * names become empty. Example: 'q.wml?x=$(k)&y=1' with k holding '7' gives 'q.wml?x=7&y=1'.
     */
    public String substituteVariables(String s) {
        int start = 0;
        while (true) {
            int indexOf = s.indexOf(36, start);
            if (indexOf < 0) {
                return s;
            }
            int end = s.indexOf(38, indexOf);
            if (end < 0) {
                end = s.length();
            }
            String head = s.substring(0, indexOf);
            String tail = s.substring(end);
            String variable = s.substring(indexOf, end);
            if (variable.length() >= 4 && variable.charAt(1) == '(' && variable.charAt(variable.length() - 1) == ')') {
                variable = new StringBuffer().append('$').append(variable.substring(2, variable.length() - 1)).toString();
            }
            String value = lookupVariable(variable, currentDeck);
            if (value == null) {
                value = "";
            }
            s = new StringBuffer().append(head).append(value).append(tail).toString();
            // Scanning resumes past the inserted value, so a '$' inside a value is not expanded
            // again; in the example the next search starts at index 10.
            start = indexOf + (value.length() + 1);
        }
    }

    /**
     * Strings not starting with '$' come back unchanged. Otherwise a depth-first search finds the
     * first element whose name attribute equals the text after '$' and returns its entered text.
     * For an open select it returns the value attribute of the option whose label equals its text.
     * Null when nothing matches.
     */
    public String lookupVariable(String s, TaggedText node) {
        if (s != null && s.startsWith("$")) {
            if (node != null) {
                int count = node.size();
                for (int i = 0; i < count; i++) {
                    // Type 2 children are elements; other children are skipped.
                    int type = node.typeAt(i);
                    Object child = node.elementAt(i);
                    switch (type) {
                        case 2:
                            {
                                Element element = (Element) child;
                                String name = element.findAttributeValue(namespaceOf(element), "name");
                                // Equivalent to s.substring(1).equals(name): one character longer
                                // and found at index 1.
                                if (name != null && name.length() + 1 == s.length() && s.indexOf(name) == 1) {
                                    if ("select".equals(element.getTagName().toLowerCase()) && element.text != null && element.getType() == 0) {
                                        Element option = findOption(element, element.text);
                                        return option.findAttributeValue(namespaceOf(option), "value");
                                    }
                                    return element.text;
                                }
                                String value = lookupVariable(s, element);
                                if (value != null) {
                                    return value;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            return null;
        }
        return s;
    }

    /**
     * First child element whose first content string equals text, used to map a select's shown
     * label back to its option; null when none matches.
     */
    public Element findOption(TaggedText node, String text) {
        for (int i = 0; i < node.size(); i++) {
            Element element = node.getElementAt(i);
            if (element != null && element.size() > 0 && text.equals(element.getString(0))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Returns a cached Image or GifImage for the URL, or null while it is missing or still
     * loading. On a miss it starts an image Loader only if prefetching is on, no page load runs
     * and fewer than maxConcurrentLoads loaders exist. The placeholder entry then stops later
     * paints from starting the same fetch.
     */
    public Object loadResource(String url, String method, XmlDocument deck) {
        String resolved = resolveUrl(url);
        Object resource = deck.attributes.get(resolved);
        if (resource == null) {
            if (prefetchEnabled && !isLoading() && activeLoaders.size() < maxConcurrentLoads) {
                deck.attributes.put(resolved, loadingPlaceholder);
                HttpConnectionImpl request = new HttpConnectionImpl(resolved, "GET", null, null);
                new Loader(1, request).start();
            }
        } else if (resource == loadingPlaceholder) {
            // A fetch already in flight reads as not loaded, so callers draw their placeholder.
            resource = null;
        }
        return resource;
    }

    public boolean isLoading() {
        return activeLoadCount > 0;
    }

    /**
     * Builds a request after resolving the URL, substituting variables and percent-encoding it;
     * null when the link only switched cards. String values in params are substituted and
     * URL-encoded in place, changing the caller's Vector; byte[] file values pass through.
     */
    public HttpConnectionImpl createRequest(String url, String method, Vector params, String enctype) {
        String resolved = resolveUrl(url);
        if (resolved == null) {
            return null;
        }
        String escaped = UiUtil.percentEncodeChars(substituteVariables(resolved));
        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                Object[] param = (Object[]) params.elementAt(i);
                if (param[1] instanceof String) {
                    String value = substituteVariables((String) param[1]);
                    try {
                        value = UiUtil.urlEncode(value, (String) null);
                    } catch (IOException e) {}
                    params.setElementAt(new Object[]{param[0], value}, i);
                }
            }
        }
        return new HttpConnectionImpl(escaped, method, null, null, enctype, params);
    }

    /**
     * Cancels every running loader, image loads included, then starts a page Loader. With
     * addToHistory, entries after historyIndex are dropped, the request is appended, the oldest is
     * removed past 30, and the index moves to the last entry. Example: history [A,B,C] at index 0
     * plus D gives [A,D] at index 1.
     */
    public void navigate(HttpConnectionImpl request, boolean addToHistory) {
        if (request != null && request.getURL() != null) {
            cancelLoads();
            if (request != null) {
                if (addToHistory) {
                    while (history.size() - 1 > historyIndex) {
                        history.removeElementAt(history.size() - 1);
                    }
                    history.addElement(request);
                    if (history.size() > 30) {
                        history.removeElementAt(0);
                    }
                    int next = historyIndex + 1;
                    if (next >= history.size()) {
                        next = history.size() - 1;
                    }
                    historyIndex = next;
                }
                new Loader(0, request).start();
            }
        }
    }

    /**
     * Per-frame step: advances the progress animation, marks the toolbars and the bottom command
     * bar dirty every frame, then hands either the whole canvas or the collected rectangle to the
     * canvas and clears the rectangle.
     */
    public void tick() {
        super.deactivate();
        if (isLoading()) {
            HttpConnectionImpl request = this.pendingRequest;
            // previousPosition trails position by version per frame, the step loadPage derives
            // from the page size, and each advance dirties a strip on the bar row.
            if (request != null && request.previousPosition < request.position) {
                request.previousPosition += request.version;
                int width = getWidth();
                int height = getHeight();
                int barHeight = getBarHeight() - 2;
                int half = width / 2;
                addDirtyRect(0, height - (getBarHeight() + barHeight) / 2, half, barHeight);
            }
        }
        if (AppController.toolbarLeft.visible) {
            addDirtyComponent(AppController.toolbarLeft);
        }
        if (AppController.toolbarRight.visible) {
            addDirtyComponent(AppController.toolbarRight);
        }
        if (AppController.toolbarMiddle.visible) {
            addDirtyComponent(AppController.toolbarMiddle);
        }
        int sideMargin = buttonSlot;
        int barWidth = ScreenHost.canvas.getWidth() - 2 * sideMargin;
        int barHeight = CommandBar.barHeight;
        addDirtyRect(sideMargin, ScreenHost.canvas.getHeight() - barHeight, barWidth, barHeight);
        if (needsRepaint) {
            ScreenHost.canvas.setDirtyRegion(0, 0, ScreenHost.canvas.getWidth(), ScreenHost.canvas.getHeight());
        } else {
            ScreenHost.canvas.setDirtyRegion(dirtyX, dirtyY, dirtyWidth + 2, dirtyHeight + 2);
        }
        dirtyHeight = 0;
        dirtyWidth = 0;
        dirtyY = 0;
        dirtyX = 0;
        // Stays true while a popup is open or ScreenHost reports an active screen, so those frames
        // repaint in full.
        needsRepaint = getTopPopup() != null || ScreenHost.getActiveScreen() != null;
    }

    // the framework's names for the frame, show, key, scroll and command hooks below
    public void deactivate() {
        tick();
    }

    public void onShow() {
        invalidate();
    }

    public boolean handleKey(int keyCode, int action) {
        return onKeyPress(keyCode, action);
    }

    public boolean handleGameKey(int keyCode, int action) {
        return onKeyAction(keyCode, action);
    }

    public void setScrollPos(int position) {
        setScroll(position);
    }

    public boolean dispatchCommand(Object source, Widget sender) {
        return handleEvent(source, sender);
    }

    /**
     * Requests a full repaint, then runs the base class's show hook.
     */
    public void invalidate() {
        needsRepaint = true;
        super.onShow();
    }

    /**
     * With a popup open the base class gets the key and the whole canvas is repainted at once,
     * whether or not the key was used.
     */
    public boolean onKeyPress(int keyCode, int action) {
        if (getTopPopup() != null) {
            boolean handled = super.handleKey(keyCode, action);
            ScreenHost.canvas.repaint();
            return handled;
        }
        if (super.handleKey(keyCode, action)) {
            return true;
        }
        return false;
    }

    /**
     * Game actions follow MIDP Canvas: 1 UP and 2 LEFT move focus backwards, 5 RIGHT and 6 DOWN
     * forwards, 8 FIRE activates the focus. Keys are ignored while a page loads, and the base
     * class gets any key that moved nothing.
     */
    public boolean onKeyAction(int keyCode, int action) {
        if (isLoading()) {
            return false;
        }
        // With nothing focused, the first visible control met in the scan direction takes focus.
        focusPending = focusNode == null;
        switch (action) {
            case 1:
            case 2:
                if (moveFocus(currentDeck, false)) {
                    return true;
                }
                break;
            case 5:
            case 6:
                if (moveFocus(currentDeck, true)) {
                    return true;
                }
                break;
            case 8:
                activate(focusNode);
                return true;
            default:
                break;
        }
        return super.handleGameKey(keyCode, action);
    }

    /**
     * Scrolling moves all content, so the whole screen is marked for repaint.
     */
    public void setScroll(int position) {
        super.setScrollPos(position);
        needsRepaint = true;
    }

    /**
     * Attributes are looked up without a namespace; parse turns namespace processing off, so names
     * stay as written.
     */
    public String namespaceOf(Element element) {
        return null;
    }

    /**
     * href, or else a form's action; a non-null result makes activate navigate instead of editing
     * the control.
     */
    public String getLink(Element element) {
        String link = element.findAttributeValue(namespaceOf(element), "href");
        if (link == null) {
            link = element.findAttributeValue(namespaceOf(element), "action");
        }
        return link;
    }

    /**
     * Collects pairs from open postfield and input children, recursing into each so nested fields
     * are included. File inputs add {name, bytes, path} when a picked file can be read; others add
     * {name, value}, preferring entered text to the value attribute, with null sent as an empty
     * string. The Vector is created on first use, so null returns when there are no fields.
     */
    public Vector collectPostfields(Element element, Vector params) {
        System.out.println("enter getPostfieldInputData");
        for (int i = 0; i < element.size(); i++) {
            Object child = element.elementAt(i);
            if (child != null && child instanceof Element) {
                Element field = (Element) child;
                String tag = field.getTagName().toLowerCase();
                if (("postfield".equals(tag) || "input".equals(tag)) && field.getType() == 0) {
                    String name = field.findAttributeValue(namespaceOf(element), "name");
                    String value = field.findAttributeValue(namespaceOf(element), "value");
                    String type = field.findAttributeValue(namespaceOf(element), "type");
                    if (field.text != null) {
                        value = field.text;
                    }
                    if (params == null) {
                        params = new Vector();
                    }
                    if (name != null) {
                        if ("file".equals(type)) {
                            String path = value;
                            byte[] data = readPickedFile(field, path);
                            if (data != null) {
                                params.addElement(new Object[]{name, data, path});
                            }
                        } else {
                            params.addElement(new Object[]{name, value == null ? "" : value});
                        }
                    }
                    collectPostfields(field, params);
                }
            }
        }
        return params;
    }

    // only a path chosen in the file browser for this field is read
    private byte[] readPickedFile(Element field, String path) {
        // The path must equal the one stored for this element by handleEvent when the file browser
        // returned it; typed or initial values read as null, so the field is left out.
        if (path == null || !path.equals(pickedFiles.get(field))) {
            return null;
        }
        return FileBrowser.readFile(path);
    }

    /**
     * Form variant that walks all descendants into params. Inputs add their text or value, radios
     * and checkboxes only when checked is 'true' or 'checked', file inputs the picked bytes.
     * textarea and select add their text, which for a select is the shown option label. Fields
     * without a name are skipped.
     */
    public Vector collectFormInputs(Element element, Vector params) {
        System.out.println(new StringBuffer().append("enter getFormInputData name=").append(element.getTagName()).toString());
        for (int i = 0; i < element.size(); i++) {
            Object child = element.elementAt(i);
            if (child != null && child instanceof Element) {
                Element field = (Element) child;
                String tag = field.getTagName().toLowerCase();
                System.out.println(new StringBuffer().append("childname=").append(tag).toString());
                if ("input".equals(tag) && field.getType() == 0) {
                    String name = field.findAttributeValue(namespaceOf(element), "name");
                    String value = field.findAttributeValue(namespaceOf(element), "value");
                    String type = field.findAttributeValue(namespaceOf(element), "type");
                    if (field.text != null) {
                        value = field.text;
                    }
                    if (name != null) {
                        if ("file".equals(type)) {
                            String path = value;
                            byte[] data = readPickedFile(field, path);
                            if (data != null) {
                                params.addElement(new Object[]{name, data, path});
                            }
                        } else if (!"radio".equals(type) && !"checkbox".equals(type)) {
                            params.addElement(new Object[]{name, value == null ? "" : value});
                        } else {
                            String checked = field.findAttributeValue(namespaceOf(element), "checked");
                            if (checked != null && (checked.equals("true") || checked.equals("checked"))) {
                                System.out.println(new StringBuffer().append("paraName1=").append(name)
                                        .append(" paraValue1=").append(value).toString());
                                params.addElement(new Object[]{name, value == null ? "" : value});
                            }
                        }
                    }
                } else if (("textarea".equals(tag) || "select".equals(tag)) && field.getType() == 0) {
                    String name = field.findAttributeValue(namespaceOf(element), "name");
                    String value = field.findAttributeValue(namespaceOf(element), "value");
                    if (field.text != null) {
                        value = field.text;
                    }
                    if (name != null) {
                        params.addElement(new Object[]{name, value == null ? "" : value});
                    }
                }
                collectFormInputs(field, params);
            }
            if (params != null) {
                System.out.println(new StringBuffer().append("vsize=").append(params.size()).toString());
            } else {
                System.out.println("vsize=null");
            }
        }
        return params;
    }

    /**
     * Acts on the focused element unless a page is loading: elements with a link navigate, after
     * call links are dialled or form data gathered; others are controls handled by tag below.
     */
    public void activate(TaggedText node) {
        if (node != null && node instanceof Element && !isLoading()) {
            Element element = (Element) node;
            String link = getLink(element);
            if (link != null) {
                String callPrefix = "wtai://wp/mc;";
                int indexOf = link.indexOf(callPrefix);
                if (indexOf >= 0) {
                    String tel = new StringBuffer().append("tel:").append(link.substring(indexOf + callPrefix.length())).toString();
                    try {
                        AppController.platformRequest(tel, false);
                    } catch (Exception e) {}
                    return;
                }
                String method = element.findAttributeValue(namespaceOf(element), "method");
                Vector inputs = new Vector();
                Vector params;
                // An open form element gathers its controls; any other link element gathers its
                // postfield children.
                if (element.getTagName().toLowerCase().equals("form") && element.getType() == 0) {
                    params = collectFormInputs(element, inputs);
                } else {
                    params = collectPostfields(element, (Vector) null);
                }
                String requestMethod;
                // The method attribute is upper-cased, so 'post' sends POST; missing or empty
                // means GET.
                if (method != null && method.length() != 0) {
                    requestMethod = method.toUpperCase();
                } else {
                    requestMethod = "GET";
                }
                // GET requests carry their parameters in the query string
                if ("GET".equals(requestMethod) && params != null && params.size() > 0) {
                    // Builds name=value pairs joined by '&', each value substituted and
                    // URL-encoded; non-String values are left out. Example: link 's.wml' with
                    // q='a' gives 's.wml?q=a', and 's.wml?p=1' gives 's.wml?p=1&q=a'.
                    String query = "";
                    if (params != null && params.size() > 0) {
                        for (int i = 0; i < params.size(); i++) {
                            Object[] param = (Object[]) params.elementAt(i);
                            if (param[1] instanceof String) {
                                String value = substituteVariables((String) param[1]);
                                try {
                                    value = UiUtil.urlEncode(value, (String) null);
                                } catch (IOException e) {}
                                query = new StringBuffer().append(query).append(i == 0 ? "" : "&").append(param[0]).append("=")
                                        .append(value).toString();
                            }
                        }
                    }
                    // Parameters now live in the URL, so the request carries none.
                    params.removeAllElements();
                    if (link.indexOf("?") == -1) {
                        link = new StringBuffer().append(link).append("?").append(query).toString();
                    } else {
                        link = new StringBuffer().append(link).append("&").append(query).toString();
                    }
                }
                // Link navigation adds a history entry; enctype is passed through to the request.
                navigate(createRequest(link, requestMethod, params, element.findAttributeValue(namespaceOf(element), "enctype")), true);
            } else {
                // No link: the element is a control or anchor and is edited or toggled in place.
                String tag = element.getTagName().toLowerCase();
                System.out.println(new StringBuffer().append("onClick node:").append(tag).append(" typevalue=")
                        .append(element.findAttributeValue(namespaceOf(element), "type")).toString());
                if ("input".equals(tag)) {
                    String type = element.findAttributeValue(namespaceOf(element), "type");
                    if (type != null && ("submit".equals(type) || "image".equals(type))) {
                        // submit the nearest enclosing element that carries a link
                        do {
                            TaggedText parent = element.getParent();
                            if (!(parent instanceof Element)) {
                                return;
                            }
                            element = (Element) parent;
                        } while (getLink(element) == null);
                        activate(element);
                        return;
                    }
                    // Unchecks every member of the name group registered during painting, then
                    // checks this one; the change shows on the next paint.
                    if (type != null && "radio".equals(type)) {
                        String name = element.findAttributeValue(namespaceOf(element), "name");
                        Vector group = (Vector) radioGroups.get(name);
                        for (int i = 0; i < group.size(); i++) {
                            ((Element) group.elementAt(i)).setAttribute(namespaceOf(element), "checked", "false");
                        }
                        element.setAttribute(namespaceOf(element), "checked", "true");
                    } else if (type != null && "checkbox".equals(type)) {
                        // Toggles checked between 'true' and 'false', reading 'checked' as on as
                        // well.
                        String checked = element.findAttributeValue(namespaceOf(element), "checked");
                        if (checked != null && (checked.equals("true") || checked.equals("checked"))) {
                            element.setAttribute(namespaceOf(element), "checked", "false");
                        } else {
                            element.setAttribute(namespaceOf(element), "checked", "true");
                        }
                    } else if (type != null && "file".equals(type)) {
                        // Class.forName probes for the optional FileConnection API; without it a
                        // message shows instead of the file browser. The chosen path comes back
                        // through handleEvent with the FileBrowser as sender.
                        String path = element.text;
                        try {
                            Class.forName("javax.microedition.io.file.FileConnection");
                        } catch (ClassNotFoundException e) {
                            DialogPanel.showMessage("\u60a8\u7684\u624b\u6a5f\u4e0d\u652f\u6301\u8a2a\u554f\u672c\u5730\u6a94\uff01");
                            return;
                        }
                        FileBrowser browser = new FileBrowser("\u672c\u5730\u6a94\u6d41\u89bd\u5668", path, null, this);
                        browser.setBackComponent(this);
                        ScreenHost.setScreen(browser);
                    } else {
                        String text = element.text;
                        if (text == null) {
                            text = "";
                        }
                        // Capacity is the maxlength attribute, or 30 when missing or unparsable,
                        // raised to the current text length because TextBox rejects initial text
                        // longer than its maximum. Example: maxlength 10 with 15 characters
                        // entered gives 15.
                        int maxLength = 30;
                        try {
                            maxLength = Integer.parseInt(element.findAttributeValue(namespaceOf(element), "maxlength"));
                        } catch (Exception e) {}
                        int max = Math.max(maxLength, text.length());
                        // Input types map to MIDP TextField constraints: 65536 PASSWORD, 3
                        // PHONENUMBER, 4 URL, 1 EMAILADDR, 2 NUMERIC, 5 DECIMAL, 0 ANY.
                        if (type != null && "password".equals(type)) {
                            showInput("\u8acb\u8f38\u5165", text, max, 65536);
                        } else if (type != null && type.equals("phonenumber")) {
                            showInput("\u8acb\u8f38\u5165", text, max, 3);
                        } else if (type != null && type.equals("url")) {
                            showInput("\u8acb\u8f38\u5165", text, max, 4);
                        } else if (type != null && type.equals("email")) {
                            showInput("\u8acb\u8f38\u5165", text, max, 1);
                        } else if (type != null && type.equals("numeric")) {
                            showInput("\u8acb\u8f38\u5165", text, max, 2);
                        } else if (type != null && type.equals("decimal")) {
                            showInput("\u8acb\u8f38\u5165", text, max, 5);
                        } else {
                            showInput("\u8acb\u8f38\u5165", text, max, 0);
                        }
                    }
                } else if ("textarea".equals(tag)) {
                    String text = element.text;
                    if (text == null) {
                        text = "";
                    }
                    // Capacity is rows times cols, at least 30 and at least the current text
                    // length. Example: rows 3, cols 20 gives 60.
                    int rows = 1;
                    int cols = 1;
                    String rowsValue = element.findAttributeValue(namespaceOf(element), "rows");
                    String colsValue = element.findAttributeValue(namespaceOf(element), "cols");
                    if (rowsValue != null) {
                        rows = Integer.parseInt(rowsValue);
                    }
                    if (colsValue != null) {
                        cols = Integer.parseInt(colsValue);
                    }
                    showInput("\u8acb\u8f38\u5165", text, Math.max(Math.max(rows * cols, 30), text.length()), 0);
                } else if ("select".equals(tag)) {
                    String text = element.text;
                    if (text == null) {
                        text = "";
                    }
                    // One label per option child; the option whose label equals the current text
                    // is preselected, otherwise the first.
                    Vector items = new Vector();
                    int selected = 0;
                    for (int i = 0; i < element.size(); i++) {
                        Object child = element.elementAt(i);
                        if (child != null && child instanceof Element) {
                            Element option = (Element) child;
                            if ("option".equals(option.getTagName().toLowerCase())) {
                                String optionText = option.getString(0);
                                if (text.equals(optionText)) {
                                    selected = items.size();
                                }
                                RichTextLabel item = new RichTextLabel(optionText);
                                item.setAlign(4);
                                items.addElement(item);
                            }
                        }
                    }
                    if (items.size() > 0) {
                        Widget[] components = new Widget[items.size()];
                        items.copyInto(components);
                        PopupMenu menu = new PopupMenu(components, this);
                        // Opens directly below the field and as wide as it, using the bounds the
                        // last paint recorded in flags.
                        int menuX = element.flags[0];
                        int menuY = element.flags[1] + element.flags[3];
                        int menuWidth = element.flags[2];
                        int menuHeight = menu.getHeight();
                        int limit = getHeight() - CommandBar.barHeight;
                        // open upwards when the field sits in the lower half
                        if (menuY + menuHeight > limit) {
                            // If the field's midpoint is in the lower half of the usable height,
                            // the menu opens above, and if that passes the top it is pinned to 0
                            // and shrunk to the space above; otherwise it is shrunk to fit below.
                            // Example: limit 300, field y 250 height 20, menu 100 tall: 270+100
                            // passes 300, midpoint 260 is at least 150, so the menu goes to y 150.
                            if (element.flags[1] + element.flags[3] / 2 >= limit / 2) {
                                menuY = element.flags[1] - menuHeight;
                                if (menuY < 0) {
                                    menuY = 0;
                                    menuHeight = element.flags[1];
                                }
                            } else if (menuY + menuHeight > limit) {
                                menuHeight = limit - menuY;
                            }
                        }
                        menu.setBounds(menuX, menuY, menuWidth, menuHeight);
                        // The item list takes the final popup height, the selection is scrolled
                        // into view, and picks are handled in handleEvent's PopupMenu branch,
                        // which sets the select's text.
                        menu.itemList.setSize(menuWidth, menu.getHeight());
                        menu.scrollTo(selected);
                        menu.setNextHandler(this);
                        menu.attachToCurrent();
                        needsRepaint = true;
                    }
                } else if ("anchor".equals(tag)) {
                    // An anchor acts through its go child, or goes back through a prev child.
                    Element go = element.findElement(namespaceOf(element), "go");
                    if (go != null) {
                        activate(go);
                    } else if (element.findElement(namespaceOf(element), "prev") != null) {
                        try {
                            goBack();
                        } catch (Exception e) {}
                    }
                }
            }
        }
    }

    /**
     * Depth-first search in document order (forward) or reverse. A focusable element arms
     * focusPending when it is the current focus, or when the current focus has left the view. The
     * next focusable element met while armed takes focus, with old and new bounds marked dirty.
     * Returns false when the scan ends without a move.
     */
    public boolean moveFocus(TaggedText node, boolean forward) {
        if (node != null) {
            int count = node.size();
            // Runs 0 to count-1 forwards or count-1 down to 0 backwards; the single condition
            // covers both ends.
            for (int i = forward ? 0 : count - 1; i < count && i >= 0; i = forward ? i + 1 : i - 1) {
                int type = node.typeAt(i);
                Object child = node.elementAt(i);
                switch (type) {
                    case 2:
                        {
                            Element element = (Element) child;
                            if (isFocusable(element)) {
                                if (focusPending) {
                                    if (focusNode != null) {
                                        addDirtyNode(focusNode);
                                    }
                                    focusPending = false;
                                    setFocus(element);
                                    if (focusNode != null) {
                                        addDirtyNode(focusNode);
                                    }
                                    return true;
                                }
                                // The current focus's bounds from the last paint show whether it
                                // is still inside the view.
                                if (element == focusNode || focusNode.flags[1] < getViewY() || focusNode.flags[1] + focusNode.flags[3] > getViewY() + getViewHeight()) {
                                    focusPending = true;
                                }
                            }
                            // Children are searched after their parent, so nested controls take
                            // part too.
                            if (moveFocus(element, forward)) {
                                return true;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Soft keys depend on focus, so they are refreshed on every change.
     */
    private void setFocus(TaggedText focusNode) {
        this.focusNode = focusNode;
        updateSoftKeys();
    }

    /**
     * Only the current focus, or a link or form control whose recorded top and bottom both lie
     * inside the view, qualifies. Bounds come from flags written during the last paint, so a
     * control off-screen can take focus only after a scroll.
     */
    public boolean isFocusable(Element element) {
        if (element == focusNode) {
            return true;
        }
        String tag = element.getTagName().toLowerCase();
        int[] bounds = element.flags;
        if (bounds[1] >= getViewY() && bounds[1] + bounds[3] <= getViewY() + getViewHeight()) {
            return "a".equals(tag) || "anchor".equals(tag) || "input".equals(tag) || "select".equals(tag)
                    || "textarea".equals(tag);
        }
        return false;
    }

    /**
     * The 4 px bar sits on the command bar row between the soft-key slots, filled to
     * previousPosition percent of its width. Example: width 240 and buttonSlot 40 give a 152 px
     * bar, 76 px filled at 50.
     */
    public void paintProgress(HttpConnectionImpl request, Graphics g) {
        if (request == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int barHeight = 4;
        int barWidth = width - 2 * (buttonSlot + 4);
        int barX = buttonSlot + 2;
        int barY = height - (getBarHeight() + barHeight) / 2;
        g.setColor(4885453);
        g.fillRect(barX, barY, barWidth, barHeight);
        int filled = barWidth * request.getPreviousPosition() / 100;
        g.setColor(10341369);
        g.fillRect(barX, barY, filled, barHeight);
        g.setColor(4348036);
        g.drawRect(barX, barY, barWidth, barHeight);
    }

    /**
     * Lays out and paints the deck over the base content, then overlays the progress bar while a
     * page loads.
     */
    public void paintContent(Graphics g) {
        super.paintContent(g);
        int width = getWidth();
        int height = getHeight();
        int margin = 5;
        paintDocument(g, currentDeck, margin, 1, width - 2 * margin - getScrollBarWidth(), height - 2 - getBarHeight(), currentDeck);
        if (isLoading()) {
            paintProgress(pendingRequest, g);
        }
    }

    /**
     * Lays out and paints in one pass. The pen starts half a line below the view top minus the
     * scroll offset, and drawing is clipped to the content area. The height used, plus two spare
     * lines and the last line, becomes the scroll length, and a change triggers a full repaint.
     * Example: lineHeight 16, view top 20, scroll 0 start cursorY at 28.
     */
    public void paintDocument(Graphics g, TaggedText node, int x, int y, int width, int height, XmlDocument deck) {
        cursorX = marginLeft;
        cursorY = lineHeight / 2 + getViewY() - getScrollPos();
        tableCount = 0;
        int startY = cursorY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(marginLeft, getViewY(), rightEdge - getScrollBarWidth(), getViewHeight());
        paintNode(g, node, marginLeft, getViewY(), rightEdge - getScrollBarWidth(), lineHeight, null, deck);
        // Restores the caller's clip, which background fills change during layout.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int contentHeight = cursorY - startY + 2 * lineHeight + takeLineHeight(lineHeight);
        if (contentHeight != getContentLength()) {
            setContentLength(contentHeight);
            needsRepaint = true;
        }
    }

    // returns the tallest height of the current line and starts a new one
    private int takeLineHeight(int height) {
        int max = Math.max(lineMaxHeight, height);
        lineMaxHeight = 0;
        return max;
    }

    /**
     * Raises the current line's height for items taller than text, such as images and fields.
     */
    private void trackLineHeight(int height) {
        lineMaxHeight = Math.max(lineMaxHeight, height);
    }

    /**
     * Starts a new line when the pen is off the margin and an item this wide would reach the right
     * limit; an item at a line start is never moved. Example: marginLeft 0, rightEdge 240, scroll
     * bar 6, cursorX 200, width 40: 240 is at least 234, so it wraps.
     */
    public void wrapIfNeeded(int width) {
        if (cursorX != marginLeft && cursorX + width >= marginLeft + rightEdge - getScrollBarWidth()) {
            cursorX = marginLeft;
            cursorY += takeLineHeight(lineHeight);
        }
    }

    /**
     * Finds CSS for an element: a class attribute looks up '.class' then 'class', otherwise the
     * tag name is used. Only when nothing is found is the inline style attribute used, with spaces
     * removed and split after each ';', the last piece given one. Example: 'color: red; margin:2'
     * gives 'color:red;' and 'margin:2;'. Null when there are no rules.
     */
    private CssStyle resolveStyle(Element element, CssStyle parent) {
        CssStyle style = null;
        Vector rules = null;
        if (cssRules != null && cssRules.size() > 0) {
            String className = element.findAttributeValue(namespaceOf(element), "class");
            if (className != null && !className.equals("")) {
                rules = (Vector) cssRules.get(new StringBuffer().append(".").append(className).toString());
                if (rules == null) {
                    rules = (Vector) cssRules.get(className);
                }
            } else {
                rules = (Vector) cssRules.get(element.getTagName());
            }
        }
        if (rules == null) {
            String inline = element.findAttributeValue(namespaceOf(element), "style");
            if (inline != null && !inline.equals("")) {
                String remaining = CssStyle.replace(inline, " ", "");
                if (rules == null) {
                    rules = new Vector();
                }
                while (true) {
                    int indexOf = remaining.indexOf(";");
                    if (indexOf == -1) {
                        rules.addElement(new StringBuffer().append(remaining).append(";").toString());
                        break;
                    }
                    rules.addElement(remaining.substring(0, indexOf + 1));
                    remaining = remaining.substring(indexOf + 1);
                }
            }
        }
        if (rules != null) {
            style = new CssStyle(rules, parent);
        }
        return style;
    }

    /**
     * Returns the text after the first ':' of the first rule whose lower-cased property name
     * matches, as stored; null when the selector or property is absent.
     */
    private String getCssProperty(String selector, String property) {
        String result = null;
        Vector rules = null;
        if (cssRules != null) {
            rules = (Vector) cssRules.get(selector);
        }
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                String rule = (String) rules.elementAt(i);
                int indexOf = rule.indexOf(58);
                if (indexOf != -1) {
                    String key = rule.substring(0, indexOf).toLowerCase();
                    String value = rule.substring(indexOf + 1);
                    if (key.equals(property)) {
                        return value;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks one node's children: elements (type 2) run table bookkeeping, then openTag or closeTag
     * by their open/close type, then recurse with themselves as parent; text (type 4) is painted
     * by paintText against its parent element.
     */
    private void paintNode(Graphics g, TaggedText node, int x, int y, int width, int height, Element parent, XmlDocument deck) {
        if (node != null && deck != null) {
            int count = node.size();
            for (int index = 0; index < count; index++) {
                int type = node.typeAt(index);
                Object child = node.elementAt(index);
                switch (type) {
                    case 2:
                        {
                            Element element = (Element) child;
                            String tag = element.getTagName().toLowerCase();
                            // tag type 0 opens an element, 1 closes it
                            int tagType = element.getType();
                            // Table open: draws a background attribute image, starts the table on
                            // a fresh line, resets row and column tracking, then applies CSS box
                            // margins, padding, colour, font and background.
                            if ("table".equals(tag) && tagType == 0) {
                                String background = element.findAttributeValue(namespaceOf(element), "background");
                                element.findAttributeValue(namespaceOf(element), "bgcolor");
                                String border = element.findAttributeValue(namespaceOf(element), "border");
                                tableBorder = 0;
                                if (border != null && border.length() > 0) {
                                    // closeTag draws cell rectangles when this is 1.
                                    tableBorder = Integer.parseInt(border);
                                }
                                if (background != null) {
                                    Object resource = loadResource(background, "GET", deck);
                                    int placeholderWidth = 26;
                                    int placeholderHeight = 20;
                                    if (resource != null) {
                                        if (resource instanceof Image) {
                                            Image image = (Image) resource;
                                            int imageWidth = image.getWidth();
                                            image.getHeight();
                                            // Anchor 3 is HCENTER|VCENTER; x is offset by half the
                                            // width so the image's left edge sits at the pen,
                                            // centred vertically on cursorY.
                                            g.drawImage(image, cursorX + (imageWidth + 1) / 2, cursorY, 3);
                                        } else if (resource instanceof GifImage) {
                                            GifImage gif = (GifImage) resource;
                                            int gifWidth = gif.getWidth();
                                            int gifHeight = gif.getHeight();
                                            wrapIfNeeded(gifWidth);
                                            gif.setPosition(cursorX, cursorY);
                                            if (rectsIntersect(cursorX, cursorY, gifWidth, gifHeight, marginLeft, getViewY(), rightEdge, getViewHeight())) {
                                                gif.paint(g);
                                            }
                                        }
                                    } else {
                                        // Until the image arrives a 26 by 20 broken-image
                                        // placeholder is drawn.
                                        paintImage(g, null, cursorX, cursorY, placeholderWidth, placeholderHeight, parent);
                                    }
                                    trackLineHeight(height);
                                }
                                if (cursorX != marginLeft) {
                                    cursorX = marginLeft;
                                    cursorY += takeLineHeight(lineHeight);
                                }
                                tableCount++;
                                rowIndex = 0;
                                columnIndex = 0;
                                for (int k = 0; k < columnWidths.length; k++) {
                                    // Columns start at the margin; cell opens push them right as
                                    // content grows.
                                    columnWidths[k] = marginLeft;
                                }
                                CssStyle style = resolveStyle(element, (CssStyle) null);
                                if (style != null) {
                                    cursorY += style.getMarginTop();
                                    cursorX += style.getMarginLeft();
                                    // tableTop is taken after the margin and before the padding,
                                    // so the border and recorded height include the padding.
                                    tableTop = cursorY;
                                    if (tableStack == null) {
                                        tableStack = new Vector();
                                    }
                                    tableStack.addElement(new StringBuffer().append(tableTop).append("").toString());
                                    cursorY += style.getPaddingTop();
                                    cursorX += style.getPaddingLeft();
                                    if (tableBoxes == null) {
                                        tableBoxes = new Vector();
                                    }
                                    tableBoxes.addElement(style);
                                    if (style.getColor() >= 0) {
                                        pushColor(textColor2);
                                        textColor2 = style.getColor();
                                    }
                                    if (style.hasTextStyle()) {
                                        int fontSize = style.getFontSize();
                                        int fontStyle = style.getFontStyle();
                                        pushFont(currentFont);
                                        // CSS style bits are or-ed into the current style, so bold
                                        // or italic from outer tags remain.
                                        currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | fontStyle, fontSize);
                                    }
                                    // The fill uses the height recorded when this table closed in
                                    // the previous paint, so the first paint fills nothing. The
                                    // clip is narrowed to the box, the whole view filled, then the
                                    // clip widened again, leaving paint only in the box. Size 16
                                    // is Font.SIZE_LARGE and gets a larger top offset.
                                    if (style.getBackgroundColor() >= 0) {
                                        tableIndex++;
                                        int boxHeight = tableHeights[tableIndex];
                                        int offset = 2;
                                        if (currentFont.getSize() == 16) {
                                            offset = 4;
                                        }
                                        g.setClip(marginLeft, cursorY - offset, rightEdge - getScrollBarWidth() - cursorX, boxHeight);
                                        g.setColor(style.getBackgroundColor());
                                        g.fillRect(marginLeft, getViewY(), rightEdge - getScrollBarWidth() - marginLeft - 1, getViewHeight());
                                        g.setClip(marginLeft, getViewY(), rightEdge - getScrollBarWidth() - marginLeft - 1, getViewHeight());
                                        addDirtyRect(marginLeft, cursorY - offset, rightEdge - getScrollBarWidth() - cursorX, boxHeight);
                                    }
                                }
                            } else if ("table".equals(tag) && tagType == 1) {
                                columnIndex = 0;
                                rowIndex = 0;
                                for (int k = 0; k < columnWidths.length; k++) {
                                    columnWidths[k] = marginLeft;
                                }
                                if (tableStack != null && tableStack.size() > 0) {
                                    tableTop = Integer.parseInt((String) tableStack.lastElement());
                                    tableStack.removeElementAt(tableStack.size() - 1);
                                }
                                if (tableBoxes != null && tableBoxes.size() > 0) {
                                    CssStyle style = (CssStyle) tableBoxes.lastElement();
                                    tableBoxes.removeElement(style);
                                    if (style != null) {
                                        cursorY += style.getPaddingBottom();
                                        if (style.getBackgroundColor() >= 0) {
                                            tableHeights[tableIndex] = cursorY - tableTop;
                                        }
                                        cursorY += style.getMarginBottom();
                                        if (style.getColor() >= 0 && colorStack != null && colorStack.size() > 0) {
                                            textColor2 = Integer.parseInt((String) colorStack.lastElement());
                                            colorStack.removeElementAt(colorStack.size() - 1);
                                        }
                                        if (style.getBorderWidth() > 0) {
                                            int offset = 2;
                                            if (currentFont.getSize() == 16) {
                                                offset = 6;
                                            }
                                            g.setColor(style.getBorderColor());
                                            g.drawRect(marginLeft, tableTop - offset, rightEdge - getScrollBarWidth() - marginLeft - 1, cursorY - tableTop);
                                        }
                                        if (style.hasTextStyle() && fontStack != null && fontStack.size() > 0) {
                                            currentFont = (Font) fontStack.lastElement();
                                            fontStack.removeElementAt(fontStack.size() - 1);
                                        }
                                    }
                                }
                            } else if ("option".equals(tag)) {
                                // An option ends painting of this node's remaining children; the
                                // select shows its chosen label itself.
                                return;
                            }
                            if (tagType == 0) {
                                openTag(g, element, parent, width, height, index);
                            } else {
                                closeTag(g, element, parent, width, height, index);
                            }
                            // A pen already past this container's right edge moves to a new line
                            // before descending.
                            if (cursorX != marginLeft && x + width <= cursorX) {
                                cursorX = marginLeft;
                                cursorY += takeLineHeight(lineHeight);
                            }
                            // Children lay out from the current pen with the width left in this
                            // container.
                            paintNode(g, element, cursorX, cursorY, x + width - cursorX, height, element, deck);
                            break;
                        }
                    case 4:
                        // A text node right after an open title or style is skipped once.
                        if (!skipNextChild) {
                            paintText(g, node, x, y, width, height, parent, child, index);
                            break;
                        }
                        skipNextChild = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void openTag(Graphics g, Element element, Element parent, int width, int height, int index) {
        String tag = element.getTagName().toLowerCase();
        // New row: fresh line, first column, and rowIndex counts rows so cell closes record column
        // starts only on row 1.
        if ("tr".equals(tag)) {
            if (cursorX != marginLeft) {
                cursorX = marginLeft;
                cursorY += takeLineHeight(height);
            }
            columnIndex = 0;
            rowIndex++;
        } else if (!"td".equals(tag) && !"th".equals(tag)) {
            // Outside a cell br starts a new line only when the line has content; inside a cell it
            // returns to the cell's left and moves down height less 2.
            if ("br".equals(tag)) {
                if (!this.inCell) {
                    if (cursorX != marginLeft) {
                        cursorX = marginLeft;
                        cursorY += takeLineHeight(height);
                    }
                } else {
                    cursorX = lineStartX;
                    cursorY += height - 2;
                }
            } else if ("p".equals(tag)) {
                cursorX = marginLeft;
                cursorY += takeLineHeight(height);
            } else if ("div".equals(tag)) {
                if (cursorX != marginLeft) {
                    cursorX = marginLeft;
                    cursorY += takeLineHeight(height);
                }
                CssStyle style = resolveStyle(element, (CssStyle) null);
                if (style != null) {
                    cursorY += style.getMarginTop();
                    cursorX += style.getMarginLeft();
                }
                divTop = cursorY;
                if (divStack == null) {
                    divStack = new Vector();
                }
                divStack.addElement(new StringBuffer().append(cursorY).append("").toString());
                if (style != null) {
                    cursorY += style.getPaddingTop();
                    cursorX += style.getPaddingLeft();
                    if (divBoxes == null) {
                        divBoxes = new Vector();
                    }
                    divBoxes.addElement(style);
                    if (style.getColor() >= 0) {
                        pushColor(textColor2);
                        textColor2 = style.getColor();
                    }
                    if (style.hasTextStyle()) {
                        int fontSize = style.getFontSize();
                        int fontStyle = style.getFontStyle();
                        pushFont(currentFont);
                        currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | fontStyle, fontSize);
                    }
                    if (style.getBackgroundColor() >= 0) {
                        divIndex++;
                        int boxHeight = divHeights[divIndex];
                        int offset = 2;
                        if (currentFont.getSize() == 16) {
                            offset = 6;
                        }
                        g.setClip(cursorX, cursorY - offset, rightEdge - getScrollBarWidth() - cursorX, boxHeight);
                        g.setColor(style.getBackgroundColor());
                        g.fillRect(marginLeft, getViewY(), rightEdge - getScrollBarWidth() - marginLeft - 1, getViewHeight());
                        g.setClip(marginLeft, getViewY(), rightEdge - getScrollBarWidth() - marginLeft - 1, getViewHeight());
                        addDirtyRect(cursorX, cursorY - offset, rightEdge - getScrollBarWidth() - cursorX, boxHeight);
                    }
                }
            } else if ("hr".equals(tag)) {
                if (cursorX != marginLeft) {
                    cursorX = marginLeft;
                    cursorY += takeLineHeight(height);
                }
                // takeLineHeight clears the line's maximum on its first call, so the later two
                // return height; the rule sits half a line down and the pen moves one line.
                g.drawLine(cursorX, cursorY + takeLineHeight(height) / 2, rightEdge - cursorX, cursorY + takeLineHeight(height) / 2);
                cursorY += takeLineHeight(height);
                cursorX = marginLeft;
            } else if ("img".equals(tag)) {
                // localsrc wins over src; a 30 by 24 placeholder is used while the image is
                // missing.
                String src = element.findAttributeValue(namespaceOf(element), "localsrc");
                if (src == null) {
                    src = element.findAttributeValue(namespaceOf(element), "src");
                }
                Object resource = loadResource(src, "GET", currentDeck);
                int imageWidth = 30;
                int imageHeight = 24;
                if (resource != null) {
                    CssStyle style = resolveStyle(element, (CssStyle) null);
                    if (resource instanceof Image) {
                        Image image = (Image) resource;
                        imageWidth = image.getWidth();
                        imageHeight = image.getHeight() + 2;
                        // Wide images are limited to the content width less 2 px.
                        if (imageWidth > rightEdge - getScrollBarWidth() - 2) {
                            imageWidth = rightEdge - getScrollBarWidth() - 2;
                        }
                        wrapIfNeeded(imageWidth);
                        paintImage(g, image, cursorX, cursorY, imageWidth, imageHeight, parent);
                        if (style != null) {
                            if (style.getBorderWidth() >= 1) {
                                g.setColor(style.getBorderColor());
                                g.drawRect(cursorX - 1, cursorY, imageWidth + 2, imageHeight);
                            }
                            // When the image has CSS, a focused enclosing element, such as a link
                            // around it, gets an outline.
                            if (focusNode == parent) {
                                g.setColor(textColor2);
                                g.drawRect(cursorX, cursorY, imageWidth, imageHeight - 1);
                            }
                        }
                    } else if (resource instanceof GifImage) {
                        GifImage gif = (GifImage) resource;
                        imageWidth = gif.getWidth();
                        imageHeight = gif.getHeight() + 2;
                        if (imageWidth > rightEdge - getScrollBarWidth() - 2) {
                            imageWidth = rightEdge - getScrollBarWidth() - 2;
                        }
                        wrapIfNeeded(imageWidth);
                        gif.setPosition(cursorX, cursorY);
                        if (rectsIntersect(cursorX, cursorY, imageWidth, imageHeight, marginLeft, getViewY(), rightEdge, getViewHeight())) {
                            gif.paint(g);
                            if (style != null && style.getBorderWidth() >= 1) {
                                g.setColor(style.getBorderColor());
                                g.drawRect(cursorX - 1, cursorY, imageWidth + 2, imageHeight - 1);
                            }
                            if (focusNode == parent) {
                                g.setColor(textColor2);
                                g.drawRect(cursorX, cursorY, imageWidth, imageHeight);
                            }
                            // Animated GIFs keep their area dirty on each paint, so every frame
                            // redraws them.
                            if (gif.getFrameCount() > 1) {
                                addDirtyRect(cursorX, cursorY, imageWidth, imageHeight);
                            }
                        }
                    }
                } else {
                    paintImage(g, null, cursorX, cursorY, imageWidth, imageHeight, parent);
                }
                // The enclosing element's bounds become the image's, so focus checks and outlines
                // for an image link use the image area.
                if (parent != null) {
                    parent.flags[0] = cursorX;
                    parent.flags[1] = cursorY;
                    parent.flags[2] = imageWidth;
                    parent.flags[3] = imageHeight;
                }
                cursorX += imageWidth + 1;
                trackLineHeight(imageHeight);
            } else if ("input".equals(tag)) {
                if (element.text == null) {
                    String value = element.findAttributeValue(namespaceOf(element), "value");
                    if (value != null) {
                        element.text = value;
                    } else {
                        element.text = "";
                    }
                }
                String type = element.findAttributeValue(namespaceOf(element), "type");
                int maxLength = 10;
                // Hidden inputs take no space and get no bounds.
                if ("hidden".equals(type)) {
                    return;
                }
                int size = maxLength;
                // maxlength and size stay 10 when missing or not numbers.
                try {
                    maxLength = Integer.parseInt(element.findAttributeValue(namespaceOf(element), "maxlength"));
                } catch (Exception e) {}
                try {
                    size = Integer.parseInt(element.findAttributeValue(namespaceOf(element), "size"));
                } catch (Exception e) {}
                int fieldHeight = height;
                // Width is size times the width of 'M' plus 6 px, clipped to the container.
                // Example: an 8 px 'M' and size 10 give 86 px.
                int fieldWidth = g.getFont().charWidth('M') * size + 6;
                if (cursorX + fieldWidth > getViewX() + width - 2) {
                    fieldWidth = getViewX() + width - cursorX - 2;
                }
                wrapIfNeeded(fieldWidth);
                // Bounds are written only inside an enclosing element; submit, radio and checkbox
                // rewrite parts of them below.
                if (parent != null) {
                    element.flags[0] = cursorX;
                    element.flags[1] = cursorY;
                    element.flags[2] = fieldWidth;
                    element.flags[3] = fieldHeight;
                }
                if ("submit".equals(type)) {
                    // Submit buttons fit their label plus 20 px.
                    int buttonWidth = g.getFont().stringWidth(element.text) + 20;
                    element.flags[2] = buttonWidth;
                    paintButton(g, cursorX, cursorY + 1, buttonWidth, fieldHeight, size, maxLength, element, null);
                } else if ("file".equals(type)) {
                    // File inputs split the width into a text field and a fixed-label button at
                    // its right end.
                    int buttonWidth = g.getFont().stringWidth("\u9078\u64c7") + 6;
                    paintTextField(g, cursorX, cursorY + 1, fieldWidth - buttonWidth - 2, fieldHeight - 2, size, maxLength, element, false, type);
                    paintButton(g, cursorX + fieldWidth - buttonWidth, cursorY + 1, buttonWidth, fieldHeight - 2, size, maxLength, element, "\u9078\u64c7");
                } else if ("radio".equals(type)) {
                    // Radio bounds cover the circle of radius 5 centred 6 px right of the pen. The
                    // element joins its name group unless a member with the same value is there
                    // already; created notes when the table or group is new and must be stored.
                    int radius = 5;
                    int offset = 6;
                    int created = 0;
                    int isNew = 1;
                    element.flags[0] = cursorX + offset - radius;
                    element.flags[1] = cursorY + height / 2 - radius;
                    element.flags[2] = 2 * radius;
                    element.flags[3] = 2 * radius;
                    if (radioGroups == null) {
                        created = 1;
                        radioGroups = new Hashtable();
                    }
                    String groupName = element.findAttributeValue(namespaceOf(element), "name");
                    String value = element.findAttributeValue(namespaceOf(element), "value");
                    Vector group = (Vector) radioGroups.get(groupName);
                    if (group == null) {
                        created = 1;
                        group = new Vector();
                        group.addElement(element);
                    }
                    // A new group already holds this element, so the check finds it and it is not
                    // added twice.
                    for (int k = 0; k < group.size(); k++) {
                        if (((Element) group.elementAt(k)).findAttributeValue(namespaceOf(element), "value").equals(value)) {
                            isNew = 0;
                            break;
                        }
                    }
                    if (isNew != 0) {
                        group.addElement(element);
                    }
                    if (created != 0) {
                        radioGroups.put(groupName, group);
                    }
                    paintRadio(g, cursorX + offset, cursorY + height / 2, radius, element);
                    // The pen moves 4 px here and fieldWidth + 1 below: 15 px in all for a 10 px
                    // radio or checkbox.
                    cursorX += 4;
                    fieldWidth = 2 * radius;
                } else if ("checkbox".equals(type)) {
                    int boxSize = 10;
                    int offset = 6;
                    element.flags[0] = cursorX + offset;
                    element.flags[1] = cursorY + 2;
                    element.flags[2] = boxSize;
                    element.flags[3] = boxSize;
                    paintCheckbox(g, cursorX + offset, cursorY + 2, boxSize, element);
                    cursorX += 4;
                    fieldWidth = boxSize;
                    trackLineHeight(boxSize);
                } else if ("image".equals(type)) {
                    String src = element.findAttributeValue(namespaceOf(element), "localsrc");
                    if (src == null) {
                        src = element.findAttributeValue(namespaceOf(element), "src");
                    }
                    Object resource = loadResource(src, "GET", currentDeck);
                    int imageWidth = 30;
                    int imageHeight = 24;
                    if (resource != null) {
                        if (resource instanceof Image) {
                            Image image = (Image) resource;
                            imageWidth = image.getWidth() + 2;
                            imageHeight = image.getHeight() + 2;
                            wrapIfNeeded(imageWidth);
                            paintImage(g, image, cursorX, cursorY, imageWidth, imageHeight, parent);
                        }
                    } else {
                        paintImage(g, null, cursorX, cursorY, imageWidth, imageHeight, parent);
                    }
                    fieldHeight = imageHeight;
                    fieldWidth = imageWidth;
                } else {
                    paintTextField(g, cursorX, cursorY + 1, fieldWidth, fieldHeight - 2, size, maxLength, element, false, type);
                }
                // A focused field dirties its own area on every paint, so its blinking caret is
                // redrawn.
                if (focusNode == element) {
                    addDirtyNode(element);
                }
                // Fields reserve 4 px more than their height on the line.
                trackLineHeight(fieldHeight + 4);
                cursorX += fieldWidth + 1;
            } else if ("textarea".equals(tag)) {
                if (element.text == null) {
                    String value = element.findAttributeValue(namespaceOf(element), "value");
                    if (value != null) {
                        element.text = value;
                    } else {
                        element.text = "";
                    }
                }
                int rows = 1;
                int cols = 1;
                String rowsValue = element.findAttributeValue(namespaceOf(element), "rows");
                String colsValue = element.findAttributeValue(namespaceOf(element), "cols");
                if (rowsValue != null) {
                    rows = Integer.parseInt(rowsValue);
                }
                if (colsValue != null) {
                    cols = Integer.parseInt(colsValue);
                }
                // Size is rows lines by cols widths of 'M', clipped to the container like inputs.
                int areaHeight = height * rows;
                int areaWidth = g.getFont().charWidth('M') * cols;
                if (cursorX + areaWidth > getViewX() + width - 2) {
                    areaWidth = getViewX() + width - cursorX - 2;
                }
                wrapIfNeeded(areaWidth);
                if (parent != null) {
                    element.flags[0] = cursorX;
                    element.flags[1] = cursorY;
                    element.flags[2] = areaWidth;
                    element.flags[3] = areaHeight;
                }
                paintTextArea(g, cursorX, cursorY, areaWidth, areaHeight, element);
                if (focusNode == element) {
                    addDirtyNode(element);
                }
                trackLineHeight(areaHeight);
                if (parent != null) {
                    cursorX += areaWidth + 1;
                }
            } else {
                if ("select".equals(tag)) {
                    // The label is chosen once, while text is null: the option whose value equals
                    // the select's value, else the first option, with selected='selected'
                    // overriding. The box is the widest label plus height (the arrow square) plus
                    // 8 wide; example: widest 60, height 16 gives 84.
                    if (element.text == null) {
                        String selectedValue = element.findAttributeValue(namespaceOf(element), "value");
                        String firstText = null;
                        String selectedText = null;
                        int maxWidth = 0;
                        for (int k = 0; k < element.size(); k++) {
                            Object child = element.elementAt(k);
                            if (child != null && child instanceof Element) {
                                Element option = (Element) child;
                                if ("option".equals(option.getTagName())) {
                                    String optionValue = option.findAttributeValue(namespaceOf(option), "value");
                                    String optionText = option.getString(0);
                                    if (firstText == null) {
                                        firstText = optionText;
                                    }
                                    // With no value attribute the first option sets selectedValue,
                                    // so later options replace it only with the same value.
                                    if (selectedValue == null || selectedValue.equals(optionValue)) {
                                        selectedValue = optionValue;
                                        selectedText = optionText;
                                    }
                                    String selected = option.findAttributeValue(namespaceOf(option), "selected");
                                    if (selected != null && selected.equals("selected")) {
                                        firstText = optionText;
                                        selectedValue = optionValue;
                                        selectedText = optionText;
                                    }
                                    if (optionText != null) {
                                        maxWidth = Math.max(maxWidth, g.getFont().stringWidth(optionText));
                                    }
                                }
                            }
                        }
                        if (selectedText == null) {
                            selectedText = firstText;
                        }
                        if (selectedText != null) {
                            element.text = selectedText;
                        } else {
                            element.text = "";
                        }
                        element.flags[2] = maxWidth + height + 8;
                        element.flags[3] = height;
                    }
                    if (parent != null) {
                        element.flags[0] = cursorX;
                        element.flags[1] = cursorY;
                        // The box is painted at the pen and only then checked for wrapping, which
                        // moves the pen for what follows.
                        paintTextField(g, element.flags[0], element.flags[1], element.flags[2], element.flags[3], 6, 6, element, true, "select");
                        wrapIfNeeded(element.flags[2]);
                        cursorX += element.flags[2] + 1;
                    }
                    // select handles its own text, so the remaining tag checks are skipped.
                    return;
                }
                if ("card".equals(tag)) {
                    String cardId = currentDeck.name2;
                    if (cardId != null && !cardId.equals(element.findAttributeValue(null, "id"))) {
                        return;
                    }
                } else if ("font".equals(tag)) {
                    // font saves the current colour and sets the parsed one; closeTag pops it.
                    String color = element.findAttributeValue(namespaceOf(element), "color");
                    if (color != null) {
                        pushColor(textColor2);
                        textColor2 = parseColor(color);
                    }
                } else if ("strong".equals(tag)) {
                    // Font constants: style 1 BOLD, 2 ITALIC, 4 UNDERLINED; face 32 MONOSPACE;
                    // sizes 0 MEDIUM, 8 SMALL, 16 LARGE. strong gives bold large text.
                    pushFont(currentFont);
                    currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | 1, 16);
                } else if ("small".equals(tag)) {
                    pushFont(currentFont);
                    int size = currentFont.getSize();
                    if (size == 0) {
                        int newSize = 8;
                    } else if (size == 16) {
                        int newSize = 0;
                    }
                    // small always becomes Font.SIZE_SMALL, whatever the current size.
                    currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), 8);
                } else if ("medium".equals(tag)) {
                    pushFont(currentFont);
                    currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), 0);
                } else if ("big".equals(tag)) {
                    pushFont(currentFont);
                    int size = currentFont.getSize();
                    if (size == 0) {
                        int newSize = 16;
                    } else if (size == 8) {
                        int newSize = 0;
                    }
                    // big always becomes Font.SIZE_LARGE.
                    currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), 16);
                } else if ("b".equals(tag)) {
                    pushFont(currentFont);
                    currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | 1, currentFont.getSize());
                } else if (!"i".equals(tag) && !"address".equals(tag) && !"em".equals(tag)) {
                    if ("u".equals(tag)) {
                        pushFont(currentFont);
                        currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | 4, currentFont.getSize());
                    } else if ("tt".equals(tag)) {
                        pushFont(currentFont);
                        currentFont = Font.getFont(32, currentFont.getStyle(), currentFont.getSize());
                    } else if ("h1".equals(tag)) {
                        // Headings set a fixed style and size and start a new line; closeTag pops
                        // the font and ends the line.
                        pushFont(currentFont);
                        currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | 1, 16);
                        if (cursorX != marginLeft) {
                            cursorX = marginLeft;
                            cursorY += takeLineHeight(height);
                        }
                    } else if ("h2".equals(tag)) {
                        pushFont(currentFont);
                        // Style 3 is bold plus italic.
                        currentFont = Font.getFont(currentFont.getFace(), 3, 16);
                        if (cursorX != marginLeft) {
                            cursorX = marginLeft;
                            cursorY += takeLineHeight(height);
                        }
                    } else if ("h3".equals(tag)) {
                        pushFont(currentFont);
                        currentFont = Font.getFont(currentFont.getFace(), 1, 0);
                        if (cursorX != marginLeft) {
                            cursorX = marginLeft;
                            cursorY += takeLineHeight(height);
                        }
                    } else if ("h4".equals(tag)) {
                        pushFont(currentFont);
                        currentFont = Font.getFont(currentFont.getFace(), 1, 8);
                        if (cursorX != marginLeft) {
                            cursorX = marginLeft;
                            cursorY += takeLineHeight(height);
                        }
                    } else if ("h5".equals(tag)) {
                        pushFont(currentFont);
                        currentFont = Font.getFont(currentFont.getFace(), 0, 0);
                        if (cursorX != marginLeft) {
                            cursorX = marginLeft;
                            cursorY += takeLineHeight(height);
                        }
                    } else if ("h6".equals(tag)) {
                        pushFont(currentFont);
                        currentFont = Font.getFont(currentFont.getFace(), 0, 8);
                        if (cursorX != marginLeft) {
                            cursorX = marginLeft;
                            cursorY += takeLineHeight(height);
                        }
                    } else if (!"title".equals(tag) && !"style".equals(tag)) {
                        if (!"body".equals(tag)) {
                            // marquee stores its first child element in that child's value, which
                            // paintText takes as the signal to scroll the child's text.
                            if ("marquee".equals(tag) && element.size() > 0) {
                                Object child = element.elementAt(0);
                                if (child instanceof Element) {
                                    ((Element) child).value = child;
                                }
                            } else if ("blink".equals(tag)) {
                                // blink renames its first child element to 'blink', which
                                // paintText draws only part of each cycle.
                                Object child = element.elementAt(0);
                                if (child instanceof Element) {
                                    ((Element) child).name = "blink";
                                }
                            }
                        }
                    } else {
                        // title and style apply their CSS to the screen's title widget and hide
                        // their own text.
                        applyTitleStyle(element);
                        skipNextChild = true;
                    }
                } else {
                    // i, address and em add the italic bit.
                    pushFont(currentFont);
                    currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | 2, currentFont.getSize());
                }
            }
        } else {
            // Cell open: the pen snaps to this column's start, or pushes that start right when
            // content has passed it, so columns line up across rows. lineStartX/Y mark the cell
            // origin after its margin; padding, colour, font and background then follow the other
            // boxes.
            this.inCell = true;
            if (cursorX > columnWidths[columnIndex]) {
                columnWidths[columnIndex] = cursorX;
            } else {
                cursorX = columnWidths[columnIndex];
            }
            lineStartX = cursorX;
            lineStartY = cursorY;
            columnIndex++;
            blockStyle = resolveStyle(element, (CssStyle) null);
            if (blockStyle != null) {
                cursorY += blockStyle.getMarginTop();
                cursorX += blockStyle.getMarginLeft();
            }
            lineStartX = cursorX;
            lineStartY = cursorY;
            if (blockStyle != null) {
                cursorY += blockStyle.getPaddingTop();
                cursorX += blockStyle.getPaddingLeft();
                if (formBoxes == null) {
                    formBoxes = new Vector();
                }
                formBoxes.addElement(blockStyle);
                if (blockStyle.getColor() >= 0) {
                    pushColor(textColor2);
                    textColor2 = blockStyle.getColor();
                }
                if (blockStyle.hasTextStyle()) {
                    int fontSize = blockStyle.getFontSize();
                    int fontStyle = blockStyle.getFontStyle();
                    pushFont(currentFont);
                    currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | fontStyle, fontSize);
                }
                // The fill uses the size stored for this cell index in rowWidths and rowHeights.
                if (blockStyle.getBackgroundColor() >= 0) {
                    cellIndex++;
                    int cellHeight = rowHeights[cellIndex];
                    int cellWidth = rowWidths[cellIndex];
                    int offset = 2;
                    if (currentFont.getSize() == 16) {
                        offset = 6;
                    }
                    g.setClip(cursorX, cursorY - offset, cellWidth, cellHeight);
                    g.setColor(blockStyle.getBackgroundColor());
                    g.fillRect(marginLeft, getViewY(), rightEdge - getScrollBarWidth() - marginLeft - 1, getViewHeight());
                    g.setClip(marginLeft, getViewY(), rightEdge - getScrollBarWidth() - marginLeft - 1, getViewHeight());
                    addDirtyRect(cursorX, cursorY, cellWidth, cellHeight);
                }
            }
        }
    }

    private void closeTag(Graphics g, Element element, Element parent, int width, int height, int index) {
        String tag = element.getTagName().toLowerCase();
        // Row close: ends the line, resets the column and cell index, and clears the row's cell
        // sizes.
        if ("tr".equals(tag)) {
            if (cursorX != marginLeft) {
                cursorX = marginLeft;
                cursorY += takeLineHeight(height);
                lineStartX = cursorX;
            }
            columnIndex = 0;
            cellIndex = -1;
            for (int k = 0; k < rowWidths.length; k++) {
                rowWidths[k] = 0;
                rowHeights[k] = 0;
            }
        } else if (!"td".equals(tag) && !"th".equals(tag)) {
            // div close: new line, outer divTop restored, then bottom padding, height recorded for
            // the next paint's fill, bottom margin, border, colour and font.
            if ("div".equals(tag)) {
                if (cursorX != marginLeft) {
                    cursorX = marginLeft;
                    cursorY += takeLineHeight(height);
                }
                if (divStack != null && divStack.size() > 0) {
                    divTop = Integer.parseInt((String) divStack.lastElement());
                    divStack.removeElementAt(divStack.size() - 1);
                }
                if (divBoxes != null && divBoxes.size() > 0) {
                    CssStyle style = (CssStyle) divBoxes.lastElement();
                    divBoxes.removeElement(style);
                    if (style != null) {
                        cursorY += style.getPaddingBottom();
                        if (style.getBackgroundColor() >= 0) {
                            divHeights[divIndex] = cursorY - divTop;
                        }
                        cursorY += style.getMarginBottom();
                        if (style.getColor() >= 0 && colorStack != null && colorStack.size() > 0) {
                            textColor2 = Integer.parseInt((String) colorStack.lastElement());
                            colorStack.removeElementAt(colorStack.size() - 1);
                        }
                        if (style.getBorderWidth() > 0) {
                            int offset = 2;
                            if (currentFont.getSize() == 16) {
                                offset = 6;
                            }
                            g.setColor(style.getBorderColor());
                            g.drawRect(marginLeft, divTop - offset, rightEdge - getScrollBarWidth() - marginLeft - 1, cursorY - divTop);
                        }
                        if (style.hasTextStyle() && fontStack != null && fontStack.size() > 0) {
                            currentFont = (Font) fontStack.lastElement();
                            fontStack.removeElementAt(fontStack.size() - 1);
                        }
                    }
                }
            } else if ("font".equals(tag)) {
                // font pops the colour pushed at its open.
                if (colorStack != null && colorStack.size() > 0) {
                    textColor2 = Integer.parseInt((String) colorStack.lastElement());
                    colorStack.removeElementAt(colorStack.size() - 1);
                }
            } else {
                if ("select".equals(tag)) {
                    return;
                }
                // Font-changing tags pop the Font pushed at their open; headings also end the
                // line.
                if (!"strong".equals(tag) && !"small".equals(tag) && !"big".equals(tag) && !"medium".equals(tag)) {
                    if (!"b".equals(tag) && !"i".equals(tag) && !"address".equals(tag) && !"em".equals(tag) && !"u".equals(tag)
                            && !"tt".equals(tag)) {
                        if (!"h1".equals(tag) && !"h2".equals(tag) && !"h3".equals(tag) && !"h4".equals(tag) && !"h5".equals(tag)
                                && !"h6".equals(tag)) {
                            if ("form".equals(tag)) {
                                if (cursorX != marginLeft) {
                                    cursorX = marginLeft;
                                    cursorY += takeLineHeight(height);
                                }
                            } else if ("body".equals(tag)) {
                                // body close resets the box counters, so the next paint reads
                                // stored heights from index 0 again.
                                tableCount = 0;
                                divIndex = -1;
                                tableIndex = -1;
                            }
                        } else {
                            if (fontStack != null && fontStack.size() > 0) {
                                currentFont = (Font) fontStack.lastElement();
                                fontStack.removeElementAt(fontStack.size() - 1);
                            }
                            if (cursorX != marginLeft) {
                                cursorX = marginLeft;
                                cursorY += takeLineHeight(height);
                            }
                        }
                    } else if (fontStack != null && fontStack.size() > 0) {
                        currentFont = (Font) fontStack.lastElement();
                        fontStack.removeElementAt(fontStack.size() - 1);
                    }
                } else if (fontStack != null && fontStack.size() > 0) {
                    currentFont = (Font) fontStack.lastElement();
                    fontStack.removeElementAt(fontStack.size() - 1);
                }
            }
        } else {
            // Cell close. columnIndex was advanced at the open, so columnWidths[columnIndex] is
            // the next column's start; on the first row it takes the pen's x.
            this.inCell = false;
            if (rowIndex == 1) {
                columnWidths[columnIndex] = cursorX;
            }
            CssStyle style = null;
            if (formBoxes != null && formBoxes.size() > 0) {
                style = (CssStyle) formBoxes.lastElement();
                formBoxes.removeElement(style);
            }
            // A border is drawn when the table has border 1 or the cell style has one. It spans
            // from the cell origin to the next column's start, or, when that entry is 0, the pen's
            // distance from the previous column start, and is as tall as the line.
            if ((tableBorder == 1 || style != null && style.getBorderWidth() > 0) && columnIndex > 0) {
                g.setColor(0);
                int offset = 2;
                if (currentFont.getSize() == 16) {
                    offset = 6;
                }
                if (columnWidths[columnIndex] > 0) {
                    g.drawRect(lineStartX, lineStartY - offset, columnWidths[columnIndex] - lineStartX, Math.max(lineMaxHeight, height));
                } else {
                    g.drawRect(lineStartX, lineStartY - offset, cursorX - columnWidths[columnIndex - 1], Math.max(lineMaxHeight, height));
                }
            }
            if (style != null) {
                cursorY += style.getPaddingBottom();
                if (style.getBackgroundColor() >= 0 && columnIndex > 0 && cellIndex >= 0) {
                    if (columnWidths[columnIndex] > 0) {
                        rowWidths[cellIndex] = columnWidths[columnIndex] - lineStartX;
                    } else {
                        rowWidths[cellIndex] = cursorX - columnWidths[columnIndex - 1];
                    }
                    rowHeights[cellIndex] = Math.max(lineMaxHeight, height);
                }
                cursorY += style.getMarginBottom();
                if (style.getColor() >= 0 && colorStack != null && colorStack.size() > 0) {
                    textColor2 = Integer.parseInt((String) colorStack.lastElement());
                    colorStack.removeElementAt(colorStack.size() - 1);
                }
                if (style.hasTextStyle() && fontStack != null && fontStack.size() > 0) {
                    currentFont = (Font) fontStack.lastElement();
                    fontStack.removeElementAt(fontStack.size() - 1);
                }
            }
        }
    }

    /**
     * Creates the stack on first use; closeTag pops with lastElement and removeElementAt.
     */
    private void pushFont(Font font) {
        if (fontStack == null) {
            fontStack = new Vector();
        }
        fontStack.addElement(font);
    }

    /**
     * Colours are stored as decimal strings and read back with Integer.parseInt.
     */
    private void pushColor(int color) {
        if (colorStack == null) {
            colorStack = new Vector();
        }
        colorStack.addElement(new StringBuffer().append(color).append("").toString());
    }

    /**
     * Paints one text node inside parent: wraps it to the space left, caches the wrap, records
     * per-line bounds in parent's flags and leaves the pen after the last line.
     */
    private void paintText(Graphics g, TaggedText node, int x, int y, int width, int height, Element parent, Object text, int index) {
        if (parent != null) {
            // Less than 15 px left on the line starts a new one first.
            wrapIfNeeded(15);
            int totalWidth = 0;
            String[] lines;
            int[] widths;
            // wrapped lines are cached in place of the text node
            if (text instanceof Object[]) {
                Object[] layout = (Object[]) text;
                lines = (String[]) layout[0];
                widths = (int[]) layout[1];
            } else {
                // The wrapper gets the space from the pen to the right limit and the full content
                // width; '&nbsp;' becomes a space. The result replaces the text child through
                // setAt, so later paints reuse this wrap even if the pen has moved.
                lines = UiUtil.wrapCollapsedText(UiUtil.replaceFrom((String) text, "&nbsp;", " ", 0), currentFont, marginLeft + rightEdge - getScrollBarWidth() - cursorX, rightEdge - getScrollBarWidth());
                if (lines == null) {
                    lines = new String[0];
                }
                widths = new int[lines.length];
                for (int k = 0; k < widths.length; k++) {
                    widths[k] = currentFont.stringWidth(lines[k]);
                }
                node.setAt(new Object[]{lines, widths}, index);
            }
            if (cursorX != marginLeft) {}
            for (int k = 0; k < widths.length; k++) {
                totalWidth += widths[k];
            }
            if (widths.length > 0) {
                // Marquee: the first line shifts by parent.type, which drops 3 px per paint and
                // resets to the screen width once the line has left the left edge; its area is
                // dirtied so it moves every frame.
                if (parent.value != null) {
                    addDirtyRect(cursorX, cursorY, widths[0], height * lines.length + 1);
                    cursorX += parent.type;
                    if (cursorX + widths[0] <= 0) {
                        parent.type = getWidth();
                    } else {
                        parent.type -= 3;
                    }
                }
                if (lines != null && lines.length > 0 && lines[0].length() > 0) {
                    int top = cursorY - 2;
                    // When something taller already sits on the line, the text shifts 10 px right.
                    if (Math.max(lineMaxHeight, height) - height > 0) {
                        cursorX += 10;
                    }
                    // One bounds group per line: the first starts at the pen, the rest at the
                    // margin, each height+1 tall from 2 px above the pen. The array grows as
                    // needed and never shrinks; inputs keep their field's bounds.
                    if (parent != null && !"input".equals(parent.getTagName().toLowerCase())) {
                        if (parent.flags.length < lines.length * 4) {
                            parent.flags = new int[lines.length * 4];
                        }
                        for (int k = 0; k < lines.length; k++) {
                            parent.flags[k * 4 + 0] = k == 0 ? cursorX : marginLeft;
                            parent.flags[k * 4 + 1] = top + k * height;
                            parent.flags[k * 4 + 2] = widths[k];
                            parent.flags[k * 4 + 3] = height + 1;
                        }
                    }
                    if (parent.name != null && parent.name.equals("blink")) {
                        // Blinking text shows for 1100 ms of every 1800 ms.
                        if (System.currentTimeMillis() % 1800L < 1100L) {
                            drawLines(g, lines, cursorX, top, widths, height, parent);
                        }
                    } else {
                        drawLines(g, lines, cursorX, top, widths, height, parent);
                    }
                    trackLineHeight(height);
                    // The pen ends on the last line, after the only line's width or after the last
                    // line's width from the margin. Example: lines of 100 and 40 px at margin 0
                    // leave cursorX at 41.
                    cursorY += height * (lines.length - 1);
                    if (lines.length == 1) {
                        cursorX += widths[0] + 1;
                    } else {
                        cursorX = marginLeft + widths[widths.length - 1] + 1;
                    }
                }
            }
        }
    }

    /**
     * Accepts '#rrggbb', '0x' hex, a small set of colour names, or bare hex. Example: '#FF0000'
     * gives 0xFF0000 and 'abc' gives 0xABC. Unparsable text keeps the current text colour.
     */
    private int parseColor(String s) {
        try {
            int color;
            if (s.startsWith("#") && s.length() > 1) {
                color = Integer.parseInt(s.substring(1), 16);
            } else if (s.startsWith("0x") && s.length() > 2) {
                color = Integer.parseInt(s.substring(2), 16);
            } else if (s.equals("red")) {
                color = 16711680;
            } else if (s.equals("yellow")) {
                color = 16776960;
            } else if (s.equals("green")) {
                color = 6750003;
            } else if (s.equals("blue")) {
                color = 255;
            } else if (s.equals("white")) {
                color = 16777215;
            } else if (s.equals("black")) {
                color = 0;
            } else if (s.equals("gray")) {
                color = 8421504;
            } else if (s.equals("orange")) {
                color = 16744448;
            } else if (s.equals("brown")) {
                color = 8404992;
            } else if (s.equals("magenta")) {
                color = 16711935;
            } else {
                color = Integer.parseInt(s, 16);
            }
            return color;
        } catch (Exception e) {
            return textColor2;
        }
    }

    /**
     * Draws a text box, or with dropDown a select box; nothing is drawn outside the view.
     */
    public void paintTextField(Graphics g, int x, int y, int width, int height, int size, int maxLength, Element element, boolean dropDown, String type) {
        if (!rectsIntersect(marginLeft, getViewY(), rightEdge, getViewHeight(), x, y, width, height)) {
            return;
        }
        if (dropDown && focusNode == element) {
            g.setColor(selectedColor);
        } else {
            g.setColor(inputBackground);
        }
        g.fillRect(x, y, width, height);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Both borders are drawn 4 px larger than the clipped box, so only their top and left
        // edges show.
        g.clipRect(x, y, width, height);
        g.setColor(inputBorderOuter);
        g.drawRect(x, y, width + 4, height + 4);
        g.setColor(inputBorderInner);
        g.drawRect(x + 1, y + 1, width + 4, height + 4);
        if (dropDown) {
            // The arrow is a square as tall as the box less 2, holding a triangle of shrinking
            // lines from 6 px down. Example: height 16 gives a 14 px square and lines of 9, 7, 5,
            // 3 and 1 px.
            int arrowWidth = height - 2;
            int arrowHeight = height - 2;
            int arrowX = x + width - arrowWidth - 1;
            int arrowY = y + 1;
            g.setColor(scrollThumbColor);
            g.fillRect(arrowX, arrowY, arrowWidth, arrowHeight);
            g.setColor(scrollThumbBorder);
            g.drawRect(arrowX, arrowY, arrowWidth, arrowHeight);
            g.setColor(scrollThumbMark);
            for (int k = 0; arrowX + 3 + k <= arrowX + arrowWidth - 3 - k; k++) {
                g.drawLine(arrowX + 3 + k, arrowY + 6 + k, arrowX + arrowWidth - 3 - k, arrowY + 6 + k);
            }
        }
        String text = element.text;
        int textWidth = 0;
        if (text != null) {
            // Passwords show one '*' per character.
            if (type != null && type.equals("password")) {
                int length = text.length();
                text = "";
                for (int k = 0; k < length; k++) {
                    text = new StringBuffer().append(text).append("*").toString();
                }
            }
            textWidth = g.getFont().stringWidth(text);
            // Text wider than the box is clipped 2 px inside both sides, and the caret sits at the
            // clip edge.
            if (textWidth > width - 4) {
                g.clipRect(x + 2, y, width - 4, height);
                textWidth = width - 4;
            }
            if (focusNode == element && dropDown) {
                g.setColor(focusInputText);
            } else {
                g.setColor(inputTextColor);
            }
            // Anchor 36 is LEFT|BOTTOM, so the text's bottom lands at the box middle plus half the
            // font height, centring it. Example: box height 20, font 14 puts the bottom 17 px
            // down.
            g.drawString(text, x + 2, y + (height + g.getFont().getHeight()) / 2, 36);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Only text fields get a caret, shown 1100 ms of every 1800 ms just after the text.
        if (focusNode == element && !dropDown && System.currentTimeMillis() % 1800L < 1100L) {
            g.setColor(caretColor);
            g.drawLine(x + 3 + textWidth, y + 3, x + 3 + textWidth, y + height - 4);
        }
    }

    // returns "x,y" of the next line when a character would pass the right edge, else ""
    public String wrapPosition(int x, int y, int startX, int limit, int charWidth) {
        String s = "";
        if (x != startX && x + charWidth >= startX + limit) {
            int nextX = startX;
            // takeLineHeight also ends the layout's current line. Example: startX 10, limit 100, x
            // 104, charWidth 8: 112 reaches 110 and x is not 10, so with lineHeight 16, no taller
            // item and y 50 it returns '10,66'.
            int nextY = y + takeLineHeight(lineHeight);
            s = new StringBuffer().append(nextX).append(",").append(nextY).toString();
        }
        return s;
    }

    /**
     * Draws text one character per 'M' width (anchor 20 is TOP|LEFT), wrapping through
     * wrapPosition, then a blinking caret after the last character.
     */
    public void paintTextArea(Graphics g, int x, int y, int width, int height, Element element) {
        if (!rectsIntersect(marginLeft, getViewY(), rightEdge, getViewHeight(), x, y, width, height)) {
            return;
        }
        g.setColor(inputBackground);
        g.fillRect(x, y, width, height);
        g.getClipX();
        g.getClipY();
        g.getClipWidth();
        g.getClipHeight();
        g.setColor(inputBorderOuter);
        g.drawRect(x, y, width + 4, height + 4);
        String text = element.text;
        int caretOffset = 0;
        if (text != null) {
            g.setColor(inputTextColor);
            int startX = x + 2;
            for (int k = 0; k < text.length(); k++) {
                g.drawChar(text.charAt(k), x, y + 2, 20);
                x += g.getFont().charWidth('M');
                String position = wrapPosition(x, y, startX, width + 4, g.getFont().charWidth('M'));
                if (position.length() > 0) {
                    int indexOf = position.indexOf(",");
                    x = Integer.parseInt(position.substring(0, indexOf));
                    y = Integer.parseInt(position.substring(indexOf + 1));
                }
            }
        }
        if (focusNode == element && System.currentTimeMillis() % 1800L < 1100L) {
            g.setColor(caretColor);
            g.drawLine(x + 3 + caretOffset, y + 3, x + 3 + caretOffset, y + g.getFont().getHeight() - 4);
        }
    }

    /**
     * Rounded button whose label, or the element's text when null, is centred (anchor 33 is
     * HCENTER|BOTTOM, placed like the text field's); focus adds a double ring.
     */
    public void paintButton(Graphics g, int x, int y, int width, int height, int size, int maxLength, Element element, String label) {
        if (!rectsIntersect(marginLeft, getViewY(), rightEdge, getViewHeight(), x, y, width, height)) {
            return;
        }
        g.setColor(buttonFill);
        g.fillRoundRect(x, y, width, height, 6, 6);
        g.setColor(buttonStroke);
        g.drawRoundRect(x, y, width, height, 6, 6);
        String text = label;
        if (text == null) {
            text = element.text;
        }
        int textWidth = 0;
        if (text != null) {
            if (g.getFont().stringWidth(text) > width - 4) {
                int clipped = width - 4;
            }
            g.setColor(inputTextColor);
            g.drawString(text, x + width / 2, y + (height + g.getFont().getHeight()) / 2, 33);
        }
        if (focusNode == element) {
            g.setColor(focusColor);
            g.drawRoundRect(x, y, width, height, 6, 6);
            g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 6, 6);
        }
    }

    /**
     * x and y are the centre; when checked is 'true' or 'checked' a dot is filled one pixel inside
     * the ring.
     */
    public void paintRadio(Graphics g, int x, int y, int radius, Element element) {
        if (!rectsIntersect(marginLeft, getViewY(), rightEdge, getViewHeight(), x, y, 2 * radius, 2 * radius)) {
            return;
        }
        g.setColor(buttonStroke);
        drawCircle(g, x, y, radius);
        String checked = element.findAttributeValue(namespaceOf(element), "checked");
        if (checked != null && (checked.equals("true") || checked.equals("checked"))) {
            g.setColor(buttonStroke);
            fillCircle(g, x, y, radius - 1);
        }
        if (focusNode == element) {
            g.setColor(focusColor);
            drawCircle(g, x, y, radius);
            drawCircle(g, x, y, radius + 1);
        }
    }

    /**
     * The box outline is always drawn, with a check character inside when checked.
     */
    public void paintCheckbox(Graphics g, int x, int y, int size, Element element) {
        if (!rectsIntersect(marginLeft, getViewY(), rightEdge, getViewHeight(), x, y, size, size)) {
            return;
        }
        g.setColor(buttonStroke);
        g.drawRect(x, y, size, size);
        String checked = element.findAttributeValue(namespaceOf(element), "checked");
        if (checked != null && (checked.equals("true") || checked.equals("checked"))) {
            g.setColor(buttonStroke);
            g.drawChar('\u221a', x, y - 2, 20);
        } else {
            g.drawChar(' ', x, y - 2, 20);
        }
        if (focusNode == element) {
            g.setColor(focusColor);
            g.drawRect(x, y, size, size);
            g.drawRect(x - 1, y - 1, size + 2, size + 2);
        }
    }

    /**
     * drawArc takes a bounding box, so the centre is shifted by the radius on both axes.
     */
    public static void drawCircle(Graphics g, int x, int y, int radius) {
        g.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
    }

    public static void fillCircle(Graphics g, int x, int y, int radius) {
        g.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
    }

    /**
     * Centres the image in its box (anchor 3, HCENTER|VCENTER) or draws a broken-image
     * placeholder; a focused open link gets an outline in the text colour.
     */
    public void paintImage(Graphics g, Image image, int x, int y, int width, int height, Element element) {
        if (!rectsIntersect(marginLeft, getViewY(), rightEdge, getViewHeight(), x, y, width, height)) {
            return;
        }
        if (image != null) {
            g.drawImage(image, x + (width + 1) / 2, y + (height + 1) / 2, 3);
        } else {
            // broken-image placeholder
            g.setColor(8355711);
            g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
            g.drawLine(x + 6, y + 6, x + 6 + 9, y + 6);
            g.drawLine(x + 6, y + 6, x + 6, y + 6 + 11);
            g.setColor(0);
            g.drawLine(x + 6, y + 6 + 11, x + 6 + 9, y + 6 + 11);
            g.drawLine(x + 6 + 9, y + 6, x + 6 + 9, y + 6 + 11);
            g.setColor(16711680);
            g.drawLine(x + 9, y + 9, x + 12, y + 12);
            g.drawLine(x + 12, y + 9, x + 9, y + 12);
        }
        String tag = element.getTagName().toLowerCase();
        if (focusNode == element && ("a".equals(tag) || "anchor".equals(tag)) && element.getType() == 0) {
            g.setColor(textColor2);
            g.drawRect(x, y, width, height);
        }
    }

    /**
     * Line k's bottom sits at y + height*(k+1) (anchor 36, LEFT|BOTTOM), lines after the first
     * start at the margin, and lines outside the view are skipped.
     */
    public void drawLines(Graphics g, String[] lines, int x, int y, int[] widths, int height, Element element) {
        g.setFont(currentFont);
        if (lines != null) {
            for (int k = 0; k < lines.length; k++) {
                if (lines[k] != null && rectsIntersect(marginLeft, getViewY(), rightEdge, getViewHeight(), x, y + height * k, widths[k], height)) {
                    int baseline = y + height * (k + 1);
                    if (element != null) {
                        int lineWidth = widths[k];
                        String tag = element.getTagName().toLowerCase();
                        // Plain text and closing tags use the text colour; open a and anchor links
                        // use focusColor when focused, over an optional a:focus fill, and
                        // linkColor otherwise.
                        if (!"a".equals(tag) && !"anchor".equals(tag) || element.getType() != 0) {
                            g.setColor(textColor2);
                        } else {
                            if (focusNode == element) {
                                if (focusLinkBackground >= 0) {
                                    g.setColor(focusLinkBackground);
                                    int fontHeight = currentFont.getHeight();
                                    g.fillRect(k == 0 ? x : marginLeft, baseline - fontHeight - 1, lineWidth, fontHeight + 3);
                                }
                                g.setColor(focusColor);
                            } else {
                                g.setColor(linkColor);
                            }
                            // Only a tags are underlined, and only unless CSS set text-decoration
                            // none; large fonts raise the underline 4 px.
                            if ("a".equals(tag) && underlineLinks) {
                                int shift = 0;
                                if (currentFont.getSize() == 16) {
                                    shift = -4;
                                }
                                g.drawLine(k == 0 ? x : marginLeft, baseline + shift, (k == 0 ? x : marginLeft) + lineWidth - 1, baseline + shift);
                            }
                        }
                    }
                    g.drawString(lines[k], k == 0 ? x : marginLeft, baseline, 36);
                }
            }
        }
    }

    /**
     * Routes soft keys, menu items, dialogs and popup picks; the base class gets the first chance,
     * and an event it handles forces a repaint.
     */
    public boolean handleEvent(Object source, Widget sender) {
        if (super.dispatchCommand(source, sender)) {
            needsRepaint = true;
            return true;
        }
        if (source == okButton) {
            activate(this.focusNode);
            return true;
        }
        if (source == menuButton) {
            // Back is offered only when an earlier history entry exists.
            Widget[] items;
            if (historyIndex > 0) {
                items = new Widget[]{backItem, reloadItem, settingsItem, exitItem};
            } else {
                items = new Widget[]{reloadItem, settingsItem, exitItem};
            }
            PopupMenu menu = new PopupMenu(items, this);
            // The menu opens at the right edge with its bottom on the command bar's top.
            menu.setPosition(getWidth() - menu.getWidth(), getHeight() - getBarHeight() - menu.getHeight());
            menu.attachToCurrent();
            needsRepaint = true;
            return true;
        }
        if (source == settingsItem) {
            // Settings is a ChoiceList with a single item preset from prefetchEnabled; its changes
            // arrive with source == fontItem.
            ChoiceList dialog = new ChoiceList();
            dialog.gradientColors = getBarColors();
            dialog.setButtonLabel((AnimatedImage) null, settingsItem.getFirstLine());
            dialog.setFocusedItem(this);
            dialog.setButtons(dialog.getOkButton(), dialog.getBackButton());
            dialog.setBackComponent(this);
            fontItem.firstIndent = 0;
            dialog.setItems(2, new Widget[]{fontItem});
            dialog.setSelected(0, prefetchEnabled);
            ScreenHost.setScreen(dialog);
            return true;
        }
        if (source == fontItem) {
            // Reads the item's check state into the static switch.
            prefetchEnabled = ((ChoiceList) sender).isSelected(0);
            return true;
        }
        if (source == reloadItem) {
            if (currentDeck != null && currentDeck.data != null) {
                // Reload refetches the deck's own request without a history entry.
                navigate((HttpConnectionImpl) currentDeck.data, false);
            }
            return true;
        }
        if (exitItem.equals(source)) {
            // Exit stops loaders, sets the cap to -1 so no image load can start, drops the image
            // cache, deck and focus, then calls clearBackComponent.
            cancelLoads();
            maxConcurrentLoads = -1;
            if (currentDeck != null) {
                currentDeck.attributes.clear();
                currentDeck = null;
                this.focusNode = null;
            }
            clearBackComponent();
            return true;
        }
        if (backItem.equals(source)) {
            goBack();
            return true;
        }
        if (cancelButton.equals(source)) {
            cancelLoads();
            return true;
        }
        // File browser result: source is the chosen path or null; it becomes the focused field's
        // text and, when set, the pickedFiles entry readPickedFile requires.
        if (sender instanceof FileBrowser) {
            TaggedText focused = this.focusNode;
            if (focused != null) {
                focused.text = (String) source;
                if (source != null) {
                    pickedFiles.put(focused, source);
                } else {
                    pickedFiles.remove(focused);
                }
            }
            return true;
        }
        // Popup pick for the focused select: the label is matched against its open option
        // children, a match sets the select's text, and an onpick URL loads as a new history
        // entry. Unmatched picks are still consumed.
        if (sender instanceof PopupMenu && source instanceof RichTextLabel) {
            RichTextLabel picked = (RichTextLabel) source;
            TaggedText focused = this.focusNode;
            if (focused != null && focused instanceof Element) {
                Element select = (Element) focused;
                for (int i = 0; i < select.size(); i++) {
                    Object child = select.elementAt(i);
                    if (child != null && child instanceof Element) {
                        Element option = (Element) child;
                        if ("option".equals(option.getTagName().toLowerCase()) && option.size() > 0 && option.getType() == 0) {
                            String text = option.getString(0);
                            if (text != null && picked.getFirstLine().equals(text)) {
                                select.text = picked.getFirstLine();
                                String onpick = option.findAttributeValue(namespaceOf(option), "onpick");
                                if (onpick != null) {
                                    navigate(createRequest(onpick, "GET", null, null), true);
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs from the end because cancel removes each loader from the Vector.
     */
    public void cancelLoads() {
        for (int i = activeLoaders.size() - 1; i >= 0; i--) {
            ((Loader) activeLoaders.elementAt(i)).cancel();
        }
    }

    /**
     * Back returns to the canvas and drops the edit; submit first stores the escaped text in the
     * focused element.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand2) {
            ScreenHost.setScreen(ScreenHost.canvas);
        } else if (command == submitCommand) {
            TaggedText focused = this.focusNode;
            if (focused != null) {
                focused.text = TextField2.escapeText(((TextBox) displayable).getString());
            }
            ScreenHost.setScreen(ScreenHost.canvas);
        }
    }

    /**
     * Reuses the TextBox when its constraints match; setMaxSize runs before setString so text up
     * to the new maximum is accepted. Otherwise a new box gets both commands and this listener.
     */
    public void showInput(String title, String text, int maxSize, int constraints) {
        if (inputBox != null && inputBox.getConstraints() == constraints) {
            inputBox.setTitle(title);
            inputBox.setMaxSize(maxSize);
            inputBox.setString(text);
        } else {
            inputBox = new TextBox(title, text, maxSize, constraints);
            inputBox.addCommand(backCommand2);
            inputBox.addCommand(submitCommand);
            inputBox.setCommandListener(this);
        }
        ScreenHost.setScreen(inputBox);
    }

    /**
     * Applies the element's CSS to the title widget held in content: background, font style and
     * size, alignment, and left padding as indent. The font is built from the shared primary font,
     * not the current one.
     */
    private void applyTitleStyle(Element element) {
        CssStyle style = resolveStyle(element, (CssStyle) null);
        if (style != null) {
            int background = style.getBackgroundColor();
            style.getColor();
            Font font = shared.getPrimaryFont();
            int fontStyle = style.getFontStyle();
            int fontSize = style.getFontSize();
            int align = style.getTextAlign();
            int indent = style.getPaddingLeft();
            Font titleFont = Font.getFont(font.getFace(), font.getStyle() | fontStyle, fontSize);
            ((TextButton) content).getContent().setBackgroundColor(background);
            ((TextButton) content).getContent().font = titleFont;
            ((TextButton) content).setTextAlign(align);
            ((TextButton) content).getContent().firstIndent = indent;
        }
    }

    /**
     * Sets the page fill colour, the base font and, when given, the text colour from the body's
     * CSS.
     */
    private void applyBodyStyle(Element element) {
        CssStyle style = resolveStyle(element, (CssStyle) null);
        if (style != null) {
            int background = style.getBackgroundColor();
            int color = style.getColor();
            Font font = shared.getPrimaryFont();
            int fontStyle = style.getFontStyle();
            int fontSize = style.getFontSize();
            style.getTextAlign();
            style.getPaddingLeft();
            System.out.println(new StringBuffer().append("backColor=").append(background).append(" fontStyle=").append(fontStyle)
                    .append(" fontSize=").append(fontSize).append(" txtColor=").append(color).toString());
            fillColor = background;
            currentFont = Font.getFont(font.getFace(), font.getStyle() | fontStyle, fontSize);
            if (color >= 0) {
                textColor2 = color;
            }
        }
    }

    /**
     * Reads the a:link colour and text-decoration and the a:focus background-color; underlining
     * stays on unless text-decoration is exactly 'none'.
     */
    private void applyLinkStyles() {
        String color = getCssProperty("a:link", "color");
        if (color != null) {
            linkColor = parseColor(color);
        }
        String decoration = getCssProperty("a:link", "text-decoration");
        if (decoration != null && decoration.equals("none")) {
            underlineLinks = false;
        } else {
            underlineLinks = true;
        }
        String focusBackground = getCssProperty("a:focus", "background-color");
        if (focusBackground != null) {
            focusLinkBackground = parseColor(focusBackground);
        }
    }

    // background loader: mode 0 fetches a page, mode 1 an image
    private class Loader extends Thread {
        /**
         * mode 0 loads a page, 1 an image; retries counts the attempts left after a failure.
         */
        private final int mode;
        private final HttpConnectionImpl request;
        /**
         * Set once by markCancelled; load steps check it and stop early.
         */
        private boolean cancelled;
        private int retries;

        Loader(int mode, HttpConnectionImpl request) {
            this.mode = mode;
            this.request = request;
        }

        /**
         * Registers before the thread starts so cancelLoads can reach it at once. Page loads raise
         * activeLoadCount, making isLoading true, and publish the request for the progress bar.
         * Both modes get 2 retries, three attempts in all.
         */
        public void start() {
            activeLoaders.addElement(this);
            if (mode == 0) {
                activeLoadCount++;
                pendingRequest = request;
                retries = 2;
            } else {
                retries = 2;
            }
            updateSoftKeys();
            super.start();
        }

        /**
         * Synchronized test-and-set: only the first caller gets true, so cancel's cleanup runs
         * once even when the UI thread and this loader both call it.
         */
        private synchronized boolean markCancelled() {
            if (cancelled) {
                return false;
            }
            cancelled = true;
            return true;
        }

        /**
         * Unregisters the loader, and for a page load lowers the loading count and drops the
         * progress request, then refreshes soft keys; later calls do nothing.
         */
        public void cancel() {
            if (markCancelled()) {
                activeLoaders.removeElement(this);
                if (mode == 0) {
                    activeLoadCount--;
                    pendingRequest = null;
                }
                updateSoftKeys();
            }
        }

        public void run() {
            switch (this.mode) {
                case 0:
                    loadPage(request);
                    break;
                case 1:
                    loadImage(request);
                    break;
                default:
                    break;
            }
            // Every finished load unregisters itself and asks for a repaint.
            cancel();
            needsRepaint = true;
        }

        /**
         * Parses the stream into a new deck and installs it unless cancelled, then handles head
         * metadata, card selection, card events and link CSS.
         */
        public void parse(InputStream stream, HttpConnectionImpl source) throws Exception {
            XmlDocument document = new XmlDocument();
            String url = source.getURL();
            // The source request is kept as data, giving resolveUrl its base and reload its
            // target.
            document.data = source;
            KXmlParser parser = new KXmlParser();
            parser.setInput(stream, null);
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            if (!cancelled) {
                document.parse(parser);
                String cardId = null;
                if (url != null) {
                    String separator = "#";
                    int indexOf = url.indexOf(separator);
                    if (indexOf > 0 && indexOf + separator.length() < url.length()) {
                        cardId = url.substring(indexOf + separator.length());
                    }
                }
                document.name2 = cardId;
                // Installing the deck clears focus, scroll, radio groups and picked files, which
                // all refer to the old tree.
                setFocus((TaggedText) null);
                currentDeck = document;
                setScroll(0);
                radioGroups = null;
                pickedFiles.clear();
                Element head = document.getRoot().findElement(null, "head");
                for (int i = 0; head != null && i < head.size(); i++) {
                    Object child = head.elementAt(i);
                    if (child instanceof Element) {
                        // Each head child is handled in its own try, so one bad entry does not
                        // stop the rest.
                        try {
                            Element element = (Element) child;
                            if ("meta".equals(element.getTagName()) && element.getType() == 0) {
                                if ("refresh".equals(element.findAttributeValue(null, "http-equiv"))) {
                                    String content = element.findAttributeValue(null, "content");
                                    // Refresh takes the text after 'url=' in content and loads it
                                    // without a history entry.
                                    String target = content.substring(content.indexOf("url=") + 4);
                                    String resolved = resolveUrl(target);
                                    if (resolved != null) {
                                        HttpConnectionImpl next = createRequest(resolved, "GET", null, null);
                                        navigate(next, false);
                                    }
                                }
                            } else if ("title".equals(element.getTagName()) && element.getType() == 0) {
                                String title = element.getString(0);
                                if (content != null) {
                                    ((TextButton) content).setText(title);
                                }
                            } else if ("link".equals(element.getTagName()) && element.getType() == 0) {
                                if (element.findAttributeValue(null, "rel").equals("stylesheet")) {
                                    String href = element.findAttributeValue(null, "href");
                                    if (href != null) {
                                        String resolved = resolveUrl(href);
                                        cssRules = CssStyle.loadStylesheet(resolved);
                                    }
                                }
                            } else if ("style".equals(element.getTagName()) && element.getType() == 0) {
                                String css = element.getString(0);
                                System.out.println(new StringBuffer().append("txt=").append(css).toString());
                                cssRules = CssStyle.parseClassBlocks(css);
                            }
                        } catch (Exception e) {}
                    }
                }
                Element body = document.getRoot().findElement(null, "body");
                if (body != null) {
                    applyBodyStyle(body);
                }
            }
            try {
                Element root = document.getRoot();
                // Without a direct card, the first open card child whose id matches name2, or the
                // first card when name2 is null, is chosen and its id stored in name2.
                Element card = root.findElement(null, "card");
                if (card == null) {
                    int count = root.size();
                    for (int i = 0; i < count; i++) {
                        int type = root.typeAt(i);
                        Object child = root.elementAt(i);
                        if (type == 2) {
                            Element element = (Element) child;
                            if ("card".equals(element.getTagName().toLowerCase()) && element.getType() == 0) {
                                String id = element.findAttributeValue(null, "id");
                                if (document.name2 == null || document.name2.equals(id)) {
                                    document.name2 = id;
                                    card = element;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!cancelled && card != null) {
                    String title = card.findAttributeValue(null, "title");
                    if (content != null) {
                        ((TextButton) content).setText(title);
                    }
                    String enterForward = "onenterforward";
                    // onenterforward loads its URL at once; navigate also cancels this loader, so
                    // later steps see cancelled.
                    String forwardUrl = card.findAttributeValue(null, enterForward);
                    if (forwardUrl != null) {
                        HttpConnectionImpl next = createRequest(forwardUrl, "GET", null, null);
                        navigate(next, false);
                        return;
                    }
                    String onTimer = "ontimer";
                    String timerUrl = card.findAttributeValue(null, onTimer);
                    if (timerUrl != null && timerUrl.length() > 0) {
                        // ontimer waits 1.5 s on this thread, while the page still counts as
                        // loading, then loads its URL.
                        UiUtil.sleep(1500L);
                        HttpConnectionImpl next = createRequest(timerUrl, "GET", null, null);
                        navigate(next, false);
                        return;
                    }
                    Element onEvent = card.findElement(null, "onevent");
                    if (onEvent != null) {
                        String eventType = onEvent.findAttributeValue(null, "type");
                        // An onevent of either type activates its go child; the stream is closed
                        // and this loader cancelled first, because activate does nothing while a
                        // page is loading.
                        if (enterForward.equals(eventType) || onTimer.equals(eventType)) {
                            Element go = onEvent.findElement(null, "go");
                            if (!cancelled && go.getType() == 0) {
                                stream.close();
                                cancel();
                                activate(go);
                                return;
                            }
                        }
                    }
                }
                // Link colours and underlining come from CSS only when a stylesheet was found.
                if (!cancelled && cssRules != null && cssRules.size() > 0) {
                    applyLinkStyles();
                }
            } catch (Exception e) {}
        }

        /**
         * Fetches and parses a page, moving the progress target through 40, 95 and 100 with a
         * status label each time.
         */
        private void loadPage(HttpConnectionImpl page) {
            page.setPosition(40, "\u9023\u63a5\u4e2d...");
            HttpConnection connection = null;
            InputStream stream = null;
            long length = 0L;
            try {
                if (!cancelled) {
                    connection = connect(page);
                    length = connection.getLength();
                }
                if (!cancelled) {
                    stream = connection.openInputStream();
                }
                if (!cancelled) {
                    // Size rounds up to whole kilobytes, assuming 6144 bytes when unknown, and
                    // sets the per-frame progress step 16 / kilobytes, at least 1. Example: 3000
                    // bytes is 3 KB, step 5; unknown is 6 KB, step 2; 40 KB gives step 1.
                    int kilobytes = (int) (((length > 0L ? length : 6144L) + 1024L - 1L) / 1024L);
                    int step = 16 / kilobytes;
                    if (step < 1) {
                        step = 1;
                    }
                    page.version = step;
                    page.setPosition(95,
                            new StringBuffer().append("\u8f09\u5165\u4e2d...")
                            .append(length > 0L ? new StringBuffer().append(kilobytes).append("k").toString() : "")
                            .toString());
                    parse(stream, page);
                    page.setPosition(100, "\u6392\u7248\u4e2d...");
                }
            } catch (Exception e) {
                closeQuietly(connection, stream);
                if (!cancelled) {
                    // Failures retry after 200 ms with the bar reset, recursing while retries
                    // last; after that a message shows and a built-in one-card WML page is parsed
                    // so the screen still gets a deck.
                    if (retries-- > 0) {
                        page.previousPosition = 0;
                        page.setPosition(40, "\u91cd\u8a66\u4e2d...");
                        UiUtil.sleep(200L);
                        loadPage(page);
                        return;
                    }
                    DialogPanel.showMessage("\u7db2\u8def\u7e41\u5fd9\uff0c\u66ab\u6642\u7121\u6cd5\u56de\u61c9\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\uff01");
                    String errorPage = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.3//EN\" \"http://www.wapforum.org/DTD/wml13.dtd\">\n<wml><head><meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\" /><meta forua=\"true\" http-equiv=\"Cache-Control\" content=\"must-revalidate\"/>\n</head>\n<card id=\"c1\" title=\"\u8a72\u9801\u9762\u7121\u6cd5\u986f\u793a\"></card></wml>";
                    ByteArrayInputStream fallback = null;
                    try {
                        fallback = new ByteArrayInputStream(errorPage.getBytes("UTF-8"));
                        parse(fallback, page);
                    } catch (Exception e1) {
                    } finally {
                        try {
                            fallback.close();
                        } catch (IOException e2) {}
                    }
                }
                return;
            } finally {
                // Runs on every path; closeQuietly tolerates handles that are null or already
                // closed.
                closeQuietly(connection, stream);
            }
        }

        /**
         * Fetches image bytes and stores a GifImage or Image in the current deck's cache under the
         * requested URL, replacing the placeholder.
         */
        private void loadImage(HttpConnectionImpl page) {
            HttpConnection connection = null;
            DataInputStream stream = null;
            try {
                // The URL is read before connect, which may rewrite it on a redirect, so the cache
                // key stays the one loadResource stored.
                String url = page.getURL();
                connection = connect(page);
                String type = connection.getType();
                int length = (int) connection.getLength();
                if (!cancelled) {
                    stream = connection.openDataInputStream();
                }
                byte[] data = null;
                int size = 0;
                if (!cancelled) {
                    // readStreamWithLength returns the bytes and the count actually read.
                    Object[] result = UiUtil.readStreamWithLength(length, stream);
                    data = (byte[]) result[0];
                    size = ((Integer) result[1]).intValue();
                }
                Object image = null;
                // A .gif URL or gif content type is decoded as GifImage; if that fails or the type
                // differs, Image.createImage tries the bytes.
                if (!cancelled && (page.getURL().toLowerCase().endsWith(".gif")
                        || type != null && type.toLowerCase().endsWith("gif"))) {
                    GifImage gif = new GifImage();
                    gif.load(new ByteArrayInputStream(data, 0, size));
                    if (!cancelled && !gif.hasError()) {
                        image = gif;
                    }
                }
                if (!cancelled && image == null && size > 0) {
                    image = Image.createImage(data, 0, size);
                }
                if (!cancelled && image != null) {
                    currentDeck.attributes.put(url, image);
                    needsRepaint = true;
                }
            } catch (Exception e) {
                closeQuietly(connection, stream);
                // Failures retry after 200 ms while retries last; when they run out the
                // placeholder stays, so the URL is not fetched again for this deck.
                if (!cancelled && retries-- > 0) {
                    UiUtil.sleep(200L);
                    loadImage(page);
                }
                return;
            } finally {
                closeQuietly(connection, stream);
            }
        }

        /**
         * Each close has its own try, so a null or failing stream does not skip closing the
         * connection.
         */
        public void closeQuietly(HttpConnection connection, InputStream stream) {
            try {
                stream.close();
            } catch (Exception e) {}
            try {
                connection.close();
            } catch (Exception e) {}
        }

        /**
         * Opens the connection with headers and follows redirects; null for an empty URL or a
         * download handed to the platform.
         */
        private HttpConnection connect(HttpConnectionImpl page) throws Exception {
            if (page.getURL() != null && page.getURL().length() != 0) {
                String lower = page.getURL().toLowerCase();
                // downloads are handed over to the platform
                if (!lower.endsWith(".jad") && !lower.endsWith(".jar") && !lower.endsWith(".sis")
                        && !lower.endsWith(".sisx") && !lower.endsWith(".cab") && !lower.endsWith(".3gp")
                        && !lower.endsWith(".mp4") && !lower.endsWith(".mp3")) {
                    // Headers: User-Agent when set, a form Content-Type for POST without one, the
                    // host's stored cookie, and for pages an Accept for XML, HTML and WML with
                    // identity encoding only.
                    if (userAgent != null && userAgent.length() > 0) {
                        page.setRequestProperty("User-Agent", userAgent);
                    }
                    if ("POST".equals(page.getRequestMethod()) && page.getRequestHeaders().get("Content-Type") == null) {
                        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    }
                    String cookie = getCookie(page.getURL());
                    if (cookie != null) {
                        page.setRequestProperty("Cookie", cookie);
                    }
                    if (mode == 0) {
                        page.setRequestProperty("Accept", "text/xml, text/html,text/vnd.wap.wml");
                        page.setRequestProperty("Accept-Encoding", "identity, *;q=0");
                    }
                    HttpConnection connection = HttpRequester.openConnection(page);
                    // Page responses may rewrite the request URL from an X-Host header and store a
                    // Set-Cookie pair.
                    if (mode == 0) {
                        String host = connection.getHeaderField("X-Host");
                        if (host != null && host.length() > 0) {
                            page.setUrl(host);
                        }
                        String setCookie = connection.getHeaderField("set-cookie");
                        if (setCookie != null && setCookie.length() > 0
                                && setCookie.indexOf(";") > 0) {
                            storeCookie(page.getURL(), setCookie);
                        }
                    }
                    // A 301, 302 or 307 with a Location is followed: close, resolve the target
                    // with resolveUrl (against the current deck's URL when relative), clear
                    // headers, and connect again, which sets them anew. Any other status but 200
                    // throws, which the loader retries.
                    if (page.responseCode != 302 && page.responseCode != 301 && page.responseCode != 307) {
                        if (page.responseCode != 200) {
                            throw new Exception(new StringBuffer().append("\u56de\u61c9\u7570\u5e38<br>")
                                    .append(page.getURL()).append("<br>Error nResponseCode=").append(page.responseCode)
                                    .append("<br>ResponseMessage:").append(connection.getResponseMessage())
                                    .toString());
                        }
                    } else {
                        String location = connection.getHeaderField("Location");
                        if (location != null && location.length() > 0) {
                            connection.close();
                            page.setUrl(resolveUrl(location));
                            if (page.getRequestHeaders() != null) {
                                page.getRequestHeaders().clear();
                            }
                            return connect(page);
                        }
                    }
                    return connection;
                }
                // Downloads by file extension cancel this loader and go to the platform instead.
                cancel();
                AppController.platformRequest(page.getURL(), false);
                return null;
            }
            return null;
        }
    }
}
