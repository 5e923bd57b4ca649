/**
 * A named place in a page (<a name="...">), the target of "page#name".
 */
public class Anchor {
    public String name;
    int y;

    public Anchor(String name) {
        this.name = name;
    }

    public int getY() {
        return y;
    }
}
