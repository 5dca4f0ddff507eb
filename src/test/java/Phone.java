import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the phone does, through MicroEmulator's headless launcher in this JVM, and
 * drives it with the device's key codes. The game's state is read from the MIDlet's statics.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with the record store in memory, or in files under user.home. */
    public static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "SerenityApp"});
        await("main menu", () -> SerenityApp.gameState == 0 && SerenityApp.canvas != null && SerenityApp.canvas.loaded);
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (state " + SerenityApp.gameState + ")", System.currentTimeMillis() < end);
            pause(5);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Keys go through the device, which hands them to the canvas on its event thread. */
    public static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** A short press: down long enough for the game loop to see it, then up. */
    public static void press(int key) {
        hold(key);
        pause(120);
        release(key);
        pause(120);
    }

    /**
     * Presses a key and waits for the state it should lead to, pressing again while the state
     * has not moved for a second: a blocking screen clears the keys as it opens, so a press in
     * that moment is lost. A first-sighting message that interrupts play is dismissed.
     */
    public static void press(int key, int state) {
        int before = SerenityApp.gameState;
        long end = System.currentTimeMillis() + 30000;
        long next = 0;
        while (SerenityApp.gameState != state) {
            assertTrue("timed out waiting for state " + state + " (state " + SerenityApp.gameState + ")", System.currentTimeMillis() < end);
            if (state != 41 && SerenityApp.gameState == 41) {
                dismissMessage();
                before = SerenityApp.gameState;
                next = 0;
            }
            if (SerenityApp.gameState == before && System.currentTimeMillis() >= next) {
                press(key);
                next = System.currentTimeMillis() + 1000;
            }
            pause(5);
        }
    }

    /** From the main menu: play, pick the mode and skill rows, and select the level row. */
    public static void newGame(boolean hard, boolean easy, int row) {
        SerenityApp.cameraX = 0;
        press(FIRE, 1);
        if (hard) {
            press(DOWN);
        }
        press(FIRE, 10);
        if (!easy) {
            press(DOWN);
        }
        press(FIRE, 11);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE, 36);
    }

    /** Leaves the level intro and waits for play. */
    public static void play() {
        press(FIRE, 30);
    }

    /** Pause, quit, yes: back to the main menu. */
    public static void quit() {
        press(RIGHT_SOFT, 31);
        press(UP);
        press(FIRE, 9);
        press(UP);
        press(FIRE, 0);
    }

    /** Holds a scroll key a while, then lets a paint clamp the text's scroll offset and returns it. */
    public static int scroll(int key) {
        hold(key);
        pause(300);
        release(key);
        pause(50);
        litRows();
        return SerenityApp.canvas.scrollOffset;
    }

    /** Dismisses a first-sighting message, which waits for fire once its box has grown. */
    public static void dismissMessage() {
        if (SerenityApp.gameState == 41) {
            await("message box", () -> SerenityApp.gameState != 41 || SerenityApp.cameraX > 40);
            while (SerenityApp.gameState == 41) {
                press(FIRE);
            }
        }
    }

    /** Presses a key in play until it has done its work, past any message that interrupts play. */
    public static void pressInPlay(int key, BooleanSupplier done) {
        await("key " + key + " to act", () -> {
            dismissMessage();
            if (!done.getAsBoolean()) {
                press(key);
            }
            return done.getAsBoolean();
        });
    }

    /** Puts the player near the top of a shooter level, from where it flies into the exit. */
    public static void flyToExit() {
        int level = SerenityApp.levelIndex;
        while ((SerenityApp.gameState == 30 || SerenityApp.gameState == 41) && SerenityApp.levelIndex == level) {
            if (SerenityApp.actors[0][1] > 300) {
                SerenityApp.actors[0][1] = 140 - SerenityApp.actors[0][3];
            }
            dismissMessage();
            pause(50);
        }
    }

    /** Takes every remaining life of the player on a shooter level. */
    public static void loseAllLives() {
        while (SerenityApp.gameState == 30 || SerenityApp.gameState == 34 || SerenityApp.gameState == 41) {
            SerenityApp.actors[0][4] = 0;
            dismissMessage();
            pause(30);
        }
    }

    /**
     * The number of 10-px bands of rows 5..114, where text lines fall, that hold anything but
     * black when the canvas paints itself on the event thread, where the phone's own paints run.
     */
    public static int litRows() {
        Image image = Image.createImage(128, 128);
        CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(app()).callSerially(() -> {
            SerenityApp.canvas.paint(image.getGraphics());
            painted.countDown();
        });
        await("a paint", () -> painted.getCount() == 0);
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        int rows = 0;
        for (int band = 0; band < 11; band++) {
            int top = 5 + band * 10;
            boolean lit = false;
            for (int i = top * 128; i < (top + 10) * 128; i++) {
                lit |= (rgb[i] & 0xFFFFFF) != 0;
            }
            rows += lit ? 1 : 0;
        }
        return rows;
    }

    public static SerenityApp app() {
        return (SerenityApp) MIDletBridge.getCurrentMIDlet();
    }

    /** Calls one of the MIDlet's own methods, private ones included. */
    public static Object call(String name, Object... args) {
        try {
            for (Method method : SerenityApp.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(app(), args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads one of the MIDlet's private fields. */
    public static Object get(String name) {
        try {
            Field field = SerenityApp.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(app());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
