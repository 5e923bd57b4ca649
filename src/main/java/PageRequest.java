import java.util.Hashtable;
import java.util.Vector;

/**
 * A form of the page: where and how it is sent, and its fields.
 */
public class PageRequest {
    private String url;
    private int method;
    private Vector fields = new Vector();

    /** @param method 0 for GET, 1 for POST */
    public PageRequest(String url, int method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public void addField(PageItem field) {
        fields.addElement(field);
    }

    /** The names of the form's fields mapped to their values. */
    public Hashtable getValues() {
        Hashtable values = new Hashtable();
        for (int i = 0; i < fields.size(); i++) {
            PageItem field = (PageItem) fields.elementAt(i);
            // Fields without a name are not sent; of fields sharing a name, the last one's value
            // wins.
            if (field.name != null) {
                values.put(field.name, field.value);
            }
        }
        return values;
    }
}
