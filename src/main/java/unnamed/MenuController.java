/*
 * Keeps panels in insertion order and paints them in that order, so later panels draw over earlier
 * ones. When a panel without a listener is added, it gets the controller's listener. Each key is
 * routed to exactly one visible panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 管理一个屏幕上的菜单面板：依次绘制，并把按键交给有焦点的面板。
 */
public final class MenuController extends MenuItemState {
    private final Vector panels = new Vector();
    private final MenuListener listener;

    /** @param listener 没有自己的listener的面板使用它 */
    public MenuController(MenuListener listener) {
        this.listener = listener;
    }

    public void addPanel(MenuPanel panel) {
        // A panel needs a listener before its focus changes, since MenuPanel notifies its listener
        // on every focus change.
        if (panel.listener == null) {
            panel.setListener(this.listener);
        }
        this.panels.addElement(panel);
    }

    public void paint(Graphics g) {
        for (int i = 0; i < this.panels.size(); ++i) {
            ((MenuPanel) this.panels.elementAt(i)).paint(g);
        }
    }

    /** 按键交给有焦点的可见面板；都没有焦点时交给第一个可见面板。 */
    public boolean handleKey(int key) {
        MenuPanel target = null;
        for (int i = 0; i < this.panels.size(); ++i) {
            MenuPanel panel = (MenuPanel) this.panels.elementAt(i);
            // The first visible focused panel wins even when an earlier visible panel was already
            // picked as the fallback: with A visible and unfocused and B focused, keys go to B.
            if (panel.visible && panel.focus != null) {
                target = panel;
                break;
            }
            if (panel.visible && target == null) {
                target = panel;
            }
        }
        return target != null && target.handleKey(key);
    }
}
