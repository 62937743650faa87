/*
 * Wraps a form with an input field above a growing chat log. Text from append accumulates in one
 * buffer, which replaces the whole log item each time until clear empties both. show(true) stores
 * the screen being replaced in the game canvas's returnScreen and then displays the form. The send
 * command goes through the room canvas, and the back command is handed to the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 聊天室：显示收到和发出的聊天内容，发送输入的一行，返回棋盘。
 */
public final class ChatScreen implements CommandListener {
    private final Form form = new Form("聊天室");
    private final JunqiGameCanvas game;
    private final Display display;
    private final RoomCanvas room;
    private final StringItem log = new StringItem(null, "");
    private final TextField input = new TextField("发言", "", 60, TextField.ANY);
    private final Command sendCommand = new Command("发送", Command.OK, 1);
    private final Command backCommand = new Command("返回", Command.BACK, 2);
    private final StringBuffer lines = new StringBuffer();

    public ChatScreen(JunqiGameCanvas game, Display display, RoomCanvas room) {
        this.game = game;
        this.display = display;
        this.room = room;
        this.form.append(this.input);
        this.form.append(this.log);
        this.form.addCommand(this.sendCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
    }

    /** 聊天室已打开：清空输入。 */
    public void show() {
        show(false);
    }

    /** @param open true，显示聊天室，返回时回到当前屏幕 */
    public void show(boolean open) {
        // Both overloads clear the input; only show(true) switches screens.
        this.input.setString("");
        if (open) {
            this.game.returnScreen = this.display.getCurrent();
            this.display.setCurrent(this.form);
        }
    }

    /** 加入一段聊天内容。 */
    public void append(String text) {
        // No separator is added, so callers must supply their own line breaks.
        this.lines.append(text);
        this.log.setText(this.lines.toString());
    }

    public void clear() {
        this.lines.setLength(0);
        this.log.setText("");
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.sendCommand) {
            String text = this.input.getString().trim();
            // Blank input is ignored, and the input is cleared only when sendChatAndLog reports
            // success, so unsent text stays for another try.
            if (text.length() > 0 && this.room.sendChatAndLog(text)) {
                this.input.setString("");
            }
        } else if (command == this.backCommand) {
            this.game.onChatAction(2);
        }
    }
}
