/*
 * Fetches a match feed over HTTP on a background thread, checks that it starts with a four-byte
 * signature, decompresses the rest and parses it as a stream of typed records. Those records
 * update the score fields, a capped list of items, and capped message, label and image lists.
 * refresh builds the request URL from the match id and the highest record id seen, startLoad
 * refuses to overlap loads, and run retries a failed fetch before reporting failure. When parsing
 * ends, the view is told about the new state through setMatch, and the getters give it
 * bounds-checked access to the lists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MatchData implements Runnable
{
    public Image leftIcon;
    /**
     * Name of the resource last loaded into leftIcon; a type 10 record reloads the icon only when
     * the new name differs from this one.
     */
    public String leftIconName;
    public int leftRuns;
    public int leftWickets;

    public Image rightIcon;
    /**
     * Follows the same reload rule as leftIconName, for the right side.
     */
    public String rightIconName;
    public int rightRuns;
    public int rightWickets;

    public String headline;
    public String subtitle;

    /**
     * These are the shorts read right after the headline and subtitle strings in a type 10 record.
     */
    public int headlineValue;
    public int subtitleValue;

    /**
     * Counter behind each MatchEvent group number; reset() and records of type 13 and 26 set it
     * back to 0.
     */
    private int lastRecord;

    public String headerText;
    public Image headerIcon;

    /**
     * Holds at most 50 ListItem, MatchEvent or LinkItem entries, oldest first; appending when full
     * drops index 0.
     */
    private Vector items;
    private Vector messages;
    /**
     * labels, labelTimes and labelColours are parallel: index i of each describes the same label,
     * and all three are trimmed together at 6 entries.
     */
    private Vector labelTimes;
    private Vector labelColours;
    private Vector labels;
    /**
     * images, imageColours, imageNames and imageTimes are parallel in the same way, also capped at
     * 6.
     */
    private Vector images;
    private Vector imageColours;
    private Vector imageNames;
    private Vector imageTimes;

    /**
     * Highest record id parsed so far, sent back in the request URL; reset() and a type 26 record
     * set it back to 0.
     */
    private int maxId;
    private int matchId;

    public boolean live;

    /**
     * Interval from the last type 12 record: positive values below defaultInterval are raised to
     * it, while 0 and negative values are kept as sent.
     */
    public int serverInterval;
    /**
     * parse sets this to 0 when the server sends a negative interval.
     */
    public int countdown;
    private int defaultInterval = 30;

    private String url;
    /**
     * True from startFetch until the fetch ends in onLoaded or onLoadFailed; startLoad will not
     * begin a new load while it is set.
     */
    private boolean loading;

    private MatchCanvas view;
    /**
     * Attempts left for the current URL; startLoad sets 3, so one URL is fetched at most three
     * times before failure is reported.
     */
    private int retriesLeft;

    public MatchData(MatchCanvas view)
    {
        this.view = view;
        items = new Vector(50);
        messages = new Vector(6);
        labelTimes = new Vector(6);
        labelColours = new Vector(6);
        labels = new Vector(6);
        images = new Vector(6);
        imageColours = new Vector(6);
        imageNames = new Vector(6);
        imageTimes = new Vector(6);

        url = null;
        loading = false;
        // Both counters start at defaultInterval, which is 30.
        countdown = serverInterval = defaultInterval;
        live = true;
    }

    /**
     * Returns null for any index outside 0 to itemCount()-1 rather than throwing.
     */
    public final ListItem getItem(int index)
    {
        if (index >= 0 && index < items.size())
        {
            return (ListItem)items.elementAt(index);
        }
        else
        {
            return null;
        }
    }

    public final int itemCount()
    {
        return items.size();
    }

    public final String getMessage(int index)
    {
        if (index >= 0 && index < messages.size())
        {
            return (String)messages.elementAt(index);
        }
        else
        {
            return null;
        }
    }

    public final int messageCount()
    {
        return messages.size();
    }

    public final String getLabel(int index)
    {
        if (index >= 0 && index < labels.size())
        {
            return (String)labels.elementAt(index);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gives the time stored with the label at the same index in getLabel; out of range it gives 0,
     * which can't be told apart from a stored 0.
     */
    public final int getLabelTimeAt(int index)
    {
        if (index >= 0 && index < labelTimes.size())
        {
            return ((Integer)labelTimes.elementAt(index)).intValue();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Indexed in step with getLabel, with 0 outside the range.
     */
    public final int getLabelColourAt(int index)
    {
        if (index >= 0 && index < labelColours.size())
        {
            return ((Integer)labelColours.elementAt(index)).intValue();
        }
        else
        {
            return 0;
        }
    }

    public final int labelCount()
    {
        return (labels.size());
    }

    public final int imageCount()
    {
        return (images.size());
    }

    public final Image getImage(int index)
    {
        if (index >= 0 && index < images.size())
        {
            return (Image)images.elementAt(index);
        }
        else
        {
            return null;
        }
    }
    /**
     * Indexed in step with getImage; the colour getter below works the same way.
     */
    public final int getImageTimeAt(int index)
    {
        if (index >= 0 && index < imageTimes.size())
        {
            return ((Integer)imageTimes.elementAt(index)).intValue();
        }
        else
        {
            return 0;
        }
    }

    public final int getImageColourAt(int index)
    {
        if (index >= 0 && index < imageColours.size())
        {
            return ((Integer)imageColours.elementAt(index)).intValue();
        }
        else
        {
            return 0;
        }
    }

    public final int getMatchId()
    {
        return matchId;
    }

    /**
     * Returns false when a fetch was started and true when one is already running, in which case
     * the given url is ignored.
     */
    public final boolean startLoad(String url)
    {
        if ( !loading )
        {
            this.url = url;
            retriesLeft = 3;
            startFetch();
            return false;
        }
        return true;
    }

    /**
     * The flag is set before the thread is spawned so that a second startLoad sees it at once; run
     * also calls this to retry with the same url.
     */
    public final void startFetch()
    {
        loading = true;
        view.setLoading(loading);
        new Thread( this ).start();
    }


    /**
     * Runs on the thread made by startFetch, so parse and view.setMatch are called from that
     * thread as well.
     */
    public void run()
    {
        // When serverInterval is positive, countdown goes back to defaultInterval; otherwise it
        // copies serverInterval, such as 0 or a negative value.
        if (serverInterval > 0)
        {
            countdown = defaultInterval;
        }
        else
        {
            countdown = serverInterval;
        }

        try
        {
            HttpCacheLoader loader = HttpCacheLoader.getInstance();
            InputStream input = loader.load(url, null, null, true);

            // Any other first four bytes, including a stream that ends early so read gives -1, are
            // reported as failure without a retry.
            int b1 = input.read();
            int b2 = input.read();
            int b3 = input.read();
            int b4 = input.read();
            if (b1 == 0xC0 && b2 == 0xDE && b3 == 0xFA && b4 == 0xDE)
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int read;
                byte[] buf = new byte[1024];
                // Copies the rest of the stream in 1 KB chunks until read returns -1 or 0.
                do
                {
                    read = input.read(buf);
                    if (read > 0)
                    {
                        bout.write(buf, 0, read);
                    }
                }

                while (read > 0);
                // The whole buffered body is decompressed in memory before parsing starts.
                byte[] data = Decompressor.decompress(bout.toByteArray());

                onLoaded(new ByteArrayInputStream(data));
            }
            else
            {
                onLoadFailed();
            }
        }
        catch (Exception ioe)
        {
            retriesLeft--;
            if (retriesLeft > 0)
            {
                startFetch();
            }
            else
            {
                onLoadFailed();
            }
        } 
    }

    private final void onLoadFailed()
    {
        loading = false;
        view.setLoading(loading);
    }

    /**
     * Clears the loading flag first, then parses on this same thread.
     */
    private final void onLoaded( InputStream stream )
    {
        loading = false;
        view.setLoading(loading);
        parse( stream );
    }

    /**
     * Empties every list and score field and restores both intervals to defaultInterval; matchId
     * and url keep their values.
     */
    public final void reset()
    {
        items.removeAllElements();
        messages.removeAllElements();
        labelTimes.removeAllElements();
        labelColours.removeAllElements();
        labels.removeAllElements();
        images.removeAllElements();
        imageColours.removeAllElements();
        imageNames.removeAllElements();
        imageTimes.removeAllElements();
        lastRecord = 0;
        maxId = 0;
        leftIcon = null;
        leftIconName = null;
        leftRuns = 0;
        leftWickets = 0;
        rightIcon = null;
        rightIconName = null;
        rightRuns = 0;
        rightWickets = 0;
        headline = null;
        headlineValue = 0;
        subtitle = null;
        subtitleValue = 0;
        headerText = null;
        headerIcon = null;
        countdown = serverInterval = defaultInterval;
        live = true;
    }

    /**
     * A negative id reloads the current match, while a different non-negative id first clears all
     * state through reset(), so maxId restarts at 0. For match 42 with maxId 1005, the URL ends
     * ?m=42,1005, or &m=42,1005 when the base already has a query.
     */
    public final void refresh(int newMatchId)
    {
        String destUri = "http://scores.example/cricket/ci/m/comm";
        if ( newMatchId < 0 )
        {
            newMatchId = matchId;
        }
        else
        {
            if ( matchId != newMatchId )
            {
                // clear
                reset();
                matchId = newMatchId;
            }
        }

        // Prefixes the host when destUri is a relative path.
        if ( !destUri.startsWith("http") )
        {
            destUri = "http://scores.example" + destUri;
        }

        StringBuffer url = new StringBuffer( destUri );
        if ( destUri.indexOf('?') < 0 )
        {
            url.append('?');
        }
        else
        {
            url.append('&');
        }
        url.append("m=");
        url.append(matchId);
        url.append( "," );
        url.append( maxId );

        // The result is ignored, so a refresh made while a load is running is dropped.
        startLoad( url.toString() );
    }

    /**
     * Throws EOFException when fewer than size bytes are buffered, which stops parse at that
     * record.
     */
    private static byte[] readBlock( DataInputStream in, int size ) throws IOException
    {
        if ( size > in.available() )
        {
            throw new EOFException();
        }
        byte[] block = new byte[size];
        in.readFully(block);
        return block;
    }

    /**
     * Reads records until no bytes are left; each one starts with an int id and a one-byte type,
     * then a body whose layout depends on the type. A record that can't be read fully ends the
     * loop through the catch, and everything applied before it is kept.
     */
    public final void parse( InputStream in )
    {
        boolean needsUpdate = false;
        boolean needsReset = false;
        try
        {
            DataInputStream dis = new DataInputStream(in);

            while( dis.available() > 0 )
            {
                // read the item:

                int id = dis.readInt();

                // maxId follows every record id, including records whose type is skipped.
                if (id > maxId)
                {
                    maxId = id;
                }

                int type = dis.read();
                // Types 0 to 9 are events, and the type is stored as the event's kind.
                if ( type < 10 )
                {
                    MatchEvent item = new MatchEvent();
                    item.id = id;
                    item.kind = type;
                    item.over = dis.readShort();
                    item.ball = dis.readByte();
                    item.tag = ListItem.readString(dis);
                    String commText = ListItem.readString(dis);
                    if ( commText != null && commText.length() > 0 )
                    {
                        item.text = commText;
                        item.hasText = true;
                    }
                    else
                    {
                        item.text = null;
                        item.hasText = false;
                    }

                    // Only events that carry commentary text can be selected.
                    item.selectable = item.hasText;
                    // Group numbers rise by one per event and restart at 1 after a clear.
                    item.group = ++lastRecord;

                    // The payload is optional; a size of 0 or less leaves data unset.
                    int size = dis.readInt();
                    if (size > 0)
                    {
                        item.data = readBlock(dis, size);
                    }
                    int idx = 0;
                    boolean replace = false;
                    // An event whose id is already in the list replaces that entry in place and
                    // keeps its position, so a resent event updates the list rather than adding a
                    // duplicate.
                    while (!replace && idx < items.size())
                    {
                        ListItem li = (ListItem)items.elementAt(idx);
                        if (li.id == item.id)
                        {
                            items.setElementAt(item, idx);
                            replace = true;
                        }
                        idx++;
                    }
                    // New events go to the end; with 50 entries already held, the oldest at index
                    // 0 is evicted first.
                    if (!replace)
                    {
                        // append, dropping the oldest item when full
                        if (items.size() >= 50)
                        {
                            items.removeElementAt(0);
                        }
                        items.addElement(item);
                    }

                    needsUpdate = true;
                }
                else if ( type == 14 )
                {
                    String text = ListItem.readString(dis);

                    // Only the newest 6 messages are kept.
                    if ( messages.size() >= 6 )
                    {
                        messages.removeElementAt(0);
                    }
                    messages.addElement( text );

                    needsUpdate = true;
                }
                else if ( type == 12 )
                {
                    // With defaultInterval at 30: 10 becomes 30, 45 stays 45, 0 stays 0 with live
                    // true, and -1 sets countdown to 0 and live to false.
                    serverInterval = dis.readInt();
                    if (serverInterval > 0 && serverInterval < defaultInterval)
                    {
                        serverInterval = defaultInterval;
                    }
                    countdown = serverInterval;
                    if ( countdown < 0 )
                    {
                        countdown = 0;
                        live = false;
                    }
                    else
                    {
                        live = true;
                    }
                
                    needsUpdate = true;
                }
                else if ( type == 13 )
                {
                    //clear

                    items.removeAllElements();
                    // Only items and messages are cleared; labels, images and score fields stay.
                    messages.removeAllElements();
                    lastRecord = 0;

                    needsUpdate = true;
                }
                else if ( type == 10 )
                {
                    // The scoreboard record has, for each side, an icon name plus runs and wickets
                    // as shorts, then headline and subtitle strings, each followed by a short.
                    String leftName = ListItem.readString(dis);
                    // The icon is reloaded from bundled resources only when the name is present
                    // and has changed; a null name keeps the old image but stores null as the
                    // name.
                    if ( leftName != null && !leftName.equals(leftIconName) )
                    {
                        leftIcon = DeviceCapabilities.loadImage( "res:///res/" + leftName + ".png" );
                    }
                    leftIconName = leftName;
                    leftRuns = dis.readShort();
                    leftWickets = dis.readShort();
                    String rightName = ListItem.readString(dis);
                    if ( rightName != null && !rightName.equals(rightIconName) )
                    {
                        rightIcon = DeviceCapabilities.loadImage( "res:///res/" + rightName + ".png" );
                    }
                    rightIconName = rightName;
                    rightRuns = dis.readShort();
                    rightWickets = dis.readShort();
                    headline = ListItem.readString(dis);
                    headlineValue = dis.readShort();
                    subtitle = ListItem.readString(dis);
                    subtitleValue = dis.readShort();

                    needsUpdate = true;
                }
                else if ( type == 17 )
                {
                    // Type 17 items and links are always appended and never matched by id, unlike
                    // events.
                    ListItem item = new ListItem();

                    item.id = id;

                    int size = dis.readInt();
                    if ( size > 0 )
                    {
                        item.data = readBlock(dis, size);
                    }

                    if (items.size() >= 50)
                    {
                        items.removeElementAt(0);
                    }
                    items.addElement(item);

                    needsUpdate = true;
                }
                else if ( type == 15 || type == 16)
                {
                    LinkItem item = new LinkItem();

                    item.id = id;

                    // Type 15 gives kind 0 and type 16 gives kind 1; only kind 1 links are
                    // selectable.
                    if ( type == 15 )
                    {
                        item.kind = 0;
                    }
                    else if ( type == 16 )
                    {
                        item.kind = 1;
                    }

                    item.url = ListItem.readString(dis);
                    item.selectable = item.kind == 1;

                    int size = dis.readInt();
                    if ( size > 0 )
                    {
                        item.data = readBlock(dis, size);
                    }

                    if (items.size() >= 50)
                    {
                        items.removeElementAt(0);
                    }
                    items.addElement(item);

                    needsUpdate = true;
                }
                else if ( type == 18 || type == 19 )
                {
                    // These types carry no body here, so only the id and type bytes are consumed.
                    continue;
                }
                else if ( type == 26 )
                {
                    // Switches to the match id in the record; because ids are zeroed after the
                    // loop, the next refresh asks from maxId 0 for the new match.
                    lastRecord = 0;
                    matchId = dis.readInt();
                    needsReset = true;
                    needsUpdate = true;
                }
                else if (type == 27)
                {
                    int time = dis.readInt();
                    int colour = dis.readInt();
                    String label = ListItem.readString(dis);

                    // The three label lists are trimmed together so that their indexes stay
                    // aligned.
                    if ( labels.size() >= 6 )
                    {
                        labels.removeElementAt(0);
                        labelTimes.removeElementAt(0);
                        labelColours.removeElementAt(0);
                    }

                    labels.addElement(label);
                    labelTimes.addElement( new Integer(time) );
                    labelColours.addElement( new Integer(colour) );

                    needsUpdate = true;
                }
                else if ( type == 28 )
                {
                    int time= dis.readInt();
                    int colour = dis.readInt();
                    String imgName = ListItem.readString(dis);

                    int imageSize = dis.readInt();

                    Image image = null;

                    // An image record with size 0, or whose bytes fail to decode, is dropped
                    // without a view update, though its bytes have still been consumed.
                    if (imageSize > 0)
                    {
                        byte[] imageData = readBlock(dis, imageSize);

                        try
                        {
                            image = Image.createImage(imageData, 0, imageData.length);
                        }
                        catch (Exception ex)
                        {
                            image = null;
                        }
                    }

                    if (image != null)
                    {
                        if (images.size() >= 6)
                        {
                            images.removeElementAt(0);
                            imageTimes.removeElementAt(0);
                            imageColours.removeElementAt(0);
                            imageNames.removeElementAt(0);
                        }
                        images.addElement(image);
                        imageNames.addElement(imgName);
                        imageTimes.addElement( new Integer(time) );
                        imageColours.addElement(new Integer(colour));

                        needsUpdate = true;
                    }
                }
                else
                {
                    // Skip the body of an unrecognized record.
                    int skip = dis.readInt() - 1;
                    // skip starts at length minus 1 and counts down to 0, so exactly length bytes
                    // are consumed; a length of 0 or less consumes none. Type 11 also lands here.
                    while (skip >= 0)
                    {
                        dis.readByte();
                        skip--;
                    }
                }
            } // while

            dis.close();
        } // try
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // This runs after the loop, so the ids of items added after the type 26 record are zeroed
        // too.
        if ( needsReset )
        {
            // Reset the highest id and the ids of all items to zero.
            maxId = 0;
            for ( int i = 0; i < items.size(); i++ )
            {
                ListItem li = (ListItem)items.elementAt(i);
                li.id = 0;
            }
        }

        if ( needsUpdate )
        {
            // Called once per parse, after all records, and even when parsing stopped early on an
            // error.
            view.setMatch(this);
        }
    }
}
