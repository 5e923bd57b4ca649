/*
 * Tests the match screen and MatchData's feed parser. The first two tests drive the running app
 * against the score server that Phone starts. They read private fields by reflection and append
 * ball lines to the data file, so that the next refresh brings news. The other tests write feed
 * records by hand into out, in the server's layout: an int id, a type byte, then the fields, with
 * strings as a presence flag plus writeUTF and blocks as an int length plus bytes. parsed() then
 * hands those bytes to MatchData.parse.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MatchTest {

    @BeforeAll
    static void start() throws Exception {
        Phone.startAtHome();
    }

    /** The colour of an image's middle. */
    static int colour(Image image) {
        // Reads one pixel at the centre, using a scan length of 1. The mask drops the alpha byte,
        // so an opaque green reads 0x32CD32.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Waits for a refresh to rebuild the screen: the old summaryBlock is remembered, and the wait
     * ends when the field holds a different object. Painting afterwards runs the drawing code on
     * the new data.
     */
    static void refreshed(int items) throws Exception {
        Object summary = Phone.get(Phone.matchScreen, "summaryBlock");
        Phone.match.countdown = 0;   // the interval is over: CricketCast's worker refreshes
        Phone.until(() -> Phone.get(Phone.matchScreen, "summaryBlock") != summary, "the refreshed screen");
        assertEquals(items, Phone.match.itemCount());
        Phone.paint(Phone.matchScreen);
    }

    @Test
    void liveCommentaryRefreshesSelectsAndOpens() throws Exception {
        String from = Phone.url();
        // The first item of the home page is the first match's "Live commentary" link, and FIRE on
        // the focused item opens it.
        assertEquals("match:1", Phone.item(0).name);
        Phone.key(Phone.browser, Canvas.FIRE);
        Phone.until(() -> Phone.shown() == Phone.matchScreen && Phone.match.itemCount() == 29, "the commentary");
        MatchData match = Phone.match;
        assertEquals("India", match.leftIconName);
        assertEquals(25, match.leftRuns);
        assertEquals(1, match.rightWickets);
        assertEquals("Overs", match.headline);
        assertEquals(2, match.messageCount());
        // A feed asked with no known id begins with a text item and the scorecard link, then every
        // ball, newest last. So 29 items means 27 balls, and the last item has id 27.
        assertEquals(27, ((MatchEvent) match.getItem(28)).id, "the newest ball comes last, drawn first");
        Phone.paint(Phone.matchScreen);

        refreshed(29);
        // A refresh sends the highest id held, so the server returns only balls numbered above 27.
        assertTrue(((String) Phone.get(match, "url")).endsWith("comm?m=1,27"), "only what is new is asked for");
        assertNull(Phone.get(Phone.matchScreen, "flashImage"), "a refresh with no new four, six or out flashes nothing");

        // The appended line is match 1, innings 2, over 2.3 and 4 runs. It becomes ball 28, of
        // kind 4 with the tag FOUR.
        Phone.appendBall("ball 1 2 2.3 4 Starc to Labuschagne, FOUR, whipped off the pads");
        refreshed(30);
        assertEquals(0x32CD32, colour(Phone.get(Phone.matchScreen, "flashImage")), "the new four flashes");

        // Each DOWN press scrolls half a page. Ten presses at most are allowed for selectedIndex
        // to leave -1.
        for (int i = 0; i < 10 && (Integer) Phone.get(Phone.matchScreen, "selectedIndex") < 0; i++) {
            Phone.key(Phone.matchScreen, Canvas.DOWN);   // scrolls half a page until a choice is in view
        }
        // selectedIndex counts from the newest item. For example, with 30 items an index of 0 is
        // item 29.
        MatchEvent out = (MatchEvent) match.getItem(match.itemCount() - 1 - (Integer) Phone.get(Phone.matchScreen, "selectedIndex"));
        // The server gives kind 8 to an out ball, and only that kind carries an action, "score:"
        // plus the match id.
        assertEquals(8, out.kind, "down selects the newest event that opens something");
        // The out event's action, score:1, opens the scorecard page for match 1.
        Phone.go(() -> Phone.key(Phone.matchScreen, Canvas.FIRE));
        assertEquals("http://scores.example/cricket/ci/m/scores?id=1", Phone.url());

        Phone.app.handleCommand("match:1");
        Phone.until(() -> Phone.shown() == Phone.matchScreen, "the commentary again");
        Phone.go(() -> Phone.command(Phone.matchScreen, "backCommand"));
        // from was taken before the first opening, while the scorecard was current when the match
        // was reopened.
        assertEquals(from, Phone.url(), "Back goes to the page the match was opened from");
    }

    /** Opens a match as its link does, and waits until the screen shows its news. */
    static void open(int id, String team) throws Exception {
        // The first ticker message begins with the first team's name, which shows the screen now
        // holds this match's feed.
        Phone.app.handleCommand("match:" + id);
        Phone.until(() -> Phone.shown() == Phone.matchScreen
                && ("" + Phone.get(Phone.matchScreen, "tickerText")).startsWith(team), team + "'s match");
    }

    @Test
    void commandsAndPointerOnTheMatchScreen() throws Exception {
        open(2, "England");
        // Ticks until the second label shows, so the next match starts with labelIndex at 1.
        for (int i = 0; i < 1000 && (Integer) Phone.get(Phone.matchScreen, "labelIndex") != 1; i++) {
            Phone.matchScreen.tick();   // the labels take turns
        }
        open(3, "Pakistan");
        // Only one innings of match 3 has balls, so it has a single label. A labelIndex of 1 left
        // over from match 2 would point past the end, which is why it must go back to 0.
        assertEquals(1, Phone.match.labelCount(), "no label of the other match is left");
        assertEquals(0, (int) Phone.get(Phone.matchScreen, "labelIndex"), "the label shown is one of this match's");
        Phone.paint(Phone.matchScreen);
        // Adds 1 run in innings 1, over 0.6, which makes one new ball on the next refresh.
        Phone.appendBall("ball 3 1 0.6 1 Rabada to Babar, 1 run");
        int items = Phone.match.itemCount();
        Phone.command(Phone.matchScreen, "refreshCommand");
        Phone.until(() -> Phone.match.itemCount() == items + 1, "the refreshed commentary");

        for (int i = 0; i < 3; i++) {
            // Adds three dot balls numbered 1.1 to 1.3, so the list grows by four items in all
            // since items was taken.
            Phone.appendBall("ball 3 1 1." + (i + 1) + " 0 Nortje to Babar, no run");
        }
        Phone.command(Phone.matchScreen, "refreshCommand");
        Phone.until(() -> Phone.match.itemCount() == items + 4, "more commentary");
        Phone.paint(Phone.matchScreen);
        // Three pixels in from the right edge, where the scroll bar lies, pressed near the bottom.
        int bar = Phone.matchScreen.getWidth() - 3;
        Phone.matchScreen.pointerPressed(bar, Phone.matchScreen.getHeight() - 20);
        Phone.matchScreen.pointerReleased(bar, Phone.matchScreen.getHeight() - 20);
        assertTrue((Integer) Phone.get(Phone.matchScreen, "scrollOffset") < 0, "the scroll bar scrolls the list");

        Phone.go(() -> Phone.command(Phone.matchScreen, "scoresCommand"));
        assertEquals("http://scores.example/cricket/ci/m/scores?id=3", Phone.url());
        Phone.app.handleCommand("match:3");
        Phone.until(() -> Phone.shown() == Phone.matchScreen, "the commentary again");
        Phone.go(() -> Phone.command(Phone.matchScreen, "homeCommand"));
        assertEquals("http://mobile.portal.example/cricket/ci/m/home", Phone.url());
    }

    // --- MatchData.parse, with records made here ---

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Both streams are fields, and JUnit makes a new instance for each test method, so each test
     * starts from empty bytes.
     */
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Writes the feed's string form: a boolean telling whether a string follows, then writeUTF. A
     * null writes only false.
     */
    private void string(String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /**
     * Writes one ball record: the id, a kind byte (write keeps the low eight bits), over 3 and
     * ball 2, the tag and action strings, and the text as a block. The block length is
     * text.length(), which matches the byte count only for single-byte text, as in every call
     * here.
     */
    private void ball(int id, int kind, String tag, String action, String text) throws IOException {
        out.writeInt(id);
        out.write(kind);
        out.writeShort(3);
        out.writeByte(2);
        string(tag);
        string(action);
        out.writeInt(text.length());
        out.write(text.getBytes());
    }

    /**
     * parse gets the records as they are, without the four magic bytes and the deflation the
     * server adds around them.
     */
    private MatchData parsed() {
        MatchData data = new MatchData(Phone.matchScreen);
        data.parse(new ByteArrayInputStream(bytes.toByteArray()));
        return data;
    }

    @Test
    void everyRecordTypeIsRead() throws Exception {
        // Record type 10 is the summary: the left name, 120 runs and 3 wickets; no right name,
        // with 0 and 0; the headline "Overs" with 20; and the subtitle "Target" with 121.
        out.writeInt(0);
        out.write(10);
        string("India");
        out.writeShort(120);
        out.writeShort(3);
        string(null);
        out.writeShort(0);
        out.writeShort(0);
        string("Overs");
        out.writeShort(20);
        string("Target");
        out.writeShort(121);
        // Record type 12 carries the refresh interval. The server writes 30 seconds for a live
        // match and -1 for a finished one.
        out.writeInt(0);
        out.write(12);
        out.writeInt(-1);
        out.writeInt(0);
        out.write(14);
        string("India win");
        // Record type 27 is a label: an int display time of 10, an int text colour, then the text.
        out.writeInt(0);
        out.write(27);
        out.writeInt(10);
        out.writeInt(0x003366);
        string("India 120/3");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Image type 1 is TYPE_INT_RGB. The 8 by 4 PNG lets the test check the width of the
        // decoded image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 4, 1), "png", png);
        // Record type 28 is an image: an int time of 12, an int colour, a string, then the PNG as
        // an int length and its bytes.
        out.writeInt(0);
        out.write(28);
        out.writeInt(12);
        out.writeInt(0xFFFFFF);
        string("banner");
        out.writeInt(png.size());
        png.writeTo(out);
        // The out ball has an action, so it can be chosen. The four has none.
        ball(1, 8, "OUT", "score:1", "bowled");
        ball(2, 4, "FOUR", null, "cut");
        // Record type 16 is a link: a URL string, then the text "Scorecard" as a 9-byte block.
        out.writeInt(0);
        out.write(16);
        string("score:1");
        out.writeInt(9);
        out.write("Scorecard".getBytes());
        // Record type 17 is plain text: a 4-byte block.
        out.writeInt(0);
        out.write(17);
        out.writeInt(4);
        out.write("Note".getBytes());
        MatchData data = parsed();

        assertEquals("India", data.leftIconName);
        assertEquals(120, data.leftRuns);
        assertNull(data.rightIconName);
        assertEquals(121, data.subtitleValue);
        assertFalse(data.live, "-1 ends the match");
        assertEquals("India win", data.getMessage(0));
        assertEquals("India 120/3", data.getLabel(0));
        assertEquals(0x003366, data.getLabelColourAt(0));
        assertEquals(8, data.getImage(0).getWidth());
        assertEquals(12, data.getImageTimeAt(0));
        // Only the two balls, the link and the text become items. The summary, message, label and
        // image are kept apart from them.
        assertEquals(4, data.itemCount());
        MatchEvent out = (MatchEvent) data.getItem(0);
        assertTrue(out.selectable && out.hasText, "an event with an action can be chosen");
        assertFalse(data.getItem(1).selectable);
        assertTrue(data.getItem(1).group > out.group, "each event has a group of its own");
        LinkItem link = (LinkItem) data.getItem(2);
        assertTrue(link.selectable && link.kind == 1);
        assertEquals("score:1", link.url);
        data.getItem(3).layout(100);
        assertTrue(data.getItem(3).getHeight() > 0, "a plain item is laid out from its data");
    }

    @Test
    void clearAndResetRecords() throws Exception {
        // Builds ball 7, message "old", clear record 13, ball 8, then reset record 26 with the int
        // 5. After parsing only ball 8 remains, and its id is 0.
        ball(7, 0, "no run", null, "defended");
        out.writeInt(0);
        out.write(14);
        string("old");
        out.writeInt(0);
        out.write(13);
        ball(8, 1, "1 run", null, "pushed");
        out.writeInt(0);
        out.write(26);
        out.writeInt(5);
        MatchData data = parsed();
        assertEquals(1, data.itemCount(), "13 clears the items");
        assertEquals(0, data.messageCount(), "13 clears the messages");
        assertEquals(5, data.getMatchId());
        assertEquals(0, data.getItem(0).id, "26 sets every id back to zero");
        assertEquals(0, (int) Phone.get(data, "maxId"));
    }

    @Test
    void unknownRecordsAreSkippedAndBallsReplacedById() throws Exception {
        ball(3, 0, "no run", null, "first");
        out.writeInt(0);
        out.write(99);
        out.writeInt(3);
        out.write(new byte[] { 1, 2, 3 });
        // This ball has the same id 3 as the first one, so it replaces it rather than being added.
        ball(3, 6, "SIX", null, "second");
        out.writeInt(0);
        out.write(14);
        string("after");
        MatchData data = parsed();
        assertEquals(1, data.itemCount());
        assertEquals("SIX", ((MatchEvent) data.getItem(0)).tag);
        assertEquals("after", data.getMessage(0));
    }

    @Test
    void theListKeepsTheNewestFifty() throws Exception {
        // With 55 balls and a cap of 50, the first five are dropped, so item 0 is ball 55 - 50 + 1
        // = 6. maxId still records 55.
        for (int id = 1; id <= 55; id++) {
            ball(id, 0, "no run", null, "ball " + id);
        }
        MatchData data = parsed();
        assertEquals(50, data.itemCount());
        assertEquals(6, data.getItem(0).id);
        assertEquals(55, (int) Phone.get(data, "maxId"));
    }

    @Test
    void aTruncatedBlockEndsTheParse() throws Exception {
        // Ball 1 is complete. Ball 2's text block claims 100 bytes but only 11 follow, so parsing
        // stops without an exception and keeps only ball 1.
        ball(1, 0, "no run", null, "whole");
        out.writeInt(2);
        out.write(0);
        out.writeShort(1);
        out.writeByte(1);
        string("cut");
        string(null);
        out.writeInt(100);
        out.write("only a part".getBytes());
        MatchData data = parsed();
        assertEquals(1, data.itemCount());
        assertEquals("whole", new String(data.getItem(0).data));
    }
}
