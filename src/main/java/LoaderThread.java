import java.util.Vector;

/**
 * Runs the deferred loaders of a page (its images) after the page has been
 * parsed, then ends the loading state and lays the page out again.
 */
public class LoaderThread extends Thread {
    private BrowserScreen screen;

    public LoaderThread(BrowserScreen screen) {
        this.screen = screen;
    }

    public void run() {
        Vector loaders = BrowserScreen.getLoaders(screen);
        for (int i = 0; i < loaders.size() && BrowserScreen.getLoaders(screen) == loaders; i++) {
            ((DeviceCapabilities) loaders.elementAt(i)).load();
        }
        BrowserScreen.setLoading(screen, false);
        if (BrowserScreen.getLoaders(screen) == loaders) {
            BrowserScreen.setLoaders(screen, null);
            screen.refreshLayout();
        } else {
            // another page was asked for while this one loaded: load it now
            new Thread(screen).start();
        }
    }
}
