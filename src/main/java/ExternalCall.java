/**
 * Hands a URL to the device (browser, dialer...) from the event thread.
 */
public class ExternalCall implements Runnable {
    private CricketCast midlet;
    private String url;

    public ExternalCall(CricketCast midlet, String url) {
        this.midlet = midlet;
        this.url = url;
    }

    public void run() {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
        }
    }
}
