/*
 * Two start-up checks. The first is that an empty name on the log-in form brings up the
 * required-name dialog. The second is that UiHelper.readImagesSelective copes with a stream that
 * never gives more than one byte per bulk read or skip. enterCommand takes the private Command
 * from MainScreen by reflection, as LogInTest.logIn does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import room.MainScreen;

public class StartTest {
    @Test
    public void startShowsLogInScreenAndChecksTheName() throws Exception {
        Emulator.start();
        UiHelper.world.display.setCurrent(UiHelper.world.getMainScreen());
        Emulator.waitFor(() -> Emulator.current() instanceof MainScreen);
        MainScreen main = (MainScreen) Emulator.current();
        ((TextField) main.get(0)).setString("");
        main.commandAction(enterCommand(main), main);
        Emulator.waitFor(() -> Emulator.current() instanceof DialogBox);
        assertEquals("用户名必须填写。", ((DialogBox) Emulator.current()).text);
    }

    @Test
    public void imagesSurviveAStreamThatGivesOneByteAtATime() throws Exception {
        Emulator.start();
        // Every bulk read and every skip is capped at one byte, so the reader must loop until it
        // has all it asked for. Code that trusted a single call's count would get short data or
        // skip too little.
        InputStream slow = new FilterInputStream(StartTest.class.getResourceAsStream("/roomres.png")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        // The result is checked at slot 0, which must be null, and at slots 4 and 9, which must
        // hold 100-pixel images. The array must therefore hold at least ten entries.
        Image[] images = UiHelper.readImagesSelective(slow, 2, new int[] {0});
        assertNull(images[0]);
        assertEquals(100, images[4].getWidth());
        assertEquals(100, images[9].getHeight());
    }

    static Command enterCommand(Form form) throws Exception {
        java.lang.reflect.Field field = MainScreen.class.getDeclaredField("enterCommand");
        field.setAccessible(true);
        return (Command) field.get(form);
    }
}
