/*
 * Checks how the client copes with server notices, news items, a peer that drops mid-game, and a
 * server that stops answering. console writes a line to the server's standard input through
 * Emulator.server. The server turns it into a notice, or into a news item when the line starts
 * with "news ". status reads a player's status from the game canvas's private playerInfos through
 * GameTest.field. statusOf turns any failure there into -1, so it can sit inside a wait condition
 * without throwing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;

import org.junit.Test;

public class NetworkFaultTest {
    static void console(String line) throws Exception {
        OutputStream in = Emulator.server.getOutputStream();
        in.write((line + "\n").getBytes("UTF-8"));
        in.flush();
    }

    static int status(JunqiGameCanvas game, int index) throws Exception {
        return ((PlayerInfo[]) GameTest.field(game, "playerInfos"))[index].status;
    }

    @Test
    public void noticesAndNewsShowOnceEach() throws Exception {
        LogInTest.logIn("fault1", "secret", "enterCommand");
        // A plain console line goes at once to every connected client as a notice.
        console("服务器将在十分钟后维护");
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        assertEquals("服务器将在十分钟后维护", LogInTest.dialogText());

        // The server sends a client the newest news item on a heartbeat if that client has not had
        // it yet. The sleep gives the console thread time to add the item before the log-in.
        console("news 新赛季开始了");
        Thread.sleep(300);
        LogInTest.logIn("fault1", "secret", "enterCommand");
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        assertEquals("新赛季开始了", LogInTest.dialogText());
        LogInTest.logIn("fault1", "secret", "enterCommand");
        Thread.sleep(500);
        assertEquals(UiHelper.world.canvas, Emulator.current());
    }

    @Test
    public void droppedPlayerGoesOfflineAndComesBack() throws Exception {
        Bot bot = MatchTest.startTwoPlayerGame("fault2");
        JunqiGameCanvas game = (JunqiGameCanvas) Emulator.current();
        // The bot may sit at either index of playerInfos, so its index is found by name rather
        // than assumed.
        int other = ((PlayerInfo[]) GameTest.field(game, "playerInfos"))[0].userName.equals("fault2b") ? 0 : 1;
        // Closing the bot mid-game makes the server keep its seat as dropped and tell the table.
        // The canvas is expected to show status 1 for that player.
        bot.close();
        Emulator.waitFor(() -> GameTest.fieldOrEmpty(game, "playerInfos") != null && statusOf(game, other) == 1);
        // A new client logging in as fault2b is remembered for its seat. On its room join
        // (0x0300003B) it is seated back, and the server sends it STATE packets. After that the
        // canvas is expected to show status 4.
        Bot back = new Bot("fault2b", "secret");
        back.send(0x0300003B, 0);
        back.await(0x83000014);
        Emulator.waitFor(() -> statusOf(game, other) == 4);
        console("服务器将在十分钟后维护");
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        ((DialogBox) Emulator.current()).keyPressed(-5);
        Emulator.waitFor(() -> Emulator.current() == game);
        back.close();
    }

    static int statusOf(JunqiGameCanvas game, int index) {
        try {
            return status(game, index);
        } catch (Exception ex) {
            return -1;
        }
    }

    @Test
    public void silentServerBringsTheTimeoutDialog() throws Exception {
        LogInTest.logIn("fault3", "secret", "enterCommand");
        String server = "GameServer.java " + Emulator.port;
        // pkill -STOP freezes the server process, found by its command line. The socket stays
        // open, but nothing is answered. The finally block always sends -CONT so later tests still
        // have a live server.
        new ProcessBuilder("pkill", "-STOP", "-f", server).start().waitFor();
        try {
            // An AssertionError from waitFor is taken as its time running out. Up to three rounds
            // are tried before the assertion below decides.
            for (int i = 0; i < 3 && !(Emulator.current() instanceof DialogBox); i++) {
                try {
                    Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
                } catch (AssertionError ex) {
                }
            }
            assertTrue(LogInTest.dialogText().startsWith("您手机与服务器联系超时"));
            // The connection is read before the key press, so the assertion can check that the
            // very same object is still in use afterwards.
            Connection connection = UiHelper.connection;
            ((DialogBox) Emulator.current()).keyPressed(-7);
            Emulator.waitFor(() -> Emulator.current() == UiHelper.world.canvas);
            assertEquals("否 keeps waiting on the same connection", connection, UiHelper.connection);
        } finally {
            new ProcessBuilder("pkill", "-CONT", "-f", server).start().waitFor();
        }
    }
}
