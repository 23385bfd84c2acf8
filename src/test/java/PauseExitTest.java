/*
 * Pauses the MIDlet through MicroEmulator's bridge and checks that any key resumes it on screen 2.
 * Then it starts a game through entries 1 and 0, opens screen 8 with the right soft key, toggles
 * smoothing from its entry 4 and comes back with the cursor kept, resumes play, and quits from
 * screen 8 through screen 2 until the bridge holds no context for the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseExitTest {

    @Test
    public void pausesResumesAndQuits() throws Exception {
        Phone phone = Phone.atMainMenu();
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertTrue((Boolean) phone.get("paused"));
        // The key is sent straight to the canvas, since Phone.press would wait for the main loop
        // to take it.
        phone.canvas.keyPressed(Phone.UP);
        phone.canvas.keyReleased(Phone.UP);
        assertFalse("any key resumes", (Boolean) phone.get("paused"));
        assertEquals(2, phone.get("screen"));

        phone.select(1);
        phone.waitForScreen(10);
        phone.select(0);
        phone.waitForScreen(11);
        phone.select(0);
        phone.waitForScreen(13);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(8);
        boolean smoothing = GameData.textureSmoothing;
        phone.select(4);
        phone.waitForScreen(6);
        phone.press(Phone.FIRE);
        phone.waitForScreen(8);
        assertEquals(4, phone.get("selection"));
        assertEquals(!smoothing, GameData.textureSmoothing);
        phone.select(0);
        phone.waitForScreen(13);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(8);
        phone.select(1);
        phone.waitForScreen(2);
        phone.exit();
        assertNull("destroyed", MIDletBridge.getMIDletContext(phone.midlet));
    }
}
