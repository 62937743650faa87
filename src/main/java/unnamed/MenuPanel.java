/*
 * Holds an ordered list of items, at most one of them focused, and turns keys into focus moves or
 * events for its listener. Focus changes go through setFocus and clearFocus. These tell the
 * listener that the old item lost focus and the new one gained it, and repaint the listener when
 * it is a Canvas. A listener must be set before any focus change or key handling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 一组按钮，其中一个有焦点。方向键在按钮间移动焦点，确认键触发有焦点的按钮。
 */
public final class MenuPanel extends MenuItemState {
    /** 数字键2、4、6、8、5也作方向键和确认键使用。 */
    public static final int FLAG_NUMBER_KEYS = 0x10000;

    /** 焦点到头后是否回到另一头。 */
    public boolean looping = true;
    public boolean showFrame = true;
    MenuItem focus;
    MenuListener listener;
    private final Vector items = new Vector();
    private int flags;

    public MenuPanel(LayoutRect rect) {
        setArea(rect);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void addItem(MenuItem item) {
        // Links the item back, so it can ask this panel for focus and report whether it has it.
        item.panel = this;
        this.items.addElement(item);
    }

    public void setFocus(MenuItem item) {
        // Re-focusing the same item sends no notifications.
        if (this.focus == item) {
            return;
        }
        clearFocus();
        this.focus = item;
        focusChanged(item, true);
    }

    public void clearFocus() {
        MenuItem old = this.focus;
        this.focus = null;
        if (old != null) {
            focusChanged(old, false);
        }
    }

    /** 通知listener，并重画显示本面板的屏幕（listener）。 */
    private void focusChanged(MenuItem item, boolean selected) {
        this.listener.onMenuItemSelected(item, selected);
        if (this.listener instanceof Canvas) {
            ((Canvas) this.listener).repaint();
        }
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.showFrame) {
            g.setColor(0x336699);
            g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
        }
        for (int i = 0; i < this.items.size(); ++i) {
            ((MenuItem) this.items.elementAt(i)).paint(g);
        }
    }

    /** @return true，按键已处理 */
    boolean handleKey(int key) {
        if ((this.flags & FLAG_NUMBER_KEYS) != 0) {
            // With the flag set, 2, 8, 4 and 6 become up, down, left and right, and 5 becomes -5,
            // the same code that fires the focused item.
            key = key == Canvas.KEY_NUM2 ? KEY_UP : key == Canvas.KEY_NUM8 ? KEY_DOWN
                    : key == Canvas.KEY_NUM4 ? KEY_LEFT : key == Canvas.KEY_NUM6 ? KEY_RIGHT
                    : key == Canvas.KEY_NUM5 ? -5 : key;
        }
        // Firing is checked before softKey, so -5 with a focused item never selects the panel;
        // without focus, -5 falls through to the other tests.
        if (key == -5 && this.focus != null) {
            this.listener.onMenuItemAction(this.focus, EVENT_FIRE);
        } else if (key == this.softKey) {
            this.listener.onMenuItemAction(this, EVENT_SELECT);
        } else if (key == KEY_UP || key == KEY_LEFT) {
            moveFocus(-1);
        } else if (key == KEY_DOWN || key == KEY_RIGHT) {
            moveFocus(1);
        } else {
            return false;
        }
        return true;
    }

    private void moveFocus(int step) {
        int count = this.items.size();
        // Without focus, the start sits one step before the first item when going forward or one
        // after the last when going back, so the first step lands on the end item.
        int i = this.focus == null ? (step > 0 ? -1 : count) : this.items.indexOf(this.focus);
        // At most count steps: if every item is invisible the focus stays unchanged, and an empty
        // panel does nothing.
        for (int n = 0; n < count; ++n) {
            i += step;
            if (i < 0 || i >= count) {
                if (!this.looping) {
                    return;
                }
                // Wraps around: with three items and focus on index 2, a step of +1 gives 3, which
                // becomes 0. With looping off, the focus stays where it was.
                i = (i + count) % count;
            }
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if (item.visible) {
                setFocus(item);
                return;
            }
        }
    }
}
