import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Main browser canvas -- renders the page, handles input, and manages
 * navigation and page loading.
 */
public class BrowserScreen extends Canvas implements Runnable, CommandListener, DataListener, Scrollable {
    // --- Pending navigation state ---
    private int pendingDelay;      // countdown before the pending reload/navigation
    private String pendingTarget;  // URL for delayed navigation

    // --- Page content ---
    private Vector loaders;        // deferred loaders, run after the page is parsed
    private Vector content;        // loadable page elements
    private PageContent pageContent;
    private int scrollY;           // vertical scroll offset in pixels
    private int offsetX;           // horizontal scroll offset

    // --- Viewport dimensions (content area excludes scroll bar + border) ---
    private int viewHeight;
    private int viewWidth;
    private int contentHeight;     // visible area height
    private int contentWidth;      // visible area width

    // --- Focus management ---
    private int focusIndex;        // index of currently focused item in items vector

    // --- Navigation history (max 10 entries) ---
    private Vector history;
    private String currentUrl;
    private String requestUrl;
    private String postData;

    // --- Splash/cache integration ---
    private String splashUrl;
    private InputStream stream;
    private boolean reloadRequested;

    // --- Anchor navigation ---
    private String anchorName;     // fragment part of URL
    private String baseUrl;        // scheme and host portion
    private String basePath;       // path portion of URL

    // --- Rendering ---
    private static PixelFont font;
    private ScrollBar scrollBar;
    private Display display;

    // --- Commands ---
    private Command selectCommand;
    private Command homeCommand;
    private Command backCommand;
    private Command refreshCommand;
    private Command exitCommand;

    // --- Form parameters and pages from form submission ---
    private Vector pages;
    private Vector items;
    private Vector anchors;
    private Hashtable params;

    // --- Loading animation ---
    private int animFrame;
    private boolean loading;

    /**
     * Pass a command string on to the application.
     */
    public void runCommand(String command) {
        CricketCast.getInstance().handleCommand(command);
    }

    protected void sizeChanged(int width, int height) {
        viewHeight = height;
        viewWidth = width;
        // Both sizes leave a 2px border on each side, and the width also leaves room for the
        // scroll bar. This must match the constructor's computation.
        contentHeight = viewHeight - 2 - 2;
        contentWidth = viewWidth - 2 - ScrollBar.WIDTH - 2;
        scrollBar.setPosition(2 + contentWidth + 2, 0);
        scrollBar.setHeight(viewHeight);
        scrollBar.setVisibleHeight(contentHeight);
    }

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public BrowserScreen() {}

    public BrowserScreen(Display display) {
        this.display = display;
        history = new Vector();
        items = new Vector();

        // Create scroll bar
        scrollBar = new ScrollBar();
        scrollBar.setScrollable(this);

        // Determine viewport dimensions
        setFullScreenMode(false);
        viewHeight = getHeight();
        viewWidth = getWidth();

        contentHeight = viewHeight - 2 - 2;
        contentWidth = viewWidth - 2 - ScrollBar.WIDTH - 2;
        scrollBar.setPosition(2 + contentWidth + 2, 0);
        scrollBar.setHeight(viewHeight);
        scrollBar.setVisibleHeight(contentHeight);

        // Register soft-key commands
        selectCommand = new Command("Select", Command.SCREEN, 1);
        homeCommand = new Command("Home", Command.SCREEN, 2);
        backCommand = new Command("Back", Command.BACK, 3);
        refreshCommand = new Command("Refresh", Command.SCREEN, 4);
        exitCommand = new Command("Exit", Command.EXIT, 7);
        addCommand(selectCommand);
        addCommand(homeCommand);
        addCommand(backCommand);
        addCommand(refreshCommand);
        addCommand(exitCommand);
        setCommandListener(this);

        font = new PixelFont();
        // Registers for progress callbacks, which drive the loading animation.
        HttpCacheLoader.getInstance().addListener(this);
    }

    // -----------------------------------------------------------------------
    // Command handling (soft keys)
    // -----------------------------------------------------------------------

    public void commandAction(Command cmd, Displayable screen) {
        // Select acts as key code 13 pressed and released on the focused item. None of the
        // branches below match it.
        if (cmd == selectCommand) {
            keyPressed(13);
            keyReleased(13);
        }
        if (cmd == homeCommand) {
            goHome();
        } else if (cmd == backCommand) {
            goBack();
        } else if (cmd == refreshCommand) {
            reload();
        } else if (cmd == exitCommand) {
            CricketCast.getInstance().handleCommand("app:exit");
        }
    }

    /** Scrollable.setScrollY callback. */
    public void setScrollY(int y) {
        // scrollY holds the negated scroll-bar position: it is 0 at the top and negative further
        // down, and is added to content y when painting. Bar position 120 gives scrollY -120, so
        // content is drawn starting at 2 - 120.
        scrollY = -y;
        repaint();
    }

    /**
     * Switch the active Displayable on the MIDlet display.
     */
    public void show(Displayable d) {
        display.setCurrent(d);
    }

    /**
     * Show this Canvas on the MIDlet display.
     */
    public void showCanvas() {
        display.setCurrent(this);
    }

    /**
     * Returns true if the browser is still loading or the page content
     * reports that it is busy.
     */
    public boolean isBusy() {
        if (loading) {
            return true;
        }
        return pageContent != null && pageContent.isLoading();
    }

    /**
     * Push a page request onto the page stack.
     */
    public void pushPage(PageRequest page) {
        if (pages == null) {
            pages = new Vector();
        }
        pages.addElement(page);
    }

    /**
     * Peek at the top of the page stack without removing it.
     */
    public PageRequest peekPage() {
        if (pages != null && pages.size() > 0) {
            return (PageRequest) pages.elementAt(pages.size() - 1);
        }
        return null;
    }

    /**
     * Register a focusable PageItem in the item list.
     */
    public void addItem(PageItem item) {
        items.addElement(item);
    }

    /**
     * Register an Anchor for fragment navigation.
     */
    public void addAnchor(Anchor mark) {
        if (anchors == null) {
            anchors = new Vector();
        }
        anchors.addElement(mark);
    }

    /**
     * Register a deferred loader, run after the page has been parsed.
     */
    public void addLoader(DeviceCapabilities loader) {
        if (loaders == null) {
            loaders = new Vector();
        }
        loaders.addElement(loader);
    }

    /**
     * Recalculate the PageContent layout, update scrollbar, repaint.
     */
    public void refreshLayout() {
        // Requires pageContent to be non-null.
        pageContent.layout(null);
        scrollBar.setContentHeight(pageContent.getHeight());
        scrollBar.setScrollPosition(-scrollY);
        repaint();
    }

    // -----------------------------------------------------------------------
    // DataListener -- animation tick
    // -----------------------------------------------------------------------

    public void progressChanged(int current, int total) {
        if (loading && isShown()) {
            animFrame++;
            repaint();
        }
    }

    // -----------------------------------------------------------------------
    // Background loading thread
    // -----------------------------------------------------------------------

    /**
     * Threaded content loader.  Downloads the main page, handles splash
     * screen, then passes the stream to PageLoader for UI construction.
     */
    public void run() {
        // Only one loader thread does work at a time; a thread started by load() while another is
        // busy returns here, and the busy thread picks up the new requestUrl at the check below.
        if (loading) {
            return;
        }
        loading = true;
        pageContent = null;
        repaint();

        Hashtable loadState = new Hashtable();
        // Snapshot of the request, compared after the blocking load to detect a newer request.
        String url = requestUrl;
        try {
            stream = HttpCacheLoader.getInstance().load(url, postData, loadState, reloadRequested);
            // The reference test works because load() always stores a new String in requestUrl; if
            // it changed while the blocking load ran, the user asked for another page, so this
            // result is dropped.
            if (url != requestUrl) {
                // another page was asked for while this one loaded: load it now
                loading = false;
                new Thread(this).start();
                return;
            }
            splashUrl = (String) loadState.get("x-change-splash");
            showPage();
        } catch (SecurityException e) {
            try {
                // A SecurityException, such as the platform refusing network access, gets its own
                // error page and no exception text.
                stream = HttpCacheLoader.getInstance().load("res:///res/error2.html", null, null, false);
                showPage();
            } catch (Exception e2) {
                // give up
            }
            // Cleared here because a failed load never goes through the normal completion path.
            loading = false;
            stream = null;
            repaint();
        } catch (Exception e) {
            try {
                stream = HttpCacheLoader.getInstance().load("res:///res/error.html", null, null, false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] tmp = new byte[1024];
                int read = 0;
                do {
                    read = stream.read(tmp);
                    if (read > 0) {
                        baos.write(tmp, 0, read);
                    }
                } while (read > 0);
                String errorText = e.toString();
                // The full error page is buffered first so that the exception text can be appended
                // in red after it.
                baos.write(("<br/><br/><font color='#FF0000'>" + errorText + "</font>").getBytes());
                stream = new ByteArrayInputStream(baos.toByteArray());
                showPage();
            } catch (Exception e3) {
                // give up
            }
            loading = false;
            stream = null;
            repaint();
        }
    }

    /**
     * Kick off all deferred loaders in a separate thread.
     */
    private void startLoaders() {
        if (loaders != null) {
            new LoaderThread(this).start();
        } else {
            loading = false;
            repaint();
        }
    }

    // -----------------------------------------------------------------------
    // Page content
    // -----------------------------------------------------------------------

    /**
     * Create a fresh PageContent container for a new page.
     */
    public PageContent createContent() {
        // A new page drops any pending refresh or redirect left by the previous page.
        pendingDelay = -1;
        pendingTarget = null;
        pageContent = new PageContent(this);
        pageContent.setWidth(contentWidth);
        return pageContent;
    }

    // -----------------------------------------------------------------------
    // Navigation
    // -----------------------------------------------------------------------

    /**
     * Go back to the previous page in history.
     */
    public void goBack() {
        int size = history.size();
        // The popped entry is loaded without pushing the current page, so history only shrinks
        // going back.
        if (size > 0) {
            String last = (String) history.elementAt(size - 1);
            history.removeElementAt(size - 1);
            load(last, null, false);
        }
    }

    /**
     * Navigate to the configured home page (skipping if already there).
     */
    public void goHome() {
        // Nothing happens when the home page is already shown, so history is not extended.
        if (!"http://mobile.portal.example/cricket/ci/m/home".equals(currentUrl)) {
            if (currentUrl != null) {
                history.addElement(currentUrl);
                if (history.size() > 10) {
                    history.removeElementAt(0);
                }
            }
            load("http://mobile.portal.example/cricket/ci/m/home", null, false);
        }
    }

    /**
     * Force-reload the current page.
     */
    public void reload() {
        load(currentUrl, null, true);
    }

    /**
     * Navigate to a URL, pushing the current URL onto the history stack.
     *
     * @param url  target URL (may be relative)
     */
    public void navigateTo(String url) {
        // browser: and ext: targets are never recorded in history; history keeps at most 10
        // entries and drops the oldest first.
        if (currentUrl != null && !url.startsWith("browser:")) {
            if (!url.startsWith("ext:")) {
                history.addElement(currentUrl);
                if (history.size() > 10) {
                    history.removeElementAt(0);
                }
            }
        }
        load(url, null, false);
    }

    /**
     * Main navigation entry point -- hands non-HTTP schemes to the
     * application, resolves relative URLs and starts the loading thread.
     *
     * @param url    destination URL (e.g. "http://example.com/path?k=v")
     * @param post   POST data, or null for GET
     * @param force  true to bypass cache
     */
    public void load(String url, String post, boolean force) {
        // Handle internal schemes
        if (url.indexOf(':') > 0 && !url.startsWith("http:") && !url.startsWith("res:")) {
            // browser: and ext: commands do not replace currentUrl, so Back and Refresh still
            // refer to the page on screen.
            if (!url.startsWith("browser:") && !url.startsWith("ext:")) {
                currentUrl = url;
            }
            CricketCast.getInstance().handleCommand(url);
            return;
        }

        // Parse URL into components
        String[] parts = HttpCacheLoader.splitUrl(url);
        anchorName = parts[5];
        boolean samePath = false;

        // A forced reload uses the URL as given and keeps currentUrl, baseUrl and basePath
        // unchanged.
        if (!force) {
            // Resolve relative URL
            String[] current = HttpCacheLoader.splitUrl(currentUrl);
            // Each URL component that the link lacks is taken from the current URL. A link with
            // only a file part inherits the scheme, host and directory of the current page.
            String[] resolved = new String[parts.length];
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null) {
                    resolved[i] = parts[i];
                } else if (current[i] != null) {
                    resolved[i] = current[i];
                } else {
                    resolved[i] = null;
                }
            }

            String resolvedUrl = "";
            if (resolved[0] == null) {
                resolvedUrl = resolvedUrl + "http://";
            } else {
                resolvedUrl = resolvedUrl + resolved[0] + "://";
            }
            if (resolved[1] != null) {
                resolvedUrl = resolvedUrl + resolved[1];
            }
            if (resolved[2] != null) {
                resolvedUrl = resolvedUrl + resolved[2];
            }
            if (resolved[3] != null) {
                if (!resolvedUrl.endsWith("/") && !resolved[3].startsWith("/")) {
                    resolvedUrl = resolvedUrl + '/';
                }
                resolvedUrl = resolvedUrl + resolved[3];
            }
            // The query comes only from the requested URL and is never inherited. The fragment is
            // left out of currentUrl, so two URLs differing only by anchor compare equal below.
            if (parts[4] != null) {
                resolvedUrl = resolvedUrl + '?' + parts[4];
            }

            samePath = resolvedUrl.equals(currentUrl);
            currentUrl = resolvedUrl;
            url = resolvedUrl;

            baseUrl = resolved[0] == null ? "http://" : resolved[0] + "://";
            if (resolved[1] != null) {
                baseUrl = baseUrl + resolved[1];
            }
            if (resolved[2] != null) {
                basePath = resolved[2];
                if (basePath.endsWith("/")) {
                    basePath = basePath.substring(0, basePath.length() - 1);
                }
            } else {
                basePath = "";
            }
        }

        // Same page with an anchor: nothing to reload
        if (samePath && anchorName != null) {
            return;
        }

        // Stop the current content's loadable items
        if (content != null) {
            // Every loadable of the old page is stopped before its references are dropped below.
            for (int i = content.size() - 1; i >= 0; i--) {
                ((Loadable) content.elementAt(i)).stop();
            }
        }

        // Reset state for new page
        pages = null;
        items.removeAllElements();
        anchors = null;
        loaders = null;
        content = null;
        // -1 means nothing is focused, so the next setFocus does not try to unfocus an item from
        // the old page.
        focusIndex = -1;
        scrollY = 0;

        requestUrl = url;
        postData = post;
        reloadRequested = force;
        // Frees the previous page's objects before the next one is downloaded.
        System.gc();

        new Thread(this).start();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Set the pending delayed navigation; a null target reloads the page.
     */
    public void setPending(int delay, String target) {
        pendingDelay = delay;
        pendingTarget = target;
        if (pendingTarget != null) {
            if (pendingTarget.startsWith("/")) {
                pendingTarget = baseUrl + pendingTarget;
            } else if (pendingTarget.indexOf(":") < 0) {
                pendingTarget = baseUrl + basePath + "/" + pendingTarget;
            }
        }
    }

    /**
     * Decrements the pending timer and navigates or reloads when it runs out.
     */
    public void tickPending() {
        // -1 means no pending action. The countdown pauses while loading. A delay of 3 fires on
        // the third tick, and a delay of 0 or 1 fires on the first.
        if (!loading && pendingDelay >= 0 && --pendingDelay <= 0) {
            if (pendingTarget != null) {
                CricketCast.getInstance().handleCommand(pendingTarget);
            } else {
                reload();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Splash screen handling
    // -----------------------------------------------------------------------

    /**
     * If the server announced a new splash, purge the old stores and save the
     * splash data to a RecordStore.  Then creates a PageLoader to parse the
     * page body.
     */
    private void showPage() {
        if (splashUrl != null) {
            boolean cached = false;
            try {
                RecordStore store = RecordStore.openRecordStore("splash", false);
                // Record 1 holds the splash URL in writeUTF form, followed by the raw splash
                // bytes. A missing store makes openRecordStore throw, which counts as not cached.
                byte[] meta = store.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(meta));
                String storedUrl = dis.readUTF();
                if (storedUrl.equals(splashUrl)) {
                    cached = true;
                }
                dis.close();
                store.closeRecordStore();
            } catch (Exception e) {
                // not cached yet
            }

            if (!cached) {
                // Purge old cache
                try {
                    // Both stores are deleted before the new splash is downloaded. If the download
                    // then fails, no splash and no cache remain.
                    RecordStore.deleteRecordStore("splash");
                } catch (Exception e) {}
                try {
                    RecordStore.deleteRecordStore("cache");
                } catch (Exception e) {}

                // Download and store the splash data
                try {
                    InputStream splashStream = HttpCacheLoader.getInstance().load(splashUrl, null, null, false);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(buf);
                    dos.writeUTF(splashUrl);
                    byte[] tmp = new byte[1024];
                    int read;
                    do {
                        read = splashStream.read(tmp);
                        if (read > 0) {
                            dos.write(tmp, 0, read);
                        }
                    } while (read > 0);
                    byte[] data = buf.toByteArray();
                    // The store was deleted above and record IDs in a new store start at 1, so
                    // this record is the one getRecord(1) reads.
                    RecordStore store = RecordStore.openRecordStore("splash", true);
                    store.addRecord(data, 0, data.length);
                    store.closeRecordStore();
                } catch (Exception e) {
                    // splash caching failed
                }
            }
        }

        // Parse the page content
        new PageLoader().parse(requestUrl, this, stream);
        // refreshLayout dereferences pageContent, so the parse must have created it through
        // createContent.
        stream = null;
        refreshLayout();

        // Focus the first content item
        setFocus(0);
        // With no deferred loaders, loading is cleared here. Otherwise it stays true while the
        // LoaderThread runs.
        startLoaders();

        // Scroll to anchor if one was specified
        if (anchorName != null && anchors != null) {
            for (int i = 0; i < anchors.size(); i++) {
                Anchor mark = (Anchor) anchors.elementAt(i);
                if (anchorName.equals(mark.name)) {
                    // The anchor's y is clamped the same way as pageUp, so the view never scrolls
                    // past the page end.
                    scrollY = -mark.getY();
                    if (scrollY < contentHeight - pageContent.getHeight()) {
                        if (pageContent.getHeight() < contentHeight) {
                            scrollY = 0;
                        } else {
                            scrollY = contentHeight - pageContent.getHeight();
                        }
                    }
                    scrollBar.setScrollPosition(-scrollY);
                    focusVisible();
                    repaint();
                    break;
                }
            }
        }

        // Start loading for Loadable items
        if (content != null && content.size() > 0) {
            for (int i = content.size() - 1; i >= 0; i--) {
                ((Loadable) content.elementAt(i)).start();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Focus management
    // -----------------------------------------------------------------------

    /**
     * If the focused item is off-screen, move focus to the first visible item.
     */
    private void focusVisible() {
        // An item counts as visible when its top edge is inside the view; its height is ignored.
        if (focusIndex >= 0 && focusIndex < items.size()) {
            PageItem item = (PageItem) items.elementAt(focusIndex);
            if (scrollY + item.getY() >= 0 && scrollY + item.getY() < contentHeight) {
                return;
            }
        }
        // Focused item is off-screen -- find first visible one
        for (int i = 0; i < items.size(); i++) {
            PageItem item = (PageItem) items.elementAt(i);
            if (scrollY + item.getY() >= 0 && scrollY + item.getY() < contentHeight) {
                setFocus(i);
                break;
            }
        }
    }

    /**
     * Retrieve a named parameter from the current form submission data.
     */
    public Object getParam(String key, Object defaultVal) {
        Object value = null;
        if (params != null) {
            value = params.get(key);
        }
        if (value == null) {
            value = defaultVal;
        }
        return value;
    }

    /**
     * Assemble form parameters and submit the form (GET or POST).
     */
    public void submitForm(PageRequest page, Hashtable fields) {
        // params is not reset by load(), so the page built from the response can read the
        // submitted values through getParam.
        params = fields;
        if (page.getMethod() == 0) {
            // GET method -- append query string to URL
            String qs = page.getUrl();
            // Keeps any query the action URL already has: "s?a=1" becomes "s?a=1&" followed by the
            // form fields.
            if (qs.indexOf('?') >= 0) {
                qs = qs + '&';
            } else {
                qs = qs + '?';
            }
            load(qs + HttpCacheLoader.buildQuery(fields), null, false);
        } else {
            // POST method
            load(page.getUrl(), HttpCacheLoader.buildQuery(fields), false);
        }
    }

    /**
     * Change focus from current item to the given index.
     */
    private void setFocus(int newIndex) {
        if (focusIndex >= 0 && focusIndex < items.size()) {
            ((PageItem) items.elementAt(focusIndex)).setFocused(false);
        }
        // An index outside the item list leaves focusIndex unchanged. This makes setFocus(0) on a
        // page without items do nothing.
        if (newIndex >= 0 && newIndex < items.size()) {
            focusIndex = newIndex;
            ((PageItem) items.elementAt(focusIndex)).setFocused(true);
        }
    }

    // -----------------------------------------------------------------------
    // Scrolling
    // -----------------------------------------------------------------------

    /**
     * Shift the view one page (contentHeight pixels) toward the top of the content.
     */
    private void pageDown() {
        // scrollY never goes above 0, which is the top of the page.
        scrollY += contentHeight;
        if (scrollY > 0) {
            scrollY = 0;
        }
        focusVisible();
        scrollBar.setScrollPosition(-scrollY);
        repaint();
    }

    /**
     * Shift the view one page (contentHeight pixels) toward the end of the content.
     */
    private void pageUp() {
        if (pageContent == null) {
            return;
        }
        scrollY -= contentHeight;
        // The lowest allowed scrollY is contentHeight - page height. With a 300px view and a
        // 1000px page, scrollY stops at -700; a page shorter than the view pins scrollY to 0.
        if (scrollY < contentHeight - pageContent.getHeight()) {
            if (pageContent.getHeight() < contentHeight) {
                scrollY = 0;
            } else {
                scrollY = contentHeight - pageContent.getHeight();
            }
        }
        focusVisible();
        scrollBar.setScrollPosition(-scrollY);
        repaint();
    }

    /**
     * Scroll to the very top of the content.
     */
    private void scrollToTop() {
        scrollY = 0;
        focusVisible();
        scrollBar.setScrollPosition(-scrollY);
        repaint();
    }

    /**
     * Scroll to the very bottom of the content.
     */
    private void scrollToBottom() {
        if (pageContent == null) {
            return;
        }
        scrollY = contentHeight - pageContent.getHeight();
        focusVisible();
        scrollBar.setScrollPosition(-scrollY);
        repaint();
    }

    // -----------------------------------------------------------------------
    // Focus navigation (up/down arrows)
    // -----------------------------------------------------------------------

    /**
     * Move focus to the previous item (or scroll up by 20px if none).
     */
    private void focusPrev() {
        if (pageContent == null) {
            return;
        }
        if (focusIndex - 1 >= 0) {
            int idx = focusIndex - 1;
            PageItem prev = (PageItem) items.elementAt(idx);
            prev.layout();
            int yOff = prev.getY();
            int itemH = prev.getHeight();
            int prevTop = scrollY + yOff;
            int prevBottom = prevTop + itemH;
            boolean visible = prevTop >= 0 && prevBottom <= contentHeight;
            boolean allHidden = prevTop < 0 && prevBottom > contentHeight;

            if (visible) {
                setFocus(idx);
            } else if (allHidden) {
                // Item extends past both edges of the view
                setFocus(idx);
                scrollY += 20;
            } else if (prevTop < 0 && prevBottom >= 0 && prevBottom < contentHeight) {
                // Item partially visible at top of screen
                if (itemH >= contentHeight) {
                    if (idx == 0) {
                        scrollY += 20;
                        setFocus(idx);
                    } else {
                        // Puts the bottom of a tall item on the last visible row without moving
                        // focus. With yOff 500, itemH 400 and contentHeight 300, scrollY is -601
                        // and the item ends at row 299. Focus moves on a later press, once the
                        // item is judged visible or all-hidden.
                        scrollY = -(yOff + itemH - contentHeight + 1);
                    }
                } else {
                    // Aligns the item's top with the view's top but leaves focus where it is; the
                    // next press finds the item fully visible and focuses it.
                    scrollY = -yOff;
                }
            } else {
                // Otherwise scroll up by a fixed step
                scrollY += 20;
                focusVisible();
            }
        } else {
            // Already at first item -- scroll up visually
            scrollY += 20;
            focusVisible();
        }
        // scrollY never goes above 0; scrolling up stops at the top of the page.
        if (scrollY > 0) {
            scrollY = 0;
        }
        scrollBar.setScrollPosition(-scrollY);
        repaint();
    }

    /**
     * Move focus to the next item (or scroll down by 20px if none).
     */
    private void focusNext() {
        if (pageContent == null) {
            return;
        }
        if (focusIndex + 1 < items.size()) {
            int idx = focusIndex + 1;
            PageItem next = (PageItem) items.elementAt(idx);
            next.layout();
            int yOff = next.getY();
            int itemH = next.getHeight();
            int nextTop = scrollY + yOff;
            int nextBottom = nextTop + itemH;
            boolean visible = nextTop >= 0 && nextBottom <= contentHeight;
            boolean allHidden = nextTop < 0 && nextBottom >= contentHeight;

            if (visible) {
                setFocus(idx);
            } else if (allHidden) {
                // Item extends past both edges of the view
                setFocus(idx);
                scrollY -= 20;
            } else if (nextTop >= 0 && nextTop < contentHeight && nextBottom >= contentHeight) {
                // Item starts on-screen but extends below
                setFocus(idx);
                if (itemH >= contentHeight) {
                    // An item taller than the view is aligned by its top, so its start is shown
                    // first.
                    scrollY = -yOff;
                } else {
                    // An item that fits is scrolled so its bottom sits one pixel inside the view;
                    // with yOff 500, itemH 100 and contentHeight 300, scrollY becomes -301.
                    scrollY = -(yOff + itemH - contentHeight + 1);
                }
            } else {
                // Otherwise scroll down by a fixed step
                scrollY -= 20;
                focusVisible();
            }
        } else {
            // Already at last item -- scroll down visually
            scrollY -= 20;
            focusVisible();
        }
        // Clamped at the page end, with the same rule as pageUp.
        if (scrollY < contentHeight - pageContent.getHeight()) {
            if (pageContent.getHeight() < contentHeight) {
                scrollY = 0;
            } else {
                scrollY = contentHeight - pageContent.getHeight();
            }
        }
        scrollBar.setScrollPosition(-scrollY);
        repaint();
    }

    // -----------------------------------------------------------------------
    // Input event handling
    // -----------------------------------------------------------------------

    /**
     * Handle key press -- routes to focused PageItem first, then falls
     * back to navigation actions (scroll, focus movement).
     */
    protected void keyPressed(int keyCode) {
        int action = HttpCacheLoader.keyToAction(this, keyCode);
        boolean handled = false;

        // The focused item gets every key first; the scrolling and focus fallbacks run only if it
        // does not consume it.
        if (focusIndex >= 0 && focusIndex < items.size()) {
            handled = ((PageItem) items.elementAt(focusIndex)).keyPressed(keyCode, action);
        }
        if (!handled) {
            switch (action) {
                case 1:
                case 3:
                    focusPrev();
                    break;
                case 2:
                case 4:
                    focusNext();
                    break;
                case 6:
                    pageDown();
                    break;
                case 7:
                    pageUp();
                    break;
                case 8:
                    scrollToTop();
                    break;
                case 9:
                    scrollToBottom();
                    break;
                default:
                    if (focusIndex >= 0 && focusIndex < items.size()) {
                        handled = ((PageItem) items.elementAt(focusIndex)).keyPressed(keyCode, action);
                    }
                    break;
            }
        }
        if (handled) {
            repaint();
        }
    }

    /**
     * Handle key release -- routes to focused item's keyReleased.
     */
    protected void keyReleased(int keyCode) {
        int action = HttpCacheLoader.keyToAction(this, keyCode);
        boolean handled = false;
        if (focusIndex >= 0 && focusIndex < items.size()) {
            handled = ((PageItem) items.elementAt(focusIndex)).keyReleased(keyCode, action);
        }
        if (!handled && focusIndex >= 0 && focusIndex < items.size()) {
            handled = ((PageItem) items.elementAt(focusIndex)).keyReleased(keyCode, action);
        }
        if (handled) {
            repaint();
        }
    }

    /**
     * Handle pointer drag -- forwarded to scrollbar then to items.
     */
    protected void pointerDragged(int x, int y) {
        // The scroll bar gets the first chance at the pointer, and consuming it stops all item
        // handling.
        if (scrollBar.pointerDragged(x, y)) {
            return;
        }
        PageItem item = null;
        boolean handled = false;
        if (focusIndex >= 0 && focusIndex < items.size()) {
            item = (PageItem) items.elementAt(focusIndex);
            // The item receives content coordinates, with scroll offsets removed, as well as raw
            // screen coordinates.
            handled = item.pointerDragged(x - offsetX, y - scrollY, x, y);
        }
        if (!handled) {
            for (int i = 0; i < items.size(); i++) {
                PageItem candidate = (PageItem) items.elementAt(i);
                candidate.layout();
                int top = candidate.getY();
                int bot = top + candidate.getHeight();
                top += scrollY;
                bot += scrollY;
                if (top > contentHeight) {
                    break;
                }
                // Only items at least partly on screen get the event
                if ((top < 0 && bot >= contentHeight || top >= 0 && top < contentHeight
                        || bot >= 0 && bot < contentHeight)
                        && candidate.pointerDragged(x - offsetX, y - scrollY, x, y)) {
                    setFocus(i);
                    handled = true;
                    break;
                }
            }
        }
        if (handled) {
            repaint();
        }
    }

    /**
     * Handle pointer press -- forwarded to scrollbar then items.
     */
    protected void pointerPressed(int x, int y) {
        if (scrollBar.pointerPressed(x, y)) {
            return;
        }
        boolean handled = false;
        PageItem item = null;
        if (focusIndex >= 0 && focusIndex < items.size()) {
            item = (PageItem) items.elementAt(focusIndex);
            handled = item.pointerPressed(x - offsetX, y - scrollY, x, y);
        }
        if (!handled) {
            for (int i = 0; i < items.size(); i++) {
                PageItem candidate = (PageItem) items.elementAt(i);
                candidate.layout();
                int top = candidate.getY();
                int bot = top + candidate.getHeight();
                top += scrollY;
                bot += scrollY;
                // Items are assumed to be registered in top-to-bottom order, so the first item
                // starting below the view ends the search.
                if (top > contentHeight) {
                    break;
                }
                // Only items at least partly on screen get the event
                if ((top < 0 && bot >= contentHeight || top >= 0 && top < contentHeight
                        || bot >= 0 && bot < contentHeight)
                        && candidate.pointerPressed(x - offsetX, y - scrollY, x, y)) {
                    setFocus(i);
                    handled = true;
                    break;
                }
            }
        }
        if (handled) {
            repaint();
        }
    }

    /**
     * Handle pointer release -- forwarded to scrollbar then items.
     */
    protected void pointerReleased(int x, int y) {
        if (scrollBar.pointerReleased(x, y)) {
            return;
        }
        boolean handled = false;
        PageItem item = null;
        if (focusIndex >= 0 && focusIndex < items.size()) {
            item = (PageItem) items.elementAt(focusIndex);
            handled = item.pointerReleased(x - offsetX, y - scrollY, x, y);
        }
        if (!handled) {
            for (int i = 0; i < items.size(); i++) {
                PageItem candidate = (PageItem) items.elementAt(i);
                candidate.layout();
                int top = candidate.getY();
                int bot = top + candidate.getHeight();
                top += scrollY;
                bot += scrollY;
                if (top > contentHeight) {
                    break;
                }
                // Only items at least partly on screen get the event
                if ((top < 0 && bot >= contentHeight || top >= 0 && top < contentHeight
                        || bot >= 0 && bot < contentHeight)
                        && candidate.pointerReleased(x - offsetX, y - scrollY, x, y)) {
                    setFocus(i);
                    handled = true;
                    break;
                }
            }
        }
        if (handled) {
            repaint();
        }
    }

    // -----------------------------------------------------------------------
    // Paint
    // -----------------------------------------------------------------------

    /**
     * Shared font instance.
     */
    public static PixelFont getFont() {
        // Created lazily for callers that run before any BrowserScreen exists; each constructor
        // replaces it.
        if (font == null) {
            font = new PixelFont();
        }
        return font;
    }

    /**
     * Main paint routine -- renders content within a clipped region to
     * avoid drawing over the border and scroll bar.
     */
    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);  // white background
        g.fillRect(0, 0, viewWidth, viewHeight);

        if (pageContent != null) {
            // Set clip rectangle: top/left 2px border, bottom/right stops before scroll bar
            g.setClip(2, 2, contentWidth, contentHeight);

            try {
                // Content is drawn shifted by the 2px border and the scroll offsets. An exception
                // inside it is swallowed so the scroll bar and loading overlay are still drawn.
                pageContent.paint(g, 2 + offsetX, 2 + scrollY);
            } catch (Exception e) {
                // rendering exception -- ignore
            }

            // Restore full-screen clip for UI overlays
            g.setClip(0, 0, viewWidth, viewHeight);
            scrollBar.paint(g);
        }

        // Draw loading indicator overlay
        if (loading) {
            int h = font.getHeight() + 4;
            String label = "Connecting...";
            // The box is sized for the longest label, so its width stays the same as the dots
            // cycle.
            int w = font.stringWidth(label) + 8;
            g.setColor(0xFFE79C);
            g.fillRoundRect(viewWidth - w - 4, 4, w, h, 8, 8);
            g.setColor(0xFFC318);
            g.drawRoundRect(viewWidth - w - 4, 4, w, h, 8, 8);
            g.setColor(0xB55900);

            // animFrame advances only in progressChanged, so the dots move only as download
            // progress arrives.
            switch (animFrame % 4) {
                case 0:
                    label = "Connecting";
                    break;
                case 1:
                    label = "Connecting.";
                    break;
                case 2:
                    label = "Connecting..";
                    break;
                default:
                    // keep the full label
                    break;
            }
            // This works out to viewWidth - w, which places the text 4px right of the box's left
            // edge and 2px below its top.
            font.drawString(g, label, viewWidth - w + 4 - 4, 6);
        }
    }

    // -----------------------------------------------------------------------
    // Accessors used by LoaderThread
    // -----------------------------------------------------------------------

    static boolean isLoading(BrowserScreen screen) {
        return screen.loading;
    }

    static Vector getLoaders(BrowserScreen screen) {
        return screen.loaders;
    }

    static Display getDisplay(BrowserScreen screen) {
        return screen.display;
    }

    /**
     * Returns its argument so that a call can be used as an expression.
     */
    static boolean setLoading(BrowserScreen screen, boolean loading) {
        screen.loading = loading;
        return loading;
    }

    static Vector setLoaders(BrowserScreen screen, Vector loaders) {
        screen.loaders = loaders;
        return loaders;
    }
}
