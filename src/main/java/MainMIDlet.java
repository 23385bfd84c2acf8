/*
 * Starts the game: reads the version and default language into shared GameData statics, loads
 * saved data, then shows the canvas and runs it on its own thread. Pausing forwards to the canvas;
 * destroying clears the display and saves data first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {

    private CubeGameCanvas canvas;
    private Thread thread;

    public MainMIDlet() {
        try {
            GameData.version = getAppProperty("MIDlet-Version");
            // A missing or non-numeric default-lang property throws here and is ignored, leaving
            // defaultLanguage unchanged; a negative value is clamped to 0.
            GameData.defaultLanguage = Integer.parseInt(getAppProperty("default-lang"));
            if (GameData.defaultLanguage < 0) {
                GameData.defaultLanguage = 0;
            }
        } catch (Exception e) {
        }
        GameData.loadOrSave(false);
        canvas = new CubeGameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        thread = new Thread(canvas);
        thread.start();
    }

    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        canvas.pauseGame();
    }

    public final void destroyApp(boolean flag) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        GameData.loadOrSave(true);
        notifyDestroyed();
    }

    final void exit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
        }
    }
}
