import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The HttpCacheLoader class provides a quick and dirty way to download data
 * from the internet and utilizes the Record store for caching. Also, a
 * number of static helper methods are provided to process content strings such
 * as URL encoding & parsing, paragraph wrap points, etc.
 */
public class HttpCacheLoader implements Runnable {

    /**
     * Indexed by Calendar.DAY_OF_WEEK modulo 7, so Saturday (7) maps to index 0 and Sunday (1) to
     * index 1; the order must stay aligned with that arithmetic.
     */
    public static final String[] dayNames = {
        "Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri" };

    /**
     * Indexed by Calendar.MONTH, which counts from 0 for January.
     */
    public static final String[] monthNames = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
        "Sep", "Oct", "Nov", "Dec" };

    /**
     * Offset sent as the _tz parameter; run fills it once, on the first request made while it is
     * still null.
     */
    public String timezone;

    /**
     * Created lazily by addListener; notifyProgress walks it from the last element to the first.
     */
    private Vector listeners;
    /**
     * Maps a URL to the URL it permanently moved to; filled from the "moved" record store at
     * construction and on each 301 response.
     */
    private Hashtable redirects;

    private static HttpCacheLoader instance;
    /**
     * Sent as the Accept header on every request.
     */
    private String acceptTypes;
    /**
     * Sent as the k parameter; replaced and persisted whenever a response carries a non-empty
     * token header.
     */
    private String token;
    /**
     * Ten-character identifier sent as the r parameter, kept under the "response" setting so it
     * survives restarts.
     */
    private String clientId;
    /**
     * Width and height joined by "x", e.g. "240x320", sent as _s with the client information.
     */
    private String screenSize;
    /**
     * Only requests that end in a 200 decrement this, so the client information goes along until
     * three such responses have arrived.
     */
    private int infoRequestsLeft = 3;


    /**
     * Last values given to notifyProgress, read back through getProgress and getProgressMax.
     */
    private int progress;
    private int progressMax;
    private LoadIndicator indicator;

    /**
     * Key is the URL's hashCode as an Integer; value is {record id, createdAt, expiresAt} so
     * expiry can be checked without reading the record.
     */
    private Hashtable cacheIndex;
    private RecordStore cacheStore;

    /**
     * These fields carry one call's arguments from load to run, which reads them back on the
     * worker thread.
     */
    private String url;
    private String postData;
    private Hashtable requestHeaders;
    private boolean forceRefresh;
    private Thread worker;
    /**
     * Outcome of run: the stream to hand back, or the exception load rethrows.
     */
    private InputStream result;
    private Exception error;

    /**
     * Private so that getInstance controls creation.
     */
    private HttpCacheLoader() {
        acceptTypes = "application/binary,text/html,image/png";
        // JPEG is advertised only when DeviceCapabilities reports support.
        if (DeviceCapabilities.supportsJpeg()) {
            acceptTypes += ",image/jpg";
        }
        // The empty string is the fallback when no token setting exists.
        this.token = readSetting("token", "");
        clientId = readSetting("response", "");
        // No stored identifier, so a new one is drawn and saved; later runs reuse the saved value.
        if (clientId == null || clientId.length() == 0) {
            Random random = new Random(System.currentTimeMillis());
            clientId = "";
            for (int i = 0; i < 10; i++) {
                // The low byte (0 to 255) modulo 62 picks one of ten digits, 26 capitals or 26
                // small letters, e.g. x = 37 gives 'a' + 1 = 'b'.
                int x = random.nextInt() & 0xFF;
                x = x % 62;
                if (x < 10) {
                    clientId = clientId + (char) ('0' + x);
                } else if (x < 36) {
                    clientId = clientId + (char) ('A' + x - 10);
                } else {
                    clientId = clientId + (char) ('a' + x - 36);
                }
            }
            writeSetting("response", clientId);
        }

        // A screen instance is created just to measure the usable size.
        Displayable screen = new BrowserScreen();
        screenSize = screen.getWidth() + "x" + screen.getHeight();

        // The store is opened without creation, so when it does not exist the exception is
        // swallowed and the map stays empty.
        redirects = new Hashtable();
        try {
            // Each record holds two UTF strings: the old URL, then the URL it moved to.
            RecordStore redirectStore = RecordStore.openRecordStore("moved", false);
            RecordEnumeration records = redirectStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                redirects.put(dis.readUTF(), dis.readUTF());
            }
            // Releases the enumeration before closing its store.
            records.destroy();
            redirectStore.closeRecordStore();
        } catch (Exception exc) {
        }

        // The indicator gets this loader so it can reach its state through the static accessors at
        // the end of the class.
        indicator = new LoadIndicator(this);
    }

    /**
     * Lazily creates the single instance; there is no synchronization, so the first call should
     * come from one thread.
     */
    public static final HttpCacheLoader getInstance() {
        if (instance == null) {
            instance = new HttpCacheLoader();
        }
        return instance;
    }

    /**
     * A stored "token" setting wins over the argument; the trimmed argument is used only when none
     * is stored, and nothing is written here.
     */
    public final void setToken(String token) {
        this.token = readSetting("token", token.trim());
    }

    /**
     * Calculate the first word wrap position for the given width.
     * @return position of first word wrap, -2 if whole line fits
     */
    public static final int wrapPosition(String text, PixelFont font, int width, boolean threeDotCut) {
        // Measures growing prefixes until one is wider than width; e.g. "ab cd" where "ab c" fits
        // but "ab cd" does not returns 2, the last space seen. With no usable space, threeDotCut
        // returns the index before the overflowing character, e.g. 3 when overflow hits at 4, or
        // -1 when that is not above 0. Without it the result is -1, as it is when even the first
        // character is too wide. A space at index 0 is never used as a break.
        int last = text.length();
        int lastSpace = -1;
        for (int i = 0; i < last; i++) {
            if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
            if (font.substringWidth(text, 0, i + 1) > width) {
                if (i == 0) {
                    return -1;
                } else if (lastSpace > 0) {
                    return lastSpace;
                } else if (threeDotCut) {
                    return (i - 1 > 0 ? i - 1 : -1);
                }
                return -1;
            }
        }
        return -2;
    }

    /**
     * Listeners are kept in the order added; the same listener added twice is notified twice.
     */
    public final void addListener(DataListener l) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(l);
    }

    /**
     * Records the values first, then tells listeners; run passes (0, 100) and (50, 100) as a load
     * progresses and (-1, -1) when it finishes.
     */
    private final void notifyProgress(int current, int total) {
        progress = current;
        progressMax = total;
        // Runs from the end of the vector, so listeners added last are told first.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            ((DataListener) listeners.elementAt(i)).progressChanged(current, total);
        }
    }

    /**
     * Loads the cache index from record store. A special index is needed to
     * quickly load out relevant caching information.
     */
    public final void loadCache() {
        // Rebuilds the index from scratch by reading only the header of each record: URL,
        // createdAt and expiresAt, with the payload left unread. Failures are swallowed, leaving
        // whatever was indexed so far.
        cacheIndex = new Hashtable();
        try {
            // Created when absent; the store stays open in cacheStore until closeCache.
            cacheStore = RecordStore.openRecordStore("cache", true);
            RecordEnumeration records = cacheStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int recId = records.nextRecordId();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                        cacheStore.getRecord(recId)));
                String url = dis.readUTF();
                long createdAt = dis.readLong();
                long expiresAt = dis.readLong();
                long[] metadata = new long[] { recId, createdAt, expiresAt };
                // Keyed by hash code only; getCached and removeCached compare the stored URL
                // before trusting a match.
                cacheIndex.put(new Integer(url.hashCode()), metadata);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Close errors are ignored; cacheStore is left set afterwards.
     */
    public final void closeCache() {
        if (cacheStore != null) {
            try {
                cacheStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Uses the expiry kept in the index, so no record needs reading to decide.
     */
    public final void purgeExpired() {
        if (cacheStore != null) {
            Vector expired = new Vector();
            // Milliseconds since the epoch, the same measure as the stored expiresAt values.
            long time = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
            try {
                Enumeration keys = cacheIndex.keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    long[] metadata = (long[]) cacheIndex.get(key);
                    int recId = (int) metadata[0];
                    long expiresAt = metadata[2];
                    // An entry is stale from the exact millisecond its expiresAt is reached.
                    if (time >= expiresAt) {
                        expired.addElement(key);
                        cacheStore.deleteRecord(recId);
                    }
                }
            } catch (Exception ex) {
            }
            // Index removals wait until the enumeration is done so the hashtable is not changed
            // while its keys are walked; if a delete throws, the keys collected before it are
            // still removed.
            for (int i = 0; i < expired.size(); i++) {
                cacheIndex.remove(expired.elementAt(i));
            }
        }
    }

    /**
     * Reads the record back to confirm the URL, so another URL with the same hash code is left
     * alone.
     */
    public final void removeCached(String url) {
        if (cacheStore != null) {
            Integer key = new Integer(url.hashCode());
            long[] metadata = (long[]) cacheIndex.get(key);
            if (metadata != null) {
                int recId = (int) metadata[0];
                try {
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(cacheStore.getRecord(recId)));
                    String recUrl = dis.readUTF();
                    // Record and index entry are removed together so the index never points at a
                    // deleted record.
                    if (recUrl.equals(url)) {
                        cacheStore.deleteRecord(recId);
                        cacheIndex.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Record layout: UTF URL, long createdAt, long expiresAt, then the raw bytes; loadCache and
     * getCached read it in that order.
     */
    public final void putCached(String url, long createdAt, long expiresAt, byte[] data) {
        if (cacheStore != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeUTF(url);
                dos.writeLong(createdAt);
                dos.writeLong(expiresAt);
                // The payload carries no length prefix; its end is the end of the record.
                dos.write(data, 0, data.length);
                byte[] tmp = bos.toByteArray();
                Integer key = new Integer(url.hashCode());
                long[] metadata = (long[]) cacheIndex.get(key);
                // A new key adds a record; a known key rewrites the existing record in place and
                // updates its index array directly.
                if (metadata == null) {
                    int recId = cacheStore.addRecord(tmp, 0, tmp.length);
                    cacheIndex.put(key, new long[] { recId, createdAt, expiresAt });
                } else {
                    int recId = (int) metadata[0];
                    metadata[1] = createdAt;
                    metadata[2] = expiresAt;
                    cacheStore.setRecord(recId, tmp, 0, tmp.length);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns {Long createdAt, Long expiresAt, stream}, where the stream is positioned just after
     * the header so reading it yields the cached bytes. The expiry is not checked here; run
     * decides whether the copy is fresh.
     */
    public final Object[] getCached(String url) {
        if (cacheStore != null) {
            long time = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
            Integer key = new Integer(url.hashCode());
            long[] metadata = (long[]) cacheIndex.get(key);
            if (metadata != null) {
                int recId = (int) metadata[0];
                try {
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(cacheStore.getRecord(recId)));
                    String recUrl = dis.readUTF();
                    // A different URL with the same hash code gives null rather than the wrong
                    // content.
                    if (recUrl.equals(url)) {
                        long createdAt = dis.readLong();
                        long expiresAt = dis.readLong();
                        return new Object[] { new Long(createdAt), new Long(expiresAt), dis };
                    }
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Load the response content for a given URL.
     *
     * @param url URL the content resides at
     * @param requestData custom POST data to send, NULL if GET method
     * @param headers custom HTTP request headers, replaced by the response headers on success
     * @param bypassCache true if bypass caching logic and force network request
     * @return cached content or from network, otherwise if error is thrown
     */
    public final synchronized InputStream load(String url, String requestData, Hashtable headers, boolean bypassCache) throws Exception {
        // The fields hand the arguments to run on the new thread; error and result are cleared so
        // an earlier call's outcome cannot leak through.
        this.url = url;
        this.postData = requestData;
        this.requestHeaders = headers;
        this.forceRefresh = bypassCache;
        this.error = null;
        this.result = null;
        // Synchronized, so one load per instance runs at a time and these fields are not
        // overwritten mid-request.
        Thread thread = new Thread(this);
        this.worker = thread;
        thread.start();

        // wait for this load's own thread: a notify may come before the wait
        try {
            // Joining the thread, rather than waiting on a notify, cannot miss a signal sent
            // before the wait begins.
            thread.join();
        } catch (Exception ex) {
        }
        // An exception set by run takes precedence; otherwise result may be a cache stream, a
        // resource stream or a buffer of the downloaded bytes.
        worker = null;
        if (error != null) {
            throw error;
        }
        return result;
    }

    /**
     * Runs on the thread started by load and reports only through result and error; every exit
     * passes the finally block, which stops the indicator.
     */
    public final void run() {
        // Local copies are used because the redirect loop rewrites url without touching the field.
        String url = this.url;

        String requestData = this.postData;
        Hashtable headers = this.requestHeaders;
        boolean bypassCache = this.forceRefresh;

        try {
            // strip hash portion
            int hash = url.indexOf('#');
            // A '#' at index 0 is left in place; only a fragment after some text is removed.
            if (hash > 0) {
                url = url.substring(0, hash);
            }

            // follow 5, max, redirects
            int tries = 5;
            // tries counts down from 5 and the loop goes on while it is still zero or more after a
            // pass, so the body runs at most six times before the too-many-redirects exception.
            do {
                String request = null;
                tries--;
                // redirect as necessary
                if (redirects.containsKey(url)) {
                    // A permanent redirect learned earlier skips the round trip to the old URL.
                    url = (String) redirects.get(url);
                }
                
                if (url.startsWith("res://")) {
                    String resourceName = url.substring(6);
                    int q = resourceName.indexOf('?');
                    if (q > 0) {
                        // throw away query string
                        resourceName = resourceName.substring(0, q);
                    }
                    // When the resource is absent the same path is requested from the
                    // application's web host, keeping exactly one slash between host path and
                    // name.
                    InputStream resourceStream = getClass().getResourceAsStream(resourceName);
                    if (resourceStream != null) {
                        result = resourceStream;
                        return;
                    }
                    // Leading slash or not, the resource name is joined to the host path with
                    // exactly one slash.
                    if (resourceName.startsWith("/")) {
                        url = "http://app.example/ci/m" + resourceName;
                    } else {
                        url = "http://app.example/ci/m/" + resourceName;
                    }
                }

                InputStream inputStream = null;
                long createdAt = 0, expiresAt = 0;

                long time = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();

                // Only GET requests use the cache; POST data always goes to the network.
                if (requestData == null) {
                    // Load cached data for given URL
                    Object[] cached = getCached(url);
                    if (cached != null) {
                        createdAt = ((Long) cached[0]).longValue();
                        expiresAt = ((Long) cached[1]).longValue();
                        inputStream = (InputStream) cached[2];
                        // A copy found but bypassed or expired still leaves createdAt and
                        // inputStream set, so a conditional request can be made and a 304 can
                        // return that stream.
                        if (bypassCache || time >= expiresAt) {
                            cached = null;
                        } else {
                            result = inputStream;
                            return;
                        }
                    }
                }

                // Reached only when the network will be used.
                notifyProgress(0, 100);

                HttpConnection conn = null;

                // make the HTTP request now...
                if (timezone == null) {
                    // Default is the raw offset in minutes, e.g. UTC+2 gives 7200000 / 1000 / 60 =
                    // 120, with "+DST" when the zone uses daylight time; a stored "timezone"
                    // setting overrides it.
                    timezone = readSetting("timezone", TimeZone.getDefault().getRawOffset() / 1000 / 60 + (TimeZone.getDefault().useDaylightTime() ? "+DST" : ""));
                }
                String separator;
                if (url.indexOf('?') < 0) {
                    separator = "?";
                } else {
                    separator = "&";
                }
                // Adds to any existing query string with '&', or starts one with '?', e.g.
                // "/x?a=1" becomes "/x?a=1&k=...&r=...".
                request = url + separator + "k=" + token + "&r=" + clientId;
                // Spaces are turned into '+' only in this branch, which covers the whole request
                // URL, not just the appended part.
                if (infoRequestsLeft > 0) {
                    // send client information with the first few successful requests
                    request += "&_v=2.4&_t=Common&_s=" + screenSize + "&_tz=" + timezone;
                    // encode spaces
                    request = request.replace(' ', '+');
                }
                // The third argument asks Connector to allow timeout exceptions.
                conn = (HttpConnection) Connector.open(request, Connector.READ_WRITE, true);

                // The defaults are set first, so custom headers applied later are set after them.
                conn.setRequestProperty("User-Agent", "ExampleVendor ScoreReader MIDP2");
                conn.setRequestProperty("Accept", acceptTypes);
                conn.setRequestProperty("Connection", "close");

                // already have a cached copy so send its last-modified date
                if (!bypassCache && createdAt != 0) {
                    // Builds the last-modified date in GMT as day name, unpadded day of month,
                    // month name, year and a two-digit time, e.g. 9:05:07 becomes "09:05:07 GMT".
                    String modified = "";
                    Calendar mod = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    mod.setTime(new Date(createdAt));
                    // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so modulo 7 lines up with
                    // dayNames starting at "Sat".
                    modified += dayNames[(mod.get(Calendar.DAY_OF_WEEK)) % 7] + ", ";
                    modified += mod.get(Calendar.DAY_OF_MONTH) + " ";
                    modified += monthNames[(mod.get(Calendar.MONTH)) % 12] + " ";
                    modified += mod.get(Calendar.YEAR) + " ";
                    int hours = mod.get(Calendar.HOUR_OF_DAY);
                    if (hours < 10) {
                        modified += "0";
                    }
                    modified += hours + ":";
                    int minutes = mod.get(Calendar.MINUTE);
                    if (minutes < 10) {
                        modified += "0";
                    }
                    modified += minutes + ":";
                    int seconds = mod.get(Calendar.SECOND);
                    if (seconds < 10) {
                        modified += "0";
                    }
                    modified += seconds + " GMT";
                    conn.setRequestProperty("If-Modified-Since", modified);
                }
                // Caller headers go out exactly as given; on a 200 this same table is cleared and
                // refilled with the response headers.
                if (headers != null) {
                    for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
                        String key = (String) keys.nextElement();
                        conn.setRequestProperty(key, (String) headers.get(key));
                    }
                }

                // The indicator stops on every path: per case, after a redirect pass and finally
                // in the finally block.
                indicator.start();
                // POST bodies are sent form-encoded; Content-Length counts UTF-8 bytes, so "a=é"
                // is 4 bytes for 3 characters.
                if (requestData != null) {
                    conn.setRequestMethod(HttpConnection.POST);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Request properties must all be set before the output stream opens, so the
                    // body is written last.
                    byte[] payload = requestData.getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(payload.length));

                    // write the data
                    OutputStream out = ((OutputConnection) conn).openOutputStream();
                    out.write(payload);
                    out.flush();
                    out.close();
                } else {
                    conn.setRequestMethod(HttpConnection.GET);
                }

                boolean moved = false;
                String movedFrom = null;

                // Asking for the response code sends the request, so every request header and the
                // body are in place by now.
                int responseCode = conn.getResponseCode();

                // A server-issued token replaces the current one for the rest of this run and for
                // later runs.
                String token = conn.getHeaderField("token");
                if (token != null) {
                    token = token.trim();
                    if (token.length() > 0) {
                        this.token = token;
                        writeSetting("token", token);
                    }
                }

                indicator.advance();

                notifyProgress(50, 100);

                // 200 reads and caches the body, 301 and 302 change url and loop again, 204 and
                // 304 return without a body from the network, and any other code throws.
                switch (responseCode) {
                    case 200:
                        // Convert header names to lower cased so they can be accessed
                        if (headers != null) {
                            // Response headers replace the caller's request headers under
                            // lower-cased names; index-based reading stops at the first null key.
                            headers.clear();
                            for (int i = 0;; i++) {
                                String key = conn.getHeaderFieldKey(i);
                                if (key != null) {
                                    String value = conn.getHeaderField(i);
                                    headers.put(key.toLowerCase(), value);
                                } else {
                                    break;
                                }
                            }
                        }

                        // With no usable Last-Modified value, the time of this request counts as
                        // the creation time.
                        long modified = 0;
                        try {
                            modified = conn.getLastModified();
                        } catch (Exception ex) {
                        }
                        // Both a zero result and an exception leave modified at 0, which this
                        // replaces.
                        if (modified == 0) {
                            modified = time;
                        }
                        // A present but unreadable Expires header gives 0, which later keeps the
                        // response out of the cache.
                        if (conn.getHeaderField("expires") != null) {
                            try {
                                expiresAt = conn.getExpiration();
                            } catch (Exception ex) {
                                expiresAt = 0;
                            }
                        } else {
                            // add 5 minutes worth of cache time...
                            expiresAt = time + 1000 * 60 * 5;
                        }

                        // The whole body is buffered so it can be both cached and returned after
                        // the connection closes.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                        // read the stream now
                        inputStream = ((InputConnection) conn).openInputStream();
                        // getLength gives -1 when the length is unknown; then the loop reads until
                        // read returns -1.
                        int length = (int) ((ContentConnection) conn).getLength();
                        int bytesRead = 0;
                        byte[] data = new byte[1024];
                        // With a known length, reading stops once that many bytes are buffered,
                        // e.g. 3000 bytes take three 1024-byte reads; a read returning 0 just
                        // loops again.
                        while (bytesRead >= 0 && (length <= 0 || (length > 0 && bytes.size() < length))) {
                            bytesRead = inputStream.read(data);
                            if (bytesRead > 0) {
                                bytes.write(data, 0, bytesRead);
                                indicator.advance();
                            }
                        }
                        inputStream.close();
                        data = null;
                        inputStream = null;

                        indicator.stop();
                        notifyProgress(-1, -1);

                        // Cached only for a GET whose expiry is after its creation time and still
                        // in the future; e.g. with no Expires header the expiry is time + 300000
                        // ms and modified is at most time, so it is stored. Otherwise any older
                        // copy is removed.
                        if (requestData != null || expiresAt <= modified || time >= expiresAt) {
                            removeCached(url);
                        } else {
                            putCached(url, modified, expiresAt, bytes.toByteArray());
                        }

                        conn.close();
                        conn = null;
                        result = new ByteArrayInputStream(bytes.toByteArray());
                        // Only completed 200 responses count toward the three requests that carry
                        // client information.
                        infoRequestsLeft--;
                        return;

                    // No break: a 301 records its source URL, then falls into the 302 code to find
                    // the new location.
                    case 301:
                        // 301 "Moved Permanently"
                        moved = true;
                        movedFrom = url;

                    // Both codes parse Location the same way; only a 301 is remembered once the
                    // switch ends.
                    case 302:
                        // 302 "Moved Temporarily"

                        // Loops through headers looking for the redirect Location:
                        String redirect = null;
                        // The Location header is matched case-insensitively; the scan ends at the
                        // first null key.
                        for (int i = 0;; i++) {
                            String key = conn.getHeaderFieldKey(i);
                            if (key != null && "location".equals(key.toLowerCase())) {
                                redirect = conn.getHeaderField(i);
                                break;
                            } else if (key == null) {
                                break;
                            }
                        }

                        // With no Location header url stays the same and the next pass requests it
                        // again.
                        if (redirect != null) {
                            // Determine what kind of redirect we have...
                            String[] last = splitUrl(url);

                            if (redirect.startsWith("/")) {
                                // points to root
                                url = last[0] + "://" + last[1] + redirect;
                            } else if (redirect.indexOf(":") < 0) {
                                // splitUrl gives the directory without a trailing slash, so one is
                                // added before the name.
                                url = last[0] + "://" + last[1] + last[2] + "/" + redirect;
                            } else {
                                url = redirect;
                            }
                        }
                        break;

                    // Success with no body returns an empty stream and leaves the cache untouched.
                    case 204:
                        // 204 "No Content"
                        indicator.stop();
                        conn.close();
                        conn = null;
                        result = new ByteArrayInputStream(new byte[0]);
                        return;

                    // The cached copy is still current, so its stream from getCached is returned.
                    case 304:
                        // 304 "Not Modified" (read from local record store)
                        conn.close();
                        conn = null;
                        notifyProgress(-1, -1);
                        indicator.stop();
                        // This is the payload stream from getCached, positioned after the cache
                        // header.
                        result = inputStream;
                        return;
                    // Any other code ends the load; the message carries the status and URL for the
                    // caller.
                    default:
                        indicator.stop();
                        conn.close();
                        conn = null;
                        inputStream = null;
                        throw new Exception("(" + responseCode + ") Failed to load " + url);
                }

                // Reached only after a 301 or 302, before the next pass requests the new url.
                indicator.stop();
                conn.close();
                conn = null;

                // A 301 is saved to memory and to the "moved" store, so later loads and new
                // instances go straight to the new URL.
                if (moved) {
                    redirects.put(movedFrom, url);
                    try {
                        // optimize extra redirect by saving to the record store for future
                        RecordStore redirectStore = RecordStore.openRecordStore("moved", true);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bytes);
                        dos.writeUTF(movedFrom);
                        dos.writeUTF(url);
                        byte[] hop = bytes.toByteArray();
                        redirectStore.addRecord(hop, 0, hop.length);
                        redirectStore.closeRecordStore();
                    } catch (Exception exc) {
                    }
                }
            } while (tries >= 0);

            // Reached only when the redirect passes run out without a return or throw.
            throw new Exception("Failed to load " + url + ", too many redirects");
        } catch (Exception ex) {
            // Every failure, including this one, is handed to load through error rather than
            // thrown from the thread.
            error = ex;
        } finally {
            // stop the load indicator in any case
            indicator.stop();
            // Wakes any thread waiting on the worker thread object and clears the reference.
            if (worker != null) {
                synchronized (worker) {
                    try {
                        worker.notify();
                    } catch (Exception ex) {
                    }
                }
                worker = null;
            }
        }
    }

    /**
     * Translates a string into application/x-www-form-urlencoded format.
     * Unsafe characters are encoded from the low byte of each character.
     */
    public static final String urlEncode(String s) {
        // Letters, digits and "-_.*" pass through, space becomes '+', and anything else becomes
        // '%' plus two capital hex digits of its low byte.
        StringBuffer buffer = new StringBuffer(s.length());
        int c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            // Plain comparisons against ASCII ranges, so accented letters take the encoded branch.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || (c == '-' || c == '_' || c == '.' || c == '*')) {
                buffer.append((char) c);
            } else if (c == ' ') {
                buffer.append('+');
            } else {
                // Only the low 8 bits survive, e.g. 'é' (0xE9) gives "%E9", and a character above
                // 0xFF keeps only its low byte.
                byte b = (byte) c;
                buffer.append('%');
                // Masking with 0xF keeps the high nibble in 0..15 even though the byte is signed;
                // values from 10 become 'A' to 'F'.
                int d = (b >> 4) & 0xF;
                if (d < 0 || d > 9) {
                    buffer.append((char) ('A' + (d - 10)));
                } else {
                    buffer.append((char) ('0' + d));
                }
                d = b & 0xF;
                if (d < 0 || d > 9) {
                    buffer.append((char) ('A' + (d - 10)));
                } else {
                    buffer.append((char) ('0' + d));
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Converts a hash containing values, and their related names, into a
     * application/x-www-form-urlencoded query string. This method uses the
     * urlEncode method to encode the values and names.
     */
    public static final String buildQuery(Hashtable data) {
        // Pairs follow the hashtable's enumeration order, so the parameter order is not fixed.
        StringBuffer buffer = new StringBuffer();
        for (Enumeration keys = data.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();

            // The key " URL " is left out of the query.
            if (!" URL ".equals(key)) {
                String name = urlEncode(key);
                Object value = data.get(key);

                // A Vector yields one name=value pair per element, taken from the last element to
                // the first, all with the same name.
                if (value instanceof Vector) {
                    // Elements must be Strings; each is encoded on its own.
                    for (int i = ((Vector) value).size() - 1; i >= 0; i--) {
                        String element = (String) ((Vector) value).elementAt(i);
                        if (buffer.length() > 0) {
                            buffer.append('&');
                        }
                        buffer.append(name);
                        buffer.append('=');

                        // A null or empty element still writes "name=" with nothing after it.
                        if (element != null && element.length() > 0) {
                            buffer.append(urlEncode(element));
                        }
                    }
                } else {
                    if (buffer.length() > 0) {
                        buffer.append('&');
                    }
                    buffer.append(name);
                    buffer.append('=');

                    // Non-Vector values must be Strings; null or empty ones give a bare "name=".
                    if (value != null) {
                        String valueString = (String) value;
                        if (valueString.length() > 0) {
                            buffer.append(urlEncode(valueString));
                        }
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Parses a string value as an integer value.
     * @return integer value, default if not parseable
     */
    public static final int parseIntOrDefault(String value, int defaultValue) {
        // A trailing '%' marks a percentage, returned negated so callers can tell it from a plain
        // number, e.g. "50%" gives -50.
        boolean percentage = false;
        if (value.endsWith("%")) {
            percentage = true;
            value = value.substring(0, value.length() - 1);
        }
        // Leading zeros are removed but one character always stays, so "007" gives 7 and "0" stays
        // "0".
        while (value.length() > 1 && value.charAt(0) == '0') {
            value = value.substring(1);
        }
        int ret;
        try {
            ret = Integer.parseInt(value);
        } catch (Exception exc) {
            ret = defaultValue;
        }
        // The negation also applies to the default, e.g. "x%" with default 5 gives -5.
        return percentage ? -ret : ret;
    }

    /**
     * Parses a string value as an hexadecimal integer.
     * @return integer value, default if not parseable
     */
    public static final int parseHexOrDefault(String value, int defaultValue) {
        // Only values starting with '#' are parsed; anything else returns the default unchanged.
        long ret = 0;
        // Each character after '#' adds four bits, e.g. "#ff8800" gives 0xFF8800.
        if (value.startsWith("#")) {
            int end = value.length();
            for (int i = 1; i < end; i++) {
                int c = value.charAt(i);
                if (c >= '0' && c <= '9') {
                    c = c - '0';
                } else if (c >= 'a' && c <= 'f') {
                    c = (c - 'a') + 10;
                } else if (c >= 'A' && c <= 'F') {
                    c = (c - 'A') + 10;
                }
                // A long collects the bits; the int cast keeps the low 32, so "#FFFFFFFF" gives
                // -1.
                ret = ((ret << 4) | (c & 0x0F));
            }
        } else {
            ret = defaultValue;
        }
        // An empty "#" returns 0.
        return (int) ret;
    }

    /** Shared utility function for splitting a URL into components */
    public static final String[] splitUrl(String url) {
        String[] ret = new String[] { null, null, null, null, null, null };
        if (url != null) {
            // strip hash portion
            int hash = url.indexOf('#');
            // The fragment is split off only when text follows the '#'.
            if (hash >= 0 && hash + 1 < url.length()) {
                ret[5] = url.substring(hash + 1);
                url = url.substring(0, hash);
            }
            // strip query portion
            int question = url.indexOf('?');
            if (question >= 0) {
                ret[4] = url.substring(question + 1);
                url = url.substring(0, question);
            }
            // determine protocol
            int colon = url.indexOf(':');
            // A ':' at index 0 does not count as a protocol separator.
            if (colon > 0) {
                ret[0] = url.substring(0, colon);
                url = url.substring(colon + 1);
            }
            // strip host portion
            if (url.startsWith("//")) {
                int slash = url.indexOf('/', 2);
                if (slash >= 2) {
                    ret[1] = url.substring(2, slash);
                    url = url.substring(slash);
                } else {
                    ret[1] = url.substring(2);
                    url = "/";
                }
            }
            // strip directory portion
            int lastSlash = url.lastIndexOf('/');
            // A path that does not end in '/' splits at its last slash; one without a leading
            // slash is kept whole as the file with no directory, e.g. "a/b.html".
            if (lastSlash >= 0 && lastSlash + 1 < url.length()) {
                ret[3] = url.substring(lastSlash + 1);
                if (url.startsWith("/")) {
                    if (lastSlash == 0) {
                        ret[2] = "/";
                    } else {
                        ret[2] = url.substring(0, lastSlash);
                    }
                } else {
                    ret[2] = null;
                    ret[3] = url;
                }
            } else if (url.length() > 0) {
                // A path ending in '/' is a folder: "/a/b/" gives directory "/a/b" and file "/",
                // and a bare "/" gives directory "" and file "/".
                ret[3] = url;
                if (url.startsWith("/")) {
                    // a folder: its path is the directory, the closing slash the file
                    ret[2] = url.substring(0, lastSlash);
                    ret[3] = "/";
                }
            }
        }
        return ret;
    }

    /**
     * Scans the "settings" store, where each record holds a UTF key then a UTF value, and returns
     * the first match; the given value is returned when there is no match or reading fails.
     */
    public static final String readSetting(String key, String value) {
        try {
            RecordStore settingStore = RecordStore.openRecordStore("settings", true);
            RecordEnumeration records = settingStore.enumerateRecords(null, null, false);
            // The store is opened with creation enabled, so a first read leaves an empty store
            // behind.
            while (records.hasNextElement()) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                String s = dis.readUTF();
                if (s.equals(key)) {
                    value = dis.readUTF();
                    break;
                }
            }
            settingStore.closeRecordStore();
        } catch (Exception exc) {
        }
        return value;
    }

    /**
     * Rewrites the first record whose key matches, or appends a new one; any failure is swallowed
     * and the value goes unsaved.
     */
    public static final void writeSetting(String key, String value) {
        try {
            // -1 means no record holds the key yet.
            int recordId = -1;
            RecordStore settingStore = RecordStore.openRecordStore("settings", true);
            RecordEnumeration records = settingStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settingStore.getRecord(id)));
                String s = dis.readUTF();
                if (s.equals(key)) {
                    recordId = id;
                    break;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeUTF(key);
            dos.writeUTF(value);
            byte[] data = bytes.toByteArray();
            // Updating in place keeps one record per key as long as every write goes through here.
            if (recordId >= 0) {
                settingStore.setRecord(recordId, data, 0, data.length);
            } else {
                settingStore.addRecord(data, 0, data.length);
            }
            settingStore.closeRecordStore();
        } catch (Exception exc) {
        }
    }

    /**
     * Maps a key to a small action number: digits 0 to 9 give 10 to 19, '#' gives 20, '*' gives
     * 21, Enter gives 5, the game actions up, down, left, right and fire give 1, 2, 3, 4 and 5,
     * and anything else gives 0.
     */
    public static final int keyToAction(Canvas canvas, int keyCode) {
        int action;

        // Character codes are tested before game actions, so a digit key that a device also maps
        // to a direction counts as a digit.
        if (keyCode >= '0' && keyCode <= '9') {
            action = keyCode - '0' + 10;
        } else if (keyCode == '*') {
            action = 21;
        } else if (keyCode == '#') {
            action = 20;
        } else if (keyCode == '\n' || keyCode == '\r') {
            // fire
            action = 5;
        } else {
            // Only keys that are not digits, '*', '#' or line ends reach the canvas's game-action
            // mapping.
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    action = 1;
                    break;
                case Canvas.DOWN:
                    action = 2;
                    break;
                case Canvas.FIRE:
                    action = 5;
                    break;
                case Canvas.LEFT:
                    action = 3;
                    break;
                case Canvas.RIGHT:
                    action = 4;
                break;
                default:
                    action = 0;
                    break;
            }
        }
        return action;
    }

    /**
     * Package-level access to the private error field; it returns the value it stores so callers
     * can throw it straight away.
     */
    static Exception setError(HttpCacheLoader loader, Exception value) {
        loader.error = value;
        return value;
    }

    /**
     * Package-level access to the worker thread, which is null when no load is running.
     */
    static Thread getWorker(HttpCacheLoader loader) {
        return loader.worker;
    }

    /**
     * The current value last passed to notifyProgress, e.g. 50 midway through a request.
     */
    static int getProgress(HttpCacheLoader loader) {
        return loader.progress;
    }

    /**
     * The total last passed to notifyProgress, e.g. 100 during a request and -1 after one
     * finishes.
     */
    static int getProgressMax(HttpCacheLoader loader) {
        return loader.progressMax;
    }

    /**
     * Lets other package classes report progress through the same listener path as run.
     */
    static void updateProgress(HttpCacheLoader loader, int current, int total) {
        loader.notifyProgress(current, total);
    }
}
