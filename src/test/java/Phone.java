import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's Headless host, with the game loaded from the test classpath
// and the app attributes of the jar's manifest, and drives its canvas as the phone does.
class Phone {

    /**
     * These are the MIDP number-key codes: 5 fires, 2 and 8 move up and down, 4 and 6 move left
     * and right. The soft keys are negative.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    MIDlet midlet;
    CubeGameCanvas canvas;

    // each test JVM keeps its record stores in a folder of its own
    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    Phone() throws Exception {
        // --usesystemclassloader takes the game from the test classpath. --rms file keeps record
        // stores in files, so a new Phone reads what an earlier one saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
            "--propertiesjad", "src/main/jad/MANIFEST.MF", "MainMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas may not be current yet when main returns.
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof CubeGameCanvas);
        canvas = (CubeGameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    // a first start, taken through the options' "continue" to the main menu
    static Phone atMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.waitForScreen(0);
        phone.press(FIRE);
        phone.waitForScreen(1);
        phone.press(FIRE);
        phone.waitForScreen(3);
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(2);
        return phone;
    }

    // the main menu's exit question, answered yes
    void exit() throws Exception {
        press(RIGHT_SOFT);
        waitForScreen(7);
        select(0);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    // on the player's turn, viewing: fire starts placing, fire drops the piece into the cursor's column
    void drop() throws Exception {
        press(FIRE);
        press(FIRE);
    }

    // the column emptied, then three pieces of the player put in it
    void fillColumn(int x, int y, byte player) {
        for (int z = 0; z < 4; z++) {
            canvas.clearCell(x, y, z);
        }
        for (int z = 0; z < 3; z++) {
            canvas.setCell(x, y, z, player);
        }
    }

    int[][] screens() throws Exception {
        return (int[][]) get("screens");
    }

    // a key goes in when the screen has stopped sliding, and comes out once the main loop took it
    void press(final int keyCode) throws Exception {
        waitFor("the screen to settle", () -> (Integer) get("slideOffset") <= 0);
        canvas.keyPressed(keyCode);
        waitFor("the key to be taken", () -> (Integer) get("key") == 0);
        canvas.keyReleased(keyCode);
    }

    /**
     * Steps the selection one entry at a time, so the entry must exist on the screen; then FIRE
     * chooses it.
     */
    void select(int entry) throws Exception {
        while ((Integer) get("selection") < entry) {
            press(DOWN);
        }
        while ((Integer) get("selection") > entry) {
            press(UP);
        }
        press(FIRE);
    }

    void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, () -> (Integer) get("screen") == screen);
    }

    /**
     * Polls every 20 ms and fails the test after 15 seconds, naming what it waited for.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    Object get(String name) throws Exception {
        Field field = CubeGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(canvas);
        // Byte fields come back as Integer, so callers cast every number to Integer.
        return value instanceof Byte ? Integer.valueOf((Byte) value) : value;
    }

}
