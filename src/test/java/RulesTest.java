/*
 * Tests the board rules and the text wrapping by calling the canvas methods straight from the test
 * thread, with one game started once for the whole class. Each board test begins with clear(),
 * since the tests share the one canvas and its cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules, on the canvas of a one-player game at the highest difficulty, waiting for player 1.
public class RulesTest {

    static CubeGameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.select(0);
        phone.waitForScreen(12);
        phone.select(3);
        phone.waitForScreen(10);
        phone.select(0);
        phone.waitForScreen(13);
        canvas = phone.canvas;
    }

    static void clear() {
        // Empties every cell, splitting i into x, y and z as i % 4, i / 4 % 4 and i / 16.
        for (int i = 0; i < 64; i++) {
            canvas.clearCell(i % 4, i / 4 % 4, i / 16);
        }
    }

    /**
     * line holds a start cell and a step per axis, and cell i is start plus step times i; {0, 3,
     * 2, 1, -1, 0} gives (0,3,2), (1,2,2), (2,1,2), (3,0,2).
     */
    static void line(int[] line, byte player) {
        for (int i = 0; i < 4; i++) {
            canvas.setCell(line[0] + line[3] * i, line[1] + line[4] * i, line[2] + line[5] * i, player);
        }
    }

    @Test
    public void linesOfFour() {
        // Indexed by player, 0 to 2, then by a count, 0 to 4; only entry 4 of players 1 and 2 is
        // checked.
        int[][] counts = new int[3][5];
        // x, y, z of the first cell, then the direction: a row, a column, an upright,
        // a diagonal of a level, a diagonal through the cube
        int[][] lines = {{0, 2, 1, 1, 0, 0}, {3, 0, 2, 0, 1, 0}, {1, 1, 0, 0, 0, 1}, {0, 3, 2, 1, -1, 0}, {3, 0, 0, -1, 1, 1}};
        for (int[] line : lines) {
            clear();
            line(line, (byte) 2);
            canvas.scanBoard(counts, false);
            assertEquals(1, counts[2][4]);
            canvas.setCell(line[0] + line[3] * 3, line[1] + line[4] * 3, line[2] + line[5] * 3, (byte) 1);
            canvas.scanBoard(counts, false);
            assertEquals("three and another's piece", 0, counts[2][4] + counts[1][4]);
        }
    }

    @Test
    public void piecesDropToTheLowestFreeCell() {
        clear();
        for (int z = 0; z < 4; z++) {
            // z -1 drops into the lowest free cell, so the four calls fill z 0 to 3 with players
            // 1, 2, 1, 2.
            assertTrue(canvas.setCell(2, 1, -1, (byte) (1 + z % 2)));
            assertEquals(1 + z % 2, canvas.getCell(2, 1, z));
        }
        // On a full column setCell reports false; clearCell with z -1 takes the top piece, here
        // player 2's at z 3, leaving player 1's at z 2.
        assertFalse("full", canvas.setCell(2, 1, -1, (byte) 1));
        assertTrue(canvas.clearCell(2, 1, -1));
        assertEquals("the top piece taken", 0, canvas.getCell(2, 1, 3));
        assertEquals(1, canvas.getCell(2, 1, 2));
    }

    @Test
    public void computerTakesAWinElseBlocks() {
        clear();
        // Player 2's row along x at y 1, z 0 with its last cell cleared leaves one free cell,
        // which the computer must fill; the test accepts any odd value there.
        line(new int[] {0, 1, 0, 1, 0, 0}, (byte) 2);
        canvas.clearCell(3, 1, 0);
        canvas.computerMove();
        assertTrue("blocked", canvas.getCell(3, 1, 0) % 2 == 1);

        clear();
        // Player 1's upright at x 2, y 3 with its top cleared leaves z 3 free, the only cell that
        // completes it.
        line(new int[] {2, 3, 0, 0, 0, 1}, (byte) 1);
        canvas.clearCell(2, 3, 3);
        canvas.computerMove();
        assertTrue("won", canvas.getCell(2, 3, 3) % 2 == 1);
    }

    @Test
    public void wrapsAtSpacesAndBars() {
        String text = "a few short words that run on past the width|next";
        int width = canvas.measureWidth("a few short words", -1, -1);
        int lines = canvas.wrapText(text, width);
        assertTrue(lines >= 3);
        for (int i = 0; i < lines; i++) {
            // lineBreaks holds a start and an end index into text for each line, the pair for line
            // i at 2i and 2i + 1.
            int start = canvas.lineBreaks[2 * i], end = canvas.lineBreaks[2 * i + 1];
            assertTrue(text.substring(start, end), canvas.measureWidth(text, start, end) <= width);
            assertTrue("at a space", start == 0 || text.charAt(start - 1) == ' ' || text.charAt(start - 1) == '|');
        }
        // The bar forces a break, so the last line is exactly the word after it.
        assertEquals("next", text.substring(canvas.lineBreaks[2 * lines - 2], canvas.lineBreaks[2 * lines - 1]));
    }

    @Test
    public void wrapsWordsWiderThanTheLineAndAccentedLetters() {
        int width = canvas.measureWidth("a few short", -1, -1);
        // The first text holds a word wider than the line, which must be split; the second holds
        // accented letters, an inverted question mark and a right quote.
        for (String text : new String[] {"a supercalifragilisticexpialidocious word", "Versión: música, línea, ¿sí? Don\u2019t"}) {
            int lines = canvas.wrapText(text, width);
            int end = 0;
            for (int i = 0; i < lines; i++) {
                int start = canvas.lineBreaks[2 * i];
                // Lines must tile the text: each starts where the last ended, or one past a single
                // space that was dropped.
                assertTrue("each line goes on from the last", start == end || start == end + 1 && text.charAt(end) == ' ');
                end = canvas.lineBreaks[2 * i + 1];
                assertTrue("line " + i + " of " + text, end > start && canvas.measureWidth(text, start, end) <= width);
            }
            // The last line ending at the text's end shows that no character was lost.
            assertEquals(text.length(), end);
        }
    }
}
