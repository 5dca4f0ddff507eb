/*
 * Checks a save and reload with a file record store under a fresh user.home. It changes two
 * options, earns a score that lands in the table's second slot, and edits the name there. It then
 * answers yes to the exit question so the game saves and its thread ends. A second start must read
 * the name, the score and the options back.
 */
import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

/** Settings and a new high score survive an exit and a restart, with the record store in files. */
public class HighScoreTest {

    /**
     * Deletes depth first, since File.delete removes only empty directories; listFiles returns
     * null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void nameEntryAndSettingsSurviveARestart() {
        // Emptying the directory first means no record from an earlier run gets loaded.
        File home = new File("target/rms-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start("file");

        // Row 3 opens the options, state 4: FIRE sets currentLevel to 0, DOWN and FIRE set
        // difficulty 2 and stage 1, and FIRE on the last row returns to the menu.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 0);

        Phone.newGame(false, false, 0);
        Phone.play();
        // A score2 of 30000 sits between the default 45100 and 21000, so the new entry takes slot
        // 1 and BRAV moves down to slot 2.
        SerenityApp.score2 = 30000;
        Phone.loseAllLives();
        Phone.await("continue question", () -> SerenityApp.gameState == 37);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 40);
        // Game over leads to name entry, state 3, where the new slot starts with the name NAME.
        Phone.press(Phone.FIRE, 3);
        assertEquals(1, SerenityApp.currentSlot);
        assertEquals("NAME", SerenityApp.highScoreNames[1]);
        assertEquals("ALFA", SerenityApp.highScoreNames[0]);
        assertEquals("BRAV", SerenityApp.highScoreNames[2]);
        int score = SerenityApp.highScoreValues[1];
        assertTrue(score >= 30000);

        // UP steps a letter back and DOWN forward: N goes to M, N, then O.
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("OAME", SerenityApp.highScoreNames[1]);
        // On the second letter UP wraps A back to Z, and LEFT twice from letter 1 wraps the cursor
        // to 3 of the four letters.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        assertEquals("OZME", SerenityApp.highScoreNames[1]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(3, SerenityApp.cameraX);
        // FIRE ends the entry and sets currentSlot to -1; the next FIRE leaves the table for the
        // menu.
        Phone.press(Phone.FIRE);
        assertEquals(-1, SerenityApp.currentSlot);
        Phone.press(Phone.FIRE, 0);

        // exit: yes saves and ends the MIDlet
        Thread thread = (Thread) Phone.get("gameThread");
        // UP wraps to the exit row; on the exit question UP then FIRE gives yes, while FIRE alone
        // returns to the menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("the game thread to end", () -> !thread.isAlive());

        // Clearing canvas makes start wait for the new MIDlet's canvas rather than the old one.
        SerenityApp.canvas = null;
        Phone.start("file");
        assertEquals("OZME", SerenityApp.highScoreNames[1]);
        assertEquals(score, SerenityApp.highScoreValues[1]);
        assertEquals(0, SerenityApp.currentLevel);
        assertEquals(2, SerenityApp.difficulty);
        assertEquals(1, SerenityApp.stage);
    }
}
