import javax.microedition.lcdui.Image;

/**
 * What the device can show, and the deferred loader of a page image: an
 * instance fetches its image once the page has been parsed (LoaderThread).
 */
public class DeviceCapabilities {
    private static int jpeg = -1;   // -1 not probed yet, 0 no, 1 yes

    String url;
    Image image;
    boolean loaded;

    public DeviceCapabilities(String url) {
        this.url = url;
    }

    /** Fetches the image; a failed load leaves it empty. */
    public void load() {
        image = loadImage(url);
        loaded = true;
    }

    /** True when the device decodes JPEG images (it decodes a 1x1 grey one). */
    public static boolean supportsJpeg() {
        if (jpeg < 0) {
            StringBuffer hex = new StringBuffer("FFD8FFDB004300");
            for (int i = 0; i < 64; i++) {
                hex.append("01");
            }
            hex.append("FFC0000B080001000101011100FFC40014000100000000000000000000000000000000"
                    + "FFC40014100100000000000000000000000000000000FFDA0008010100003F003FFFD9");
            String digits = hex.toString();
            byte[] bytes = new byte[digits.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            }
            try {
                Image.createImage(bytes, 0, bytes.length);
                jpeg = 1;
            } catch (Exception ex) {
                jpeg = 0;
            }
        }
        return jpeg == 1;
    }

    /** Loads an image (res:///res/NAME.png or http://...), null when it can't be had. */
    public static Image loadImage(String url) {
        try {
            return Image.createImage(HttpCacheLoader.getInstance().load(url, null, null, false));
        } catch (Exception ex) {
            return null;
        }
    }
}
