/*
 * Holds layout constants for a 208×208 screen, all derived from the default font when the class
 * loads, plus small wrappers over Display and Canvas calls.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * 208x208屏幕的字体、尺寸和位置。
 */
public final class ScreenUtil {
    /** 画布默认使用的字体。 */
    public static final Font font = Font.getDefaultFont();
    public static final int fontHeight = font.getHeight();
    /** 一行选项的高度。 */
    public static final int rowHeight = fontHeight + 6;
    /** 一个汉字的宽度。 */
    public static final int charSize = font.charWidth('军');
    /** 房间中提示行的位置和高度。 */
    public static final int titleY = 192 - fontHeight;
    /**
     * The prompt line runs from titleY down to y=192, one font height tall; with a 16-pixel font
     * it starts at y=176.
     */
    public static final int titleHeight = fontHeight;
    /** 房间中四个座位头像的x、y、宽、高：下家、对家、上家、本家。 */
    public static final int[][] avatarPositions = {{160, 104, 20, 20}, {94, 56, 20, 20}, {28, 104, 20, 20}, {94, 150, 20, 20}};
    /** 房间中桌子四角的边框位置：上面两个，下面两个。 */
    public static final int[][] framePositions = {{60, 80}, {128, 80}, {60, 130}, {128, 130}};

    /** @param fullScreen true，画布使用整个屏幕 */
    public static void setup(Canvas canvas, boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
    }

    public static void vibrate(int duration) {
        // UiHelper.world and its display must be set before this is called.
        UiHelper.world.display.vibrate(duration);
    }

    /** 退出前显示message。 */
    public static void showExit(MIDlet midlet, String message) {
        // Uses the display bound to the given MIDlet rather than UiHelper.world.
        Display.getDisplay(midlet).setCurrent(new Alert("退出", message, null, AlertType.INFO));
    }
}
