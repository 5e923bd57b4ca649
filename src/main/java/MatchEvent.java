public final class MatchEvent extends ListItem
{
    public int kind;
    public int sequence;
    public int level;
    public String text;
    public String tag;
}
