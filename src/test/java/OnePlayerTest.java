/*
 * Plays a one-player game at entry 3 of screen 12 from the piece choice to the exit. It checks
 * that a FIRE, RIGHT, FIRE drop adds one piece and the computer's reply adds another. Then it
 * forces a four for each side by writing cells straight into the canvas, checking the value on
 * screen 17 and the line mark, then a new round after the left soft key and the menus after the
 * right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnePlayerTest {

    @Test
    public void playsRoundsAgainstTheComputer() throws Exception {
        Phone phone = Phone.atMainMenu();
        CubeGameCanvas canvas = phone.canvas;
        phone.select(0);
        phone.waitForScreen(12);
        phone.select(3); // expert: the computer makes no random move
        phone.waitForScreen(10);
        int[] pieces = phone.screens()[10];
        assertEquals(-1, pieces[7]);
        for (int i = 3; i < 7; i++) {
            assertNotEquals("the computer's piece is not offered", 111 + 3, pieces[i]);
        }
        phone.select(0);
        phone.waitForScreen(13);
        // Counting first means the checks below hold whatever the board held when play began.
        int placed = pieces(canvas);

        phone.press(Phone.FIRE);
        // The first FIRE starts placing; RIGHT must change the cursor on at least one axis, and
        // that moved column is reused for the forced win below.
        int x = (Integer) phone.get("cursorX"), y = (Integer) phone.get("cursorY");
        phone.press(Phone.RIGHT);
        assertTrue("the cursor moved", x != (Integer) phone.get("cursorX") || y != (Integer) phone.get("cursorY"));
        x = (Integer) phone.get("cursorX");
        y = (Integer) phone.get("cursorY");
        phone.press(Phone.FIRE);
        assertEquals("the piece dropped", placed + 1, pieces(canvas));
        // Between the player's drop and the computer's reply the game shows screen 15, then comes
        // back to screen 13.
        phone.waitForScreen(15);
        phone.waitForScreen(13);
        assertEquals("the computer answered", placed + 2, pieces(canvas));

        // three of the player's pieces in the cursor's column: the drop makes four
        phone.fillColumn(x, y, (byte) 1);
        phone.drop();
        phone.waitForScreen(17);
        assertEquals(38, phone.screens()[17][0]);
        // fillColumn filled z 0 to 2 and the drop landed at z 3, so both ends of the upright must
        // carry the mark 3.
        assertEquals("the line marked", 3, canvas.getCell(x, y, 0));
        assertEquals(3, canvas.getCell(x, y, 3));
        phone.press(Phone.FIRE);
        phone.waitForScreen(16);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(13);
        assertTrue("a new round", pieces(canvas) <= 1);

        // three of the computer's pieces in another column: the computer makes four
        x = (Integer) phone.get("cursorX");
        y = (Integer) phone.get("cursorY");
        // 3 - x, 3 - y mirrors the cursor's column through the board's centre, which on a 4 by 4
        // grid can never be the same column: x 1, y 2 gives 2, 1.
        phone.fillColumn(3 - x, 3 - y, (byte) 2);
        phone.drop();
        phone.waitForScreen(17);
        assertEquals(40, phone.screens()[17][0]);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(1);
        phone.waitForScreen(2);
    }

    /**
     * Splits i from 0 to 63 into x i % 4, y i / 4 % 4 and z i / 16; i 37 gives x 1, y 1, z 2.
     */
    static int pieces(CubeGameCanvas canvas) {
        int count = 0;
        for (int i = 0; i < 64; i++) {
            count += canvas.getCell(i % 4, i / 4 % 4, i / 16) != 0 ? 1 : 0;
        }
        return count;
    }
}
