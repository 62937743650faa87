/*
 * Shared base for menu items, panels and the controller: visibility, a checked flag, a
 * panel-selecting key code, and a bounds rectangle that starts at 0,0 with zero size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 菜单项、菜单面板和菜单控制器的共同状态。
 */
public abstract class MenuItemState {
    /** 方向键的键码。 */
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4;
    /** 面板被选择（按下面板的softKey）。 */
    public static final int EVENT_SELECT = 1000;
    /** 菜单项被按下。 */
    public static final int EVENT_FIRE = 1001;

    public boolean visible = true;
    /** 菜单项是否可用（如“开始”按钮）。 */
    public boolean checked;
    /** 选择面板的按键码。 */
    public int softKey;
    protected LayoutRect bounds = new LayoutRect(0, 0);

    public abstract void paint(Graphics g);

    protected final void setArea(LayoutRect rect) {
        // Stores a copy, so later changes to the caller's rectangle do not move this element.
        this.bounds = new LayoutRect(rect.x, rect.y, rect.width, rect.height);
    }
}
