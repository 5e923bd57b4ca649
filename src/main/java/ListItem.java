import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item of the match list: a block of runs (images, spaces and text in a
 * font and colour) wrapped to a maximum width. Its body comes from the feed
 * as data, the UTF-8 text that build() adds on a line of its own.
 */
public class ListItem
{
    private static Hashtable fonts = new Hashtable();

    public int id;
    public byte[] data;
    public boolean hasText;
    public int group;
    public boolean selectable;

    private Vector runs = new Vector();   // Image, Integer space, Object[] { String, PixelFont, Integer colour, Boolean cut }, or null for a new line
    private Vector pieces;                // laid out: Object[] { Image or Object[] text run, int[] { x, y } }
    private int maxWidth;
    private int width;
    private int height;

    public static String readString(DataInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static PixelFont createFont(int face, int style, int size)
    {
        Integer key = new Integer((face << 16) | (style << 8) | size);
        PixelFont font = (PixelFont)fonts.get(key);
        if (font == null)
        {
            font = new PixelFont(Font.getFont(face, style, size));
            fonts.put(key, font);
        }
        return font;
    }

    public static void clearCache()
    {
        fonts.clear();
    }

    /** Drops the layout, so that the item is laid out again before it is drawn. */
    public void release()
    {
        runs.removeAllElements();
        pieces = null;
        height = 0;
    }

    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    /** The width the item is drawn in; what stands past it is cut off. */
    public void setWidth(int width)
    {
        this.width = width;
    }

    public void addImage(Image image)
    {
        if (image != null)
        {
            runs.addElement(image);
        }
    }

    public void addSpace(int space)
    {
        runs.addElement(new Integer(space));
    }

    public void addText(String text, PixelFont font, int colour, boolean cut)
    {
        if (text != null)
        {
            runs.addElement(new Object[] { text, font, new Integer(colour), new Boolean(cut) });
        }
    }

    /** Adds the body read from the feed. */
    public void build()
    {
        if (data != null)
        {
            if (runs.size() > 0)
            {
                runs.addElement(null);
            }
            try
            {
                addText(new String(data, "UTF-8"), createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x000000, false);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /** Wraps the runs into lines of the maximum width. */
    public void finish()
    {
        pieces = new Vector();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < runs.size(); i++)
        {
            Object run = runs.elementAt(i);
            if (run == null)
            {
                y += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            else if (run instanceof Integer)
            {
                x += ((Integer)run).intValue();
            }
            else if (run instanceof Image)
            {
                Image image = (Image)run;
                if (x > 0 && x + image.getWidth() > maxWidth)
                {
                    y += lineHeight;
                    x = 0;
                    lineHeight = 0;
                }
                pieces.addElement(new Object[] { image, new int[] { x, y } });
                x += image.getWidth();
                lineHeight = Math.max(lineHeight, image.getHeight());
            }
            else
            {
                Object[] textRun = (Object[])run;
                String text = (String)textRun[0];
                PixelFont font = (PixelFont)textRun[1];
                while (text.length() > 0)
                {
                    int wrap = HttpCacheLoader.wrapPosition(text, font, maxWidth - x, ((Boolean)textRun[3]).booleanValue());
                    if (wrap < 0 && wrap != -2 && x > 0)
                    {
                        wrap = 0;   // nothing fits behind what the line holds: go on below
                    }
                    else if (wrap == -1)
                    {
                        wrap = text.indexOf(' ') > 0 ? text.indexOf(' ') : text.length();
                    }
                    String part = wrap == -2 ? text : text.substring(0, wrap);
                    if (part.length() > 0)
                    {
                        pieces.addElement(new Object[] { new Object[] { part, font, textRun[2] }, new int[] { x, y } });
                        x += font.stringWidth(part);
                        lineHeight = Math.max(lineHeight, font.getHeight());
                    }
                    if (wrap == -2)
                    {
                        break;
                    }
                    text = text.substring(wrap);
                    while (text.startsWith(" "))
                    {
                        text = text.substring(1);
                    }
                    y += lineHeight;
                    x = 0;
                    lineHeight = 0;
                }
            }
        }
        height = y + lineHeight;
    }

    public boolean isLaidOut()
    {
        return pieces != null;
    }

    /** Lays the item out from its data at the given width. */
    public void layout(int width)
    {
        release();
        setMaxWidth(width);
        build();
        setWidth(width);
        finish();
    }

    public int getHeight()
    {
        return height;
    }

    public void draw(Graphics g, int x, int y)
    {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        if (width > 0)
        {
            g.clipRect(x, y, width, height);
        }
        for (int i = 0; i < pieces.size(); i++)
        {
            Object[] piece = (Object[])pieces.elementAt(i);
            int[] at = (int[])piece[1];
            if (piece[0] instanceof Image)
            {
                g.drawImage((Image)piece[0], x + at[0], y + at[1], Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                Object[] textRun = (Object[])piece[0];
                g.setColor(((Integer)textRun[2]).intValue());
                ((PixelFont)textRun[1]).drawString(g, (String)textRun[0], x + at[0], y + at[1]);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
