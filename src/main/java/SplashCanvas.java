/*
 * Shows a full-screen splash image on a blue background and, when run on a thread, sends the
 * app:start command after five seconds. The image comes from record 1 of the splash record store,
 * or from the bundled splash resource if that read fails.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SplashCanvas extends Canvas implements Runnable {
    private Image splashImage;

    public SplashCanvas() {
        setFullScreenMode(true);
        try {
            // First try to load from RMS.
            RecordStore rs = RecordStore.openRecordStore("splash", false);
            byte[] data = rs.getRecord(1);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The record begins with a UTF string, which is read and discarded so the stream is
            // left at the image bytes.
            in.readUTF();
            splashImage = Image.createImage(in);
            rs.closeRecordStore();
        } catch (Exception e) {
            // Fall back to the local resource.
            HttpCacheLoader loader = HttpCacheLoader.getInstance();
            try {
                // If this load also fails, splashImage stays null and paint draws nothing.
                splashImage = Image.createImage(loader.load("res:///res/splash.png", null, null, false));
            } catch (Exception e2) {
            }
        }
    }




    public void run() {
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
            // No op.
        }
        // This is reached even if the sleep is interrupted.
        CricketCast.getInstance().handleCommand("app:start");
    }

    public void paint(Graphics g) {
        if (splashImage == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        g.setColor(0x0066C2);
        g.fillRect(0, 0, width, height);
        // Centres the image: for example, a 240-pixel-wide screen and a 100-pixel-wide image give
        // x = 70.
        g.drawImage(splashImage, (width - splashImage.getWidth()) / 2,
                (height - splashImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
    }
}
