/**
 * A link in the match list: opened by fire when shown.
 */
public class LinkItem extends ListItem
{
    public int kind;   // 0 hidden, 1 shown
    public String url;
}
