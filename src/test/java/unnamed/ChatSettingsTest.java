/*
 * Runs one two-player game: a chat line goes from the client to the bot and another comes back,
 * then a change to the per-move time limit is rejected and another is accepted. Private fields of
 * the screens are read through reflection to reach text boxes and commands that have no accessor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ChatSettingsTest {
    /**
     * Reads a declared field of type from owner, private or not.
     */
    static Object field(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Types seconds into 每步限时's text box and confirms the settings screen. */
    static void setTimeLimit(JunqiGameCanvas game, String seconds) throws Exception {
        game.keyPressed(-5);
        TextBox box = (TextBox) field(JunqiGameCanvas.class, game, "turnLimitBox");
        box.setString(seconds);
        game.commandAction((Command) field(JunqiGameCanvas.class, game, "okCommand"), box);
        game.keyPressed(-6);
    }

    @Test
    public void chatLinesAndAgreedSettingsReachBothPlayers() throws Exception {
        Bot bot = MatchTest.startTwoPlayerGame("chat1");
        JunqiGameCanvas game = (JunqiGameCanvas) Emulator.current();

        game.keyPressed(Canvas.KEY_NUM3);
        ChatScreen chat = game.chatScreen;
        ((TextField) field(ChatScreen.class, chat, "input")).setString("hello");
        chat.commandAction((Command) field(ChatScreen.class, chat, "sendCommand"), null);
        MessagePacket line = bot.await(0x83000020);
        // The sender and the text are located by offset and length pairs stored as shorts at 12/14
        // and 16/18.
        assertEquals("chat1:", line.getString(line.getShort(12), line.getShort(14)) + ":");
        assertEquals("hello", line.getString(line.getShort(16), line.getShort(18)));
        chat.commandAction((Command) field(ChatScreen.class, chat, "backCommand"), null);
        byte[] text = UiHelper.toUnicodeBytes("hi");
        // The reply fills only the text pair at 16/18 and the text at 20. The sender pair at 12
        // and 14 stays zero, so the name in the log line comes from the client, not from the
        // packet.
        MessagePacket reply = new MessagePacket(20 + text.length);
        reply.setInt(0, 0x83000020);
        reply.setShort(16, (short) 20);
        reply.setShort(18, (short) text.length);
        reply.setBytes(20, text, text.length);
        bot.send(reply);
        Emulator.waitFor(() -> game.hasNewChat);
        assertTrue(((javax.microedition.lcdui.StringItem) field(ChatScreen.class, chat, "log")).getText()
                .endsWith("chat1b:hi\n"));

        GameTest.sendArmies(game, bot);
        game.keyPressed(-6);
        game.keyPressed(MenuItemState.KEY_RIGHT);
        game.keyPressed(MenuItemState.KEY_RIGHT);
        game.keyPressed(-5);
        // The settings screen must list six options here; the five down presses that follow select
        // the time-limit entry.
        assertEquals(6, ((Integer) field(JunqiGameCanvas.class, game, "optionCount")).intValue());
        for (int i = 0; i < 5; i++) {
            game.keyPressed(MenuItemState.KEY_DOWN);
        }
        setTimeLimit(game, "20");
        // 20 s is out of range, so only the warning appears; the later await expects the first
        // request to carry 60, so this rejection must send none.
        assertTrue(GameTest.message(game).startsWith("注意：“每步时限”的范围必须在30-3600秒之间"));

        GameTest.pick(game, -1, -1);
        game.keyPressed(-5);
        game.keyPressed(MenuItemState.KEY_UP);
        game.keyPressed(MenuItemState.KEY_UP);
        game.keyPressed(MenuItemState.KEY_UP);
        game.keyPressed(-5);
        game.keyPressed(MenuItemState.KEY_DOWN);
        game.keyPressed(MenuItemState.KEY_DOWN);
        setTimeLimit(game, "60");
        // The change request carries the new limit at offset 36. moveTimeLimit is read only after
        // the bot has answered 1 and the agreement message has shown.
        MessagePacket request = bot.await(0x8007);
        assertEquals(60, request.getInt(36));
        bot.send(0x80008007, 1);
        Emulator.waitFor(() -> "全部玩家已同意改变游戏设置。".equals(GameTest.message(game)));
        assertEquals(60, ((Integer) field(JunqiGameCanvas.class, game, "moveTimeLimit")).intValue());
        assertTrue((Boolean) field(JunqiGameCanvas.class, game, "bombFlyEnabled"));
        bot.close();
    }
}
