/*
 * Takes the emulated client to a table through the room's match menu and has a hand-built Bot fill
 * the second seat, so that a game board opens. startTwoPlayerGame is shared with NetworkFaultTest.
 * It logs in, matches, and waits for the client's own seat. Then the bot matches, waits for the
 * reply and marks itself ready, and only then does the client press start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatchTest {
    /** Opens 匹配's options screen from the room and confirms it with the current choices. */
    static void match(RoomCanvas room) {
        room.menuButtons[3].activate();
        room.keyPressed(-5);
        room.keyPressed(-6);
    }

    /** The emulated player and a bot sit at one table, both ready: the board opens. */
    static Bot startTwoPlayerGame(String name) throws Exception {
        LogInTest.logIn(name, "secret", "enterCommand");
        RoomCanvas room = UiHelper.world.canvas;
        match(room);
        Emulator.waitFor(() -> room.players[3].userName != null);
        Bot other = new Bot(name + "b", "secret");
        // This is a 60-byte packet with the server's MATCH code and flags 1 at offset 8. None of
        // the named-user bit 4, the score bit 8 or the watch bit is set. The server therefore
        // takes the first table that is not running and has a free seat, which is the one the
        // emulated player already sits at.
        MessagePacket request = new MessagePacket(60);
        request.setInt(0, 0x03000010);
        request.setInt(8, 1);
        other.send(request);
        // Awaiting the MATCH reply ensures the bot is seated before it sends ready. The server
        // ignores ready from a client that has no table.
        other.await(0x83000010);
        Emulator.waitFor(() -> (name + "b").equals(room.players[1].userName));
        // READY with 1 at offset 8 marks the bot ready. The server starts the game only when every
        // seated player is ready and the two players sit in facing seats.
        other.send(0x03000013, 1);
        room.startButtons[0].activate();
        room.keyPressed(-5);
        Emulator.waitFor(() -> Emulator.current() instanceof JunqiGameCanvas);
        return other;
    }

    @Test
    public void namedUserMustBeConnected() throws Exception {
        LogInTest.logIn("match1", "secret", "enterCommand");
        RoomCanvas room = UiHelper.world.canvas;
        room.sendMatchRequest(-1, "ghost", false);
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        assertEquals("没有找到您要匹配的用户，可能用户不存在。", LogInTest.dialogText());
    }

    @Test
    public void seatedPlayersReadyOpenTheBoard() throws Exception {
        Bot other = startTwoPlayerGame("match3");
        assertEquals(3, UiHelper.world.canvas.gameState);
        other.close();
    }
}
