/*
 * Drives the browser screen through pages of a scores site: layout and colour, scrolling, links
 * and history, relative addresses, anchors, deferred images, forms, timed refresh, error pages and
 * focus. All tests share one app that is started once, and each test begins on the home page, so a
 * test may leave the browser anywhere.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrowserTest {
    static final String HOME = "http://scores.example/cricket/ci/m/home";

    @BeforeAll
    static void start() throws Exception {
        Phone.startAtHome();
    }

    @BeforeEach
    void home() throws Exception {
        // Skipped when the browser is already home, so no load is made then.
        if (!HOME.equals(Phone.url())) {
            Phone.go(() -> Phone.app.handleCommand(HOME));
        }
    }

    @Test
    void pageIsWrappedColouredScrolledAndRefreshed() throws Exception {
        PageContent page = Phone.get(Phone.browser, "pageContent");
        int width = Phone.get(Phone.browser, "contentWidth");
        // Each laid-out box holds x at index 0 and width at index 2, and no box may end past the
        // content width.
        for (Object box : (Vector<?>) Phone.get(page, "boxes")) {
            int[] at = (int[]) ((Object[]) box)[1];
            assertTrue(at[0] + at[2] <= width, "a line stands past the page's width");
        }
        boolean red = false;
        for (Object part : (Vector<?>) Phone.get(page, "parts")) {
            // A part carries its text at index 1 and its colour at index 2, and the 0xCC0000 red
            // must come from the page's font tag.
            red |= "LIVE".equals(((Object[]) part)[1]) && ((Integer) ((Object[]) part)[2]) == 0xCC0000;
        }
        assertTrue(red, "<font color> colours its text");

        int height = Phone.get(Phone.browser, "contentHeight");
        assertTrue(page.getHeight() > height);
        for (int i = 0; i < 20; i++) {
            Phone.key(Phone.browser, Canvas.DOWN);
        }
        // scrollY goes negative as the content moves up, so twenty presses must stop at the view
        // height minus the page height, with the page's bottom on the view's bottom.
        assertEquals(height - page.getHeight(), (int) Phone.get(Phone.browser, "scrollY"), "down scrolls to the end, no further");
        // A tap three pixels from the right edge lands on the scroll bar, and a tap at its top
        // puts the thumb there, clamped to position 0.
        Phone.browser.pointerPressed(Phone.browser.getWidth() - 3, 0);
        Phone.browser.pointerReleased(Phone.browser.getWidth() - 3, 0);
        assertEquals(0, (int) Phone.get(Phone.browser, "scrollY"), "a tap on the top of the scroll bar scrolls to the top");

        // The appended ball must appear after Refresh, so the reload cannot come from the cached
        // copy of the page.
        Phone.appendBall("ball 3 1 0.4 6 Rabada to Babar, SIX, over long-on");
        Phone.go(() -> Phone.command(Phone.browser, "refreshCommand"));
        assertTrue(Phone.text().matches(".*Pakistan 11/\\d .*"), "Refresh loads the page anew, past the cache");
    }

    @Test
    void linksAreFollowedAndHistoryGoesBack() throws Exception {
        Phone.focus(1);
        // Item 1 on home is an app address for match 1, and firing it must open the scores URL for
        // id 1.
        assertEquals("score:1", Phone.item(1).name);
        Phone.go(() -> Phone.key(Phone.browser, Canvas.FIRE));
        assertEquals("http://scores.example/cricket/ci/m/scores?id=1", Phone.url());
        assertTrue(Phone.text().contains("India 25/1 (2.1 ov)"), "the scorecard is computed from the balls");

        Phone.go(() -> Phone.command(Phone.browser, "backCommand"));
        assertEquals(HOME, Phone.url());
        Phone.go(() -> Phone.command(Phone.browser, "homeCommand"));
        // Home goes to the portal host, not to the first page of the history.
        assertEquals("http://mobile.portal.example/cricket/ci/m/home", Phone.url());
    }

    @Test
    void relativeLinksResolveAgainstThePage() throws Exception {
        Phone.go(() -> Phone.app.handleCommand("score:2"));
        PageItem home = Phone.item(0);
        // The link is stored as written, relative to the host root.
        assertEquals("/cricket/ci/m/home", home.name);
        Phone.go(() -> Phone.browser.load("http://scores.example/cricket/ci/m/", null, false));
        // A trailing slash marks a folder, so the address is not cut back to its parent.
        assertEquals("http://scores.example/cricket/ci/m/", Phone.url(), "a folder's address is kept whole");
        // Loaded without go, so the test polls until the URL changes.
        Phone.browser.load("scores?id=3", null, false);
        Phone.until(() -> "http://scores.example/cricket/ci/m/scores?id=3".equals(Phone.url()), "a path resolved in the page's folder");
    }

    @Test
    void aLinkToAnAnchorScrollsThePageToIt() throws Exception {
        Phone.go(() -> Phone.app.handleCommand("score:1"));
        assertEquals("/cricket/ci/m/home#settings", Phone.item(1).name);
        Phone.go(() -> {
            Phone.focus(1);
            Phone.key(Phone.browser, Canvas.FIRE);
        });
        int height = Phone.get(Phone.browser, "contentHeight");
        Anchor settings = (Anchor) ((Vector<?>) Phone.get(Phone.browser, "anchors")).elementAt(0);
        // The anchor starts below the first screen, so reaching it needs a scroll.
        assertTrue(settings.getY() > height);
        // Negating scrollY gives the page offset at the top of the view, and the anchor must lie
        // between that offset and one view height further down.
        int top = -(int) Phone.get(Phone.browser, "scrollY");
        assertTrue(top > 0 && settings.getY() >= top && settings.getY() <= top + height, "the anchor is in view");
    }

    @Test
    void imagesLoadAfterThePage() throws Exception {
        Phone.go(() -> Phone.command(Phone.browser, "refreshCommand"));
        Vector<?> parts = Phone.get(Phone.get(Phone.browser, "pageContent"), "parts");
        DeviceCapabilities logo = null;
        for (Object part : parts) {
            // An image part holds its DeviceCapabilities loader at index 1, and the last one found
            // is taken as the logo.
            if (((Object[]) part)[1] instanceof DeviceCapabilities) {
                logo = (DeviceCapabilities) ((Object[]) part)[1];
            }
        }
        assertEquals("http://scores.example/cricket/ci/m/logo.png", logo.url);
        // The deferred load must be done by now: the image is fetched and 48 pixels wide, and the
        // screen is no longer busy.
        assertTrue(logo.loaded);
        assertEquals(48, logo.image.getWidth());
        assertFalse(Phone.browser.isBusy());
    }

    @Test
    void formsAreEditedOnTheDeviceAndSent() throws Exception {
        Phone.go(() -> Phone.app.handleCommand("app:settings"));
        Phone.key(Phone.browser, Canvas.FIRE);
        Phone.until(() -> Phone.shown() instanceof TextBox, "the device's editor");
        TextBox editor = (TextBox) Phone.shown();
        editor.setString("-300");
        // OK keeps the edited text, because PageItem.commandAction copies it from the editor
        // before the canvas returns.
        Phone.item(0).commandAction(new Command("OK", Command.OK, 1), editor);
        Phone.until(() -> Phone.shown() == Phone.browser, "the page again");
        assertEquals("-300", Phone.item(0).value);

        Phone.focus(1);
        // Firing item 1 sends the form, which must store the zone and return to home.
        Phone.go(() -> Phone.key(Phone.browser, Canvas.FIRE));
        assertEquals("-300", HttpCacheLoader.readSetting("timezone", null));
        assertEquals(HOME, Phone.url());

        // After the loader restarts, the form must still show -300, read back from the stored
        // setting.
        Phone.restartLoader();
        Phone.go(() -> Phone.app.handleCommand("app:settings"));
        Phone.go(() -> Phone.command(Phone.browser, "refreshCommand"));
        assertEquals("-300", Phone.item(0).value, "the next start sends the stored time zone as _tz");
    }

    @Test
    void aGetFormPutsItsFieldsInTheQuery() throws Exception {
        PageRequest form = new PageRequest("/cricket/ci/m/scores", 0);
        form.addField(new PageItem(Phone.browser, PageItem.TEXT, "id", "2", form));
        // getValues skips a field with a null name, so only id=2 reaches the query of this GET
        // form.
        form.addField(new PageItem(Phone.browser, PageItem.TEXT, null, "a field with no name is not sent", form));
        Phone.go(() -> Phone.browser.submitForm(form, form.getValues()));
        assertEquals("http://scores.example/cricket/ci/m/scores?id=2", Phone.url());
        assertTrue(Phone.text().contains("Result: England won"));
    }

    @Test
    void aTimedRefreshReloadsThePage() throws Exception {
        Phone.go(() -> Phone.app.handleCommand("score:3"));
        // Match 3's page asks for a reload after 30 ticks, and thirty tickPending calls bring it
        // due.
        assertEquals(30, (int) Phone.get(Phone.browser, "pendingDelay"));
        Phone.appendBall("ball 3 1 0.5 W Rabada to Rizwan, OUT, lbw");
        Phone.go(() -> {
            for (int i = 0; i < 30; i++) {
                Phone.browser.tickPending();
            }
        });
        // Pakistan's wickets must read 1 after the appended dismissal.
        assertTrue(Phone.text().matches(".*Pakistan \\d+/1 .*"), Phone.text());
    }

    @Test
    void aFailedLoadShowsTheErrorPage() throws Exception {
        Phone.go(() -> Phone.app.handleCommand("http://scores.example/cricket/ci/m/nothing"));
        assertTrue(Phone.text().contains("The page could not be loaded."));
        // The error page must name both the status code and the failed URL.
        assertTrue(Phone.text().contains("(404) Failed to load http://scores.example/cricket/ci/m/nothing"));
    }

    @Test
    void focusStopsAtTheLastItem() throws Exception {
        Phone.go(() -> Phone.app.handleCommand("score:2"));
        assertEquals(2, ((Vector<?>) Phone.get(Phone.browser, "items")).size());
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.browser, Canvas.DOWN);
        }
        // With two items, extra Down presses keep focus on the last one, index 1, and take it off
        // item 0.
        assertEquals(1, (int) Phone.get(Phone.browser, "focusIndex"));
        assertTrue(Phone.item(1).focused);
        assertFalse(Phone.item(0).focused);
    }
}
