/*
 * Starts the phone from scratch and checks the first-start path: screens 0, 1 and 3 in order,
 * language 0, "Continue" on screen 3, then the right soft key to screen 2 with "One player".
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsSplashLogoThenOptionsWithContinue() throws Exception {
        Phone phone = new Phone();
        phone.waitForScreen(0);
        phone.waitForScreen(1);
        phone.waitForScreen(3);
        assertEquals(0, GameData.language);
        assertEquals("Continue", phone.canvas.getText(((int[][]) phone.get("screens"))[3][2]));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(2);
        assertEquals("One player", phone.canvas.getText(0));
    }
}
