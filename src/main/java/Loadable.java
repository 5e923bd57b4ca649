/**
 * A page element that loads on its own while the page is shown.
 */
public interface Loadable {

    void start();

    void stop();
}
