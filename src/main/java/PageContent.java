/*
 * Holds a page's parts, added in reading order through add(), and turns them into placed boxes.
 * setWidth() must come before layout(). layout() walks the parts with a cursor kept in x, y and
 * lineHeight, wrapping text and placing images and fields, and records each box on any linked
 * PageItem. It then asks every PageItem to derive its position from those boxes. paint() draws
 * only the boxes of the last layout, so a change to parts or width shows after the next layout().
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The content of a page: text, line and paragraph breaks, images, fields and
 * anchors in reading order, laid out in lines that wrap at the page width.
 */
public class PageContent {
    /**
     * part[1] is a String for TEXT, a DeviceCapabilities for IMAGE, a PageItem for ITEM and an
     * Anchor for ANCHOR.
     */
    static final int TEXT = 0;
    static final int BREAK = 1;
    static final int PARAGRAPH = 2;
    static final int IMAGE = 3;
    static final int ITEM = 4;
    static final int ANCHOR = 5;

    private Vector parts = new Vector();   // Object[] { Integer kind, value, Integer colour, PageItem link }
    private Vector boxes = new Vector();   // Object[] { value, int[] { x, y, width, height }, Integer colour, PageItem link }
    private int width;
    private int height;

    // layout state
    private int x;
    /**
     * The layout cursor is reset by each layout() call.
     */
    private int y;
    private int lineHeight;

    public PageContent(BrowserScreen screen) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * A non-null link marks the part as belonging to that link, so its boxes become the link's hit
     * and highlight areas.
     */
    void add(int kind, Object value, int colour, PageItem link) {
        parts.addElement(new Object[] { new Integer(kind), value, new Integer(colour), link });
    }

    /** True while an image of the page is still to be loaded. */
    public boolean isLoading() {
        for (int i = 0; i < parts.size(); i++) {
            Object value = ((Object[]) parts.elementAt(i))[1];
            // load() sets loaded even when the image fails, so a failed image does not keep the
            // page loading.
            if (value instanceof DeviceCapabilities && !((DeviceCapabilities) value).loaded) {
                return true;
            }
        }
        return false;
    }

    public int getHeight() {
        return height;
    }

    private void newLine(int minimum) {
        // Advances by the taller of the line and the minimum. For example, a BREAK on an empty
        // line still moves down one font height.
        y += lineHeight > minimum ? lineHeight : minimum;
        x = 0;
        lineHeight = 0;
    }

    private void place(Object[] part, Object value, int w, int h) {
        // Wraps only when the line already holds something; a piece wider than the page on an
        // empty line overflows instead.
        if (x > 0 && x + w > width) {
            newLine(0);
        }
        int[] box = new int[] { x, y, w, h };
        boxes.addElement(new Object[] { value, box, part[2], part[3] });
        // A link wrapped over several lines gets one box per piece.
        if (part[3] != null) {
            ((PageItem) part[3]).addBox(x, y, w, h);
        }
        x += w;
        if (h > lineHeight) {
            lineHeight = h;
        }
    }

    /** Lays the page out in lines of its width; parent is null for a whole page. */
    public void layout(PageContent parent) {
        PixelFont font = BrowserScreen.getFont();
        boxes.removeAllElements();
        x = 0;
        y = 0;
        lineHeight = 0;
        for (int i = 0; i < parts.size(); i++) {
            Object[] part = (Object[]) parts.elementAt(i);
            // Link boxes are cleared up front, because place() adds to them part by part.
            if (part[3] != null) {
                ((PageItem) part[3]).clearBoxes();
            }
        }
        for (int i = 0; i < parts.size(); i++) {
            Object[] part = (Object[]) parts.elementAt(i);
            int kind = ((Integer) part[0]).intValue();
            if (kind == TEXT) {
                String text = (String) part[1];
                while (text.length() > 0) {
                    // Leading spaces are dropped at the start of a line.
                    if (x == 0 && text.charAt(0) == ' ') {
                        text = text.substring(1);
                        continue;
                    }
                    // -2 means the rest fits on the line. Any other negative value is handled as
                    // nothing fitting in the space left.
                    int wrap = HttpCacheLoader.wrapPosition(text, font, width - x, false);
                    if (wrap == -2) {
                        place(part, text, font.stringWidth(text), font.getHeight());
                        break;
                    } else if (wrap < 0 && x > 0) {
                        // Nothing fits behind the line's content, so the same text is retried on a
                        // fresh line.
                        newLine(0);
                    } else {
                        if (wrap < 0) {
                            // a word longer than the line stands alone
                            wrap = text.indexOf(' ') > 0 ? text.indexOf(' ') : text.length();
                        }
                        String line = text.substring(0, wrap);
                        place(part, line, font.stringWidth(line), font.getHeight());
                        // The rest goes on the next line; its leading space is removed by the
                        // check at the start of this loop.
                        text = text.substring(wrap);
                        newLine(0);
                    }
                }
            } else if (kind == BREAK) {
                newLine(font.getHeight());
            } else if (kind == PARAGRAPH) {
                // Ends the current line, then adds a half-font gap except at the top of the page.
                // For example, font height 12 moves y down 6.
                if (x > 0) {
                    newLine(0);
                }
                if (y > 0) {
                    newLine(font.getHeight() / 2);
                }
            } else if (kind == IMAGE) {
                DeviceCapabilities loader = (DeviceCapabilities) part[1];
                // An image that is unloaded or failed takes no space until the page is laid out
                // again.
                if (loader.image != null) {
                    place(part, loader, loader.image.getWidth(), loader.image.getHeight());
                }
            } else if (kind == ITEM) {
                PageItem item = (PageItem) part[1];
                item.clearBoxes();
                int itemWidth = item.getWidth();
                place(part, item, itemWidth, font.getHeight() + 4);
                // place() has already advanced x, so the field's box starts itemWidth back; a
                // 2-pixel gap follows it.
                item.addBox(x - itemWidth, y, itemWidth, font.getHeight() + 4);
                x += 2;
            } else if (kind == ANCHOR) {
                ((Anchor) part[1]).y = y;
            }
        }
        // The last line's height is included.
        height = y + lineHeight;
        // Runs after all boxes exist, because PageItem.layout() derives y and height from them.
        for (int i = 0; i < parts.size(); i++) {
            Object[] part = (Object[]) parts.elementAt(i);
            if (part[3] != null) {
                ((PageItem) part[3]).layout();
            } else if (part[1] instanceof PageItem) {
                ((PageItem) part[1]).layout();
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        PixelFont font = BrowserScreen.getFont();
        for (int i = 0; i < boxes.size(); i++) {
            Object[] piece = (Object[]) boxes.elementAt(i);
            int[] box = (int[]) piece[1];
            PageItem link = (PageItem) piece[3];
            // A focused link shades every one of its boxes.
            if (link != null && link.focused) {
                g.setColor(0xC4E1F2);
                g.fillRect(x + box[0], y + box[1], box[2], box[3]);
            }
            if (piece[0] instanceof String) {
                // Link text ignores its part colour, is drawn blue and is underlined along the
                // bottom row of its box.
                g.setColor(link != null ? 0x0000EE : ((Integer) piece[2]).intValue());
                font.drawString(g, (String) piece[0], x + box[0], y + box[1]);
                if (link != null) {
                    g.drawLine(x + box[0], y + box[1] + box[3] - 1, x + box[0] + box[2] - 1, y + box[1] + box[3] - 1);
                }
            } else if (piece[0] instanceof DeviceCapabilities) {
                g.drawImage(((DeviceCapabilities) piece[0]).image, x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT);
            } else {
                ((PageItem) piece[0]).paint(g, x, y);
            }
        }
    }
}
