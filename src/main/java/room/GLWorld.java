/*
 * Sets up the shared game objects once, on the first startApp. The MIDlet and a new GameState are
 * published through UiHelper's static fields before the dialog, room canvas and main screen are
 * built, because those use UiHelper.world; later resumes only show the main screen again. pauseApp
 * marks the main screen paused, destroyApp closes the room canvas's connection, and exit runs
 * destroyApp before notifyDestroyed.
 */
package room;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.DialogBox;
import unnamed.GameState;
import unnamed.RoomCanvas;
import unnamed.UiHelper;

/**
 * 程序入口：建立游戏状态、对话框、图片和房间，显示主屏幕。
 * 游戏服务器的地址是应用属性Game-Server。
 */
public final class GLWorld extends MIDlet {
    public Display display;
    /** 主屏幕。 */
    public MainScreen mainScreen;
    /** 游戏房间。 */
    public RoomCanvas canvas;
    public GameState session;
    /** 已进入房间服务器。 */
    public boolean connected;
    /** 服务器已经接受过登录。 */
    public boolean serverAvailable;

    protected void startApp() {
        // display doubles as the done-once marker: startApp also runs after every resume, and the
        // objects must not be rebuilt then.
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            UiHelper.world = this;
            UiHelper.session = this.session = new GameState();
            try {
                UiHelper.splashImage = Image.createImage("/splash.png");
                UiHelper.checkedIcon = Image.createImage("/checked.png");
                UiHelper.uncheckedIcon = Image.createImage("/unchecked.png");
                UiHelper.headerIcon = Image.createImage("/header.png");
                DialogBox.buttonImage = Image.createImage("/buttons.png");
            } catch (IOException ex) {
                // A missing or unreadable image aborts startup with an unchecked exception.
                throw new RuntimeException(ex.toString());
            }
            UiHelper.dialog = new DialogBox();
            this.canvas = new RoomCanvas(this);
            this.mainScreen = new MainScreen(this);
        }
        this.display.setCurrent(getMainScreen());
    }

    protected void pauseApp() {
        this.mainScreen.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.disconnect();
    }

    public Displayable getMainScreen() {
        return this.mainScreen;
    }

    /** 离开房间，回到主屏幕。 */
    public void showLobby() {
        this.mainScreen.resume();
    }

    public void exit() {
        // notifyDestroyed does not call destroyApp itself, so the connection is closed here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
