/*
 * Draws one image button inside a MenuPanel. The panel that added the item owns its focus, and the
 * item asks that panel for focus. The image is chosen by focus first, then by the checked flag,
 * falling back to the normal image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片按钮。图片依次为：普通、得到焦点、不可用、可用时的样子；为null的用普通图片代替。
 */
public final class MenuItem extends MenuItemState {
    private final Image[] images = new Image[4];
    /**
     * Set by MenuPanel.addItem; while it is null, activate does nothing and the item is never
     * focused.
     */
    MenuPanel panel;

    public MenuItem() {
    }

    public MenuItem(LayoutRect rect) {
        layout(rect);
    }

    public void setImages(Image normal, Image focused, Image disabled, Image enabled) {
        this.images[0] = normal;
        this.images[1] = focused;
        this.images[2] = disabled;
        this.images[3] = enabled;
    }

    /** 按rect放置按钮（复制rect）。 */
    public void layout(LayoutRect rect) {
        setArea(rect);
    }

    /** 使本按钮得到焦点。 */
    public void activate() {
        if (this.panel != null) {
            this.panel.setFocus(this);
        }
    }

    public boolean isFocused() {
        return this.panel != null && this.panel.focus == this;
    }

    /** @return true，按钮可见并且有焦点 */
    public boolean isEnabled() {
        return this.visible && isFocused();
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        // A focused item uses image 1 whatever checked is; otherwise checked picks image 3 and
        // unchecked picks image 2. If the chosen image and image 0 are both null, nothing is
        // drawn.
        Image image = isFocused() ? this.images[1] : this.images[this.checked ? 3 : 2];
        if (image == null) {
            image = this.images[0];
        }
        if (image != null) {
            g.drawImage(image, this.bounds.x, this.bounds.y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
