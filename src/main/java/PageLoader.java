/*
 * Reads the whole stream as UTF-8, then scans it one character at a time, turning tags, entities
 * and text into entries of a PageContent obtained from the screen. Text gathers in a buffer and is
 * flushed as one TEXT entry before each tag and at the end, carrying the colour and link in force.
 * The colour stack, the current link and the current form (pushed onto the screen) are carried
 * from tag to tag. Links, anchors, image loaders and form items are also registered with the
 * screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an HTML page and builds it through the BrowserScreen: text with
 * line breaks, paragraphs and colours, links, anchors, images, forms with
 * text fields and submit buttons, and the timed refresh. Every other tag is
 * skipped and its text kept.
 */
public class PageLoader {
    private BrowserScreen screen;
    private PageContent content;
    /**
     * Pending text not yet added to the content; flush empties it.
     */
    private StringBuffer text = new StringBuffer();
    /**
     * Colour given to flushed text; starts at 0 until a font tag sets it.
     */
    private int colour;
    /**
     * Link item opened by an a tag with href and cleared by its closing tag; it is attached to
     * text and images read in between.
     */
    private PageItem link;

    public void parse(String url, BrowserScreen screen, InputStream html) {
        this.screen = screen;
        content = screen.createContent();
        String page;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = html.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            // If reading or decoding throws, parse returns with the new content still empty.
            page = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            return;
        }
        // Colours saved at each font tag, so the closing tag restores the enclosing colour.
        Vector colours = new Vector();
        int i = 0;
        while (i < page.length()) {
            char c = page.charAt(i);
            if (c == '<') {
                int end = page.indexOf('>', i);
                // A '<' with no closing '>' ends the scan; text before it is still flushed below.
                if (end < 0) {
                    break;
                }
                String tag = page.substring(i + 1, end);
                i = end + 1;
                // Flushing first keeps text read before the tag under the colour and link that
                // applied to it.
                flush();
                String name = tag.toLowerCase();
                // The name is the lowercased tag up to its first space, less a trailing slash: "BR
                // /" gives "br", and "br/" gives "br".
                int space = name.indexOf(' ');
                if (space > 0) {
                    name = name.substring(0, space);
                }
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                if (name.equals("br")) {
                    content.add(PageContent.BREAK, null, 0, null);
                } else if (name.equals("p") || name.equals("/p")) {
                    content.add(PageContent.PARAGRAPH, null, 0, null);
                } else if (name.equals("font")) {
                    colours.addElement(new Integer(colour));
                    String value = attribute(tag, "color");
                    // The current colour is passed as the default for a missing or unreadable
                    // color value.
                    colour = HttpCacheLoader.parseHexOrDefault(value == null ? "" : value, colour);
                } else if (name.equals("/font") && colours.size() > 0) {
                    colour = ((Integer) colours.lastElement()).intValue();
                    colours.removeElementAt(colours.size() - 1);
                } else if (name.equals("a")) {
                    String href = attribute(tag, "href");
                    String anchor = attribute(tag, "name");
                    if (anchor != null) {
                        Anchor mark = new Anchor(anchor);
                        screen.addAnchor(mark);
                        content.add(PageContent.ANCHOR, mark, 0, null);
                    }
                    if (href != null) {
                        link = new PageItem(screen, PageItem.LINK, href, null, null);
                        screen.addItem(link);
                    }
                } else if (name.equals("/a")) {
                    link = null;
                } else if (name.equals("img")) {
                    String src = attribute(tag, "src");
                    if (src != null) {
                        DeviceCapabilities loader = new DeviceCapabilities(resolve(src));
                        screen.addLoader(loader);
                        // The image carries the open link, so it belongs to that link like its
                        // text.
                        content.add(PageContent.IMAGE, loader, 0, link);
                    }
                } else if (name.equals("form")) {
                    String action = attribute(tag, "action");
                    String method = attribute(tag, "method");
                    // The action defaults to this page's address; method post gives 1 and anything
                    // else 0. Nothing pops the form, so later inputs join the most recently pushed
                    // one.
                    screen.pushPage(new PageRequest(action == null ? url : action,
                            "post".equalsIgnoreCase(method) ? 1 : 0));
                } else if (name.equals("input")) {
                    input(tag);
                } else if (name.equals("meta") && "refresh".equalsIgnoreCase(attribute(tag, "http-equiv"))) {
                    String value = attribute(tag, "content");
                    if (value != null) {
                        // Traced with "5; url=next.html": the target becomes "next.html" and the
                        // delay is read from "5". With no semicolon, the target stays null and the
                        // whole value is read as the delay, with a default of 0.
                        int semicolon = value.indexOf(';');
                        String target = null;
                        if (semicolon >= 0) {
                            target = value.substring(semicolon + 1).trim();
                            if (target.toLowerCase().startsWith("url=")) {
                                target = target.substring(4);
                            }
                            value = value.substring(0, semicolon);
                        }
                        screen.setPending(HttpCacheLoader.parseIntOrDefault(value.trim(), 0), target);
                    }
                }
            } else if (c == '&') {
                int end = page.indexOf(';', i);
                // This is only an entity when ';' follows within seven characters: "&amp;"
                // qualifies, and a lone "&" is kept as it is.
                if (end > i && end - i < 8) {
                    text.append(entity(page.substring(i + 1, end)));
                    i = end + 1;
                } else {
                    text.append(c);
                    i++;
                }
            } else {
                // Control characters and whitespace become spaces, and runs collapse to one space.
                // The check only sees the buffer, so one space may remain right after a tag.
                if (c <= ' ') {
                    c = ' ';
                }
                if (c != ' ' || text.length() == 0 || text.charAt(text.length() - 1) != ' ') {
                    text.append(c);
                }
                i++;
            }
        }
        flush();
    }

    /** A text field or a submit button of the current form. */
    private void input(String tag) {
        String type = attribute(tag, "type");
        String value = attribute(tag, "value");
        PageRequest form = screen.peekPage();
        PageItem item;
        if ("submit".equalsIgnoreCase(type)) {
            item = new PageItem(screen, PageItem.SUBMIT, null, value == null ? "Submit" : value, form);
        } else if (type == null || "text".equalsIgnoreCase(type)) {
            // Only text fields are recorded as fields of the form. Submit buttons are items only.
            item = new PageItem(screen, PageItem.TEXT, attribute(tag, "name"), value == null ? "" : value, form);
            if (form != null) {
                form.addField(item);
            }
        } else {
            // Other input types add nothing.
            return;
        }
        screen.addItem(item);
        content.add(PageContent.ITEM, item, 0, null);
    }

    private void flush() {
        if (text.length() > 0) {
            content.add(PageContent.TEXT, text.toString(), colour, link);
            text.setLength(0);
        }
    }

    /** Makes an address of the page absolute. */
    private String resolve(String src) {
        // "/a.png" gives the base URL plus "/a.png". "a.png" gives base URL + base path +
        // "/a.png". Anything with a colon is kept as it is.
        if (src.startsWith("/")) {
            return screen.getBaseUrl() + src;
        } else if (src.indexOf(':') < 0) {
            return screen.getBaseUrl() + screen.getBasePath() + "/" + src;
        }
        return src;
    }

    private static String entity(String name) {
        if (name.startsWith("#")) {
            // A decimal number after '#' becomes that character, so "#65" gives 'A'. '?' is passed
            // as the default.
            return String.valueOf((char) HttpCacheLoader.parseIntOrDefault(name.substring(1), '?'));
        }
        String[] names = { "amp", "lt", "gt", "quot", "nbsp", "apos" };
        // Each character matches the name at the same index. nbsp becomes a plain space, and
        // unknown names are returned unchanged.
        String values = "&<>\" '";
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return values.substring(i, i + 1);
            }
        }
        return "&" + name + ";";
    }

    /** The value of a tag's attribute, quoted or not; null when it has none. */
    private static String attribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int at = 0;
        // The search runs on a lowercase copy, but the value is cut from the original tag, so its
        // case is kept. A match must follow whitespace, so "data-href=" never matches "href=".
        while ((at = lower.indexOf(name + "=", at)) > 0) {
            if (lower.charAt(at - 1) <= ' ') {
                int start = at + name.length() + 1;
                char quote = start < tag.length() ? tag.charAt(start) : ' ';
                int end;
                if (quote == '"' || quote == '\'') {
                    start++;
                    end = tag.indexOf(quote, start);
                } else {
                    // Unquoted values end at the next space. Either kind of value runs to the
                    // tag's end when no terminator follows.
                    end = tag.indexOf(' ', start);
                }
                if (end < 0) {
                    end = tag.length();
                }
                return tag.substring(start, end);
            }
            at++;
        }
        return null;
    }
}
