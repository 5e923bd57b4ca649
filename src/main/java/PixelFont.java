import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font for measuring and drawing text, drawn with the device's font.
 * The colour is set on the Graphics by the caller.
 */
public class PixelFont {
    private Font font;

    public PixelFont() {
        this(Font.getDefaultFont());
    }

    public PixelFont(Font font) {
        this.font = font;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int substringWidth(String s, int offset, int length) {
        return font.substringWidth(s, offset, length);
    }

    public void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
