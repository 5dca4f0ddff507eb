/*
 * Runs one game session through tests that run in name order, each starting where the previous one
 * left the MIDlet. The tests cover a death on the first bonus level and the continue, steering and
 * wall damage on the following driving level, a crash and a timeout there, the score screen at its
 * exit, a hard-mode run whose score screen leads straight to the next intro, and giving up. The
 * private helpers go from the main menu to the bonus level, from there to the driving level, and
 * hold UP until the score screen opens.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Death and continue, the driving level after the first bonus level, and the score screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest {

    /**
     * One MIDlet with an in-memory record store serves every test, so the fixed order matters:
     * each test relies on the screen and statics the one before it left.
     */
    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    /** From the main menu to the first bonus level, through the shop in normal mode. */
    private static void toBonusLevel(boolean hard) {
        Phone.newGame(hard, false, 0);
        Phone.play();
        Phone.flyToExit();
        if (!hard) {
            // In normal mode the exit first leads to state 35, the shop, while hard mode goes
            // straight on to the bonus intro.
            assertEquals(35, SerenityApp.gameState);
            // The shop loop starts only once the frame that reached the exit has ended, so keys
            // sent earlier would be lost.
            Phone.pause(500);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
        }
        Phone.await("bonus intro", () -> SerenityApp.gameState == 36);
        // The bonus level reached from the first level has index 12.
        assertEquals(12, SerenityApp.levelIndex);
        Phone.play();
    }

    private static void toDrivingLevel() {
        Phone.flyToExit();
        Phone.await("driving intro", () -> SerenityApp.gameState == 36);
        // The next level has index 1, and play there starts with dying already set.
        assertEquals(1, SerenityApp.levelIndex);
        Phone.play();
        assertTrue(SerenityApp.dying);
    }

    private static void driveToExit() {
        Phone.hold(Phone.UP);
        // UP stays held until state 32 appears and is released only afterwards, so the next press
        // starts from no keys down.
        Phone.await("score screen", () -> SerenityApp.gameState == 32);
        Phone.release(Phone.UP);
    }

    @Test
    public void a_deathAsksToContinueAndOffersTheShop() {
        toBonusLevel(false);
        Phone.loseAllLives();
        Phone.await("continue question", () -> SerenityApp.gameState == 37);
        // FIRE answers the continue question and waits for state 8, with slot 5 of the player
        // actor back at 3.
        Phone.press(Phone.FIRE, 8);
        assertEquals(3, SerenityApp.actors[0][5]);
        // DOWN then FIRE leaves state 8 for the intro of the same level 12.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("intro again", () -> SerenityApp.gameState == 36);
        assertEquals(12, SerenityApp.levelIndex);
        Phone.play();
    }

    @Test
    public void b_drivingSteersThrottlesAndWallsHurt() {
        toDrivingLevel();
        // The heading in slot 9 starts at 0; one LEFT gives 15 and one RIGHT gives 0 again, so it
        // steps by one and wraps.
        assertEquals(0, SerenityApp.actors[0][9]);
        Phone.press(Phone.LEFT);
        assertEquals(15, SerenityApp.actors[0][9]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, SerenityApp.actors[0][9]);
        // Holding UP for 0.7 s must raise slot 10 above 4 and lower y, which means the car moved
        // up the screen.
        int y = SerenityApp.actors[0][1];
        Phone.hold(Phone.UP);
        Phone.pause(700);
        Phone.release(Phone.UP);
        assertTrue(SerenityApp.actors[0][10] > 4);
        assertTrue(SerenityApp.actors[0][1] < y);
        // Four LEFT presses from 0 step the heading 15, 14, 13, 12.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(12, SerenityApp.actors[0][9]);
        // Driving on at heading 12 reaches a wall, which drops slot 4 to exactly 90 and costs no
        // life.
        Phone.await("a wall", () -> SerenityApp.actors[0][4] == 90);
        assertEquals(3, SerenityApp.lives);
    }

    @Test
    public void c_crashCostsALifeAndTimeRunsOut() {
        // Slot 4 is written again until it reads 5 or less, because the game can change it between
        // the write and the check.
        while (SerenityApp.actors[0][4] > 5) {
            SerenityApp.actors[0][4] = 5;
            Phone.pause(20);
        }
        Phone.hold(Phone.UP);
        Phone.await("a crash", () -> SerenityApp.lives == 2);
        Phone.release(Phone.UP);
        // After the crash the car is back at x 200 in play, with slot 4 reset to 100.
        Phone.await("the start", () -> SerenityApp.actors[0][0] == 200 && SerenityApp.gameState == 30);
        assertEquals(100, SerenityApp.actors[0][4]);
        // Setting the deadline to now runs the level time out at once, which takes a second life
        // and asks to continue.
        SerenityApp.deadline = System.currentTimeMillis();
        Phone.await("continue question", () -> SerenityApp.gameState == 37);
        assertEquals(1, SerenityApp.lives);
        // Continuing restores lives to 3 and opens the intro again.
        Phone.press(Phone.FIRE, 36);
        assertEquals(3, SerenityApp.lives);
        Phone.play();
    }

    @Test
    public void d_exitShowsTheScoreScreen() {
        int before = SerenityApp.score;
        driveToExit();
        assertEquals(2, SerenityApp.levelIndex);
        // By the score screen, deadline holds the seconds left, and levelTime gives 60 for level
        // 1.
        assertTrue(SerenityApp.deadline > 0 && SerenityApp.deadline <= 60);
        // Example: 30 s left and 3 in slot 5 must add at least 30 × 10 + 3 × 1000 = 3300.
        assertTrue(SerenityApp.score >= before + SerenityApp.deadline * 10 + SerenityApp.actors[0][5] * 1000);
        // FIRE leaves the score screen for the shop, state 35; after the pause, UP then FIRE
        // leaves the shop for the next intro.
        Phone.press(Phone.FIRE, 35);
        Phone.pause(500);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 36);
        Phone.play();
        // Quitting returns to the main menu, which the next test's newGame needs.
        Phone.quit();
    }

    @Test
    public void e_hardModeScoreScreenSkipsTheShop() {
        toBonusLevel(true);
        // '9' spends a coin on repairs in hard mode
        SerenityApp.coinCount = 2;
        // With damage 50, one '9' spends one coin, lowers damage by 10 and adds 1 to bonusC.
        SerenityApp.damageTaken = 50;
        SerenityApp.bonusC = 0;
        Phone.pressInPlay('9', () -> SerenityApp.coinCount == 1);
        assertEquals(40, SerenityApp.damageTaken);
        assertEquals(1, SerenityApp.bonusC);
        toDrivingLevel();
        // Damage is set to 40 again so that score2 at the score screen is 3000, as RulesTest also
        // finds for damage 40.
        SerenityApp.damageTaken = 40;
        driveToExit();
        assertEquals(3000, SerenityApp.score2);
        assertTrue(SerenityApp.score >= 3000 + SerenityApp.deadline * 10);
        // In hard mode FIRE goes from the score screen straight to the next intro, with no shop
        // between.
        Phone.press(Phone.FIRE, 36);
        assertEquals(2, SerenityApp.levelIndex);
        Phone.play();
    }

    @Test
    public void f_givingUpShowsGameOver() {
        // Starts in play on level 2, where the previous test left the game.
        Phone.loseAllLives();
        Phone.await("continue question", () -> SerenityApp.gameState == 37);
        // DOWN picks giving up; after state 40, FIRE ends in the main menu, or in name entry
        // (state 3) if the score made the table.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 40);
        Phone.press(Phone.FIRE);
        Phone.await("menu or name entry", () -> SerenityApp.gameState == 0 || SerenityApp.gameState == 3);
    }
}
