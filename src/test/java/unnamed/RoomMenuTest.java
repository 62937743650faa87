/*
 * Walks the room's menu buttons with key presses. It checks that focus wraps around, that the
 * first button shows the server and seat text, that the sound setting toggles, and that the last
 * button leads back to the main screen. press sends a key to whichever screen is current. Anything
 * that is not a RoomCanvas is cast to DialogBox, so another screen there would throw
 * ClassCastException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import room.MainScreen;

public class RoomMenuTest {
    private static void press(Object screen, int key) {
        if (screen instanceof RoomCanvas) {
            ((RoomCanvas) screen).keyPressed(key);
        } else {
            ((DialogBox) screen).keyPressed(key);
        }
    }

    @Test
    public void menuButtonsActFromTheKeys() throws Exception {
        LogInTest.logIn("menu1", "secret", "enterCommand");
        RoomCanvas room = UiHelper.world.canvas;

        room.menuButtons[0].activate();
        // Up from button 0 lands on button 5, so focus wraps around. Down and then right leaves
        // button 1 focused.
        press(room, MenuItemState.KEY_UP);
        assertTrue(room.menuButtons[5].isFocused());
        press(room, MenuItemState.KEY_DOWN);
        press(room, MenuItemState.KEY_RIGHT);
        assertTrue(room.menuButtons[1].isFocused());

        room.menuButtons[0].activate();
        press(room, -5);
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        // The dialog text is also the failure message, so a mismatch shows the whole dialog.
        assertTrue(LogInTest.dialogText(), LogInTest.dialogText().startsWith("服务器：" + room.serverName));
        assertTrue(LogInTest.dialogText(), LogInTest.dialogText().indexOf("［本家］\n无") > 0);
        press(Emulator.current(), -6);
        Emulator.waitFor(() -> Emulator.current() == room);

        // The first sequence ends with a key that must leave the setting unchanged, and the second
        // with one that flips it. This way the test holds whichever way the setting started.
        boolean sound = GameState.soundEnabled;
        room.menuButtons[2].activate();
        press(room, -5);
        press(room, -5);
        press(room, -7);
        assertEquals(sound, GameState.soundEnabled);
        press(room, -5);
        press(room, -5);
        press(room, -6);
        assertEquals(!sound, GameState.soundEnabled);
        // Half a second after the change, the private animating flag, read by reflection, must
        // still be true.
        Thread.sleep(500);
        Field animating = RoomCanvas.class.getDeclaredField("animating");
        animating.setAccessible(true);
        assertTrue("the room goes on repainting", animating.getBoolean(room));

        // Button 5's first dialog is dismissed and the room must come back. The second time, the
        // other key must lead to the main screen.
        room.menuButtons[5].activate();
        press(room, -5);
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        press(Emulator.current(), -7);
        Emulator.waitFor(() -> Emulator.current() == room);
        press(room, -5);
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        press(Emulator.current(), -6);
        Emulator.waitFor(() -> Emulator.current() instanceof MainScreen);
    }
}
