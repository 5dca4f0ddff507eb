/*
 * Calls the game's rule methods directly on the one running MIDlet, through reflection for private
 * ones, and checks their results on hand-made state. The tests cover high score insertion, the
 * end-of-level score in its branches, a save and load, the text table and text wrapping, which
 * effects get a frame, freeing effect slots, and the time and heading of each driving level. Tests
 * that change shared statics restore them at the end, since the other tests read the same MIDlet.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, called on the running MIDlet. */
public class RulesTest {

    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    /**
     * Sets a known table and currentSlot -1 before each checkHighScore call.
     */
    private static void table() {
        SerenityApp.highScoreValues = new int[] {900, 700, 500, 300, 100};
        SerenityApp.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        SerenityApp.currentSlot = -1;
    }

    @Test
    public void highScoreSlotsShiftAndTiesStayBelow() {
        table();
        SerenityApp.score = 600;
        // 600 goes below 700 at slot 2: the entries from slot 2 shift down one and the last drops,
        // while slot 2 keeps the old value and name until name entry writes it.
        assertEquals((byte) 1, Phone.call("checkHighScore"));
        assertEquals(2, SerenityApp.currentSlot);
        assertArrayEquals(new int[] {900, 700, 500, 500, 300}, SerenityApp.highScoreValues);
        assertArrayEquals(new String[] {"A", "B", "C", "C", "D"}, SerenityApp.highScoreNames);
        table();
        // A score equal to 500 goes below it, at slot 3.
        SerenityApp.score = 500;
        assertEquals((byte) 1, Phone.call("checkHighScore"));
        assertEquals(3, SerenityApp.currentSlot);
        // 0, a tie with the last entry 100, and 50 all return 0 and leave currentSlot at -1.
        for (int score : new int[] {0, 100, 50}) {
            table();
            SerenityApp.score = score;
            assertEquals((byte) 0, Phone.call("checkHighScore"));
            assertEquals(-1, SerenityApp.currentSlot);
        }
        SerenityApp.initHighScores();
    }

    /**
     * Sets each input computeScore reads: 45 s left, 2 in slot 5, inventory entries 4 and 5 held,
     * 3 coins, bonusA 2, bonusC 1, plus the given damage and action count.
     */
    private static void run(boolean hard, int damage, int actions) {
        SerenityApp app = Phone.app();
        SerenityApp.hardMode = hard;
        SerenityApp.score = 0;
        SerenityApp.score2 = 100;
        SerenityApp.deadline = 45;
        SerenityApp.actors[0][5] = 2;
        app.inventory = new int[9];
        app.inventory[4] = 1;
        app.inventory[5] = 1;
        SerenityApp.coinCount = 3;
        SerenityApp.coins = 0;
        SerenityApp.damageTaken = damage;
        SerenityApp.bonusA = 2;
        SerenityApp.actionCount = actions;
        SerenityApp.bonusC = 1;
    }

    @Test
    public void computeScoreBranches() {
        run(false, 0, 4);
        Phone.call("computeScore", true);
        // 45 × 10 = 450 and 2 × 1000 = 2000, as in DrivingTest's bound, plus score2's 100 and
        // further amounts of 1000 and 300; coins gains 1000.
        assertEquals(450 + 2000 + 1000 + 100 + 300, SerenityApp.score);
        assertEquals(1000, SerenityApp.coins);

        run(false, 0, 4);
        Phone.call("computeScore", false);
        // With false, only 100 + 300 are added and deadline is cleared to 0.
        assertEquals(100 + 300, SerenityApp.score);
        assertEquals(0, SerenityApp.deadline);

        run(true, 40, 4);
        Phone.call("computeScore", true);
        assertEquals(3000, SerenityApp.score2);
        // Hard mode with damage 40 sets score2 to 3000; the total is 450 + 2000 + 1000 + 3000 +
        // 300 + 200 − 200 − 150 = 6600.
        assertEquals(450 + 2000 + 1000 + 3000 + 300 + 200 - 200 - 150, SerenityApp.score);

        // Damage 200 with 100 actions leaves both score2 and score at 0.
        run(true, 200, 100);
        Phone.call("computeScore", true);
        assertEquals(0, SerenityApp.score2);
        assertEquals(0, SerenityApp.score);
        SerenityApp.hardMode = false;
    }

    @Test
    public void persistDataRoundTrip() {
        SerenityApp.currentLevel = 0;
        SerenityApp.bestLevel = 4;
        SerenityApp.difficulty = 2;
        SerenityApp.highScoreNames = new String[] {"V", "W", "X", "Y", "Z"};
        SerenityApp.highScoreValues = new int[] {5, 4, 3, 2, 1};
        // persistData 0 saves and 1 loads: the values changed between the two calls must come back
        // as saved.
        Phone.call("persistData", 0);
        SerenityApp.currentLevel = 1;
        SerenityApp.bestLevel = 0;
        SerenityApp.difficulty = 1;
        SerenityApp.initHighScores();
        Phone.call("persistData", 1);
        assertEquals(0, SerenityApp.currentLevel);
        assertEquals(4, SerenityApp.bestLevel);
        assertEquals(2, SerenityApp.difficulty);
        assertArrayEquals(new String[] {"V", "W", "X", "Y", "Z"}, SerenityApp.highScoreNames);
        assertArrayEquals(new int[] {5, 4, 3, 2, 1}, SerenityApp.highScoreValues);
        SerenityApp.currentLevel = 1;
        SerenityApp.bestLevel = 0;
        SerenityApp.difficulty = 1;
        SerenityApp.initHighScores();
    }

    @Test
    public void everyTextEntryReadsAndDraws() {
        // Entries 0 to 119 are read; after upper-casing, each character must be from 32 to 96 or
        // be '~' or '|'.
        assertEquals("PLAY", SerenityApp.canvas.getText(0));
        assertEquals("OFF", SerenityApp.canvas.getText(106));
        assertEquals("ON", SerenityApp.canvas.getText(107));
        assertEquals("BUY IT?", SerenityApp.canvas.getText(119));
        for (int i = 0; i < 120; i++) {
            for (char c : SerenityApp.canvas.getText(i).toCharArray()) {
                char upper = Character.toUpperCase(c);
                assertTrue("entry " + i + " has " + c, upper >= 32 && upper <= 96 || "~|".indexOf(c) >= 0);
            }
        }
    }

    /**
     * Sets scrollOffset, draws the text at the given width and line count, and returns the offset
     * after the draw has clamped it.
     */
    private static int scrolledTo(String text, int width, int lines, int offset) {
        MenuCanvas canvas = SerenityApp.canvas;
        canvas.scrollOffset = offset;
        canvas.drawWrappedText(Image.createImage(128, 128).getGraphics(), text, width, lines, 0, false);
        return canvas.scrollOffset;
    }

    @Test
    public void wrappedTextBreaksLinesAndBoundsTheScroll() {
        // ten lines, four shown: the scroll stops at line 6
        assertEquals(6, scrolledTo("A^B^C^D^E^F^G^H^I^J", 128, 5, 100));
        // A negative offset clamps to 0, and text that fits stays at 0.
        assertEquals(0, scrolledTo("A^B^C^D^E^F^G^H^I^J", 128, 5, -3));
        assertEquals(0, scrolledTo("A B C", 128, 5, 4));
        // '^^' leaves an empty line, and a word that does not fit starts a line
        assertEquals(1, scrolledTo("A^^B", 128, 3, 9));
        // With 3 lines two show, so the bound is the line count minus 2: at width 40 each word
        // takes a line, 3 − 2 = 1, while at 80 the text fits and stays at 0.
        assertEquals(1, scrolledTo("AAAA BBBB CCCC", 40, 3, 9));
        assertEquals(0, scrolledTo("AAAA BBBB CCCC", 80, 3, 9));
    }

    @Test
    public void onlyEnemyShotsDamageHelpers() {
        // After a reset, entry 5 gets kind 4 and entry 6 kind 1: only kind 4 yields frame 2, while
        // kind 1 and an empty entry give -1.
        Phone.call("resetEffectQueue");
        SerenityApp.effects2[5][0] = 4;
        SerenityApp.effects2[6][0] = 1;
        assertEquals((byte) 2, SerenityApp.effectFrame(5));
        assertEquals((byte) -1, SerenityApp.effectFrame(6));
        assertEquals((byte) -1, SerenityApp.effectFrame(7));
    }

    /** One tick of the effects among the given objects; returns the sprites it queued. */
    private static int tick(int[][] objects) {
        // Installs the objects, empties the renderer's queues and runs updateEffects once;
        // spriteCount / 4 is the number of sprites.
        SerenityApp.objects = objects;
        SerenityApp.renderer.resetQueues();
        Phone.call("updateEffects");
        return SerenityApp.renderer.spriteCount / 4;
    }

    private static int liveEffects() {
        int live = 0;
        for (int[] effect : SerenityApp.effects2) {
            live += effect[0] != 0 ? 1 : 0;
        }
        return live;
    }

    @Test
    public void spentBombsAndShotsThatLeaveTheScreenFreeTheirSlots() {
        // Loads level 0 and clears isRunning before the effects are stepped by hand.
        SerenityApp.levelIndex = 0;
        Phone.call("loadLevel");
        SerenityApp.isRunning = false;
        int left = SerenityApp.renderer.cameraX, top = SerenityApp.renderer.cameraY;
        // a bomb that hits an ordinary enemy is spent on it: its last frame, and no blast
        int[] enemy = new int[14];
        enemy[0] = 1;
        enemy[1] = left + 64;
        enemy[2] = top + 50;
        enemy[10] = -4;
        // A bomb queued 2 px below the enemy at (64, 50) from the camera: one tick queues a single
        // sprite and frees its entry.
        SerenityApp.queueEffect(2, 0, left + 64, top + 52, 0, -6, 39, 39, -1);
        assertEquals(1, tick(new int[][] {enemy}));
        assertEquals(0, liveEffects());
        // a shot aimed at a hero level with it flies sideways off the screen and is freed
        SerenityApp.actors[0][0] = left + 100;
        SerenityApp.actors[0][1] = top + 60;
        SerenityApp.actors[0][2] = 0;
        SerenityApp.actors[0][3] = 0;
        // The shot starts 80 px left of the hero at the same height, and within 60 ticks its entry
        // is free.
        SerenityApp.queueEffect(5, 23, left + 20, top + 60, 9, -18, 0, 0, -2);
        for (int i = 0; i < 60; i++) {
            tick(new int[0][14]);
        }
        assertEquals(0, liveEffects());
    }

    @Test
    public void levelTimeAndStartHeadingOfTheDrivingLevels() {
        // The driving levels are the odd indexes 1 to 11; levelTime returns a short and
        // startHeading a byte, hence the casts.
        int[] times = {60, 90, 120, 120, 180, 180};
        int[] headings = {0, 0, 0, 2, 2, 14};
        for (int i = 0; i < 6; i++) {
            assertEquals((short) times[i], Phone.call("levelTime", 2 * i + 1));
            assertEquals((byte) headings[i], Phone.call("startHeading", 2 * i + 1));
        }
    }
}
