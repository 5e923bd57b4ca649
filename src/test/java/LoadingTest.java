/*
 * Tests how the app loads over HTTP against a small HttpServer that runs beside it on a free
 * loopback port. It covers HttpCacheLoader's remembered redirects, caching, revalidation and
 * purging, the token and splash settings, and how the browser acts around loads. answer logs each
 * request into asked. load fetches through the loader's singleton, and count tells how often a
 * path reached this server. The tests run in @Order and share one started app, the loader's cache
 * and record stores and the asked log, so each test's counts and cache contents depend on what the
 * earlier ones did.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The order is needed because counts assume earlier history: test 1 expects /old never asked
 * before, and test 2 expects its first /page request to be the first ever.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoadingTest {
    /** What this test's own server was asked: "path query if-modified-since method". */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Starts the app and carries it through the settings form to the home page, so the loader
        // and the browser exist before any test uses them.
        Phone.startAtHome();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", LoadingTest::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static String date(long time) {
        // Produces the HTTP date form, such as "Mon, 01 Jan 2024 00:00:00 GMT". The US locale
        // keeps day and month names English whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String modifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        // The line is logged before any delay or redirect, so slow and redirected requests are
        // counted too. A missing query or header shows as "null", so a plain GET ends in " null
        // GET".
        asked.add(path + " " + exchange.getRequestURI().getQuery() + " " + modifiedSince + " " + exchange.getRequestMethod());
        // Drains any POST body before an answer is sent.
        exchange.getRequestBody().readAllBytes();
        // The delay gives test 6 time to watch the connecting animation advance.
        if (path.equals("/slow")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
            }
        }
        int status = 200;
        // "/old" redirects to the absolute path "/new". "/dir/" redirects to the relative "moved",
        // which against "/dir/" resolves to "/dir/moved".
        if (path.equals("/old") || path.equals("/dir/")) {
            status = 301;
            exchange.getResponseHeaders().add("Location", path.equals("/old") ? "/new" : "moved");
        } else if (modifiedSince != null) {
            status = 304;
        } else if (path.equals("/page")) {
            // The page claims it changed an hour ago and expires two seconds after this answer.
            // Test 2 sleeps 2.5 seconds to get past that.
            exchange.getResponseHeaders().add("Last-Modified", date(System.currentTimeMillis() - 3600000));
            exchange.getResponseHeaders().add("Expires", date(System.currentTimeMillis() + 2000));
        }
        byte[] body = ("body of " + path).getBytes();
        // A length of -1 tells HttpServer that no body follows, which fits the 301 and 304
        // answers. A 200 answer announces its exact length.
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        if (status == 200) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * The third argument is passed as null. A true bypassCache makes the loader go to the server
     * even when it holds a fresh copy.
     */
    static String load(String path, String post, boolean bypassCache) throws Exception {
        InputStream in = HttpCacheLoader.getInstance().load(base + path, post, null, bypassCache);
        return new String(in.readAllBytes());
    }

    static long count(String path) {
        // The trailing space makes the match exact: "/page" does not count "/page2 ...", and
        // "/dir/" does not count "/dir/moved".
        return asked.stream().filter(line -> line.startsWith(path + " ")).count();
    }

    @Test
    @Order(1)
    void aPermanentRedirectIsRememberedAcrossStarts() throws Exception {
        // The server answers 301 and the loader follows it, so /old and /new are each asked once.
        assertEquals("body of /new", load("/old", null, true));
        // Rebuilds the loader from its record store, so the second load can only skip /old if the
        // 301 was persisted.
        Phone.restartLoader();
        // Even with bypassCache, the loader goes straight to /new. That gives one /old request and
        // two /new requests.
        assertEquals("body of /new", load("/old", null, true));
        assertEquals(1, count("/old"), "the old address is not asked again");
        assertEquals(2, count("/new"));
        assertEquals("body of /dir/moved", load("/dir/", null, true), "a relative redirect from a folder stays in it");
    }

    @Test
    @Order(2)
    void pagesComeFromTheCacheUntilTheyExpireThenAreRevalidated() throws Exception {
        assertEquals("body of /page", load("/page", null, false));
        assertEquals("body of /page", load("/page", null, false));
        assertEquals(1, count("/page"), "the second read is the cached copy");
        // The last logged line is the first /page request, sent without If-Modified-Since.
        assertTrue(asked.get(asked.size() - 1).endsWith(" null GET"));

        // This request refreshes the stored copy, and its Expires lies two seconds after this
        // answer.
        assertEquals("body of /page", load("/page", null, true));
        assertEquals(2, count("/page"), "bypassCache goes to the server");

        // 2.5 s is past the two-second Expires of the copy stored at the previous load.
        Thread.sleep(2500);
        assertEquals("body of /page", load("/page", null, false), "a 304 answer gives the cached copy");
        // The date from date() ends in " GMT", so the log line ends "GMT GET" only when
        // If-Modified-Since was sent.
        assertTrue(asked.get(asked.size() - 1).contains(" GMT GET"), "an expired page is asked with If-Modified-Since");

        // The 304 carried no new Expires, and after the purge the entry is gone.
        HttpCacheLoader.getInstance().purgeExpired();
        assertNull(HttpCacheLoader.getInstance().getCached(base + "/page"), "expired entries are purged");

        // Stores a fresh copy again, so the next assertion shows that the POST leaves no entry for
        // this URL, not even the GET's copy.
        load("/page", null, false);
        assertEquals("body of /page", load("/page", "a=b", false));
        assertTrue(asked.get(asked.size() - 1).endsWith(" null POST"), "a POST goes to the server");
        assertNull(HttpCacheLoader.getInstance().getCached(base + "/page"), "and is not cached");
    }

    @Test
    @Order(3)
    void theServersTokenIsSentOnEveryLaterRequest() throws Exception {
        // The score server answers any request without a k parameter with a "token" header of "t"
        // and eight hex digits, and the app stores it as this setting.
        String token = HttpCacheLoader.readSetting("token", "");
        assertTrue(token.startsWith("t"), "the stand-in gave a token to the new client");
        // After a restart the loader must take the token from the stored settings.
        Phone.restartLoader();
        load("/token", null, true);
        // The token is sent as the k parameter, with more parameters following it.
        assertTrue(asked.get(asked.size() - 1).contains("k=" + token + "&"), asked.get(asked.size() - 1));
    }

    @Test
    @Order(4)
    void aNewSplashIsStoredAndShownAtTheNextStart() throws Exception {
        // The home page's x-change-splash header made the app store the new splash URL, written
        // with writeUTF as the start of record 1.
        RecordStore store = RecordStore.openRecordStore("splash", false);
        assertEquals("http://scores.example/cricket/ci/m/splash.png", new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(store.getRecord(1))).readUTF());
        store.closeRecordStore();
        // A fresh SplashCanvas loads the stored splash. The image the score server draws is 120
        // pixels wide.
        Image splash = Phone.get(new SplashCanvas(), "splashImage");
        assertEquals(120, splash.getWidth(), "the stand-in's splash, not res/splash.png");
    }

    @Test
    @Order(5)
    void anExternalLinkIsHandedToTheDevice() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The device's platform request shows up as a message whose text ends with the URL.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
        String page = Phone.url();
        Phone.browser.navigateTo("ext:http://www.example.com/tickets");
        Phone.until(() -> messages.stream().anyMatch(m -> m.endsWith("http://www.example.com/tickets")), "the platform request");
        assertEquals(page, Phone.url(), "the page stays the browser's current URL, for Refresh and its relative links");
    }

    @Test
    @Order(6)
    void aSlowLoadAnimatesTheConnectingOverlay() throws Exception {
        // Remembers the animation frame reached so far, before a 1.5-second load.
        int frame = Phone.get(Phone.browser, "animFrame");
        Phone.go(() -> Phone.app.handleCommand(base + "/slow"));
        // go waits for the whole slow load, so at least eight frames must have passed during it.
        assertTrue((Integer) Phone.get(Phone.browser, "animFrame") >= frame + 8, "the indicator ticks while the load runs");

        // The second slow load is started without waiting. The test waits only until the request
        // reaches the server, then follows /page while that load still runs.
        Phone.app.handleCommand(base + "/slow?again");
        Phone.until(() -> count("/slow") == 2, "the slow page asked for again");
        Phone.go(() -> Phone.app.handleCommand(base + "/page"));
        assertEquals(base + "/page", Phone.url());
        // The page shown is /page, so the link followed during the slow load replaces the slow
        // page.
        assertEquals("body of /page", Phone.text().trim(), "a link followed while a page loads is loaded next");
    }

    @Test
    @Order(7)
    void pauseKeepsTheScreenAndExitPurgesTheCache() throws Exception {
        Displayable screen = Phone.shown();
        Phone.app.pauseApp();
        // Pausing stops the worker thread, yet startApp below keeps the same screen.
        assertNull(Phone.get(Phone.app, "worker"));
        Phone.app.startApp();
        assertSame(screen, Phone.shown());
        int tick = Phone.get(Phone.app, "tick");
        // Waits for two more ticks rather than one, so a tick already under way before the pause
        // cannot pass the check.
        Phone.until(() -> (Integer) Phone.get(Phone.app, "tick") > tick + 1, "the timer going on");

        // Adds an entry for "/stale" whose record the exit must remove from the "cache" store.
        HttpCacheLoader.getInstance().putCached(base + "/stale", 0, 1, new byte[] { 1 });
        Phone.app.handleCommand("app:exit");
        assertNull(Phone.get(Phone.app, "worker"));
        RecordStore cache = RecordStore.openRecordStore("cache", false);
        // Walks every record, with no filter, no comparator and no live updates. Each record
        // starts with its URL in writeUTF form.
        RecordEnumeration records = cache.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            assertFalse(new java.io.DataInputStream(new java.io.ByteArrayInputStream(records.nextRecord())).readUTF().endsWith("/stale"));
        }
        cache.closeRecordStore();
    }
}
