import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SerenityApp extends MIDlet implements Runnable {

    public static int fadeLevel = 0;
    public static int frameRow = 0;
    public static int gameState = 0;
    public static int currentSlot = -1;
    private static int menuIndex = 0;
    private static byte soundMode = 0;
    private static int menuOffset = 0;
    public static int score = 0;
    public static int timeBonus = 0;
    public static int currentLevel = 1;
    public static int difficulty = 1;
    public static int alertTimer = 0;
    public static boolean bonusActive;
    public static boolean busy = false;
    private static byte animDivider = 40;
    public static int coinCount = 0;
    public static int bossHealth = 0;
    public static int damageTaken = 0;
    public static int bestLevel = 0;
    public static int bonusA = 0;
    public static int actionCount = 0;
    public static int bonusC = 0;
    public static int targetIndex = -1;
    public static int bonus = 0;
    public static int lives = 3;
    private static int lastSlot = -1;
    private static int bombCooldown = -1;
    public static int itemCount = -1;
    public static int coins = 0;
    public static boolean hardMode = false;
    private static boolean easyMode = false;
    private static long startTime;
    private static long lastTick;
    private static long pauseStart;
    public static long remainingTime;
    public static long elapsedTicks;
    public static Sound[] sounds;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int[][] objects;
    public static boolean dying = false;
    private static int scrollX = 0;
    private static int scrollY = 0;
    public static boolean isRunning = false;
    public static int levelIndex;
    public static int spawnCount;
    private static int eventTail;
    private static int effectTail;

    private static short[] ammoSlots;
    private static short[] bombSlots;
    private static short[] fallTable;
    private static short[] gravityTable;

    private static final short[][] animTable =
            {{8, 4, 6}};

    private static short[] keyMap;

    private static short[] abilityTimers =
            {0, 0, 0};

    private final static short[] baseSprites =
            {14, 16, 22, 21, 23};

    private final static short[][] animFrames =
            {{39, 39}, {40, 40}, {39, 39}, {39, 39}};

    public boolean isFiring = false;

    public boolean isHelpOpen = false;

    public int[] inventory = new int[9];

    private static Thread gameThread;

    public static MenuCanvas canvas;

    public static TileMapRenderer renderer;

    public static int[][] actors;

    private static int exitWidth;
    private static int exitHeight;
    private static int lastAction;
    private static int frameTimer;
    private static int startX;
    private static int startY;

    private static int keyCode = 0;

    private static int[] scratch = new int[1];

    public static int[][] effects;
    public static byte[] effectIds;

    private static int bonusX;
    private static int bonusY;

    public static int[] highScoreValues;
    public static String[] highScoreNames;

    public static int[][] layers;

    public static byte[] eventOrder;

    public static int bonusStage;
    public static int spawnTimer;

    private static short[] sampleBuffer;

    public boolean isTitleScreen;

    public boolean isRecording = false;

    public boolean bossActive = false;

    public boolean isPaused = false;

    public boolean isMuted = false;

    public boolean isGameOver = false;

    // mode 1 loads the saved settings and high scores, mode 0 saves them
    private void persistData(int mode) {
        // Any exception, including one from a short record, is swallowed, and fields read before
        // the failure keep their new values.
        try {
            RecordStore store = RecordStore.openRecordStore("g", true);
            if (mode == 1 && store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream input = new DataInputStream(stream);
                    // Fields are read in exactly the order mode 0 writes them: three ints, then
                    // five name and score pairs. Changing one side alone misaligns every later
                    // field.
                    currentLevel = input.readInt();
                    bestLevel = input.readInt();
                    difficulty = input.readInt();
                    for (byte index = 0; index < 5; index++) {
                        highScoreNames[index] = input.readUTF();
                        highScoreValues[index] = input.readInt();
                    }
                    input.close();
                    stream.close();
                }
            }
            if (mode == 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                output.writeInt(currentLevel);
                output.writeInt(bestLevel);
                output.writeInt(difficulty);
                for (byte index = 0; index < 5; index++) {
                    output.writeUTF(highScoreNames[index]);
                    output.writeInt(highScoreValues[index]);
                }
                byte[] bytes = stream.toByteArray();
                output.close();
                stream.close();
                // A new store has no records, so its first added record gets id 1, which is the id
                // read back above and overwritten below.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private void computeScore(boolean levelCleared) {
        if (levelCleared) {
            if (hardMode) {
                // For example, 40 damage gives 5000 - 2000 = 3000, while 100 or more damage goes
                // to zero or below and is clamped to 0 further down.
                timeBonus = 5000 - damageTaken * 50;
            }
            // Each remaining time unit is worth 10 points, so 45 left adds 450.
            score = (int) (score + remainingTime * 10L);
            score += actors[0][5] * 1000;
            score += inventory[4] * 1000;
        } else {
            // An uncleared level earns no time points, and remainingTime is left at zero
            // afterwards.
            remainingTime = 0L;
        }
        if (timeBonus < 0) {
            timeBonus = 0;
        }
        score += timeBonus;
        score += coinCount * 100;
        if (hardMode) {
            score += bonusA * 100;
            score -= actionCount * 50;
            score -= bonusC * 150;
            // Only hard mode subtracts points, so the floor at 0 is applied only here.
            if (score < 0) {
                score = 0;
            }
        }
        // Each coin beyond inventory[5] adds 500. For example, 12 collected with inventory[5] at 4
        // adds 4000, and fewer than inventory[5] lowers coins.
        coins += (coinCount - inventory[5]) * 500;
    }

    public static byte effectFrame(int index) {
        // Values of 4 and above map to frame 2; lower values give -1.
        return effects[index][0] >= 4 ? (byte) 2 : (byte) -1;
    }

    // Finds the high score slot for the current score and shifts the lower entries down
    public byte checkHighScore() {
        // A zero score never enters the table.
        if (score == 0) {
            return 0;
        }
        for (byte slot = 0; slot < 5; slot++) {
            // The comparison is strict, so a tied score stays below the existing entry. For
            // example, {900,700,500,300,100} with a score of 600 gives slot 2: entries 2 and 3
            // move to 3 and 4, and 100 is dropped.
            if (highScoreValues[slot] < score) {
                for (byte lower = 4; lower > slot; lower--) {
                    highScoreValues[lower] = highScoreValues[lower - 1];
                    highScoreNames[lower] = highScoreNames[lower - 1];
                }
                // The entry at slot still holds its old values; only currentSlot marks where the
                // new score belongs.
                currentSlot = slot;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Only types 19, 27 and 12 are non-collidable; every other type collides.
     */
    public static boolean isCollidable(int index) {
        if (objects[index][0] == 19) {
            return false;
        }
        if (objects[index][0] == 27) {
            return false;
        }
        return objects[index][0] != 12;
    }

    /**
     * The three non-collidable types plus 0, 9, 11, 13 and 14 count as inactive.
     */
    private static boolean isActiveObject(int index) {
        if (objects[index][0] == 19) {
            return false;
        }
        if (objects[index][0] == 27) {
            return false;
        }
        if (objects[index][0] == 12) {
            return false;
        }
        if (objects[index][0] == 0) {
            return false;
        }
        if (objects[index][0] == 9) {
            return false;
        }
        if (objects[index][0] == 11) {
            return false;
        }
        if (objects[index][0] == 12) {
            return false;
        }
        if (objects[index][0] == 13) {
            return false;
        }
        return objects[index][0] != 14;
    }

    private byte levelTileset(int level) {
        // Integer division pairs levels: 0 to 5 use 0, 6 to 9 use 2, and 10 and up use 14.
        switch (level / 2) {
            case 0:
            case 1:
            case 2:
                return 0;
            case 3:
            case 4:
                return 2;
            default:
                return 14;
        }
    }

    private short levelTime(int level) {
        // Levels 0 and 1 get 60, 2 and 3 get 90, 4 to 7 get 120, and 8 and up get 180.
        switch (level / 2) {
            case 0:
                return 60;
            case 1:
                return 90;
            case 2:
            case 3:
                return 120;
            default:
                return 180;
        }
    }
}
