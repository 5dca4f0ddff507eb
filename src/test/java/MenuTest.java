/*
 * Walks the main menu of one in-memory MIDlet in name order, each test starting and ending at
 * state 0. The tests cover the defaults after a start, cursor wrap and each row's screen,
 * scrolling in help and about, the high score list, the options with a table reset, the exit
 * answered no, and the new game screens. The last of these tries a locked level row and then
 * starts a hard-mode game.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The start and the menus, each test from the main menu back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * A single MIDlet serves all tests, so each one must leave the menu at row 0.
     */
    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    @Test
    public void a_startReachesTheMenuWithDefaults() {
        // A fresh store gives level option 1, skill 1, stage 0, best level 0 and the default
        // table, with six lit text bands.
        assertEquals(0, SerenityApp.gameState);
        assertEquals(1, SerenityApp.currentLevel);
        assertEquals(1, SerenityApp.difficulty);
        assertEquals(0, SerenityApp.stage);
        assertEquals(0, SerenityApp.bestLevel);
        assertArrayEquals(new int[] {45100, 21000, 15000, 5000, 800}, SerenityApp.highScoreValues);
        assertEquals("PLAY", SerenityApp.canvas.getText(0));
        assertEquals(6, Phone.litRows());
    }

    @Test
    public void b_cursorWrapsAndEveryRowOpens() {
        // UP from row 0 wraps to row 5, and DOWN wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, SerenityApp.cameraX);
        Phone.press(Phone.DOWN);
        assertEquals(0, SerenityApp.cameraX);
        // n DOWN presses reach row n, which opens state n + 1.
        for (int row = 0; row < 6; row++) {
            for (int i = 0; i < row; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE, row + 1);
            // each screen goes back to the menu from its last row, or with fire
            if (row == 0) {
                Phone.press(Phone.UP);
            } else if (row == 3) {
                Phone.press(Phone.UP);
            } else if (row == 5) {
                // The exit question opens with its cursor at 2, where FIRE answers no.
                assertEquals(2, SerenityApp.cameraX);
            }
            Phone.press(Phone.FIRE, 0);
            // Each return to the menu puts its cursor back at row 0.
            assertEquals(0, SerenityApp.cameraX);
        }
    }

    @Test
    public void c_helpAndAboutScroll() {
        // Rows 1 and 4 are the scrolled text screens: a second scroll down gives the same offset,
        // so the scroll stops at a bottom, and scrolling up returns to 0.
        for (int row : new int[] {1, 4}) {
            for (int i = 0; i < row; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE, row + 1);
            assertTrue(Phone.litRows() >= 5);
            int bottom = Phone.scroll(Phone.DOWN);
            assertTrue(bottom > 0);
            assertEquals(bottom, Phone.scroll(Phone.DOWN));
            assertEquals(0, Phone.scroll(Phone.UP));
            Phone.press(Phone.FIRE, 0);
        }
    }

    @Test
    public void d_highScoresListFiveEntries() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 3);
        // Viewing the table leaves currentSlot at -1, so no entry is open for editing.
        assertEquals(-1, SerenityApp.currentSlot);
        // the title, a blank line and the five entries
        assertEquals(6, Phone.litRows());
        Phone.press(Phone.FIRE, 0);
    }

    @Test
    public void e_optionsChangeAndResetRestoresTheTable() {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 4);
        // FIRE on the first row toggles currentLevel from 1 to 0 and back.
        Phone.press(Phone.FIRE);
        assertEquals(0, SerenityApp.currentLevel);
        Phone.press(Phone.FIRE);
        assertEquals(1, SerenityApp.currentLevel);
        Phone.press(Phone.DOWN);
        // Each FIRE on the skill row steps difficulty 1 → 2 → 0 → 1; stage is 1 for difficulties 2
        // and 0 and goes back to 0 at 1.
        int[] difficulties = {2, 0, 1};
        int[] stages = {1, 1, 0};
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
            assertEquals(difficulties[i], SerenityApp.difficulty);
            assertEquals(stages[i], SerenityApp.stage);
        }
        // Declining the reset question (state 7) with FIRE returns to options with the changed
        // table kept; UP then FIRE accepts and shows the restored table in state 3.
        SerenityApp.highScoreValues[0] = 1;
        SerenityApp.highScoreNames[0] = "ZZZZ";
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 7);
        Phone.press(Phone.FIRE, 4);
        assertEquals("ZZZZ", SerenityApp.highScoreNames[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 7);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 3);
        assertEquals("ALFA", SerenityApp.highScoreNames[0]);
        assertEquals(45100, SerenityApp.highScoreValues[0]);
        Phone.press(Phone.FIRE, 0);
    }

    @Test
    public void f_exitNoReturnsToTheMenu() {
        // UP wraps to the exit row, and FIRE on the question's starting answer returns to the
        // menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.FIRE, 0);
    }

    @Test
    public void g_newGamePicksModeSkillAndAnOpenLevel() {
        // DOWN on the mode screen picks hard mode, and FIRE on the first skill row sets the
        // private easyMode.
        Phone.press(Phone.FIRE, 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 10);
        assertTrue(SerenityApp.hardMode);
        Phone.press(Phone.FIRE, 11);
        assertEquals(Boolean.TRUE, Phone.get("easyMode"));
        // a row past the best level reached stays locked
        Phone.press(Phone.DOWN);
        // The pause gives the game loop time to act on FIRE before the check that state 11 is
        // still shown.
        Phone.press(Phone.FIRE);
        Phone.pause(200);
        assertEquals(11, SerenityApp.gameState);
        // UP returns to row 0, which opens the intro of level index 0 in hard mode.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 36);
        assertEquals(0, SerenityApp.levelIndex);
        assertTrue(SerenityApp.hardMode);
        Phone.play();
        Phone.quit();
    }
}
