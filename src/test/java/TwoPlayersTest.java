/*
 * Starts a two-player game and checks that screen 11 offers every piece but the first player's,
 * that the player on turn decides the first value of screen 13, that a drop hands the turn over on
 * screen 14, and that three of the player's own pieces plus a drop end on screen 17.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TwoPlayersTest {

    @Test
    public void playersTakeTurnsUntilFourInALine() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.select(1);
        phone.waitForScreen(10);
        phone.select(1);
        phone.waitForScreen(11);
        int[] pieces = phone.screens()[11];
        assertArrayEquals("all but the first player's piece", new int[] {111, 113, 114, 115, -1},
            new int[] {pieces[3], pieces[4], pieces[5], pieces[6], pieces[7]});
        phone.select(0);
        phone.waitForScreen(13);
        int player = (Integer) phone.get("currentPlayer");
        // Player 1 gives 8 and any other player 9, and the two values swap on screen 14 after the
        // drop.
        assertEquals(player == 1 ? 8 : 9, phone.screens()[13][0]);

        phone.drop();
        phone.waitForScreen(14);
        assertNotEquals(player, phone.get("currentPlayer"));
        assertEquals(player == 1 ? 9 : 8, phone.screens()[14][0]);
        phone.press(Phone.LEFT);
        phone.waitForScreen(13);

        player = (Integer) phone.get("currentPlayer");
        phone.fillColumn((Integer) phone.get("cursorX"), (Integer) phone.get("cursorY"), (byte) player);
        phone.drop();
        phone.waitForScreen(17);
        assertEquals(player == 1 ? 41 : 42, phone.screens()[17][0]);
    }
}
