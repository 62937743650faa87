package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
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

    static Command enterCommand(Form form) throws Exception {
        java.lang.reflect.Field field = MainScreen.class.getDeclaredField("enterCommand");
        field.setAccessible(true);
        return (Command) field.get(form);
    }
}
