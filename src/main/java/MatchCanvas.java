/*
 * Renders a live cricket match screen: a rotating header image, a summary strip, a scrollable list
 * of match rows and a scrolling bottom ticker. setMatch turns a MatchData into a score block, a
 * summary line and ticker text. It may also arm a flashing image when the latest four, six or out
 * event belongs to a new group. tick, driven from outside, moves the ticker, counts down the flash
 * and the rotation timers, then repaints. paint lays rows out lazily in reverse item order and
 * records contentHeight and viewportHeight for the key-driven selection methods. Commands and
 * selections become action strings sent to a shared handler, and pointer input goes only to the
 * scroll bar, which reports back through setScrollY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that displays a cricket match.
 *
 */
public final class MatchCanvas extends Canvas implements CommandListener, DataListener, Scrollable {

    /**
     * Prefix icon for event rows whose kind is not 4, 6 or 8; loaded once in the constructor, and
     * any load failure leaves the icons null.
     */
    private Image ballIcon;
    private Image fourIcon;
    private Image sixIcon;
    private Image outIcon;

    /**
     * activeFont and activeSmallFont alias font and smallFont; event rows are laid out with the
     * active pair.
     */
    private PixelFont font, smallFont, tickerFont, activeFont, activeSmallFont;

    // Data
    private MatchData match;
    /**
     * Zero or negative offset added to every row's y; it holds the negated scroll bar position, so
     * -40 shifts the list up 40 pixels.
     */
    private int scrollOffset = 0;
    /**
     * X of the ticker text's start; it moves 4 pixels left per tick and wraps back to 0.
     */
    private int tickerX;

    /**
     * rotationCounter % 3 picks the summary strip mode: 0 shows a timed label, 1 the score block,
     * 2 the summary text. labelTimer and pageTimer count down once every fourth tick.
     */
    private int rotationCounter, labelTimer, labelIndex, pageTimer, pageIndex;
    private int tickCount;
    /**
     * Score block, summary line and ticker text are all rebuilt by setMatch and cleared by reset.
     */
    private ListItem summaryBlock;
    private String tickerText;
    private String summaryText;
    private int contentHeight = 0;
    /**
     * Display position of the selected row, where 0 is the top row, which holds the match's last
     * item; -1 means no selection.
     */
    private int selectedIndex = -1;
    /**
     * Height of the clipped list area as computed by the last paint; it stays 0 until the first
     * paint.
     */
    private int viewportHeight = 0;
    /**
     * Counts down from 16 once per tick; paint uses it to blink flashImage.
     */
    private int flashTimer;
    private Image flashImage; // Image to flash (4, 6 or out)
    /**
     * Group of the event that last armed a flash; a refresh whose latest such event is in the same
     * group does not flash again.
     */
    private int currentGroup;

    private boolean loading;
    /**
     * Bumped on each progress callback while shown; it selects how many dots follow "Loading".
     */
    private int loadingTick;

    private ScrollBar scrollBar;

    private PixelFont loadingFont;

    /**
     * The priority values set the menu order: Select, Scores, Home, Back, Refresh, Exit.
     */
    private Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private Command scoresCommand = new Command("Scores", Command.SCREEN, 2);

    private Command homeCommand = new Command("Home", Command.SCREEN, 4);
    private Command backCommand = new Command("Back", Command.BACK, 5);
    private Command refreshCommand = new Command("Refresh", Command.SCREEN, 6);
    private Command exitCommand = new Command("Exit", Command.EXIT, 8);

    /**
     * Starts the ticker just inside the right edge, loads icons and fonts, and wires the scroll
     * bar, commands and the loader's progress callbacks to this canvas.
     */
    public MatchCanvas() {
        // Default dims
        tickerX = getWidth() - 2;
        loading = false;
        setFullScreenMode(false);
        HttpCacheLoader loader = HttpCacheLoader.getInstance();

        // Each bundled resource comes back from the loader and is decoded by Image.createImage; an
        // exception stops the remaining loads and is ignored.
        try {
            ballIcon = Image.createImage(loader.load("res:///res/ball_icon.png", null, null, false));
            outIcon = Image.createImage(loader.load("res:///res/out_icon.png", null, null, false));
            fourIcon = Image.createImage(loader.load("res:///res/four_icon.png", null, null, false));
            sixIcon = Image.createImage(loader.load("res:///res/six_icon.png", null, null, false));
        } catch (Exception e) {
            // Do nothing.
        }
        font = ListItem.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = ListItem.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        tickerFont = ListItem.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        activeFont = font;
        activeSmallFont = smallFont;
        headerFont = ListItem.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        scrollBar = new ScrollBar();
        // The scroll bar calls back through the Scrollable interface, which setScrollY serves.
        scrollBar.setScrollable(this);

        addCommand(selectCommand);
        addCommand(scoresCommand);
        addCommand(homeCommand);
        addCommand(backCommand);
        addCommand(refreshCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // Font for the loading badge is shared with the browser screen.
        loadingFont = BrowserScreen.getFont();


        // Registering here makes the loader call progressChanged while downloads run.
        loader.addListener(this);
        // Both timers start at 10 units of four ticks, so the first header and strip rotation
        // happens after 40 ticks.
        pageTimer = 10;
        labelTimer = 10;
    }

    /**
     * Clears the derived text, scroll, selection and flash state, then releases every row of the
     * current match, last to first. The match reference itself is kept.
     */
    public final void reset() {
        summaryBlock = null;
        summaryText = null;
        tickerText = null;
        scrollOffset = 0;
        selectedIndex = -1;
        flashImage = null;
        flashTimer = 0;
        tickerX = getWidth() - 2;

        ListItem.clearCache();
        if (match != null) {
            for (int i = match.itemCount() - 1; i >= 0; i--) {
                match.getItem(i).release();
            }
        }
        // Asks the VM to reclaim the released row resources.
        System.gc();
    }

    /**
     * Every user action leaves the canvas as a prefixed string such as "browser:home", passed to
     * the application's command handler singleton.
     */
    private final void sendAction(String actionCommand) {
        CricketCast.getInstance().handleCommand(actionCommand);
    }

    /** Updates the ticker position and rotates the summary and header pages */
    public final void tick() {
        ++tickCount;
        // When the whole string has scrolled off the left edge it snaps to 0. For example, with a
        // 300-pixel string, tickerX -304 gives -304 + 300 < 0, so the next start is 0. This is
        // roughly where paint's second copy already sat, so the wrap looks continuous.
        tickerX -= 4;
        if (match != null && tickerText != null) {
            int textWidth = tickerFont.stringWidth(tickerText);
            if (tickerX + textWidth < 0) {
                tickerX = 0;
            }
        }
        if (flashTimer > 0) {
            --flashTimer;
        }
        // Rotation timers run at a quarter of the tick rate.
        if (tickCount % 4 == 0) {
            // Update the summary block every 4 ticks
            --labelTimer;
            if (labelTimer <= 0) {
                // Each strip expiry advances the mode. Only on entering mode 0 does the label
                // index advance and use that label's own duration; modes 1 and 2 last 10 units.
                // For example, counter 2 becomes 3, 3 % 3 == 0, so the next label is shown for
                // getLabelTimeAt units.
                ++rotationCounter;
                if ((rotationCounter % 3 == 0) && match != null && match.labelCount() > 0) {
                    labelIndex = (labelIndex + 1) % match.labelCount();
                    labelTimer = match.getLabelTimeAt(labelIndex);
                } else {
                    labelTimer = 10;
                }
            }
            --pageTimer;
            if (pageTimer <= 0) {
                // Header images cycle in order, each for its own duration; with no images the
                // timer just restarts at 10.
                if (match != null && match.imageCount() > 0) {
                    pageIndex = (pageIndex + 1) % match.imageCount();
                    pageTimer = match.getImageTimeAt(pageIndex);
                } else {
                    pageTimer = 10;
                }
            }
        }
        // A repaint is requested on every tick so the ticker and flash animate.
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == selectCommand) {
            // Key code 13 goes through keyReleased's action mapping; the press call routes through
            // the normal Canvas key path.
            keyPressed(13);
            keyReleased(13);
        } else if (c == scoresCommand) {
            // The score screen is addressed by the current match id.
            sendAction("score:" + match.getMatchId());
        } else if (c == homeCommand) {
            sendAction("browser:home");
        } else if (c == backCommand) {
            sendAction("browser:back");
        } else if (c == refreshCommand) {
            // Refresh is sent only when a match is loaded.
            if (match != null) {
                sendAction("match:refresh");
            }
        } else if (c == exitCommand) {
            sendAction("app:exit");
        }
    }


    /**
     * Only toggles the corner badge; it does not block input.
     */
    public final void setLoading(boolean loading) {
        this.loading = loading;
        repaint();
    }

    /**
     * The progress values are ignored; each callback only advances the dot animation, and only
     * while the canvas is visible.
     */
    public void progressChanged(int current, int total) {
        if (!isShown()) {
            return;
        }
        ++loadingTick;
        repaint();
    }

    public void setScrollY(int scroll) {
        // The scroll bar reports a positive position, which is stored negated so rows move up.
        this.scrollOffset = -scroll;
        repaint();
    }

    /**
     * Pointer input drives only the scroll bar; rows are not hit-tested.
     */
    protected void pointerPressed(int x, int y) {
        scrollBar.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        scrollBar.pointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        scrollBar.pointerDragged(x, y);
    }

    /** Fills this canvas with data from a MatchData structure */
    public final void setMatch(MatchData match) {
        // A new match resets scrolling and selection but keeps the rotation position, clamped to
        // the new counts. For example, pageIndex 3 with only 2 images restarts at 0.
        this.match = match;
        scrollOffset = 0;
        selectedIndex = -1;
        if (pageIndex >= this.match.imageCount()) {
            pageIndex = 0;
        }
        if (labelIndex >= this.match.labelCount()) {
            labelIndex = 0;
        }

        // Walks items from last to first and stops at the first MatchEvent of kind 4, 6 or 8,
        // loading the matching full-screen image and a 16-tick flash. If no such event exists, the
        // flash state is left as it was.
        for (int i = this.match.itemCount() - 1; i >= 0; i--) {
            ListItem element = this.match.getItem(i);
            if (element instanceof MatchEvent) {
                MatchEvent me = (MatchEvent) element;
                switch (me.kind) {
                    case 4:
                        flashTimer = 16;
                        try {
                            flashImage = Image.createImage(HttpCacheLoader.getInstance().load("res:///res/four.png", null, null, false));
                        } catch (Exception e) {
                        }
                        // Setting i to -1 ends the loop after this pass and triggers the group
                        // check below.
                        i = -1; // Jump out of loop
                        break;

                    case 6:
                        flashTimer = 16;
                        try {
                            flashImage = Image.createImage(HttpCacheLoader.getInstance().load("res:///res/six.png", null, null, false));
                        } catch (Exception e) {
                        }
                        i = -1;
                        break;

                    case 8:
                        flashTimer = 16;
                        try {
                            flashImage = Image.createImage(HttpCacheLoader.getInstance().load("res:///res/out.png", null, null, false));
                        } catch (Exception e) {
                        }
                        i = -1;
                        break;
                }
            }
            // The flash is kept only when the found event's group differs from the one recorded
            // last time. For example, group 7 after group 6 flashes and records 7, while a second
            // refresh still at group 7 cancels it.
            if (i < 0) {
                if (currentGroup != element.group) {
                    currentGroup = element.group;
                } else {
                    flashTimer = 0;
                    flashImage = null;
                }
            }
        }
        // Build a quick overview block.
        summaryBlock = new ListItem();
        // The 3-pixel margin on each side matches the x of 3 used when paint draws the block.
        summaryBlock.setMaxWidth(getWidth() - 6);
        if (this.match.leftIcon != null) {
            summaryBlock.addImage(this.match.leftIcon);
            summaryBlock.addSpace(3);
            summaryBlock.addText(this.match.leftRuns + "/" + this.match.leftWickets,
                    font, 0xFF, false);
            summaryBlock.addSpace(8);
        } else if (this.match.leftIconName != null) {
            summaryBlock.addText(this.match.leftIconName + " ", font, 0x000000, false);
            summaryBlock.addText(this.match.leftRuns + "/" + this.match.leftWickets,
                    font, 0xFF, false);
            summaryBlock.addSpace(8);
        }
        if (this.match.rightIcon != null) {
            summaryBlock.addImage(this.match.rightIcon);
            summaryBlock.addSpace(3);
            summaryBlock.addText(this.match.rightRuns + "/" + this.match.rightWickets,
                    font, 0x444444, false);
        } else if (this.match.rightIconName != null) {
            summaryBlock.addText(this.match.rightIconName + " ", font, 0x000000, false);
            summaryBlock.addText(this.match.rightRuns + "/" + this.match.rightWickets,
                    font, 0x444444, false);
        }
        summaryBlock.finish();

        // The summary line is "headline value", four spaces, then "subtitle value"; each part
        // appears only if its title is non-null and non-empty.
        StringBuffer sb = new StringBuffer();
        if (this.match.headline != null) {
            if (this.match.headline.length() > 0) {
                sb.append(this.match.headline);
                sb.append(' ');
                sb.append(this.match.headlineValue);
                sb.append("    ");
            }
        }
        if (this.match.subtitle != null) {
            if (this.match.subtitle.length() > 0) {
                sb.append(this.match.subtitle);
                sb.append(' ');
                sb.append(this.match.subtitleValue);
            }
        }
        summaryText = sb.toString();
        // The buffer is emptied and reused for the ticker.
        sb.delete(0, sb.length());

        // Every message is followed by nine spaces, so the end-to-end copies drawn by paint stay
        // apart. For example, messages A and B give "A         B         ".
        for (int i = 0; i < this.match.messageCount(); i++) {
            sb.append(this.match.getMessage(i));
            sb.append("         "); // nine spaces
        }
        tickerText = sb.toString();

        repaint();
    }

    /**
     * Paints top to bottom, with top tracking the y reached so far: header, strip, background,
     * ticker, list frame, rows, scroll bar, flash, then the loading badge.
     */
    public void paint(Graphics g) {
        if (!isShown()) {
            return;
        }

        final int width = getWidth();
        final int height = getHeight();

        // Draw the header graphic.
        int top = 0; // top of component
        // The header band is the image height plus 2, filled with the page's colour, with the
        // image centred 1 pixel below the top.
        if (match != null && match.imageCount() > 0) {
            Image image = match.getImage(pageIndex);
            int imageWidth = image.getWidth();
            top += image.getHeight() + 2;

            g.setColor(match.getImageColourAt(pageIndex));
            g.fillRect(0, 0, width, top);
            g.drawImage(image, (width - imageWidth) / 2, 1, Graphics.TOP | Graphics.LEFT);
        }

        // Draw the statistics block.
        if (match != null && summaryBlock != null) {
            // The strip background is 4 pixels taller than the block, but top advances only by the
            // block height, so the list frame overlaps its lower edge.
            g.setColor(0xFCFEDF);
            g.fillRect(0, top, width, summaryBlock.getHeight() + 4);
            if(rotationCounter % 3 == 1) {
                summaryBlock.draw(g, 3, top + 3);
            } else if(rotationCounter % 3 == 2) {
                g.setColor(0);
                tickerFont.drawString(g, summaryText, 3, top + 4);

            } else {
                if(match.labelCount() > 0) {
                    g.setColor(match.getLabelColourAt(labelIndex));
                    String label = match.getLabel(labelIndex);
                    tickerFont.drawString(g, label, 3, top + 4);
                } else {
                    // With no labels, mode 0 moves the counter on to mode 1 and draws the score
                    // block instead; this changes state during paint, so later paints stay in mode
                    // 1.
                    ++rotationCounter;
                    summaryBlock.draw(g, 3, top + 3);
                }
            }
            top += summaryBlock.getHeight();
        }

        // Draw the background
        g.setColor(0x5B6060);
        // Everything below the strip starts as dark grey, so the frame edges and ticker band sit
        // on it.
        g.fillRect(0, top, width, height - top);

        // Draw the scrolling text at the bottom of the screen.
        int bottom = height;


        if (match != null && tickerText != null && tickerText.length() > 0) {
            g.setColor(0x5B6060);
            // The ticker band is one font height plus 2 at the bottom; the clip keeps the text 2
            // pixels inside each side.
            bottom = height - tickerFont.getHeight() - 2;
            g.fillRect(2, bottom, width - 4, height - bottom);

            g.setClip(2, bottom, width - 4, height - bottom);
            g.setColor(0);
            // A black copy offset by one pixel gives the yellow-green text a shadow.
            tickerFont.drawString(g, tickerText, tickerX + 1, bottom + 1);
            g.setColor(0xD5FB02);
            tickerFont.drawString(g, tickerText, tickerX, bottom);

            int textWidth = tickerFont.stringWidth(tickerText);
            // A second copy is drawn right after the first once the first ends before the right
            // edge. For example, width 500 at tickerX -350 ends at 150 on a 240-wide screen, so a
            // copy starts at 150.
            if (tickerX + textWidth < getWidth()) {
                g.setColor(0);
                tickerFont.drawString(g, tickerText, tickerX + textWidth + 1, bottom + 1);
                g.setColor(0xD5FB02);
                tickerFont.drawString(g, tickerText, tickerX + textWidth, bottom);
            }
            // The full clip is restored for the following sections.
            g.setClip(0, 0, width, height);
        }

        // Draw a border around the main list area.
        g.setColor(0xF6F8D9);
        // The list frame runs from 2 below the strip to 4 above the ticker and stops short of the
        // scroll bar column plus 1 pixel.
        int leftX = 0, topY = top + 2, rightX = width - ScrollBar.WIDTH - 1, bottomY = bottom - 4;
        g.fillRect(leftX, topY, rightX - leftX, bottomY - topY);

        // Four lines of dark-to-light shading form the frame's top edge.
        g.setColor(0x242626);
        g.drawLine(leftX, topY, rightX - 1, topY);
        g.setColor(0x0C0C0C);
        g.drawLine(leftX, topY + 1, rightX - 1, topY + 1);
        g.setColor(0xD1D3B9);
        g.drawLine(leftX, topY + 2, rightX - 1, topY + 2);
        g.setColor(0xE0E2C5);
        g.drawLine(leftX, topY + 3, rightX - 1, topY + 3);

        // Two light lines form the frame's bottom edge.
        g.setColor(0xEAEBEB);
        g.drawLine(leftX, bottomY - 2, rightX - 1, bottomY - 2);
        g.setColor(0xD7D8D8);
        g.drawLine(leftX, bottomY - 1, rightX - 1, bottomY - 1);

        // The content area is inset 4 pixels on the left and right, 5 at the top and 3 at the
        // bottom. For example, topY 60 and bottomY 300 become 65 and 297, giving a viewport of
        // 232.
        leftX += 4;
        rightX -= 4;
        topY += 5;
        bottomY -= 3;
        viewportHeight = bottomY - topY;

        // The scroll bar spans from the frame top to just above the ticker band.
        scrollBar.setHeight(bottom - 2 - top - 5);
        scrollBar.setVisibleHeight(viewportHeight);
        g.setClip(leftX, topY, rightX - leftX, bottomY - topY);
        if (match != null) {
            // Row y is relative to topY and starts at the scroll offset, so negative values lie
            // above the visible area.
            int y = scrollOffset;
            int itemIndex = 0;
            // Layout pass.
            for (int i = match.itemCount() - 1; i >= 0; i--) {
                ListItem item = match.getItem(i);
                if (item instanceof MatchEvent) {
                    MatchEvent me = (MatchEvent) item;
                    // An event row is built once: kind icon, 2-pixel gap, "over.ball " in blue,
                    // then the tag. It is sized to the full inner width.
                    if (!me.isLaidOut()) {
                        me.setMaxWidth(rightX - leftX - 4);
                        switch (me.kind) {
                            case 4:
                                me.addImage(fourIcon);
                                break;
                            case 6:
                                me.addImage(sixIcon);
                                break;
                            case 8:
                                me.addImage(outIcon);
                                break;
                            default:
                                me.addImage(ballIcon);
                                break;
                        }
                        me.addSpace(2);
                        me.addText(me.over + "." + me.ball + " ", activeFont, 0xFF, false);
                        me.addText(me.tag, activeSmallFont, 0xA23D45, false);
                        me.build();
                        me.setWidth(rightX - leftX);
                        me.finish();
                    }
                } else {
                    if (!item.isLaidOut()) {
                        // Other items lay out to the inner width less 2 on each side, matching the
                        // x + 2 they are drawn at.
                        item.layout(rightX - 2 - (leftX + 2));
                    }
                }

                // A row is painted if any part of it overlaps 0 to viewportHeight. For example, y
                // -10 with height 20 still shows.
                boolean visible = ((y + item.getHeight() > 0) && y < viewportHeight);
                if (visible) {
                    // Shading alternates by position among all rows, visible or not, so stripes do
                    // not shift while scrolling; link rows are never shaded.
                    if (itemIndex % 2 != 0 && !(item instanceof LinkItem)) {
                        g.setColor(0xD8D9B8);
                        g.fillRect(leftX + 2, topY + y + 2, rightX - leftX - 4, item.getHeight());
                    }
                    // Link rows of any kind other than 1 are not drawn but still take up space
                    // below.
                    if (!(item instanceof LinkItem) || (((LinkItem) item).kind == 1)) {
                        // Display position selectedIndex maps to item itemCount - 1 -
                        // selectedIndex, because rows are listed last item first.
                        if (item.selectable && ((match.itemCount() - 1 - selectedIndex) == i)) {
                            int x = leftX;
                            int ytop = topY + y;
                            int xright = rightX;
                            // The highlight is 4 pixels taller than the row it frames.
                            int ybottom = ytop + (item.getHeight()) + 4;
                            g.setColor(196, 225, 242);
                            g.fillRoundRect(x, ytop, (xright - x - 1), (ybottom - ytop), 4, 4);
                            g.setColor(49, 106, 197);
                            g.drawRoundRect(x, ytop, (xright - x - 1), (ybottom - ytop), 4, 4);
                        }
                        item.draw(g, leftX + 2, topY + y + 2);
                    }
                }
                // Row pitch is height plus 6; selectPrevious and selectNext repeat this sum to
                // find a row's y.
                y += item.getHeight() + 6;
                itemIndex++;
            }
            // The total includes the trailing 6-pixel gap; without a match the previous value is
            // kept.
            contentHeight = y - scrollOffset;
        }
        scrollBar.setContentHeight(contentHeight);
        // The scroll bar takes the positive position, the inverse of scrollOffset.
        scrollBar.setScrollPosition(-scrollOffset);

        g.setClip(0, 0, width, height);
        // The scroll bar sits at the right edge, aligned with the frame top (topY - 5 undoes the
        // inset).
        scrollBar.setPosition(width - ScrollBar.WIDTH, topY - 5);
        scrollBar.paint(g);

        if (flashImage != null) {
            // This equals (flashTimer / 2) % 2, so the image shows for two ticks and hides for
            // two. For example, 15 and 14 give 7 (shown), 13 gives 6 (hidden), and 0 stays hidden.
            int state = (flashTimer * 2 * 250 / 1000) % 2;
            if (state != 0) {
                g.drawImage(flashImage, (width - flashImage.getWidth()) / 2,
                        (height - flashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (loading) {
            // The badge is sized for "Loading..." so the shorter frames fit; it sits 4 pixels from
            // the top and right edges.
            int loadingHeight = loadingFont.getHeight() + 4;
            String loadingText = "Loading...";
            int loadingWidth = loadingFont.stringWidth(loadingText) + 8;
            g.setColor(0xFFE79C);
            g.fillRoundRect(width - loadingWidth - 4, 4, loadingWidth, loadingHeight, 8, 8);
            g.setColor(0xFFC318);
            g.drawRoundRect(width - loadingWidth - 4, 4, loadingWidth, loadingHeight, 8, 8);

            g.setColor(0xB55900);
            // Tick values 0 to 3 give 0 to 3 dots; the default keeps the full text.
            switch (loadingTick % 4) {
                case 0: loadingText = "Loading"; break;
                case 1: loadingText = "Loading."; break;
                case 2: loadingText = "Loading.."; break;
                default: break;
            }
            // The text starts 4 pixels inside the badge's left edge.
            loadingFont.drawString(g, loadingText, width - loadingWidth + 4 - 4, 6);
        }
    }

    protected final void keyReleased(int keyCode) {
        // The loader maps key codes to action numbers: 1 or 3 moves up, 2 or 4 moves down, 5 opens
        // the selected row, 20 opens the match's header action.
        int action = HttpCacheLoader.keyToAction(this, keyCode);
        switch (action) {
            case 1:
            case 3:
                selectPrevious();
                break;
            case 2:
            case 4:
                selectNext();
                break;
            case 5:
                openSelected();
                break;
            case 20:
                openMatchUrl();
                break;
        }
    }

    /**
     * Searches upward from the current position for a selectable row; a null item also ends the
     * search.
     */
    private final void selectPrevious() {
        int selected;
        for (selected = selectedIndex - 1; selected >= 0; --selected) {
            ListItem item = match.getItem(match.itemCount() - selected - 1);
            if (item != null && item.selectable) {
                break;
            }
            if (item == null) {
                break;
            }
        }
        // If nothing is found the selection stays and the view scrolls up half a viewport, for
        // example +116 for a 232 viewport.
        if (selected < 0) {
            selected = selectedIndex;
            scrollOffset += viewportHeight / 2;
        } else {
            // Compute the Y position of the top of selected.
            int y = 0, itemHeight = 0;
            int items = match.itemCount();
            if (items > 0) {
                int ballHeight = ballIcon.getHeight();
                if (activeFont.getHeight() > ballHeight) {
                    ballHeight = activeFont.getHeight();
                }
                for (int i = 0; i <= selected; ++i) {
                    itemHeight = 6 + match.getItem(items - i - 1).getHeight();
                    y += itemHeight;
                }
                // y becomes the top of the selected row and itemHeight its pitch. For example,
                // heights 30, 40 and 20 with selection 2 give pitches 36, 46 and 26, so y = 108 -
                // 26 = 82.
                y -= itemHeight;
            }
            // Determine if y position is offscreen.
            if (scrollOffset + y >= 0 && ((scrollOffset + y + itemHeight) < viewportHeight)) {
                // no move.
                selectedIndex = selected;
            } else if ((scrollOffset + y) < 0 && (scrollOffset + y + itemHeight) >= viewportHeight) {
                // scroll & move
                selectedIndex = selected;
                // The row spans the whole viewport: select it and scroll up half a viewport. A row
                // already fully visible is selected without scrolling.
                scrollOffset += viewportHeight / 2;
            } else if ((scrollOffset + y) < 0 &&
                    (scrollOffset + y + itemHeight) >= 0 &&
                    (scrollOffset + y + itemHeight) < viewportHeight) {
                // no scroll - move
                selectedIndex = selected;
                // The row's top is hidden but its bottom is visible: align its top with the
                // viewport top, or keep its bottom in view if it is taller than the viewport.
                if (itemHeight > viewportHeight) {
                    scrollOffset = -(y + itemHeight - viewportHeight + 1);
                } else {
                    scrollOffset = -y;
                }
            } else {
                // The row is still entirely above the view: keep the old selection and scroll up
                // half a viewport. For example, offset -200 with y 82 and pitch 26 gives -84, and
                // repeated presses reach it.
                scrollOffset += viewportHeight / 2;
            }
        }
        // The offset never goes above 0, so the list cannot be pulled below its first row.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        repaint();
    }

    /**
     * Mirrors selectPrevious going downward, with its own scroll cases and a clamp at the list
     * end.
     */
    private final void selectNext() {
        int count = match.itemCount();
        int selected;
        for (selected = selectedIndex + 1; selected < count; ++selected) {
            ListItem item = match.getItem(count - selected - 1);
            if (item != null && item.selectable) {
                break;
            }
            if (item == null) {
                break;
            }
        }
        // With no selectable row below, the selection stays and the view scrolls down half a
        // viewport.
        if (selected >= count) {
            selected = selectedIndex;
            scrollOffset -= viewportHeight / 2;
        } else {
            // Compute the Y position of the top of selected.
            int y = 0, itemHeight = 0;
            if (count > 0) {
                int ballHeight = ballIcon.getHeight();
                if (activeFont.getHeight() > ballHeight) {
                    ballHeight = activeFont.getHeight();
                }
                for (int i = 0; i <= selected; ++i) {
                    itemHeight = 6 + match.getItem(count - i - 1).getHeight();
                    y += itemHeight;
                }
                y -= itemHeight;
            }

            // Determine if y position is offscreen.
            if (scrollOffset + y >= 0 && ((scrollOffset + y + itemHeight) < viewportHeight)) {
                // no move.
                selectedIndex = selected;
            } else if ((scrollOffset + y) < 0 && (scrollOffset + y + itemHeight) >= viewportHeight) {
                // scroll & move
                selectedIndex = selected;
                // The row covers the whole viewport: select it and scroll down half a viewport.
                scrollOffset -= viewportHeight / 2;
            } else if ((scrollOffset + y) >= 0 &&
                    (scrollOffset + y) < viewportHeight &&
                    (scrollOffset + y + itemHeight) >= viewportHeight) {
                // no scroll - move
                selectedIndex = selected;
                // The row's top is visible but its bottom runs past the view: align its bottom one
                // pixel above the viewport bottom, or its top with the viewport top if it is too
                // tall. For example, y 300, pitch 50, viewport 232 gives -(300 + 50 - 232 + 1) =
                // -119.
                if (itemHeight > viewportHeight) {
                    scrollOffset = -y;
                } else {
                    scrollOffset = -(y + itemHeight - viewportHeight + 1);
                }
            } else {
                // The row starts below the view: keep the selection and scroll down half a
                // viewport until it comes in.
                scrollOffset -= viewportHeight / 2;
            }
        }

        // The offset is clamped so the list never scrolls past its end, using contentHeight from
        // the last paint. For example, content 500, viewport 232 and offset -300 leave 200
        // visible, so the offset becomes -268; content shorter than the viewport pins it at 0.
        if (contentHeight + scrollOffset - viewportHeight < 0) {
            if (contentHeight < viewportHeight) {
                scrollOffset = 0;
            } else {
                scrollOffset = viewportHeight - contentHeight;
            }
        }
        repaint();
    }

    /**
     * Uses the same display-to-item mapping as paint.
     */
    private final void openSelected() {
        if (match != null && selectedIndex >= 0) {
            ListItem item = match.getItem(match.itemCount() - 1 - selectedIndex);
            if (item instanceof LinkItem) {
                String link = ((LinkItem) item).url;
                // Site-relative links beginning with "/" get a fixed base prefix before being
                // sent.
                if (link.startsWith("/")) {
                    link = "http://scores.example" + link;
                }
                sendAction(link);
            } else if (item instanceof MatchEvent && ((MatchEvent) item).selectable) {
                // A selectable event sends its text as the action.
                sendAction(((MatchEvent) item).text);
            }
        }
    }

    /**
     * The match's header text is sent as an action only when present.
     */
    private final void openMatchUrl() {
        if (match != null) {
            if (match.headerText != null) {
                sendAction(match.headerText);
            }
        }
    }

    /**
     * Small plain font, created in the constructor.
     */
    private PixelFont headerFont;
}
