/*
 * Collects a user name and password and checks both with UiHelper. On success it stores them as
 * Unicode bytes in the shared GameState, then asks the room canvas to connect; the OK command
 * enters normally and the screen command enters contest mode. Exit skips validation entirely.
 * resume clears the paused flag and shows this form again.
 */
package room;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.DialogBox;
import unnamed.UiHelper;

/**
 * 主屏幕：输入用户名和密码后进入游戏房间或比赛。
 */
public final class MainScreen extends Form implements CommandListener {
    /** 程序暂停过：重连时回到本屏幕。 */
    public boolean paused;
    private final GLWorld world;
    private final TextField nameField = new TextField("用户名", "", 19, TextField.ANY);
    private final TextField passwordField = new TextField("密码", "", 15, TextField.PASSWORD);
    private final Command enterCommand = new Command("进入", Command.OK, 1);
    private final Command contestCommand = new Command("比赛", Command.SCREEN, 2);
    private final Command exitCommand = new Command("退出", Command.EXIT, 3);

    public MainScreen(GLWorld world) {
        super("星河四国军棋");
        this.world = world;
        append(this.nameField);
        append(this.passwordField);
        addCommand(this.enterCommand);
        addCommand(this.contestCommand);
        addCommand(this.exitCommand);
        setCommandListener(this);
    }

    /** 回到本屏幕。 */
    public void resume() {
        this.paused = false;
        this.world.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            this.world.exit();
            return;
        }
        // Only the name is trimmed; the password is used exactly as typed.
        String name = this.nameField.getString().trim();
        String password = this.passwordField.getString();
        // The password is checked only when the name passed, so the dialog shows one error at a
        // time and then returns to this form.
        String error = UiHelper.checkUsername(name, false);
        if (error == null) {
            error = UiHelper.checkPassword(password, false);
        }
        if (error != null) {
            new DialogBox().show("提示", error, this);
            return;
        }
        boolean contest = command == this.contestCommand;
        this.world.session.contestMode = contest;
        // Both modes fill the fallback fields; the contest fields point at the same arrays in
        // contest mode and are null otherwise.
        this.world.session.fallbackNameBytes = UiHelper.toUnicodeBytes(name);
        this.world.session.passwordFallback = UiHelper.toUnicodeBytes(password);
        this.world.session.contestNameBytes = contest ? this.world.session.fallbackNameBytes : null;
        this.world.session.passwordBytes = contest ? this.world.session.passwordFallback : null;
        this.world.canvas.connectAndEnter(contest);
    }
}
