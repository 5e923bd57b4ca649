/**
 * One event from record types 0 to 9, holding over, ball, commentary and tag.
 */
public final class MatchEvent extends ListItem
{
    public int kind;
    public int over;
    public int ball;
    public String text;
    public String tag;
}
