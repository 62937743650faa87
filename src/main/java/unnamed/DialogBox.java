/*
 * Draws every dialog on one 208-pixel-square canvas, in two modes. In button mode, open stores the
 * title, text, listener, id, button label and return screen, then shows the canvas. Keys scroll
 * the wrapped text, move focus between yes and no, or close with a result that goes to the
 * listener or, without one, back to the return screen. In timed mode, start runs a Timer that
 * counts elapsed toward duration and draws a progress bar; finish stops the timer and calls the
 * done listener or falls back to the main screen. dismiss cancels the timer and runs before either
 * mode begins.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 全屏对话框：是/否对话框、单按钮对话框，以及UiHelper.showTimedMessage的定时消息。
 * 关闭时把结果交给listener.onCommand(结果, 对话框编号)，没有listener时回到打开时给出的屏幕。
 */
public final class DialogBox extends Canvas {
    /** 对话框结果。 */
    public static final int YES = 30, BACK = 31, NO = 32;
    /** 为真时，按任意键可以提前结束定时消息。 */
    public static boolean dismissed;
    /** 三个30x16的按钮并排：是、否、确定。 */
    public static Image buttonImage;

    /** 定时消息的正文。 */
    public String text;
    /** 已经过的周期数。 */
    public int elapsed;
    /** 显示的周期数。 */
    public int duration;
    public boolean finished;

    private String title;
    private MenuListener listener;
    private int dialogId;
    private Displayable returnScreen;
    /** 单按钮对话框的按钮文字；为null时是是/否对话框。 */
    private String label;
    private boolean focusYes = true;
    private int topLine;
    private boolean timed;
    private Timer timer;
    private SelectionListener doneListener;

    public DialogBox() {
        ScreenUtil.setup(this, true);
    }

    /** 是/否对话框。 */
    public void show(String title, String text, MenuListener listener, int dialogId) {
        open(title, text, listener, dialogId, null, null);
    }

    /**
     * 单按钮对话框，按下按钮时结果为BACK。
     * @param buttons 按钮数，大于1时为是/否对话框
     */
    public void show(String title, String text, MenuListener listener, int dialogId, String label, int buttons) {
        // Any count above 1 drops the label, giving a yes/no dialog.
        open(title, text, listener, dialogId, buttons > 1 ? null : label, null);
    }

    /** 提示框，确定后回到back。 */
    public void show(String title, String text, Displayable back) {
        open(title, text, null, 0, "确定", back);
    }

    /** 提示框，确定后回到当前屏幕。 */
    public void notice(String title, String text) {
        // The dialog returns to whatever screen was showing when it opened.
        show(title, text, UiHelper.world.display.getCurrent());
    }

    public void showInfo(String title, String text) {
        notice(title, text);
    }

    public void showAlert(String title, String text, Displayable back) {
        show(title, text, back);
    }

    public void showQuestion(String title, String text, MenuListener listener, int dialogId) {
        show(title, text, listener, dialogId);
    }

    /** 单按钮的确认框。 */
    public void confirm(String title, String text, MenuListener listener, int dialogId) {
        show(title, text, listener, dialogId, "确定", 1);
    }

    private void open(String title, String text, MenuListener listener, int dialogId, String label, Displayable back) {
        // Stops any timed message first, so its timer cannot later finish over this dialog.
        dismiss();
        this.timed = false;
        this.title = title;
        this.text = text;
        this.listener = listener;
        this.dialogId = dialogId;
        this.label = label;
        this.returnScreen = back;
        this.focusYes = true;
        this.topLine = 0;
        UiHelper.world.display.setCurrent(this);
        repaint();
    }

    /**
     * 开始定时消息：每period毫秒计数一次，计满duration后结束并调用listener。
     * 没有listener时，若消息仍在显示则回到主屏幕。
     */
    public void start(long period, SelectionListener listener) {
        // elapsed, duration and text are not reset here; counting continues from the values the
        // caller set. The canvas is not shown here either.
        dismiss();
        this.timed = true;
        this.finished = false;
        this.doneListener = listener;
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer's thread: with period 100 and duration 30 the message finishes
                // after about three seconds, and repaint keeps the progress bar moving.
                if (++elapsed >= duration) {
                    finish();
                }
                repaint();
            }
        }, period, period);
    }

    /** 停止定时消息。 */
    public void dismiss() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.finished = true;
    }

    private void finish() {
        // Checked before dismiss, because only a message still on screen should switch back to the
        // main screen.
        boolean shown = UiHelper.world.display.getCurrent() == this;
        dismiss();
        if (this.doneListener != null) {
            this.doneListener.onNetworkEvent(0, this);
        } else if (shown) {
            UiHelper.world.display.setCurrent(UiHelper.world.getMainScreen());
        }
    }

    protected void keyPressed(int key) {
        if (this.timed) {
            // A timed message ignores keys unless the static dismissed flag is set. One such key
            // press ends it early and clears the flag, so each further early exit needs the flag
            // set again.
            if (dismissed && !this.finished) {
                dismissed = false;
                finish();
            }
            return;
        }
        if (key == MenuItemState.KEY_UP && this.topLine > 0) {
            --this.topLine;
        } else if (key == MenuItemState.KEY_DOWN) {
            // No upper bound here; paint clamps topLine to the last full page.
            ++this.topLine;
        } else if (key == MenuItemState.KEY_LEFT || key == MenuItemState.KEY_RIGHT) {
            this.focusYes = !this.focusYes;
        } else if (key == -5 || key == Canvas.KEY_NUM5) {
            close(this.label != null ? BACK : (this.focusYes ? YES : NO));
        } else if (key == -6) {
            close(this.label != null ? BACK : YES);
        } else if (key == -7) {
            close(this.label != null ? BACK : NO);
        }
        repaint();
    }

    private void close(int result) {
        // With a listener, the dialog leaves the display to it; with neither a listener nor a
        // return screen, the dialog stays shown.
        if (this.listener != null) {
            this.listener.onCommand(result, this.dialogId);
        } else if (this.returnScreen != null) {
            UiHelper.world.display.setCurrent(this.returnScreen);
        }
    }

    protected void paint(Graphics g) {
        g.setFont(ScreenUtil.font);
        paintFrame(g, 0, 0, 208, 208);
        if (this.timed) {
            String[] lines = wrapText(this.text, ScreenUtil.font, 180, 180);
            // Centers the wrapped text vertically, shifted up one row to leave room for the bar
            // below it.
            int y = (208 - lines.length * ScreenUtil.fontHeight) / 2 - ScreenUtil.rowHeight;
            g.setColor(0x000000);
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], 104, y + i * ScreenUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
            }
            int barY = y + lines.length * ScreenUtil.fontHeight + ScreenUtil.rowHeight;
            g.drawRect(24, barY, 160, 6);
            // The bar fills in proportion to elapsed over duration, capped at full: elapsed 3 of
            // 12 fills 160*3/12 = 40 pixels. A zero duration draws an empty bar instead of
            // dividing by zero.
            g.fillRect(24, barY, this.duration > 0 ? 160 * Math.min(this.elapsed, this.duration) / this.duration : 0, 6);
            return;
        }
        UiHelper.drawHeader(g, this.title);
        String[] lines = wrapText(this.text, ScreenUtil.font, 196, 196);
        int bodyTop = ScreenUtil.rowHeight + 6;
        // The number of text rows that fit between the header row and the button row, with small
        // margins.
        int rows = (208 - bodyTop - ScreenUtil.rowHeight - 4) / ScreenUtil.fontHeight;
        // Clamps topLine to 0..lines.length-rows: with 10 lines and 6 rows it stays within 0..4,
        // and texts shorter than a page always start at 0.
        this.topLine = Math.max(0, Math.min(this.topLine, lines.length - rows));
        g.setColor(0x000000);
        for (int i = 0; i < rows && this.topLine + i < lines.length; ++i) {
            g.drawString(lines[this.topLine + i], 6, bodyTop + i * ScreenUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
        }
        // Passes the number of scroll positions, at least 1, and the 1-based current one.
        UiHelper.drawScrollArrows(g, Math.max(1, lines.length - rows + 1), this.topLine + 1);
        int buttonY = 208 - ScreenUtil.rowHeight - 1;
        if (this.label != null) {
            UiHelper.drawButton(g, this.label, 2, buttonY, 59, ScreenUtil.rowHeight);
            return;
        }
        UiHelper.drawButton(g, "是", 2, buttonY, 59, ScreenUtil.rowHeight);
        UiHelper.drawButton(g, "否", 147, buttonY, 59, ScreenUtil.rowHeight);
        // The focus frame sits one pixel outside the yes or no button it marks.
        UiHelper.drawSelectionBorder(g, this.focusYes ? 1 : 146, buttonY - 1, 61, ScreenUtil.rowHeight + 1);
    }

    /** 画对话框的底色和边框。 */
    public void paintFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(Palette.backgroundColor);
        g.fillRect(x, y, w, h);
        g.setColor(0x336699);
        // Width and height less one keep the outline inside the filled area.
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    /**
     * 按宽度把文本分行，遇到'\n'换行。
     * @param firstWidth 第一行的宽度
     * @param width 其余各行的宽度
     */
    public static String[] wrapText(String text, Font font, int firstWidth, int width) {
        Vector lines = new Vector();
        int start = 0;
        int limit = firstWidth;
        // A newline ends a line and is dropped; otherwise a line ends just before the character
        // that would make it wider than the limit. For example, "ab\ncd" gives ab and cd.
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                limit = width;
            } else if (font.substringWidth(text, start, i - start + 1) > limit && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                limit = width;
            }
        }
        // The remainder is always added, so empty text gives one empty line and a trailing newline
        // gives an empty last line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
