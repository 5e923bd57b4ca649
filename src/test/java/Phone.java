import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The phone of the tests: the stand-in server (on a copy of stubs/matches.txt)
 * and CricketCast in MicroEmulator, headless with a memory record store, in this JVM.
 */
final class Phone {
    static ScoreServer server;
    static Path matches;
    static CricketCast app;
    static BrowserScreen browser;
    static MatchCanvas matchScreen;
    static MatchData match;

    /** Starts the stand-in and the MIDlet, and waits for the first page after the splash. */
    static void start() throws Exception {
        // The data is copied to a temp file so appendBall can add balls without changing
        // stubs/matches.txt.
        matches = Files.createTempFile("matches", ".txt");
        // createTempFile has already made the file, so without REPLACE_EXISTING the copy would
        // throw FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/matches.txt"), matches, StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port; getPort gives the real one.
        server = new ScoreServer(0, matches.toString());
        server.start();
        // Set before the MIDlet starts, so HTTP requests made through the JVM go to the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "CricketCast" });
        app = CricketCast.getInstance();
        browser = get(app, "browser");
        matchScreen = get(app, "scoreView");
        match = get(app, "matchData");
        until(() -> shown() == browser && get(browser, "pageContent") != null && !browser.isBusy(), "the first page");
    }

    /** Starts, and sends the settings form of the first run, up to the home page. */
    static void startAtHome() throws Exception {
        start();
        focus(1);
        go(() -> command(browser, "selectCommand"));
    }

    /** Does something that loads a page, and waits until the new page is in. */
    static void go(Runnable action) throws Exception {
        // The old page is kept by reference, so a reload with the same text still counts as new.
        Object old = get(browser, "pageContent");
        action.run();
        until(() -> shown() == browser && get(browser, "pageContent") != null && get(browser, "pageContent") != old
                && !browser.isBusy(), "a new page");
    }

    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        // 300 tries of 50 ms each wait about 15 s before the test fails.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("waited in vain for " + what);
    }

    static Displayable shown() {
        return Display.getDisplay(app).getCurrent();
    }

    static String url() {
        return get(browser, "currentUrl");
    }

    /** The text of the page on the browser. */
    static String text() {
        StringBuilder text = new StringBuilder();
        for (Object part : (Vector<?>) get(get(browser, "pageContent"), "parts")) {
            // Slot 1 of each part is a String for text; any other part counts as one space.
            Object value = ((Object[]) part)[1];
            text.append(value instanceof String ? value : " ");
        }
        return text.toString();
    }

    static PageItem item(int index) {
        return (PageItem) ((Vector<?>) get(browser, "items")).elementAt(index);
    }

    /** Moves the focus with the down key until it is on item index. */
    static void focus(int index) {
        // Only the down key is sent, so a focus already at or past index stays where it is.
        while ((Integer) get(browser, "focusIndex") < index) {
            key(browser, Canvas.DOWN);
        }
    }

    static void key(Canvas canvas, int gameAction) {
        int code = canvas.getKeyCode(gameAction);
        // The browser gets a press and a release; any other canvas gets only a release, sent to
        // matchScreen.
        if (canvas == browser) {
            browser.keyPressed(code);
            browser.keyReleased(code);
        } else {
            matchScreen.keyReleased(code);
        }
    }

    /** Paints a screen as the device does, off screen. */
    static void paint(Canvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // getMethod finds only public methods, so the canvas class must declare paint public.
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
    }

    /** Picks a soft-key command of a screen, by the name of its field. */
    static void command(Displayable screen, String name) {
        ((CommandListener) screen).commandAction((Command) get(screen, name), screen);
    }

    /** The loader as the next start makes it, from the record store. */
    static void restartLoader() throws Exception {
        set(HttpCacheLoader.class, "instance", null);
        HttpCacheLoader.getInstance().addListener(browser);
        HttpCacheLoader.getInstance().loadCache();
    }

    static void appendBall(String line) throws Exception {
        // ScoreServer re-reads the file on every request, so the next feed or page already has
        // this ball.
        Files.write(matches, (line + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object object, String name) {
        try {
            return (T) field(object, name).get(object);
        } catch (Exception ex) {
            // Reflection failures fail the test with their cause; a wrong T shows up as a
            // ClassCastException at the caller.
            throw new AssertionError(ex);
        }
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        // A Class argument selects a static field, which get and set then read and write.
        Class<?> type = object instanceof Class ? (Class<?>) object : object.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // getDeclaredField sees only a class's own fields, so the search climbs to the
                // superclasses.
                type = type.getSuperclass();
                if (type == null) {
                    throw ex;
                }
            }
        }
    }
}
