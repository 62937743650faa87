/*
 * Tests board rules and whole games between the client on side 0 and a Bot on side 2. Helpers
 * reach private JunqiGameCanvas fields by reflection, move the cursor by writing cursorCell and
 * pressing fire, and build the bot's army as a 17×17 grid of ints. pick and isValidMove take (col,
 * row) but cellValue and setCell take (row, col), so the order flips between calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A two-player game between the emulated client (side 0) and a bot (side 2) on the stand-in server. */
public class GameTest {
    /** The default layout, {row, col, piece}, as JunqiGameCanvas places it for side 0. */
    static final int[][] LAYOUT = {{11, 6, 5}, {11, 7, 8}, {11, 8, 1}, {11, 9, 8}, {11, 10, 5}, {12, 6, 7},
        {12, 8, 6}, {12, 10, 7}, {13, 6, 2}, {13, 7, 12}, {13, 9, 12}, {13, 10, 2}, {14, 6, 4}, {14, 8, 6},
        {14, 10, 4}, {15, 6, 3}, {15, 7, 10}, {15, 8, 8}, {15, 9, 3}, {15, 10, 11}, {16, 6, 11}, {16, 7, 9},
        {16, 8, 11}, {16, 9, 7}, {16, 10, 6}};

    static Object field(Object game, String name) throws Exception {
        Field field = JunqiGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    /** Closes a message on the board, then moves the cursor to (col, row) and presses fire. */
    static void pick(JunqiGameCanvas game, int col, int row) throws Exception {
        // Fire is pressed until messageActive clears, so an open message cannot swallow the pick;
        // then one more fire acts on the written cell.
        while (((Boolean) field(game, "messageActive")).booleanValue()) {
            game.keyPressed(-5);
        }
        int[] cursor = (int[]) field(game, "cursorCell");
        cursor[0] = col;
        cursor[1] = row;
        game.keyPressed(-5);
    }

    /** The bot's army (side 2): the default layout turned round, four pieces moved up to row 10. */
    static MessagePacket botLayout() {
        // 1168 bytes is a 12-byte head plus 17×17 ints; the cell at (row, col) lies at 12 + 4 ×
        // (row × 17 + col), and each piece is written as 200 plus its value.
        MessagePacket packet = new MessagePacket(1168);
        packet.setInt(0, 0x8000);
        packet.setInt(8, 2);
        for (int[] cell : LAYOUT) {
            // Each LAYOUT cell turns round to (16 − row, 16 − col); for example {12, 6, 7} lands
            // at row 4, col 10. Row 11 cols 6 to 9 are left out, so row 5 cols 7 to 10 stay empty.
            if (cell[0] != 11 || cell[1] > 9) {
                packet.setInt(12 + 4 * ((16 - cell[0]) * 17 + 16 - cell[1]), 200 + cell[2]);
            }
        }
        // The loop wrote 207 at row 4 col 10 and 206 at col 8; writing them crosswise is why the
        // saved layout later reads 6 at (12, 6) instead of the default 7.
        packet.setInt(12 + 4 * (4 * 17 + 10), 206); // its 连长 and 排长 change places: a layout of its own
        packet.setInt(12 + 4 * (4 * 17 + 8), 207);
        int[][] moved = {{10, 6, 9}, {10, 8, 11}, {10, 10, 8}, {10, 11, 12}};
        for (int[] cell : moved) {
            packet.setInt(12 + 4 * (cell[0] * 17 + cell[1]), 200 + cell[2]);
        }
        return packet;
    }

    /** Both armies go out: the game starts with side 0 to move. */
    static void sendArmies(JunqiGameCanvas game, Bot bot) throws Exception {
        pick(game, -1, -1);
        game.sendBoardState();
        bot.send(botLayout());
        Emulator.waitFor(() -> Boolean.TRUE.equals(fieldOrEmpty(game, "gameStarted")));
    }

    /** Plays (fromCol, fromRow) to (toCol, toRow), waits for the answer, then the bot lets its turn go. */
    static void move(JunqiGameCanvas game, Bot bot, int fromCol, int fromRow, int toCol, int toRow) throws Exception {
        pick(game, fromCol, fromRow);
        pick(game, toCol, toRow);
        // Waits for the bot to receive 0x80008002, the from cell to empty and the turn to pass to
        // side 2, then the bot sends 0x8008 and the helper returns once side 0 is to move.
        bot.await(0x80008002);
        Emulator.waitFor(() -> game.cellValue(fromRow, fromCol) == 0);
        Emulator.waitFor(() -> Integer.valueOf(2).equals(fieldOrEmpty(game, "currentSide")));
        bot.send(0x8008);
        Emulator.waitFor(() -> Integer.valueOf(0).equals(fieldOrEmpty(game, "currentSide")));
    }

    @Test
    public void layOutSendTheArmyFightAndTakeTheFlag() throws Exception {
        Bot bot = MatchTest.startTwoPlayerGame("game1");
        JunqiGameCanvas game = (JunqiGameCanvas) Emulator.current();

        // LAYOUT holds 5 at (11, 6) and 7 at (12, 6), so two picks swap them; the swap is saved,
        // undone, reloaded and undone again, so the default army is what gets sent.
        pick(game, 6, 11);
        pick(game, 6, 12);
        assertEquals(7, game.cellValue(11, 6));
        assertEquals(5, game.cellValue(12, 6));
        assertTrue(game.saveLayout(true));
        pick(game, 6, 11);
        pick(game, 6, 12);
        assertTrue(game.loadLayout());
        assertEquals(7, game.cellValue(11, 6));
        pick(game, 6, 11);
        pick(game, 6, 12);

        game.sendBoardState();
        bot.send(botLayout());
        Emulator.waitFor(() -> Boolean.TRUE.equals(fieldOrEmpty(game, "gameStarted")));
        assertEquals("the bot's pieces show hidden", 213, game.cellValue(10, 8));

        // Col 8 row 11 holds 1 and meets the bot's 211; col 10 row 11 holds 5 and meets 208 at row
        // 10, then goes on to the 212 at col 11.
        move(game, bot, 8, 11, 8, 10);
        assertEquals("a 军长 falls on a mine", 213, game.cellValue(10, 8));
        move(game, bot, 10, 11, 10, 10);
        assertEquals("a 营长 takes a 工兵", 5, game.cellValue(10, 10));
        move(game, bot, 10, 10, 11, 10);
        assertEquals("a bomb and what it meets both fall", 0, game.cellValue(10, 11));

        pick(game, 6, 11);
        pick(game, 6, 10);
        Emulator.waitFor(() -> message(game).indexOf("擒获") > 0);
        Emulator.waitFor(() -> message(game).startsWith("您要保存［game1］"));
        assertFalse("the board is laid out again", ((Boolean) field(game, "gameStarted")).booleanValue());
        assertEquals(5, game.cellValue(11, 6));
        // KEY_UP moves the save prompt from this player's name to the bot's, so fire saves the
        // bot's layout.
        game.keyPressed(MenuItemState.KEY_UP);
        assertTrue(message(game).startsWith("您要保存［game1b］"));
        game.serviceRepaints();
        game.keyPressed(-5);
        assertTrue(game.loadLayout());
        assertEquals("the bot's layout was saved", 6, game.cellValue(12, 6));
        bot.close();
    }

    /** Clears the board, puts an own piece at (row, col) and asks isValidMove for each target. */
    static boolean canMove(JunqiGameCanvas game, int piece, int row, int col, int toRow, int toCol) throws Exception {
        // The whole 17×17 board is zeroed, so only the one piece can block or open a path.
        for (int i = 0; i < 17; i++) {
            for (int j = 0; j < 17; j++) {
                game.setCell(i, j, 0);
            }
        }
        game.setCell(row, col, piece);
        // selRow and selCol are set directly as a pick of the piece would set them.
        Field selRow = JunqiGameCanvas.class.getDeclaredField("selRow");
        Field selCol = JunqiGameCanvas.class.getDeclaredField("selCol");
        selRow.setAccessible(true);
        selCol.setAccessible(true);
        selRow.setInt(game, row);
        selCol.setInt(game, col);
        return game.isValidMove(toCol, toRow);
    }

    @Test
    public void placementAndRoadRules() throws Exception {
        Bot bot = MatchTest.startTwoPlayerGame("game2");
        JunqiGameCanvas game = (JunqiGameCanvas) Emulator.current();
        // Each entry is {fromCol, fromRow, toCol, toRow}; a refused swap leaves the first cell's
        // value unchanged.
        int[][] refused = {{7, 13, 7, 11}, {10, 15, 10, 14}, {7, 16, 8, 16}, {6, 12, 7, 12}};
        for (int[] swap : refused) {
            int before = game.cellValue(swap[1], swap[0]);
            pick(game, swap[0], swap[1]);
            pick(game, swap[2], swap[3]);
            assertEquals(before, game.cellValue(swap[1], swap[0]));
        }
        // Piece 5 runs from row 15 up col 6 to row 11 but may not turn to col 10, while piece 8
        // may make that turn.
        assertTrue("a rail run", canMove(game, 5, 15, 6, 11, 6));
        assertFalse("only the engineer turns a rail corner", canMove(game, 5, 15, 6, 11, 10));
        assertTrue("the engineer turns it", canMove(game, 8, 15, 6, 11, 10));
        assertTrue("one road step", canMove(game, 5, 16, 6, 16, 7));
        assertFalse("no second road step", canMove(game, 5, 16, 6, 16, 8));
        assertFalse("a mine stays", canMove(game, 11, 15, 6, 14, 6));
        assertFalse("so does a piece in a headquarters", canMove(game, 5, 16, 7, 16, 6));
        bot.close();
    }

    /** Opens the action menu with the right soft key and fires the button steps up from the last. */
    static void action(JunqiGameCanvas game, int steps) throws Exception {
        // Counts up from the menu's last button, so below steps 0 is surrender and 1 is draw.
        pick(game, -1, -1);
        game.keyPressed(-7);
        for (int i = 0; i < steps; i++) {
            game.keyPressed(MenuItemState.KEY_UP);
        }
        game.keyPressed(-5);
    }

    static String message(JunqiGameCanvas game) {
        return (String) fieldOrEmpty(game, "messageText");
    }

    @Test
    public void drawNeedsMovesAndAgreementThenGiveUp() throws Exception {
        Bot bot = MatchTest.startTwoPlayerGame("game3");
        JunqiGameCanvas game = (JunqiGameCanvas) Emulator.current();
        sendArmies(game, bot);
        action(game, 1);
        assertEquals("只有在整个战局移动20步后才可以进行该操作。", message(game));

        // Each 0x8008 from the bot must raise roundCount by one, and the wait checks every count
        // in turn.
        for (int round = 1; round <= 20; round++) {
            final int count = round;
            bot.send(0x8008);
            Emulator.waitFor(() -> Integer.valueOf(count).equals(fieldOrEmpty(game, "roundCount")));
        }
        action(game, 1);
        assertEquals("您要求和棋吗？", message(game));
        game.keyPressed(MenuItemState.KEY_LEFT);
        game.keyPressed(-5);
        bot.await(0x8004);
        bot.send(0x80008004, 0);
        Emulator.waitFor(() -> message(game).startsWith("对不起，至少有一个游戏者不同意和棋请求"));

        action(game, 0);
        assertEquals("您确定投降吗？", message(game));
        game.keyPressed(MenuItemState.KEY_LEFT);
        game.keyPressed(-5);
        Emulator.waitFor(() -> message(game).indexOf("横刀自刎") > 0);
        Emulator.waitFor(() -> message(game).startsWith("您要保存［"));
        // sideTotals is indexed by side: 0 is this client and 2 the bot.
        assertEquals("the side that gave up loses", -1, ((int[]) field(game, "sideTotals"))[0]);
        assertEquals("and the other side wins", 1, ((int[]) field(game, "sideTotals"))[2]);
        assertFalse(((Boolean) field(game, "gameStarted")).booleanValue());
        bot.close();
    }

    @Test
    public void railRunSendsEachStepOfItsPath() throws Exception {
        Bot bot = MatchTest.startTwoPlayerGame("game4");
        JunqiGameCanvas game = (JunqiGameCanvas) Emulator.current();
        sendArmies(game, bot);
        // Emptying row 10 col 6, where the bot had 209, opens column 6 so the 5 at row 11 can run
        // to row 8.
        game.setCell(10, 6, 0);
        pick(game, 6, 11);
        RoomCanvas room = UiHelper.world.canvas;
        NetworkManager network = room.network;
        MessagePacket[] sent = new MessagePacket[1];
        // The replacement keeps only the last packet given to send and queues nothing, so the move
        // never reaches the server; the real manager is put back before any assertion can fail.
        room.network = new NetworkManager() {
            public boolean send(MessagePacket packet, int position) {
                sent[0] = packet;
                return true;
            }

            protected boolean write(byte[] data) {
                return true;
            }

            protected void disconnect() {
            }
        };
        pick(game, 6, 8);
        room.network = network;
        int[][] path = (int[][]) field(game, "pathCells");
        // The step count sits at offset 20, followed by one int pair per step at 24 + 8i and 28 +
        // 8i, compared with pathCells in order.
        int count = sent[0].getInt(20);
        assertTrue("a run of more than one step", count > 1);
        for (int i = 0; i < count; i++) {
            assertEquals(path[i][0], sent[0].getInt(24 + 8 * i));
            assertEquals(path[i][1], sent[0].getInt(28 + 8 * i));
        }
        bot.close();
    }

    static Object fieldOrEmpty(JunqiGameCanvas game, String name) {
        // Returns "" on null or a reflection failure, so callers can use equals or startsWith
        // inside waitFor without a NullPointerException.
        try {
            Object value = field(game, name);
            return value == null ? "" : value;
        } catch (Exception ex) {
            return "";
        }
    }
}
