/**
 * Drives the loading animation while HttpCacheLoader talks to the network:
 * between start() and stop() it passes the load's progress on to the
 * listeners a few times a second, so that their "Connecting..." and
 * "Loading..." overlays move on even when no data arrives.
 */
public class LoadIndicator implements Runnable {
    private HttpCacheLoader loader;
    private Thread ticker;

    public LoadIndicator(HttpCacheLoader loader) {
        this.loader = loader;
    }

    public synchronized void start() {
        if (ticker == null) {
            ticker = new Thread(this);
            ticker.start();
        }
    }

    /** Data arrived: move the progress on by one step. */
    public void advance() {
        HttpCacheLoader.updateProgress(loader, HttpCacheLoader.getProgress(loader) + 1,
                HttpCacheLoader.getProgressMax(loader));
    }

    public synchronized void stop() {
        ticker = null;
    }

    public void run() {
        while (ticker == Thread.currentThread()) {
            HttpCacheLoader.updateProgress(loader, HttpCacheLoader.getProgress(loader),
                    HttpCacheLoader.getProgressMax(loader));
            try {
                Thread.sleep(250);
            } catch (Exception ex) {
            }
        }
    }
}
