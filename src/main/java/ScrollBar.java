/*
 * Draws a vertical track with a thumb sized and placed by the ratio of visible to content height,
 * and turns presses and drags on the track into scroll positions passed to its Scrollable. The
 * setters must give it a place, a height and both sizes before paint or any pointer event, and a
 * press starts a drag that lasts until release.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar: shows which part of the content is visible and
 * scrolls its Scrollable when the pointer drags it.
 */
public class ScrollBar {
    static final int WIDTH = 5;

    private Scrollable scrollable;
    private int x;
    private int y;
    private int height;
    private int visibleHeight;
    private int contentHeight;
    private int scrollPosition;
    private int dragOffset = -1;   // pointer offset into the thumb while dragging

    public void setScrollable(Scrollable scrollable) {
        this.scrollable = scrollable;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setVisibleHeight(int visibleHeight) {
        this.visibleHeight = visibleHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    /**
     * Thumb length is the track's share of the view, at least 8 pixels: a 100-pixel track showing
     * 200 of 800 content pixels gives 100 * 200 / 800 = 25.
     */
    private int thumbHeight() {
        int h = height * visibleHeight / contentHeight;
        return h < 8 ? 8 : h;
    }

    private int thumbY() {
        return y + (height - thumbHeight()) * scrollPosition / (contentHeight - visibleHeight);
    }

    public void paint(Graphics g) {
        g.setColor(0xE0E0E0);
        g.fillRect(x, y, WIDTH, height);
        // The thumb is drawn only when there is something to scroll, which also keeps thumbY from
        // dividing by a zero range.
        if (contentHeight > visibleHeight) {
            g.setColor(0x808080);
            g.fillRect(x + 1, thumbY(), WIDTH - 2, thumbHeight());
        }
    }

    /** Takes a press on the bar: on the thumb it starts a drag, elsewhere the thumb jumps there. */
    public boolean pointerPressed(int px, int py) {
        if (px < x || px >= x + WIDTH || py < y || py >= y + height || contentHeight <= visibleHeight) {
            return false;
        }
        int top = thumbY();
        // A press off the thumb centres the thumb on the pointer, while a press on it keeps the
        // pointer's place within the thumb.
        dragOffset = py >= top && py < top + thumbHeight() ? py - top : thumbHeight() / 2;
        return pointerDragged(px, py);
    }

    public boolean pointerDragged(int px, int py) {
        if (dragOffset < 0) {
            return false;
        }
        int range = contentHeight - visibleHeight;
        // Maps the thumb's top back onto the scroll range and clamps it: with a 100 track, a 25
        // thumb and a range of 600, a top 30 pixels down gives 30 * 600 / 75 = 240.
        int position = (py - dragOffset - y) * range / (height - thumbHeight());
        scrollPosition = position < 0 ? 0 : position > range ? range : position;
        scrollable.setScrollY(scrollPosition);
        return true;
    }

    public boolean pointerReleased(int px, int py) {
        boolean dragging = dragOffset >= 0;
        dragOffset = -1;
        return dragging;
    }
}
