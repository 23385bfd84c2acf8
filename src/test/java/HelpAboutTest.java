/*
 * Drives the app from the main menu into entry 3, whose text must wrap into more lines than fit
 * and scroll one line on DOWN, then back on screen 2 into entry 4, whose text 29 must carry the
 * MIDlet-Version attribute and wrap into at least three lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpScrollsItsWrappedTextAndAboutShowsTheVersion() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.select(3);
        phone.waitForScreen(4);
        assertTrue("wrapped", (Integer) phone.get("wrappedLines") > (Integer) phone.get("visibleLines"));
        phone.press(Phone.DOWN);
        assertEquals("scrolled a line", 1, phone.get("selection"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(2);

        phone.select(4);
        phone.waitForScreen(5);
        String about = phone.canvas.getText(29);
        // The bar after the version means the version must end its own segment, since wrapText
        // also breaks lines at bars.
        assertTrue(about, about.contains("Version " + phone.midlet.getAppProperty("MIDlet-Version") + "|"));
        assertTrue("wrapped", (Integer) phone.get("wrappedLines") >= 3);
    }
}
