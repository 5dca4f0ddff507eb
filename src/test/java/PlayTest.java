/*
 * Plays one normal-mode game from the first level through tests that run in name order and share
 * its state. The tests cover the intro's scroll, hits and a coin pickup, the screen-edge limits
 * and the gun, the pause menu and its deadline shift, every shop item with its refusals, the keys
 * for bought items, and the bonus level's exit. The helpers read the player's x and count the
 * player's shots from the effect table. buy drives one shop purchase while a watcher thread
 * records each message the shop shows.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** A normal-mode run from the first level: intro, shooting, pause, the shop and the in-play keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() {
        // newGame stops at the intro, state 36, which the first test checks before leaving it.
        Phone.start("memory");
        Phone.newGame(false, false, 0);
    }

    /**
     * Adds slots 0 and 2 of the player actor; the coin chase and the edge checks compare this x.
     */
    private static int playerX() {
        return SerenityApp.actors[0][0] + SerenityApp.actors[0][2];
    }

    private static int shots() {
        int shots = 0;
        for (int[] effect : SerenityApp.effects2) {
            // the player's gun fires straight up at 10 px a frame
            shots += effect[0] == 1 && effect[4] == 0 && effect[5] == -10 ? 1 : 0;
        }
        return shots;
    }

    @Test
    public void a_introShowsScrollsAndStartsPlay() {
        assertEquals(36, SerenityApp.gameState);
        assertTrue(Phone.litRows() >= 5);
        assertTrue(Phone.scroll(Phone.DOWN) > 0);
        assertEquals(0, Phone.scroll(Phone.UP));
        Phone.play();
        assertFalse(SerenityApp.dying);
    }

    @Test
    public void b_enemiesAreHitAndCoinsCount() {
        // Each await dismisses any first-sighting message, since that state interrupts play.
        Phone.await("a hit", () -> {
            Phone.dismissMessage();
            return SerenityApp.score2 > 0;
        });
        Phone.await("a coin", () -> {
            Phone.dismissMessage();
            int coin = -1;
            // Takes the first object of kind 19 whose slot 10 is not 1 as the coin to reach.
            for (int i = 0; i < SerenityApp.objects.length; i++) {
                if (SerenityApp.objects[i][0] == 19 && SerenityApp.objects[i][10] != 1) {
                    coin = i;
                    break;
                }
            }
            // Both keys are released on every poll, so the player steers toward the coin only
            // while it is more than 3 px away.
            Phone.release(Phone.LEFT);
            Phone.release(Phone.RIGHT);
            if (coin >= 0 && Math.abs(SerenityApp.objects[coin][1] - playerX()) > 3) {
                Phone.hold(SerenityApp.objects[coin][1] < playerX() ? Phone.LEFT : Phone.RIGHT);
            }
            return SerenityApp.coinCount > 0;
        });
        Phone.release(Phone.LEFT);
        Phone.release(Phone.RIGHT);
    }

    @Test
    public void c_playerMovesWithinTheScreenAndFiresBySetting() {
        Phone.hold(Phone.LEFT);
        Phone.pause(1500);
        Phone.release(Phone.LEFT);
        // After 1.5 s of LEFT the player must be 8 to 16 px from the camera's left, and after 2 s
        // of RIGHT 110 to 120 px, so movement stops near the edges.
        assertTrue(playerX() - SerenityApp.renderer.cameraX >= 8);
        assertTrue(playerX() - SerenityApp.renderer.cameraX <= 16);
        Phone.hold(Phone.RIGHT);
        Phone.pause(2000);
        Phone.release(Phone.RIGHT);
        assertTrue(playerX() - SerenityApp.renderer.cameraX <= 120);
        assertTrue(playerX() - SerenityApp.renderer.cameraX >= 110);
        // At the starting setting the gun fires with no key held.
        Phone.await("player shots", () -> {
            Phone.dismissMessage();
            return shots() > 0;
        });
        // the pause menu's setting row moves to the third setting, where shooting waits for '5'
        Phone.press(Phone.RIGHT_SOFT, 31);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, SerenityApp.difficulty);
        // UP takes the cursor back to the resume row before FIRE returns to play.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 30);
        // while the gun fires, a volley every 8 frames keeps shots on the screen
        Phone.await("the gun to stop", () -> {
            Phone.dismissMessage();
            return shots() == 0;
        });
        // '5' is pressed until stage reads 0, after which the shots must appear again.
        Phone.pressInPlay('5', () -> SerenityApp.stage == 0);
        Phone.await("player shots", () -> {
            Phone.dismissMessage();
            return shots() > 0;
        });
    }

    @Test
    public void d_pauseShiftsTheDeadlineAndChangesSettings() {
        // The pause lasts over a second, and resuming must push the deadline later by at least
        // that much, so paused time does not count.
        long deadline = SerenityApp.deadline;
        Phone.press(Phone.RIGHT_SOFT, 31);
        Phone.pause(1000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The setting row steps difficulty 2 → 0 → 1, and the next row toggles currentLevel 1 → 0
        // → 1.
        assertEquals(0, SerenityApp.difficulty);
        Phone.press(Phone.FIRE);
        assertEquals(1, SerenityApp.difficulty);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, SerenityApp.currentLevel);
        Phone.press(Phone.FIRE);
        assertEquals(1, SerenityApp.currentLevel);
        Phone.press(Phone.DOWN);
        // The fourth row opens the quit question, state 9; FIRE on its starting answer goes
        // straight back to play.
        Phone.press(Phone.FIRE, 9);
        Phone.press(Phone.FIRE, 30);
        assertTrue(SerenityApp.deadline - deadline >= 1000);
        Phone.press(Phone.RIGHT_SOFT, 31);
        Phone.press(Phone.FIRE, 30);
    }

    /** Selects a shop row and fires; a purchase is confirmed, a refusal must show its message. */
    private static void buy(int row, int message) {
        // cameraX holds the shop cursor, so DOWN is pressed until it equals the row.
        while (SerenityApp.cameraX != row) {
            Phone.press(Phone.DOWN);
        }
        // The shop takes no FIRE until messageTimer reaches 50, so a press made earlier would be
        // lost.
        Phone.await("shop input", () -> MenuCanvas.messageTimer >= 50);
        Set<Integer> shown = new HashSet<>();
        // pendingText may show only briefly, so a thread polls it for the whole press; join before
        // the set is read makes the watcher's writes visible.
        Thread watcher = new Thread(() -> {
            while (!Thread.interrupted()) {
                shown.add(MenuCanvas.pendingText);
            }
        });
        watcher.start();
        Phone.press(Phone.FIRE);
        watcher.interrupt();
        try {
            watcher.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A purchase leaves bonusPhase at 1 until a second FIRE confirms it, and a refusal must
        // come with its message; either way bonusPhase ends at 0.
        if (message < 0) {
            assertEquals(1, SerenityApp.bonusPhase);
            Phone.press(Phone.FIRE);
        } else {
            assertTrue(shown.contains(message));
        }
        assertEquals(0, SerenityApp.bonusPhase);
    }

    @Test
    public void e_shopSellsEachItemOnceItsRulesAllow() {
        Phone.flyToExit();
        assertEquals(35, SerenityApp.gameState);
        assertEquals(12, SerenityApp.levelIndex);
        // the shop loop starts once the frame that reached the exit has ended
        Phone.pause(500);
        // Row 0 costs 1500, so 1000 coins are refused with message 80 and nothing is taken.
        SerenityApp.coins = 1000;
        buy(0, 80);
        assertEquals(1000, SerenityApp.coins);
        SerenityApp.coins = 100000;
        buy(0, -1);
        assertEquals(98500, SerenityApp.coins);
        assertEquals(200, SerenityApp.actors[0][4]);
        // A repeat of row 0 or row 4 gets 84, and a third buy on rows 1, 2 or 3 gets 81, 82 or 83.
        buy(0, 84);
        buy(1, -1);
        buy(1, -1);
        assertEquals(2, SerenityApp.itemCount);
        buy(1, 81);
        buy(2, -1);
        buy(2, -1);
        // Two row-2 purchases set the private bombSlots[1] to 16, and two row-3 purchases set
        // fallTable[1] to 16.
        assertEquals(16, ((short[]) Phone.get("bombSlots"))[1]);
        buy(2, 82);
        buy(3, -1);
        buy(3, -1);
        assertEquals(16, ((short[]) Phone.get("fallTable"))[1]);
        buy(3, 83);
        buy(4, -1);
        assertTrue(SerenityApp.busy);
        buy(4, 84);
        int lives = SerenityApp.actors[0][5];
        buy(5, -1);
        assertEquals(lives + 1, SerenityApp.actors[0][5]);
        // The prices are 1500 to 6500 in steps of 1000: 100000 − 1500 − 5000 − 7000 − 9000 − 5500
        // − 6500 = 65500.
        assertEquals(100000 - 1500 - 2 * 2500 - 2 * 3500 - 2 * 4500 - 5500 - 6500, SerenityApp.coins);
        SerenityApp.coins = 100;
        buy(5, 80);
        // a cancelled purchase takes nothing
        SerenityApp.coins = 100000;
        // FIRE on row 5 asks; LEFT moves to the other answer, bonusPhase 2, and FIRE there cancels
        // the purchase.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertEquals(2, SerenityApp.bonusPhase);
        Phone.press(Phone.FIRE);
        assertEquals(100000, SerenityApp.coins);
        // DOWN then FIRE leaves the shop for the intro of level 12.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 36);
        assertEquals(12, SerenityApp.levelIndex);
        Phone.play();
    }

    @Test
    public void f_inPlayKeysUseTheBoughtItems() {
        // Each '1' uses one of the two bought items and queues an effect of kind 2; with none left
        // a press changes nothing.
        Phone.pressInPlay('1', () -> SerenityApp.itemCount == 1);
        boolean bomb = false;
        for (int[] effect : SerenityApp.effects2) {
            bomb |= effect[0] == 2;
        }
        assertTrue(bomb);
        Phone.pressInPlay('1', () -> SerenityApp.itemCount == 0);
        Phone.press('1');
        assertEquals(0, SerenityApp.itemCount);
        // '7' clears busy, which row 4 set, and starts alertTimer.
        Phone.pressInPlay('7', () -> !SerenityApp.busy);
        assertTrue(SerenityApp.alertTimer > 0);
        // '9' repairs only in hard mode
        SerenityApp.coinCount = 2;
        Phone.dismissMessage();
        // In normal mode, '9' leaves coinCount at 2.
        Phone.press('9');
        assertEquals(2, SerenityApp.coinCount);
    }

    @Test
    public void g_bonusExitLeadsToTheNextLevel() {
        Phone.flyToExit();
        // The bonus level's exit leads to the intro of level index 1, where play starts with dying
        // set.
        Phone.await("next intro", () -> SerenityApp.gameState == 36);
        assertEquals(1, SerenityApp.levelIndex);
        Phone.play();
        assertTrue(SerenityApp.dying);
        Phone.quit();
    }
}
