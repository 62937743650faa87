/*
 * Drives the log-in form through the emulator against the test game server, then checks which
 * screen or dialog each attempt ends on. logIn first leaves whatever the last test left open: the
 * room if there is one, else the connection. It then shows the lobby, fills the name and password
 * fields, and fires a Command that it reads by reflection from a private MainScreen field. The
 * tests read the outcome afterwards through Emulator.current() or dialogText.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import room.MainScreen;

public class LogInTest {
    /** Logs in from the main screen and waits for the screen that follows. */
    static void logIn(String name, String password, String command) throws Exception {
        Emulator.start();
        // A non-null menuButtons is taken to mean the client sits in a room. Both branches end in
        // showLobby, so every log-in starts from the lobby.
        if (UiHelper.world.canvas.menuButtons != null) {
            UiHelper.world.canvas.leaveRoom(); // as the room's 退出 does: the next log-in starts with empty seats
        } else {
            UiHelper.world.canvas.disconnect();
        }
        UiHelper.world.showLobby();
        Emulator.waitFor(() -> Emulator.current() instanceof MainScreen);
        MainScreen main = (MainScreen) Emulator.current();
        ((TextField) main.get(0)).setString(name);
        ((TextField) main.get(1)).setString(password);
        // The command is picked by its field name, for example "enterCommand" or "contestCommand".
        // A renamed field fails here with NoSuchFieldException.
        java.lang.reflect.Field field = MainScreen.class.getDeclaredField(command);
        field.setAccessible(true);
        main.commandAction((Command) field.get(main), main);
        // Either outcome ends the wait, the room canvas or a finished DialogBox. Callers tell the
        // two apart by what Emulator.current() holds afterwards.
        Emulator.waitFor(() -> Emulator.current() == UiHelper.world.canvas
                || Emulator.current() instanceof DialogBox && ((DialogBox) Emulator.current()).finished);
    }

    static String dialogText() {
        return ((DialogBox) Emulator.current()).text;
    }

    @Test
    public void newNameEntersTheRoomAndIsCheckedLater() throws Exception {
        logIn("login1", "secret1", "enterCommand");
        assertEquals(UiHelper.world.canvas, Emulator.current());
        assertNotNull(UiHelper.world.canvas.serverName);

        // The server stores the password given at a name's first log-in. Any later log-in with
        // another password for login1 is therefore refused.
        logIn("login1", "other", "enterCommand");
        assertEquals("用户名或密码输入错误，请输入正确的用户名和密码。", dialogText());

        // While the Bot is connected under login2, the emulated client's log-in with the same name
        // must be refused as already in use.
        Bot other = new Bot("login2", "secret2");
        logIn("login2", "secret2", "enterCommand");
        assertEquals("已有一个相同名字的在服务器中存在，您不能进入。", dialogText());
        other.close();
    }

    @Test
    public void contestNeedsARecord() throws Exception {
        logIn("nobody", "secret", "contestCommand");
        assertEquals("比赛数据文件可能损坏，请稍候重试", dialogText());

        logIn("contest3", "secret", "contestCommand");
        assertEquals(UiHelper.world.canvas, Emulator.current());
        assertEquals("比赛用户", UiHelper.buildUserInfo(new PlayerInfo(), false).substring(3, 7));
    }
}
