import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A focusable item of a page: a link, a text field or a submit button.
 * Fire or a tap follows the link, edits the field on the device's own
 * editor, or sends the form.
 */
public class PageItem implements CommandListener {
    public static final int LINK = 0;
    public static final int TEXT = 1;
    public static final int SUBMIT = 2;

    int type;
    String name;        // link target, or the field's name
    String value;       // the field's value, or the button's label
    PageRequest form;   // the form of a field or button
    boolean focused;

    private BrowserScreen screen;
    private Vector boxes = new Vector();   // int[] { x, y, width, height } in the page, set by PageContent
    private int y;
    private int height;
    private boolean pressed;
    private TextBox editor;

    public PageItem(BrowserScreen screen, int type, String name, String value, PageRequest form) {
        this.screen = screen;
        this.type = type;
        this.name = name;
        this.value = value;
        this.form = form;
    }

    void clearBoxes() {
        boxes.removeAllElements();
    }

    void addBox(int x, int y, int width, int height) {
        boxes.addElement(new int[] { x, y, width, height });
    }

    /** Size of a field or button in the page. */
    int getWidth() {
        PixelFont font = BrowserScreen.getFont();
        return type == TEXT ? font.stringWidth("MMMMMMMMMM") : font.stringWidth(value) + 8;
    }

    /** Takes the item's place and size from the boxes it was laid out in. */
    public void layout() {
        int top = 0;
        int bottom = 0;
        for (int i = 0; i < boxes.size(); i++) {
            int[] box = (int[]) boxes.elementAt(i);
            if (i == 0 || box[1] < top) {
                top = box[1];
            }
            if (i == 0 || box[1] + box[3] > bottom) {
                bottom = box[1] + box[3];
            }
        }
        y = top;
        height = bottom - top;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Draws a field or button in its box; links are drawn by their page. */
    void paint(Graphics g, int x, int y) {
        int[] box = (int[]) boxes.elementAt(0);
        PixelFont font = BrowserScreen.getFont();
        g.setColor(type == TEXT ? 0xFFFFFF : 0xD8D8D8);
        g.fillRect(x + box[0], y + box[1], box[2] - 1, box[3] - 1);
        g.setColor(focused ? 0x316AC5 : 0x808080);
        g.drawRect(x + box[0], y + box[1], box[2] - 1, box[3] - 1);
        g.setColor(0x000000);
        font.drawString(g, value, x + box[0] + (type == TEXT ? 2 : 4), y + box[1] + 2);
    }

    private boolean contains(int px, int py) {
        for (int i = 0; i < boxes.size(); i++) {
            int[] box = (int[]) boxes.elementAt(i);
            if (px >= box[0] && px < box[0] + box[2] && py >= box[1] && py < box[1] + box[3]) {
                return true;
            }
        }
        return false;
    }

    private void activate() {
        if (type == LINK) {
            screen.navigateTo(name);
        } else if (type == TEXT) {
            editor = new TextBox(name, value, 256, TextField.ANY);
            editor.addCommand(new Command("OK", Command.OK, 1));
            editor.addCommand(new Command("Cancel", Command.CANCEL, 2));
            editor.setCommandListener(this);
            screen.show(editor);
        } else if (form != null) {
            screen.submitForm(form, form.getValues());
        }
    }

    /** The device's editor closed: keep the text unless it was cancelled. */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            value = editor.getString();
        }
        editor = null;
        screen.showCanvas();
    }

    public boolean keyPressed(int keyCode, int action) {
        if (action == 5) {
            activate();
            return true;
        }
        return false;
    }

    public boolean keyReleased(int keyCode, int action) {
        return action == 5;
    }

    public boolean pointerPressed(int x, int y, int screenX, int screenY) {
        pressed = contains(x, y);
        return pressed;
    }

    public boolean pointerDragged(int x, int y, int screenX, int screenY) {
        return pressed;
    }

    public boolean pointerReleased(int x, int y, int screenX, int screenY) {
        if (pressed && contains(x, y)) {
            pressed = false;
            activate();
            return true;
        }
        pressed = false;
        return false;
    }
}
