/*
 * A mutable rectangle: the two-argument constructor gives a zero-sized one at a point, and
 * setBounds replaces all four values.
 */
package unnamed;

/** 屏幕上的矩形区域。 */
public final class LayoutRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public LayoutRect(int x, int y) {
        this(x, y, 0, 0);
    }

    public LayoutRect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
