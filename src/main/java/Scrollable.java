/**
 * A view that a ScrollBar scrolls.
 */
public interface Scrollable {

    /** Scrolls the view so that position y of its content is at its top. */
    void setScrollY(int y);
}
