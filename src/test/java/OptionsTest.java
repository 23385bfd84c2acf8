/*
 * Walks the options on screen 3: entry 0 steps the sound mode and its label, entry 1 then entry 1
 * of screen 9 switches the texts to Spanish, and entry 2 toggles texture smoothing through screen
 * 6 with either soft key. After exiting, a new phone is started with the statics reset, so the
 * settings it shows can only come from what was saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundLanguageAndTexturesChangeAndComeBackAfterARestart() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.select(2);
        phone.waitForScreen(3);
        // Indexed by sound mode: mode 0 shows 15, mode 1 shows 14, modes 2 to 4 show 47 to 49, and
        // entry 3 of screen 3 holds the label.
        int[] labels = {15, 14, 47, 48, 49};
        // Each select moves to the next mode, so from the starting mode 0 the six presses visit
        // every mode and wrap from 4 to 0.
        for (int mode : new int[] {1, 2, 3, 4, 0, 1}) {
            phone.select(0);
            assertEquals(mode, GameData.soundMode);
            assertEquals(labels[mode], phone.screens()[3][3]);
        }

        phone.select(1);
        phone.waitForScreen(9);
        phone.select(1);
        phone.waitForScreen(3);
        assertEquals("Opciones", phone.canvas.getText(2));

        boolean smoothing = GameData.textureSmoothing;
        phone.select(2);
        phone.waitForScreen(6);
        assertEquals(!smoothing, GameData.textureSmoothing);
        assertEquals(smoothing ? 44 : 43, phone.screens()[3][5]);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(3);
        // Coming back from screen 6 keeps the cursor on the smoothing entry.
        assertEquals(2, phone.get("selection"));
        assertEquals("kept", !smoothing, GameData.textureSmoothing);
        phone.select(2);
        phone.waitForScreen(6);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(3);
        assertEquals("undone", !smoothing, GameData.textureSmoothing);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(2);
        phone.exit();
        // a new start of the phone has the settings only from its record store
        GameData.language = -1;
        GameData.soundMode = 0;
        GameData.textureSmoothing = smoothing;
        phone = new Phone();
        phone.waitForScreen(0);
        phone.press(Phone.FIRE);
        phone.waitForScreen(1);
        phone.press(Phone.FIRE);
        phone.waitForScreen(2);
        // 1 is the mode the loop above ended on.
        assertEquals(1, GameData.soundMode);
        assertEquals(!smoothing, GameData.textureSmoothing);
        assertEquals(smoothing ? 44 : 43, phone.screens()[3][5]);
        assertEquals("Opciones", phone.canvas.getText(2));
    }
}
