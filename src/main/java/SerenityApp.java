/*
 * Runs a two-mode arcade game as a MIDlet. The constructor shows a MenuCanvas, and run(), on its
 * own thread, loads assets and drives the menus through handleInput while gameState is below 30.
 * It then calls loadLevel and startLevel for each level and repeats mainGameLoop while gameState
 * is 30. Each frame mainGameLoop reads keys into the player's actor row, moves the TileMapRenderer
 * camera, then calls updateEntities, updateEffects and updateWorld in that order, which move and
 * draw the object table, the 64-slot shot ring, and the player with the 16-slot event ring. Even
 * levelIndex values play as a scrolling shooter and odd ones, where the dying flag is set, as a
 * steered run with tile walls and a time limit. Nearly all state lives in static fields shared by
 * these methods, and settings plus high scores are kept in a record store through persistData.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class SerenityApp extends MIDlet implements Runnable {

    /**
     * Shared output register: pickDirection leaves its frame column here and traceLine the x of
     * the point where it stopped, so callers copy it right after the call. Between calls it also
     * serves as a plain counter in the shop loop and as a scratch frame index in the enemy cases.
     */
    public static int fadeLevel = 0;
    /**
     * Partner of fadeLevel: pickDirection leaves its direction row here (0 up, 1 right, 2 down, 3
     * left for axis moves) and traceLine the y of its stopping point.
     */
    public static int frameRow = 0;
    /**
     * Top-level state. run hands values below 30 to handleInput as menus, and 30 means a frame of
     * play. Higher values are each served by a blocking loop: 31 pause, 32 level result, 33 load
     * next, 34 while a death animation plays, 35 shop, 36 level intro, 37 retry prompt, 39 and 40
     * end prompts, and 41 message popup. Negative values mark the start-up screens in loadAssets.
     */
    public static int gameState = 0;
    /**
     * High-score row whose name is being edited; handleInput edits letters only while this is not
     * -1 and gameState is 3, and fire puts it back to -1.
     */
    public static int currentSlot = -1;
    private static int menuIndex = 0;
    private static byte soundMode = 0;
    private static int menuOffset = 0;
    /**
     * Weapon slot 0 or 1 picked by the last weapon power-up; it indexes ammoSlots and the first
     * two rows of animFrames.
     */
    private static int activeSlot = 0;
    /**
     * Flips between 0 and 1 on each volley while the active slot is at upgrade level 1, choosing
     * between the slot's own shot sprites and sprite 48.
     */
    private static byte phase = 0;
    /**
     * Ticks left of the floating marker drawn above the player after a type 19 pickup; set to 27
     * and counted down once per frame in mainGameLoop.
     */
    private static int frameCounter = 0;
    /**
     * Run total; computeScore adds each level's points into it, and it is what checkHighScore
     * ranks.
     */
    public static int score = 0;
    /**
     * Points earned inside the current level from kills and pickups; computeScore folds it into
     * score, and in hard mode first replaces it with a value based on damageTaken.
     */
    public static int score2 = 0;
    /**
     * Saved setting toggled between 0 and 1 from the options and pause menus; music is only
     * started, and stopSounds only called on leaving play, while it is nonzero.
     */
    public static int currentLevel = 1;
    /**
     * Saved setting cycled through 0, 1 and 2; stage is derived from it as 0 for 1 and 1
     * otherwise, so only difficulty 1 turns on the automatic fire in updateWorld.
     */
    public static int difficulty = 1;
    /**
     * Once set above 0 it counts up by one per frame and wraps to 0 at 250, so it stays active for
     * up to 249 frames. While active, queueEffect drops every shot kind except 1, 2 and 3, and in
     * normal mode the player sprite switches to the +12 set.
     */
    public static int alertTimer = 0;
    /**
     * Set by shop item 0, which raises the player's health to 200; mainGameLoop clears it once
     * health falls to 100 or below, and while set an extra sprite 10 is drawn under the player.
     */
    public static boolean bonusActive;
    /**
     * Set when shop item 4 is bought; the shop refuses a second purchase while it is true.
     */
    public static boolean busy = false;
    /**
     * Grace countdown from 40, lowered once per frame by mainGameLoop. Shot hits and ordinary
     * contact only land while it is 0, and while it runs the player sprite blinks two frames on,
     * two off.
     */
    private static byte animDivider = 40;
    /**
     * Pickups of type 19 collected in this level; each is worth 100 at scoring and 500 coins, and
     * saveState keeps the count so the coins are not paid twice.
     */
    public static int coinCount = 0;
    public static int bossHealth = 0;
    public static int stage = 0;
    /**
     * Grows by 10 per type 19 pickup and 5 per kill while below 100, so it can reach 109, and
     * falls by 10 per type 27 pickup. In hard mode, at 100 or more, it stops type 19 pickups and
     * lets untouched enemies shoot, and computeScore turns it into 5000 minus 50 per point.
     */
    public static int damageTaken = 0;
    /**
     * Highest levelIndex / 2 started among the main levels, saved with the settings; the level
     * select allows any entry up to it, and resetState enables the intro messages only while it is
     * 0.
     */
    public static int bestLevel = 0;
    /**
     * Hard-mode count of enemies that left the screen without ever being hit, each flagged once
     * through objects[i][13]; worth 100 points each in computeScore.
     */
    public static int bonusA = 0;
    /**
     * Kills counted by queueAction; in hard mode each one costs 50 points.
     */
    public static int actionCount = 0;
    public static int bonusC = 0;
    /**
     * Index of the type 25 object last marked in easy mode, or -1; the crash handler in
     * updateWorld respawns there with the time it stored and then clears it.
     */
    public static int targetIndex = -1;
    /**
     * Index of the object whose first-appearance message is being shown; set together with
     * MenuCanvas.pendingText just before gameState becomes 41.
     */
    public static int bonus = 0;
    /**
     * Tries left in the odd, steered levels; the crash handler lowers it, and resetCounters or the
     * steered retry prompt put it back to 3.
     */
    public static int lives = 3;
    private static int lastSlot = -1;
    /**
     * Upper bound of the orbiting-helper loop in updateWorld; resetState sets it to 2 to match the
     * two entries of bombSlots.
     */
    private static int boosterCount = -1;
    /**
     * Upper bound of the side-helper loop in updateWorld; resetState sets it to 2 to match the two
     * entries of fallTable.
     */
    private static int bombCooldown = -1;
    /**
     * Shop item 1 count: it starts at -1, the first purchase sets it to 1, the next to 2, and the
     * shop refuses more at 2.
     */
    public static int itemCount = -1;
    /**
     * Shop currency; saveState and computeScore pay 500 per type 19 pickup, and shop entry n costs
     * 1500 plus 1000 times n.
     */
    public static int coins = 0;
    /**
     * Chosen on the first game menu; it changes scoring, which pickups are added and which message
     * they show, enemy fire rules and the retry flow.
     */
    public static boolean hardMode = false;
    private static boolean easyMode = false;
    /**
     * Time of the last throttled effect; queueEffect refuses a throttled kind until a full second
     * has passed since it, and startLevel resets it.
     */
    private static long startTime;
    private static long lastTick;
    private static long pauseStart;
    /**
     * While playing, the absolute time in milliseconds when the level's time runs out. Pauses push
     * it forward by their length, and on clearing a steered level updateWorld turns it into whole
     * seconds left before computeScore reads it.
     */
    public static long deadline;
    /**
     * Time the pause menu opened; resuming adds now minus this to deadline.
     */
    public static long elapsedTicks;
    /**
     * One tune per pair of levels, indexed by levelIndex % 12 / 2, so 0 to 5; loadAssets fills six
     * entries and leaves an entry null if its resource fails.
     */
    public static Sound[] sounds;
    /**
     * Map width in 8-pixel tiles after readTiles, used as the row stride of sampleBuffer in
     * tileFlag.
     */
    public static int mapWidth;
    /**
     * View height in 8-pixel tiles, 16 after loadAssets, so mapHeight * 8 is the 128-pixel screen
     * height used by every on-screen test.
     */
    public static int mapHeight;
    /**
     * Reused as the menu cursor in every menu loop and as a frame counter in loadAssets,
     * startLevel and the popup loop; mainGameLoop counts it down to 0 during play.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Shop purchase step: 0 browsing, 1 waiting for confirmation, 2 the cancel choice picked with
     * left or right.
     */
    public static int bonusPhase;
    /**
     * View width in 8-pixel tiles, 16 after loadAssets, so mapWidth2 * 8 is the 128-pixel screen
     * width and mapWidth2 * 4 its centre column.
     */
    public static int mapWidth2;
    /**
     * One row of 14 ints per level object: [0] type, [1] and [2] world position, [3] phase
     * counter, [4] and [5] type parameters, [6] and [7] frame and row, [8] subtype, [9] explosion
     * step, [10] hit state (negative hits left, 1 destroyed), [11] last frame's [10], [12] the
     * loaded [10], [13] a once-only flag or timer.
     */
    public static int[][] objects;
    /**
     * True for odd levelIndex values; it selects the steered branch of updateWorld, makes tileFlag
     * report walls, and moves the camera by lead offsets.
     */
    public static boolean dying = false;
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * Camera lead offsets used in the steered levels; updateCamera moves them 2 pixels at a time
     * and clamps them to one screen width or height either way.
     */
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    /**
     * Set by updateWorld once the player comes within a screen of the exit row with no boss
     * active. It stops automatic fire and shot updates, makes readInputState clear keys in state
     * 30, and slows the descent of types 7 and 8.
     */
    public static boolean isRunning = false;
    /**
     * 0 to 11 for the main levels, even ones shooter and odd ones steered, and 12 to 23 for the
     * bonus level entered after main level levelIndex - 12; it picks the data offset, tile map and
     * tune.
     */
    public static int levelIndex;
    public static int spawnCount;
    public static int nextLevelIndex;
    /**
     * Tail of the event free ring: bonusStage counts slots taken and this counts slots returned,
     * both used modulo 16 into eventOrder.
     */
    private static int eventTail;
    /**
     * Free-slot ring for effects2: effectHead counts slots taken and effectTail slots returned,
     * both used modulo 64 into effectIds; the ring is full when the head is 64 ahead of the tail.
     */
    private static int effectHead;
    private static int effectTail;

    /**
     * Upgrade level 0 to 2 of each weapon slot; it indexes animTable for the fire interval and
     * decides whether the second volley fires.
     */
    private static short[] ammoSlots;
    /**
     * Health of the two orbiting helpers, 0 when absent; bought at 16 and lowered by 4 per enemy
     * rammed and 2 per enemy shot absorbed.
     */
    private static short[] bombSlots;
    /**
     * Health of the two helpers flying 40 pixels to either side, 0 when absent; same purchase
     * value and losses as bombSlots.
     */
    private static short[] fallTable;
    /**
     * Five once-only message flags, 1 once shown: entries 0 and 4 for type 19 pickups in normal
     * and hard mode, 1 for subtype 4 enemies, 2 for type 26 and 3 for type 27 objects.
     */
    private static short[] gravityTable;

    /**
     * Frames between volleys for upgrade levels 0, 1 and 2: 8, 4 and 6.
     */
    private static final short[][] animTable =
            {{8, 4, 6}};

    /**
     * Quarter-wave sine in 16.16 fixed point, 256 unsigned entries read from resource /~;
     * lookupSine supplies the 1.0 at index 256.
     */
    private static short[] sineTable;

    /**
     * Countdowns for the abilities from type 3 power-ups, each set to 250 on pickup and lowered
     * only while animDivider is 0.
     */
    private static short[] abilityTimers =
            {0, 0, 0};

    /**
     * Base sprite of each enemy subtype objects[i][8]; the frame from pickDirection is added to
     * it.
     */
    private final static short[] baseSprites =
            {14, 16, 22, 21, 23};

    /**
     * Shot sprite pair per firing source: rows 0 and 1 for the two weapon slots, 2 for the spread
     * ability and 3 for the rotating ability.
     */
    private final static short[][] animFrames =
            {{39, 39}, {40, 40}, {39, 39}, {39, 39}};

    /**
     * Set during updateEntities when a type 11 object is near the screen; type 12 objects fire
     * only while it is true.
     */
    public boolean isFiring = false;

    public boolean isHelpOpen = false;

    /**
     * Snapshot of per-level counters taken by saveState before a bonus level: [0] score2, [2]
     * damageTaken, [3] health, [4] actors[0][5], [5] coinCount, [6] bonusA, [7] actionCount, [8]
     * bonusC.
     */
    public int[] inventory = new int[9];

    private static Thread gameThread;

    public static MenuCanvas canvas;

    public static TileMapRenderer renderer;

    /**
     * Player row of 14 ints: [0] and [1] world position, [2] and [3] offset inside the view, [4]
     * health, [5] tries in shooter levels, [6] and [7] step, [9] heading 0 to 15, [10] tick or
     * speed, [11] flag bits, [12] key bits, [13] a counter.
     */
    public static int[][] actors;

    /**
     * With bonusX and bonusY, the exit rectangle; reaching it ends the level in updateWorld.
     */
    private static int exitWidth;
    private static int exitHeight;
    private static int lastAction;
    /**
     * Map height in tiles after readTiles, handed to the renderer as mapTilesH.
     */
    private static int frameTimer;
    /**
     * Start position loaded per level; the steered crash handler respawns here unless a checkpoint
     * is marked.
     */
    private static int startX;
    private static int startY;

    /**
     * Raw tile value last hit by tileFlag, or -1 when the probe fell outside the map; the wall
     * bounce in updateWorld picks its push from it.
     */
    private static int keyCode = 0;

    private static int[] scratch = new int[1];

    /**
     * 64 shot slots of 10 ints: [0] kind (0 free), [1] the second queueEffect argument, [2] and
     * [3] position, [4] and [5] velocity, [6] and [7] sprites, [8] age, [9] mode, used as damage
     * class or target index.
     */
    public static int[][] effects2;
    /**
     * 16 event slots of 5 ints: [0] kind (0 free), [1] and [2] position, [3] age or angle, [4]
     * cycle counter; updated in the event loop of updateWorld.
     */
    public static int[][] effects;
    /**
     * Free list of effects2 slot numbers, read at effectHead and written back at effectTail.
     */
    public static byte[] effectIds;

    /**
     * Left edge of the exit rectangle; bonusY is its top.
     */
    private static int bonusX;
    private static int bonusY;

    /**
     * Five scores kept sorted from highest down; checkHighScore relies on that order.
     */
    public static int[] highScoreValues;
    public static String[] highScoreNames;

    public static int[][] layers;

    /**
     * Free list of effects slot numbers for queueEvent and freeEvent.
     */
    public static byte[] eventOrder;

    /**
     * Count of event slots ever taken; with eventTail it bounds the ring to 16 live events.
     */
    public static int bonusStage;
    public static int spawnTimer;

    /**
     * Map tiles row by row, shared with renderer.mapTiles; the low 12 bits of each entry are the
     * tile number tileFlag tests.
     */
    private static short[] sampleBuffer;

    /**
     * Set after the first startApp so a later startApp call does not start gameThread again.
     */
    public boolean isTitleScreen;

    /**
     * downHeld, hasCheckpoint, isRecording and isHelpOpen hold last frame's down, left, right and
     * up keys, so menus move the cursor once per press instead of every frame.
     */
    public boolean downHeld = false;
    public boolean isGameWon = false;
    public boolean hasCheckpoint = false;
    public boolean isRecording = false;

    /**
     * Set during updateEntities while a type 13 or 14 object is active; it keeps updateWorld from
     * starting the exit run.
     */
    public boolean bossActive = false;

    public boolean isPaused = false;

    public boolean isMuted = false;

    public boolean isGameOver = false;

    // mode 1 loads the saved settings and high scores, mode 0 saves them
    private void persistData(int mode) {
        // Any exception, including one from a short record, is swallowed, and fields read before
        // the failure keep their new values. The store is closed on that path too.
        RecordStore store = null;
        try {
            // Opens or creates the store named g; mode 1 only reads when a record exists, so a
            // first run keeps the defaults set by loadAssets.
            store = RecordStore.openRecordStore("g", true);
            if (mode == 1 && store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream input = new DataInputStream(stream);
                    // Fields are read in the exact order the writer below uses, three ints and
                    // then five name and score pairs; changing one side alone shifts every later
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
                // The bytes are taken before the streams close; DataOutputStream has already
                // passed every write through to the array stream.
                byte[] bytes = stream.toByteArray();
                output.close();
                stream.close();
                // The first save adds the record, which in a new store gets id 1; later saves
                // overwrite id 1 in place.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception notOpen) {}
        }
    }

    /**
     * Adds the level's points into score and pays coins for new pickups. On a cleared level,
     * deadline already holds whole seconds left, so 42 seconds gives 420, plus 1000 per try left
     * in actors[0][5] and per try saved in inventory[4]. In hard mode score2 is first replaced by
     * 5000 minus 50 per damageTaken point, so 40 points of damage leaves 3000.
     */
    private void computeScore(boolean levelCleared) {
        if (levelCleared) {
            if (hardMode) {
                score2 = 5000 - damageTaken * 50;
            }
            // deadline is a second count here, not a time stamp; updateWorld converts it before
            // calling.
            score = (int) (score + deadline * 10L);
            score += actors[0][5] * 1000;
            score += inventory[4] * 1000;
        } else {
            // An uncleared level earns no time points, and deadline is left at zero
            // afterwards.
            deadline = 0L;
        }
        // Hard mode can make score2 negative, for example 110 damage gives 5000 - 5500 = -500, so
        // it is floored before being added.
        if (score2 < 0) {
            score2 = 0;
        }
        score += score2;
        score += coinCount * 100;
        // Hard-mode adjustments: plus 100 per untouched enemy that left, minus 50 per kill and 150
        // per bonusC, with the total floored at 0; normal mode applies none of these.
        if (hardMode) {
            score += bonusA * 100;
            score -= actionCount * 50;
            score -= bonusC * 150;
            if (score < 0) {
                score = 0;
            }
        }
        // saveState already paid 500 per pickup held at bonus entry and stored that count in
        // inventory[5], so only the difference is paid here: 4 saved and 7 now gives 1500.
        coins += (coinCount - inventory[5]) * 500;
    }

    /**
     * Damage an effect does to a helper: 2 for kinds 4 and above, the enemy shots, and -1 for
     * lower kinds including free slots, which the helper loops ignore because they test for a
     * value above 0.
     */
    public static byte effectFrame(int index) {
        return effects2[index][0] >= 4 ? (byte) 2 : (byte) -1;
    }

    // Finds the high score slot for the current score and shifts the lower entries down
    public byte checkHighScore() {
        // A score of 0 never ranks, even against a table of zeros.
        if (score == 0) {
            return 0;
        }
        // The first slot holding less than score wins, so a tie stays below the existing entry.
        // With 45100, 21000, 15000, 5000, 800 a score of 16000 takes slot 2, entries 2 and 3 move
        // to 3 and 4, and 800 drops off. The slot's own name and value are left for the caller to
        // overwrite.
        for (byte slot = 0; slot < 5; slot++) {
            if (highScoreValues[slot] < score) {
                for (byte lower = 4; lower > slot; lower--) {
                    highScoreValues[lower] = highScoreValues[lower - 1];
                    highScoreNames[lower] = highScoreNames[lower - 1];
                }
                currentSlot = slot;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Whether player shots can strike the object: types 19 and 27, which the player collects, and
     * type 12 are skipped by every hit loop in updateEffects.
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
     * Whether touching the object hurts the player and whether helpers can ram it. Besides the
     * types isCollidable skips, types 0, 9, 11, 13 and 14 are excluded; 13 and 14 test contact in
     * their own cases.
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

    /**
     * Heading a steered level starts with, in the 16-step compass of updateWorld where 0 points
     * up: levelIndex 0 to 5 give 0, 6 to 9 give 2 and higher values 14. For example levelIndex 7
     * gives 7 / 2 = 3, so heading 2.
     */
    private byte startHeading(int level) {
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

    /**
     * Time limit in seconds chosen by levelIndex / 2: 0 and 1 give 60, 2 and 3 give 90, 4 to 7
     * give 120 and anything later 180. Callers multiply by 1000 and add the current time to form
     * deadline.
     */
    private short levelTime(int level) {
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

    /**
     * Advances and draws every object once per frame: a contact check first, then the case for its
     * type. Shared conventions: [10] == 1 means destroyed, and the case then plays explosion
     * sprites 71 to 73 as [9] runs 0 to 9, awarding points at step 5. A sprite is only drawn when
     * [10] equals [11], so the frame after a hit flashes, and untouched rows are those where [10]
     * still equals [12].
     */
    private void updateEntities()
    {
        int posX,
                posY;
        Random rand;

        int enemCount = objects.length;
        // A fixed seed rebuilt on every call, so the shot timings drawn below repeat frame after
        // frame and depend only on how many draws earlier objects made in the same frame.
        rand = new Random(30);

        // Both flags are recomputed from scratch each frame, and an object only sees what objects
        // earlier in this loop set, which matters for type 12 reading isFiring.
        isFiring = false;
        bossActive = false;

        // Enemies
        for (int enemIdx = 0; enemIdx < enemCount; enemIdx++)
        {
            // Screen coordinates; every visibility test compares them with the 128 by 128 view.
            posX = objects[enemIdx][1] - renderer.cameraX;
            posY = objects[enemIdx][2] - renderer.cameraY;

            // Is this enemy colliding with Serge?
            if (isActiveObject(enemIdx) && objects[enemIdx][10] < 1 && !dying)
            {
                // Check if they are on the screen at all.
                if (posX >= 5 &&
                        posX + 5 <= mapWidth2 * 8 &&
                        posY >= 10 &&
                        posY + 15 <= mapHeight * 8)
                {
                    // Make sure players are overlapping.
                    if (spritesOverlap(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 1, 0, objects[enemIdx][1], objects[enemIdx][2], 33, 0))
                    {
                        // Contact counts only after the grace countdown ends: easy mode costs 25
                        // health, otherwise all of it. The enemy is marked destroyed either way,
                        // so during grace the player rams it for free.
                        if (animDivider == 0)
                        {
                            if (easyMode)
                                actors[0][4] -= 25;
                            else
                                actors[0][4] = 0;
                        }

                        objects[enemIdx][10] = 1;
                    }
                }
            }

            int exponent;

            switch (objects[enemIdx][0])
            {
                // Case 0 stays put, turns toward the player and fires once per 31-count cycle
                // while on screen; once destroyed it keeps drawing wreck sprite 32 after the
                // explosion instead of vanishing.
                case 0:
                {
                    // Stationary turret.
                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 || posY < 0 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);
                            objects[enemIdx][9]++;

                            // score2 is raised directly here rather than through addPoints, so the
                            // subtype table does not apply.
                            if (objects[enemIdx][9] == 5)
                                score2 += 25;
                        }
                        else
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 32, 0, 0);

                        break;
                    }

                    // di becomes the last addSprite argument: 0 up, 1 right, 2 down, 3 left for
                    // straight aims, and for diagonals 0 up-right, 1 down-right, 2 down-left, 3
                    // up-left. Straight means the player is within 15 pixels on one axis; a player
                    // 40 right and 5 below gives di 1 with sprite 29.
                    int di = 0;

                    int compareX = actors[0][0] + actors[0][2], compareY = actors[0][1] + actors[0][3];

                    // Face the player, straight or diagonally.
                    boolean isDiagX = (Math.abs(compareX - objects[enemIdx][1]) >= 15) && (Math.abs(compareY - objects[enemIdx][2]) >= 15);

                    if (isDiagX == false)
                    {
                        if (Math.abs(compareX - objects[enemIdx][1]) < 15)
                            di = (compareY - objects[enemIdx][2] < 0) ? 0 : 2;
                        else if (Math.abs(compareY - objects[enemIdx][2]) < 15)
                            di = (compareX - objects[enemIdx][1] > 0) ? 1 : 3;
                    }

                    if (isDiagX)
                        if (compareY - objects[enemIdx][2] < 0)
                            di = (compareX - objects[enemIdx][1] > 0) ? 0 : 3;
                        else
                            di = (compareX - objects[enemIdx][1] < 0) ? 2 : 1;

                    // Base sprite 31 is drawn every frame; the aimed top only when the object is
                    // not flashing from a hit.
                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 31, 0, 0);

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 29 + (isDiagX ? 1 : 0), 0, di);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    // Fire once per cycle.
                    if (objects[enemIdx][3] == 2)
                    {
                        // Velocity is the distance over 25 per axis, halved again by the shifts in
                        // the call below; when both shifted values come out 0, queueEffect drops
                        // the shot.
                        int objDiffX = (compareX - objects[enemIdx][1]) / 25;
                        int objDiffY = (compareY - objects[enemIdx][2]) / 25;

                        // Levels whose levelIndex is a multiple of 12 use shot kind 4, others kind
                        // 8, whose two sprites circle as it flies; mode -2 skips the
                        // one-per-second throttle in queueEffect.
                        if ((levelIndex % 12) == 0)
                            queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX >> 1, objDiffY >> 1, 1, 0, -2);
                        else
                            queueEffect(8, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX >> 1, objDiffY >> 1, 1, 0, -2);
                    }

                    // Increase time until next attack orientation.
                    if (objects[enemIdx][3]++ == 30)
                        objects[enemIdx][3] = 0;

                    break;
                }

                // Case 1 crosses the screen diagonally, 2 pixels sideways per frame, right when
                // [4] is 0, and 1 down, firing at random intervals unless it is subtype 0.
                case 1:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            // At explosion step 8 queueAction records the kill and drops debris;
                            // step 5 pays the subtype's points.
                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 || posY < 10 || posY > mapHeight * 8)
                    {
                        if (hardMode)
                        {
                            // Only an untouched enemy leaving through the bottom counts, and [13]
                            // makes sure it counts once.
                            if (posY > mapHeight * 8 && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0)
                            {
                                objects[enemIdx][13] = 1;
                                bonusA++;
                            }
                        }

                        // Skip the processing of enemy behavior.
                        break;
                    }

                    int newVel = -2;

                    // [4] 0 flips the step to +2, so the loader's start at x 0 moves right and the
                    // start at the right edge moves left.
                    newVel += (objects[enemIdx][4] == 0 ? 4 : 0);

                    int fallVel = 1;

                    objects[enemIdx][1] += newVel;
                    objects[enemIdx][2] += fallVel;

                    objects[enemIdx][3]++;

                    // pickDirection turns this frame's step into a frame and row in fadeLevel and
                    // frameRow, starting from the previous ones in [6] and [7].
                    pickDirection(newVel, fallVel, objects[enemIdx][6], objects[enemIdx][7]);

                    if (objects[enemIdx][8] == 0 || objects[enemIdx][8] == 1)
                    {
                        objects[enemIdx][6] = 1;
                    }

                    objects[enemIdx][7] = frameRow;

                    // Subtype 0 ignores the direction and alternates two frames every 2 counts.
                    if (objects[enemIdx][8] == 0)
                    {
                        objects[enemIdx][6] = 1 * (objects[enemIdx][3] / 2 % 2);
                        objects[enemIdx][7] = 0;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]] + objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][3] == 30)
                        objects[enemIdx][3] = 0;

                    // Subtype 0 does not shoot here, and in hard mode an enemy that has not been
                    // hit holds fire while damageTaken is under 100.
                    if (objects[enemIdx][8] == 0)
                        break;
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    // Interval 1 to 29, with 0 replaced by 15; the enemy fires when its counter is
                    // a multiple of it, so an interval of 7 fires at counts 7, 14, 21 and 28
                    // before the counter resets at 30. Kind 4 with mode -1 is still held to one
                    // per second by queueEffect.
                    exponent = Math.abs(rand.nextInt()) % 30;

                    if (exponent == 0)
                        exponent = 15;

                    if (objects[enemIdx][3] % exponent == 0)
                    {
                        // Allow this enemy to shoot.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        // Aimed velocity is the distance divided by 25 per axis, so a player 120
                        // pixels away horizontally gives a step of 4.
                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -1);
                    }

                    break;
                }

                // Case 2 runs in from a side, swings round a loop of radius 30 and leaves upward;
                // [3] moves by 2 per frame, decreasing when [4] is 0, and its magnitude picks the
                // phase.
                case 2:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 || posY < 10 || posY > mapHeight * 8)
                    {
                        // Count an untouched enemy that left the screen sideways.
                        if (hardMode && ((posX < 0 || posX > mapWidth2 * 8) && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0))
                        {
                            objects[enemIdx][13] = 1;
                            bonusA++;
                        }
                        // Skip the processing of enemy behavior.
                        break;
                    }

                    objects[enemIdx][3] = (objects[enemIdx][4] == 0) ? objects[enemIdx][3] - 2 : objects[enemIdx][3] + 2;

                    int degrees = 0;
                    // affected is the phase: below 40 a straight sideways run climbing 1 pixel
                    // every other frame, 40 to 139 the loop, above 140 a slow climb.
                    int affected = Math.abs(objects[enemIdx][3]),
                            fade;
                    fade = affected / 2 % 2;

                    if (fade == 0 && affected < 140)
                        objects[enemIdx][2]--;

                    int x = (objects[enemIdx][3] < 0) ? 3 : -3,
                            y = 0;

                    pickDirection(x, y, objects[enemIdx][6], objects[enemIdx][7]);

                    if (affected > 140)
                        y = -1;

                    if (affected >= 40 && affected < 140)
                    {
                        // degrees is the position on the circle; each step is the difference
                        // between two neighbouring circle points, so x and y are per-frame moves,
                        // not positions. sineValue takes 1024 units per turn and degrees is scaled
                        // by 8, so one degrees step is 8 units.
                        degrees = affected < 85 ? objects[enemIdx][3] + (objects[enemIdx][3] < 0 ? 20 : 40) : (objects[enemIdx][3] < 0 ? 360 : 340) - objects[enemIdx][3];

                        x = (30 * sineValue(degrees * 8) >> 16) - (30 * sineValue((degrees - 1) * 8) >> 16);
                        y = (30 * cosineValue(degrees * 8) >> 16) - (30 * cosineValue((degrees - 1) * 8) >> 16);

                        // Frame and row follow the loop in bands of 20 phase units, stepping the
                        // frame every 8; [4] 1 adds 4 to use the other row set.
                        if (affected < 60)
                        {
                            fadeLevel = (affected - 40) / 8 + 1;
                            frameRow = 1;
                        }
                        else if (affected < 80)
                        {
                            fadeLevel = (affected - 60) / 8 + 1;
                            frameRow = 2;
                        }
                        else if (affected < 90)
                        {
                            x += objects[enemIdx][4] == 1 ? 1 : -1;
                            fadeLevel = 4;
                            frameRow = 0;
                        }
                        else if (affected < 100)
                        {
                            x += objects[enemIdx][4] == 1 ? 1 : -1;
                            fadeLevel = 0;
                            frameRow = 3;
                        }
                        else if (affected < 120)
                        {
                            fadeLevel = 3 - ((affected - 100) / 8 + 1);
                            frameRow = 2;
                        }
                        else if (affected < 140)
                        {
                            fadeLevel = 3 - ((affected - 120) / 8 + 1);
                            frameRow = 1;
                        }

                        if (objects[enemIdx][4] == 1)
                            frameRow += 4;
                    }

                    objects[enemIdx][1] += x;
                    objects[enemIdx][2] += y;

                    objects[enemIdx][6] = fadeLevel;
                    objects[enemIdx][7] = frameRow;

                    if (objects[enemIdx][8] == 0)
                    {
                        objects[enemIdx][6] = Math.abs(objects[enemIdx][3] / 2 % 2);
                        objects[enemIdx][7] = 0;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]] + objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][8] == 0)
                        break;
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    exponent = Math.abs(rand.nextInt()) % 30;

                    if (exponent == 0)
                        exponent = 15;

                    if (objects[enemIdx][3] % exponent == 0)
                    {
                        // Allow this enemy to shoot.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -1);
                    }
                    break;
                }

                // Case 3 waits until its screen y reaches 96, then dashes sideways, loops back and
                // dashes off. With the 128-pixel view the first threshold is (64 - 20) / 2 = 22
                // and the second 8 + (128 - 60) / 2 = 42, so counter 1 to 22 is the dash, 23 to 41
                // the turn and 42 on the exit.
                case 3:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    // Wait until it is low enough on the screen before starting.
                    if (posY < mapHeight * 8 * 3 / 4 && objects[enemIdx][3] == 0)
                        // Skip the processing of enemy behavior.
                        break;

                    if (posX < 0 || posX > mapWidth2 * 8 || posY < 0 || posY > mapHeight * 8)
                    {
                        // Count an untouched enemy that left the screen sideways.
                        if (hardMode &&
                                ((posX < 0 || posX > mapWidth2 * 8) &&
                                objects[enemIdx][10] == objects[enemIdx][12] &&
                                objects[enemIdx][13] == 0))
                        {
                            objects[enemIdx][13] = 1;
                            bonusA++;
                        }

                        break;
                    }

                    objects[enemIdx][3]++;

                    final int WIDTH_1HALF = (mapWidth2 * 8 / 2 - 20) / 2;

                    int x = 0;
                    int y = 0;

                    frameRow = 0;

                    if (objects[enemIdx][3] <= WIDTH_1HALF)
                    {
                        fadeLevel = 4;

                        // The last frames of the dash turn upward: within 2 counts of the end it
                        // lifts 3 pixels, and the sideways step shrinks just before that.
                        if (WIDTH_1HALF - objects[enemIdx][3] < 2)
                        {
                            y = -3;

                            fadeLevel = 0;
                            frameRow = 4;
                        }
                        else if (WIDTH_1HALF - objects[enemIdx][3] < 4)
                        {
                            x = (objects[enemIdx][4] == 0 ? 3 : -3);
                            y = -1;

                            fadeLevel = 1;
                            frameRow = 4;
                        }
                        else if (WIDTH_1HALF - objects[enemIdx][3] < 5)
                        {
                            x = (objects[enemIdx][4] == 0 ? 4 : -4);
                            y = -1;

                            fadeLevel = 3;
                            frameRow = 4;
                        }
                        else
                        {
                            frameRow = 4;

                            x = (objects[enemIdx][4] == 0 ? 5 : -5);
                        }
                    }
                    else if (objects[enemIdx][3] < 8 + (mapWidth2 * 8 - 3 * 20) / 2)
                    {
                        if (objects[enemIdx][3] - WIDTH_1HALF < 3)
                        {
                            y = -2;
                            x = (objects[enemIdx][4] == 0 ? -2 : 2);

                            fadeLevel = 1;
                        }
                        else if (8 + (mapWidth2 * 8 - 3 * 20) / 2 - objects[enemIdx][3] < 2)
                        {
                            x = (objects[enemIdx][4] == 0 ? 2 : -2);

                            y = -1;

                            fadeLevel = 3;
                            frameRow = 4;
                        }
                        else if (8 + (mapWidth2 * 8 - 3 * 20) / 2 - objects[enemIdx][3] < 4)
                        {
                            x = (objects[enemIdx][4] == 0 ? 2 : -2);

                            y = -4;

                            fadeLevel = 1;
                            frameRow = 4;
                        }
                        else if (8 + (mapWidth2 * 8 - 3 * 20) / 2 - objects[enemIdx][3] < 6)
                        {
                            x = 0;

                            y = -3;

                            fadeLevel = 0;
                        }
                        else if (8 + (mapWidth2 * 8 - 3 * 20) / 2 - objects[enemIdx][3] < 7)
                        {
                            x = (objects[enemIdx][4] == 0 ? -2 : 2);

                            y = -3;

                            fadeLevel = 1;
                        }
                        else
                        {
                            fadeLevel = 2;

                            x = (objects[enemIdx][4] == 0 ? -5 : 5);

                            y = -4;
                        }
                    }
                    else
                    {
                        x = (objects[enemIdx][4] == 0 ? 4 : -4);

                        fadeLevel = 4;
                        frameRow = 4;
                    }

                    if (objects[enemIdx][4] == 0)
                        frameRow += 4;

                    // Every frame gets one extra pixel upward on top of the phase's own move.
                    y--;

                    objects[enemIdx][1] += x;
                    objects[enemIdx][2] += y;

                    objects[enemIdx][6] = fadeLevel;
                    objects[enemIdx][7] = frameRow;

                    if (objects[enemIdx][8] == 0)
                    {
                        objects[enemIdx][6] = objects[enemIdx][3] / 2 % 2;
                        objects[enemIdx][7] = 0;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]] + objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][8] == 0)
                        break;
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    exponent = Math.abs(rand.nextInt()) % 30;

                    if (exponent == 0)
                        exponent = 15;

                    if (objects[enemIdx][3] % exponent == 0)
                    {
                        // Allow this enemy to shoot.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -1);
                    }
                    break;
                }

                // Case 4 drops in 2 pixels a frame for 44 counts, swings round a radius-30 arc for
                // the next 44 and then climbs 4 pixels a frame. Leaving through the top marks it
                // destroyed with [9] at 9, so it vanishes without explosion or points.
                case 4:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < 0 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    objects[enemIdx][3]++;

                    int ph = objects[enemIdx][3];

                    int x = 0;
                    int y;

                    if (ph <= 44)
                    {
                        // Initial descent.
                        y = 2;

                        pickDirection(x, y, objects[enemIdx][6], objects[enemIdx][7]);
                    }
                    else if (ph < 88)
                    {
                        // The arc start differs by side: with [4] 0 and counter 50 degrees is 164
                        // + 50 - 88 = 126, with [4] 1 it is -(100 + 50 - 88) = -62.
                        int degrees = objects[enemIdx][4] == 1 ? -(100 + ph - 88) : (44 * 3 + 32) + ph - 88;

                        x = (30 * sineValue(degrees * 8) >> 16) - (30 * sineValue((degrees - 1) * 8) >> 16);
                        y = (30 * cosineValue(degrees * 8) >> 16) - (30 * cosineValue((degrees - 1) * 8) >> 16);

                        if (ph % 2 == 0)
                            x += objects[enemIdx][4] == 0 ? 1 : -1;

                        if (ph < 44 + 22)
                        {
                            fadeLevel = (ph - 44 < 4) ? 1 : ((ph - 44 < 11) ? 2 : ((ph - 44 < 15) ? 3 : 4));
                            frameRow = 2;
                        }
                        else
                        {
                            fadeLevel = (ph - (44 + 22) < 4) ? 4 : ((ph - (44 + 22) < 11) ? 3 : ((ph - (44 + 22) < 15) ? 2 : 1));
                            frameRow = 4;
                        }

                        if (objects[enemIdx][4] == 0)
                            frameRow += 4;
                    }
                    else
                    {
                        // Fly off the top.
                        y = -4;

                        if (posY + y < 0)
                        {
                            if (hardMode && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0)
                            {
                                objects[enemIdx][13] = 1;
                                bonusA++;
                            }

                            objects[enemIdx][10] = 1;
                            objects[enemIdx][9] = 9;
                        }

                        pickDirection(x, y, objects[enemIdx][6], objects[enemIdx][7]);
                    }

                    objects[enemIdx][1] += x;
                    objects[enemIdx][2] += y;

                    objects[enemIdx][6] = fadeLevel;
                    objects[enemIdx][7] = frameRow;

                    if (objects[enemIdx][8] == 0)
                    {
                        objects[enemIdx][6] = objects[enemIdx][3] / 2 % 2;
                        objects[enemIdx][7] = 0;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]] + objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][8] == 0)
                        break;
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    exponent = Math.abs(rand.nextInt()) % 30;

                    if (exponent == 0)
                        exponent = 15;

                    if (objects[enemIdx][3] % exponent == 0)
                    {
                        // Allow this enemy to shoot.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -1);
                    }
                    break;
                }

                case 5:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < 0 || posY > mapHeight * 8)
                    {
                        // Count an untouched enemy that left through the bottom.
                        if (hardMode && posY > mapHeight * 8 && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0)
                        {
                            objects[enemIdx][13] = 1;
                            bonusA++;
                        }

                        // Skip the processing of enemy behavior.
                        break;
                    }

                    objects[enemIdx][3]++;

                    int ph = objects[enemIdx][3];

                    int x = 0;
                    int y;

                    if (ph <= 30)
                    {
                        objects[enemIdx][3]++;

                        if (ph >= 26)
                            x += objects[enemIdx][4] == 0 ? -1 : 1;

                        y = 2;

                        fadeLevel = 0;

                        frameRow = 2;
                    }
                    else if (ph < 30 + 30)
                    {
                        // Curved motion along a circle.
                        int degrees = objects[enemIdx][4] == 0 ? 130 + ph - 88 : -(190 + ph - 88);

                        x = (40 * sineValue(degrees * 8) >> 16) - (40 * sineValue((degrees - 1) * 8) >> 16);
                        y = (40 * cosineValue(degrees * 8) >> 16) - (40 * cosineValue((degrees - 1) * 8) >> 16);

                        y--;

                        if (objects[enemIdx][8] == 4 || objects[enemIdx][8] == 2)
                            fadeLevel = 0;

                        frameRow = 2;
                    }
                    else
                    {
                        // Final descent.
                        y = 1;

                        fadeLevel = 0;

                        frameRow = 2;
                    }

                    fadeLevel = objects[enemIdx][8] == 3 ? 0 : fadeLevel;
                    frameRow = objects[enemIdx][8] == 3 ? 0 : frameRow;

                    objects[enemIdx][1] += x;
                    objects[enemIdx][2] += y;

                    objects[enemIdx][6] = fadeLevel;
                    objects[enemIdx][7] = frameRow;

                    if (objects[enemIdx][8] == 0)
                    {
                        objects[enemIdx][6] = objects[enemIdx][3] / 2 % 2;
                        objects[enemIdx][7] = 0;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]] + objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][8] == 0)
                        break;
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    // The attack timing works on the counter modulo 30; the full value is restored below.
                    int oldPh = objects[enemIdx][3];

                    objects[enemIdx][3] %= 30;

                    if (objects[enemIdx][8] == 2)
                    {
                        // Aim in the direction that Serge is.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        pickDirection(objDiffX, objDiffY, objects[enemIdx][6], objects[enemIdx][7]);

                        objects[enemIdx][6] = fadeLevel;
                        objects[enemIdx][7] = frameRow;

                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 48 + objects[enemIdx][6], 0, objects[enemIdx][7]);

                        if (objects[enemIdx][3] == 20 && (levelIndex % 12) != 2)
                        {
                            for (int i = 0; i < 2; i++)
                                queueEffect(4, 0, objects[enemIdx][1] + i * 5, objects[enemIdx][2] + rand.nextInt() % 5, objDiffX, objDiffY, 1, 0, -2);
                        }

                        if (objects[enemIdx][3] % 14 == 0)
                        {
                            queueEffect(4, 1, objects[enemIdx][1] - 10, objects[enemIdx][2], 0, 5, 1, 0, -2);
                            queueEffect(4, 1, objects[enemIdx][1] + 10, objects[enemIdx][2], 0, 5, 1, 0, -2);
                        }
                    }
                    else if (objects[enemIdx][8] == 1 && objects[enemIdx][3] % 14 == 0)
                    {
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -2);
                    }
                    else if (objects[enemIdx][8] == 4)
                    {
                        // Show its message the first time it appears.
                        if (gravityTable[1] == 0 && posY > 20)
                        {
                            bonus = enemIdx;

                            canvas.pendingText = 1;

                            gravityTable[1] = 1;
                            gameState = 41;
                        }

                        if (objects[enemIdx][3] % 14 == 0)
                        {
                            queueEffect(4, 1, objects[enemIdx][1] - 10, objects[enemIdx][2], 0, 4, 1, 0, -2);
                            queueEffect(4, 1, objects[enemIdx][1] + 10, objects[enemIdx][2], 0, 4, 1, 0, -2);
                        }

                        if (objects[enemIdx][3] == 2)
                            queueEffect(7, 0, objects[enemIdx][1], objects[enemIdx][2], 0, 6, 1, 0, -2);
                    }
                    else if (objects[enemIdx][8] == 3 && oldPh < 40 && objects[enemIdx][3] % 6 == 0)
                    {
                        switch ((objects[enemIdx][3] / 2) % 6)
                        {
                            case 1:
                            case 4:
                                queueEffect(4, 1, objects[enemIdx][1] - 6, objects[enemIdx][2], 0, 6, 1, 0, -2);
                                queueEffect(4, 1, objects[enemIdx][1] + 6, objects[enemIdx][2], 0, 6, 1, 0, -2);
                                break;

                            case 0:
                            case 5:
                                queueEffect(4, 1, objects[enemIdx][1] - 9, objects[enemIdx][2], 0, 6, 1, 0, -2);
                                queueEffect(4, 1, objects[enemIdx][1] + 9, objects[enemIdx][2], 0, 6, 1, 0, -2);
                                break;

                            case 2:
                                queueEffect(4, 1, objects[enemIdx][1] + 2, objects[enemIdx][2], 0, 6, 1, 0, -2);
                                break;

                            case 3:
                                queueEffect(4, 1, objects[enemIdx][1] - 2, objects[enemIdx][2], 0, 6, 1, 0, -2);
                                break;

                            default:
                                break;
                        }
                    }

                    objects[enemIdx][3] = oldPh;
                    break;
                }

                case 6:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    // Is this enemy within the visible window?
                    if ((posY - (objects[enemIdx][4] == 0 ? 0 : mapHeight * 8 - 10)) < 0 &&
                            objects[enemIdx][3] == 0)
                    {
                        // Skip the behavior until approaching from above or below.
                        break;
                    }

                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < -10 || posY > mapHeight * 8)
                    {
                        if (hardMode && posY > mapHeight * 8 && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0)
                        {
                            objects[enemIdx][13] = 1;
                            bonusA++;
                        }

                        break;
                    }

                    if (objects[enemIdx][8] == 4 && gravityTable[1] == 0 && posY > 20)
                    {
                        bonus = enemIdx;

                        canvas.pendingText = 1;

                        gravityTable[1] = 1;
                        gameState = 41;
                    }

                    objects[enemIdx][3]++;

                    if (objects[enemIdx][3] == 30)
                        objects[enemIdx][3] = 1;

                    objects[enemIdx][2] += objects[enemIdx][4] == 0 ? 2 : -3;

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                    {
                        if (objects[enemIdx][8] != 2)
                        {
                            objects[enemIdx][6] = baseSprites[objects[enemIdx][8]];
                            objects[enemIdx][7] = objects[enemIdx][4] == 0 ? 2 : 0;

                            if (objects[enemIdx][8] == 0)
                            {
                                objects[enemIdx][6] = baseSprites[0] + objects[enemIdx][3] / 2 % 2;
                                objects[enemIdx][7] = 0;
                            }

                            if (objects[enemIdx][8] == 3)
                            {
                                objects[enemIdx][6] = baseSprites[3];
                                objects[enemIdx][7] = 0;
                            }

                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], objects[enemIdx][6], 0, objects[enemIdx][7]);
                        }

                        if (objects[enemIdx][8] == 2)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]], 0, objects[enemIdx][4] == 0 ? 2 : 0);

                            if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                                break;

                            // Allow this enemy to shoot.
                            int focusX = actors[0][0] + actors[0][2],
                                    focusY = actors[0][1] + actors[0][3];

                            int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                            int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                            pickDirection(objDiffX, objDiffY, objects[enemIdx][6], objects[enemIdx][7]);

                            objects[enemIdx][6] = fadeLevel;
                            objects[enemIdx][7] = frameRow;

                            if (objects[enemIdx][3] == 20 && (levelIndex % 12) != 2)
                            {
                                for (int i = 0; i < 2; i++)
                                    queueEffect(4, 0, objects[enemIdx][1] + i * 5, objects[enemIdx][2] + rand.nextInt() % 5, objDiffX, objDiffY, 1, 0, -2);
                            }

                            if (objects[enemIdx][3] % 14 == 0)
                            {
                                queueEffect(4, 1, objects[enemIdx][1] - 10, objects[enemIdx][2], 0, 5, 1, 0, -2);
                                queueEffect(4, 1, objects[enemIdx][1] + 10, objects[enemIdx][2], 0, 5, 1, 0, -2);
                            }
                        }
                        else if (objects[enemIdx][8] == 1 && objects[enemIdx][3] % (levelIndex == 0 ? 28 : 14) == 0)
                        {
                            if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                                break;

                            // Allow this enemy to shoot.
                            int focusX = actors[0][0] + actors[0][2],
                                    focusY = actors[0][1] + actors[0][3];

                            int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                            int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                            queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -2);
                        }
                        else if (objects[enemIdx][8] == 4)
                        {
                            if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                                break;

                            if (objects[enemIdx][3] % 14 == 0)
                            {
                                queueEffect(4, 1, objects[enemIdx][1] - 10, objects[enemIdx][2], 0, 4, 1, 0, -2);
                                queueEffect(4, 1, objects[enemIdx][1] + 10, objects[enemIdx][2], 0, 4, 1, 0, -2);
                            }

                            if (objects[enemIdx][3] == 2)
                                queueEffect(7, 0, objects[enemIdx][1], objects[enemIdx][2], 0, 6, 1, 0, -2);
                        }
                    }

                    objects[enemIdx][11] = objects[enemIdx][10];

                    break;
                }

                case 7:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    if ((posX < 0 || posX > mapWidth2 * 8 ||
                            posY < 0 || posY > mapHeight * 8) && (objects[enemIdx][3] == 0))
                    {
                        break;
                    }

                    // Off screen after a long flight: remove it.
                    if ((posX < 0 || posX > mapWidth2 * 8 ||
                            posY < 0 || posY > mapHeight * 8) && (Math.abs(objects[enemIdx][3]) >= 150))
                    {
                        if (hardMode && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0)
                        {
                            objects[enemIdx][13] = 1;
                            bonusA++;
                        }

                        objects[enemIdx][10] = 1;
                        objects[enemIdx][9] = 9;

                        break;
                    }

                    objects[enemIdx][3] = objects[enemIdx][4] == 1 ? objects[enemIdx][3] + 1 : objects[enemIdx][3] - 1;

                    int degrees = objects[enemIdx][4] == 0 ? objects[enemIdx][3] : objects[enemIdx][3] + 64;

                    int x = (40 * sineValue(degrees * 8) >> 16) - (40 * sineValue((degrees - 1) * 8) >> 16);
                    int y = (40 * cosineValue(degrees * 8) >> 16) - (40 * cosineValue((degrees - 1) * 8) >> 16);

                    int move = Math.abs(objects[enemIdx][3]) % 128;

                    if (move < 36)
                    {
                        fadeLevel = 4 - move / 8;
                        frameRow = 2;
                    }
                    else if (move < 36 + 24)
                    {
                        fadeLevel = 4 - (move - 36) / 8;
                        frameRow = 1;
                    }
                    else if (move < 36 + 24 + 40)
                    {
                        fadeLevel = 4 - (move - (36 + 24)) / 8;
                        frameRow = 0;
                    }
                    else
                    {
                        fadeLevel = (move - (36 + 24 + 40)) / 8;
                        frameRow = 4;
                    }

                    frameRow += (objects[enemIdx][4] == 0 ? 4 : 0);

                    if (!isRunning)
                        y--;

                    if (Math.abs(objects[enemIdx][3]) <= mapWidth2 * 8 / 4)
                    {
                        objects[enemIdx][3] = (objects[enemIdx][4] == 1 ? objects[enemIdx][3] + 1 : objects[enemIdx][3] - 1);
                        x = 0;
                        y = isRunning ? 1 : 2;
                        pickDirection(x, y, objects[enemIdx][6], objects[enemIdx][7]);
                    }

                    objects[enemIdx][1] += x;
                    objects[enemIdx][2] += y;

                    objects[enemIdx][6] = fadeLevel;
                    objects[enemIdx][7] = frameRow;

                    if (objects[enemIdx][8] == 0)
                    {
                        objects[enemIdx][6] = Math.abs(objects[enemIdx][3]) / 2 % 2;
                        objects[enemIdx][7] = 0;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]] + objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][8] == 0)
                        break;
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    exponent = Math.abs(rand.nextInt()) % 30;

                    if (exponent == 0)
                        exponent = 15;

                    if (objects[enemIdx][3] % exponent == 0)
                    {
                        // Allow this enemy to shoot.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -1);
                    }

                    break;
                }

                case 8:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueAction(objects[enemIdx][1], objects[enemIdx][2]);

                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                addPoints(objects[enemIdx][8]);
                        }

                        break;
                    }

                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < 0 || posY > mapHeight * 8)
                    {
                        if (hardMode && posY > mapHeight * 8 && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0)
                        {
                            objects[enemIdx][13] = 1;
                            bonusA++;
                        }

                        // Skip the processing of enemy behavior.
                        break;
                    }

                    objects[enemIdx][3]++;

                    int o = objects[enemIdx][3];

                    int x = 0;
                    int y = 0;

                    final int QUADRANT = mapWidth2 * 8 / 4;

                    if (o <= QUADRANT - 6)
                    {
                        x = 0;
                        y = isRunning ? 1 : 2;
                    }
                    else if (o <= QUADRANT + 30)
                    {
                        // Move in the direction given by objects[enemIdx][4], then back.
                        if (!isRunning)
                            y = -1;

                        switch (objects[enemIdx][4])
                        {
                            case 1:
                                y++;
                                break;
                            case 3:
                                if ((o % 2) == 0)
                                    x = 1;
                                break;
                            case 4:
                                x = 1;
                                break;
                            case 5:
                                if ((o % 2) == 0)
                                {
                                    x = 1;
                                    y++;
                                }
                                break;
                            case 6:
                                y++;
                                break;
                            case 7:
                                if ((o % 2) == 0)
                                {
                                    x = -1;
                                    y++;
                                }
                                break;
                            case 8:
                                x = -1;
                                break;
                            case 9:
                                if ((o % 2) == 0)
                                    x = -1;
                                break;
                            default:
                                break;
                        }

                        if (o >= QUADRANT + 15)
                        {
                            y *= -1;
                            x *= -1;
                        }
                    }
                    else
                    {
                        y = 1;
                    }

                    objects[enemIdx][1] += x;
                    objects[enemIdx][2] += y;

                    // Update the sprite.
                    objects[enemIdx][6] = baseSprites[objects[enemIdx][8]];
                    objects[enemIdx][7] = 2;

                    if (objects[enemIdx][8] == 0)
                    {
                        objects[enemIdx][6] = baseSprites[0] + objects[enemIdx][3] / 2 % 2;
                        objects[enemIdx][7] = 0;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][8] == 0)
                        break;
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    int oldAno = Math.abs(rand.nextInt()) % 30;

                    if (oldAno == 0)
                        oldAno = 15;

                    if (objects[enemIdx][3] % oldAno == 0)
                    {
                        // Allow this enemy to shoot.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -1);
                    }

                    break;
                }

                case 9:
                {
                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < 0 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);
                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                score2 += 50;
                        }
                        else
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 32, 0, 0);

                        break;
                    }

                    int comp = actors[0][1] + actors[0][3];

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 33, 0, 0);

                    // Increase time until next attack.
                    objects[enemIdx][3]++;

                    if (objects[enemIdx][3] == 40)
                        objects[enemIdx][3] = 0;

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (comp < objects[enemIdx][2])
                        break;

                    if (objects[enemIdx][3] == 5)
                        queueEffect(9, 0, objects[enemIdx][1], objects[enemIdx][2], 0, 3, 1, 0, -2);

                    if (Math.abs(objects[enemIdx][1] - objects[enemIdx][4]) > 5)
                        objects[enemIdx][1] += (objects[enemIdx][5] == 0 ? 1 : -1);

                    break;
                }

                case 11:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);
                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                score2 += 100;
                        }

                        break;
                    }

                    if (posX > 0 && posX < mapWidth2 * 8 && posY > -40 && posY < mapHeight * 8)
                        isFiring = true;

                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < 0 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    int di = 0;
                    int compareX = actors[0][0] + actors[0][2];
                    int compareY = actors[0][1] + actors[0][3];

                    // Face the player, straight or diagonally.
                    boolean isDiagX = Math.abs(compareX - objects[enemIdx][1]) >= 15 && Math.abs(compareY - objects[enemIdx][2]) >= 15;

                    if (isDiagX == false)
                    {
                        if (Math.abs(compareX - objects[enemIdx][1]) < 15)
                            di = (compareY - objects[enemIdx][2] < 0) ? 0 : 2;
                        else if (Math.abs(compareY - objects[enemIdx][2]) < 15)
                            di = (compareX - objects[enemIdx][1] > 0) ? 1 : 3;
                    }

                    if (isDiagX)
                    {
                        if (compareY - objects[enemIdx][2] < 0)
                            di = (compareX - objects[enemIdx][1] > 0) ? 0 : 3;
                        else
                            di = (compareX - objects[enemIdx][1] < 0) ? 2 : 1;
                    }

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                    {
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 38, 0, 0);
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 36 + (isDiagX ? 1 : 0), 0, di);
                    }

                    objects[enemIdx][11] = objects[enemIdx][10];

                    break;
                }

                case 12:
                {
                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < 0 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    objects[enemIdx][3] = (objects[enemIdx][3] + 1) % 8;

                    if (!isFiring)
                    {
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 35, 0, 0);
                        break;
                    }

                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 35, 0, 0);

                    if (posY < 15)
                        break;

                    exponent = Math.abs(rand.nextInt()) % 30;

                    if (exponent == 0)
                        exponent = 15;
                    if (objects[enemIdx][3] % exponent == 0)
                    {
                        queueEffect(5, 23, objects[enemIdx][1], objects[enemIdx][2], objects[enemIdx][1] < 30 ? 9 : -9, -18, 0, 0, -1);
                    }
                    break;
                }

                case 13:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);
                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                score2 += 500;
                        }

                        break;
                    }
                    // Check if they are on the screen at all.
                    if ((posY < (mapHeight * 8 - 10) && objects[enemIdx][3] == 0) ||
                            posX < 0 || posX > mapWidth2 * 8 ||
                            posY < -10 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    bossActive = true;

                    // In hard mode it leaves by itself after a while.
                    if (hardMode)
                    {
                        if (objects[enemIdx][13]++ > 750)
                        {
                            objects[enemIdx][9] = 9;
                            objects[enemIdx][10] = 1;
                        }
                    }

                    objects[enemIdx][3]++;

                    if (spritesOverlap(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 1, 0, objects[enemIdx][1], objects[enemIdx][2], 24, 0) &&
                            animDivider == 0 && (actors[0][11] & 8) == 0)
                    {
                        actors[0][11] |= 8;
                        actors[0][4] = 0;
                    }

                    if (objects[enemIdx][3] == 40)
                        objects[enemIdx][3] = 1;

                    // Rise from the bottom of the screen.
                    if (posY > 43)
                    {
                        if (objects[enemIdx][3] >= 20 && objects[enemIdx][3] % 2 == 0)
                        {
                            for (int i = 0; i < 2; i++)
                                queueEffect(11, 0, objects[enemIdx][1] - 5 + i * 10, objects[enemIdx][2] + 15, (25 - objects[enemIdx][3]) * (objects[enemIdx][4] == 0 ? 1 : -1), 3, 1, 0, -2);
                        }

                        objects[enemIdx][2] -= 3;

                        if (posX > 30)
                            objects[enemIdx][1]--;
                    }
                    else
                    {
                        // Sweep from side to side near the top.
                        if (posY < 20)
                            objects[enemIdx][2]++;

                        objects[enemIdx][1] += (objects[enemIdx][4] == 0 ? 2 : -2);

                        if (posX < 30)
                            objects[enemIdx][4] = 0;

                        if (posX > mapWidth2 * 8 - 30)
                            objects[enemIdx][4] = 1;

                        if (objects[enemIdx][4] == 0)
                        {
                            if (posX < mapWidth2 * 8 / 2 - 22)
                                objects[enemIdx][2]--;

                            if (posX > mapWidth2 * 8 / 2 + 22)
                                objects[enemIdx][2]++;
                        }

                        if (objects[enemIdx][4] == 1)
                        {
                            if (posX < mapWidth2 * 8 / 2 - 22)
                                objects[enemIdx][2]++;

                            if (posX > mapWidth2 * 8 / 2 + 22)
                                objects[enemIdx][2]--;
                        }

                        actors[0][1]++;

                        if (objects[enemIdx][3] >= 20 && objects[enemIdx][3] % 2 == 0)
                        {
                            for (int i = 0; i < 2; i++)
                                queueEffect(11, 0, objects[enemIdx][1] - 5 + i * 10, objects[enemIdx][2] + 15, (25 - objects[enemIdx][3]) * (objects[enemIdx][4] == 0 ? 1 : -1), 3, 1, 0, -2);
                        }
                    }

                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 24, 0, 2);

                    objects[enemIdx][11] = objects[enemIdx][10];
                    break;
                }

                case 14:
                {
                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                    posY < -10 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);
                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                score2 += 500;
                        }
                        else
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 32, 0, 0);

                        break;
                    }

                    // Increase time until next attack.
                    objects[enemIdx][3]++;
                    bossActive = true;

                    objects[enemIdx][1] += objects[enemIdx][4] == 0 ? 2 : -2;

                    if (posX < 30)
                        objects[enemIdx][4] = 0;

                    if (posX > mapWidth2 * 8 - 30)
                        objects[enemIdx][4] = 1;

                    if (hardMode && objects[enemIdx][13]++ > 750)
                    {
                        objects[enemIdx][9] = 9;
                        objects[enemIdx][10] = 1;
                    }

                    if (spritesOverlap(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 1, 0, objects[enemIdx][1], objects[enemIdx][2], 34, 0))
                    {
                        if (animDivider == 0 && (actors[0][11] & 8) == 0)
                        {
                            actors[0][11] |= 8;

                            actors[0][4] = 0;
                        }
                    }

                    if (objects[enemIdx][3] > 30)
                        objects[enemIdx][3] = 0;

                    if (posY > 25)
                        actors[0][1]++;

                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2] - 5, 34, 0, 0);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    if (objects[enemIdx][3] > 20 && objects[enemIdx][3] < 30)
                        if (objects[enemIdx][3] % 3 == 0)
                            queueEffect(10, 0, objects[enemIdx][1], objects[enemIdx][2] + 10, 0, 5, 1, 0, -2);

                    if (objects[enemIdx][3] == 5)
                        queueEffect(5, 0, objects[enemIdx][1], objects[enemIdx][2], objects[enemIdx][1] < 30 ? 9 : -9, -18, 0, 0, -2);

                    break;
                }

                case 15:
                {
                    // Beam that grows and shrinks in one of four directions.
                    objects[enemIdx][3] += objects[enemIdx][6] == 1 ? 1 : -1;

                    if (objects[enemIdx][3] >= objects[enemIdx][5])
                        objects[enemIdx][6] = 0;

                    if (objects[enemIdx][3] <= 0)
                        objects[enemIdx][6] = 1;

                    int xx = 0,
                            yy = 0;

                    switch (objects[enemIdx][4])
                    {
                        case 0:
                            yy = 1;
                            xx = objects[enemIdx][3] / 5 + 1;
                            break;
                        case 1:
                            yy = 1;
                            xx = -(objects[enemIdx][3] / 5 + 1);
                            break;
                        case 2:
                            xx = 1;
                            yy = objects[enemIdx][3] / 5 + 1;
                            break;
                        case 3:
                            xx = 1;
                            yy = -(objects[enemIdx][3] / 5 + 1);
                            break;
                        default:
                            break;
                    }

                    int compareX = actors[0][0] + actors[0][2];
                    int compareY = actors[0][1] + actors[0][3];

                    for (int pos = 0; pos < Math.abs(xx); pos++)
                    {
                        for (int row = 0; row < Math.abs(yy); row++)
                        {
                            int cellX = objects[enemIdx][1] + pos * (xx < 0 ? -8 : 8);
                            int cellY = objects[enemIdx][2] + row * (yy < 0 ? -8 : 8);
                            renderer.addSprite(cellX, cellY, 38, 0, objects[enemIdx][4] != 2 && objects[enemIdx][4] != 3 ? 1 : 0);

                            if (Math.abs(compareX - cellX) <= 15 && Math.abs(compareY - cellY) <= 15)
                                actors[0][4] = 0;
                        }
                    }

                    break;
                }

                case 16:
                {
                    // Rotating beam.
                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 38, 0, 0);
                    objects[enemIdx][7] = 1 - objects[enemIdx][7];
                    if (objects[enemIdx][3] + objects[enemIdx][7] >= objects[enemIdx][5])
                        objects[enemIdx][6] = 1 - objects[enemIdx][6];
                    if (objects[enemIdx][3] + objects[enemIdx][7] <= objects[enemIdx][4])
                        objects[enemIdx][6] = 1 - objects[enemIdx][6];

                    int m = objects[enemIdx][3] * (levelIndex != 7 && levelIndex != 5 ? 8 : 4);
                    int bc = 40 * sineValue(m) >> 16, cc = 40 * cosineValue(m) >> 16;

                    traceLine(objects[enemIdx][1], objects[enemIdx][2], objects[enemIdx][1] + bc * 12, objects[enemIdx][2] + cc * 12);

                    if ((actors[0][11] & 8) != 0)
                    {
                        actors[0][11] &= ~8;

                        actors[0][4] = 0;
                    }

                    objects[enemIdx][3] += objects[enemIdx][7] * (objects[enemIdx][6] == 0 ? 1 : -1);

                    renderer.queueLine(objects[enemIdx][1], objects[enemIdx][2], fadeLevel, frameRow);
                    renderer.queueLine(objects[enemIdx][1] + 1, objects[enemIdx][2] + 1, fadeLevel + 1, frameRow + 1);

                    break;
                }

                case 19:
                {
                    // Coin.
                    // Is this enemy within the visible window?
                    if (objects[enemIdx][10] == 1 || ((posX < 0 || posX > mapWidth2 * 8 ||
                            posY < 0 || posY > mapHeight * 8) &&
                            objects[enemIdx][3] == 0))
                    {
                        break;
                    }

                    if ((gravityTable[0] == 0) && posY > 20 && !hardMode)
                    {
                        bonus = enemIdx;

                        canvas.pendingText = 0;

                        gravityTable[0] = 1;
                        gameState = 41;
                    }

                    if ((gravityTable[4] == 0) && posY > 20 && hardMode)
                    {
                        bonus = enemIdx;

                        canvas.pendingText = 4;

                        gravityTable[4] = 1;
                        gameState = 41;
                    }

                    objects[enemIdx][3] = (objects[enemIdx][3] < 10 ? objects[enemIdx][3] + 1 : 0);

                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], (hardMode ? 27 : 25) + objects[enemIdx][3] / 4 % 2, 0, 0);

                    objects[enemIdx][2]++;

                    int objDiffX = actors[0][0] + actors[0][2] - objects[enemIdx][1];
                    int objDiffY = actors[0][1] + actors[0][3] - objects[enemIdx][2];

                    if (hardMode && damageTaken >= 100 || (Math.abs(objDiffY) > 11 || Math.abs(objDiffX) > 8))
                        break;

                    frameCounter = 27;

                    objects[enemIdx][10] = 1;
                    ++coinCount;

                    if (damageTaken < 100)
                        damageTaken += 10;

                    canvas.pendingText = 78;
                    if (!hardMode)
                        canvas.pendingText = 77;

                    canvas.messageTimer = 50 / 2;
                    break;
                }

                case 25:
                {
                    if (!easyMode || (short) ((deadline - System.currentTimeMillis()) / 1000L) < 2)
                        break;

                    int objDiffX = actors[0][0] + actors[0][2] - objects[enemIdx][1];
                    int objDiffY = actors[0][1] + actors[0][3] - objects[enemIdx][2];

                    // Mark this one when the player comes near; only the latest stays marked.
                    if (Math.abs(objDiffX) < 40 && Math.abs(objDiffY) < 40 && objects[enemIdx][5] == 0)
                    {
                        objects[enemIdx][5] = 1;

                        if (targetIndex > -1 && targetIndex < enemCount)
                            objects[targetIndex][5] = 0;

                        targetIndex = enemIdx;
                        objects[enemIdx][4] = (short) ((deadline - System.currentTimeMillis()) / 1000L);
                    }
                    break;
                }

                case 26:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);

                            if (objects[enemIdx][9] == 8)
                                queueEvent(1 + objects[enemIdx][5], objects[enemIdx][1], objects[enemIdx][2] - 20, 0);

                            objects[enemIdx][9]++;
                        }

                        break;
                    }

                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 ||
                            posY < -10 || posY > mapHeight * 8)
                    {
                        // Count an untouched one that left through the bottom.
                        if (hardMode && posY > mapHeight * 8 && objects[enemIdx][10] == objects[enemIdx][12] && objects[enemIdx][13] == 0)
                        {
                            objects[enemIdx][13] = 1;
                            bonusA++;
                        }

                        break;
                    }

                    if (gravityTable[2] == 0 && posY > 20)
                    {
                        bonus = enemIdx;

                        canvas.pendingText = 2;

                        gravityTable[2] = 1;
                        gameState = 41;
                    }

                    // Fall down.
                    objects[enemIdx][2]++;

                    objects[enemIdx][3]++;

                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 59 + 10, 0, 0);

                    break;
                }

                case 27:
                {
                    if (objects[enemIdx][10] == 1)
                        break;
                    // Is this enemy within the visible window?
                    if (posX < 0 ||
                    posX > mapWidth2 * 8 ||
                    posY < 0 ||
                    posY > mapHeight * 8)
                        break;

                    objects[enemIdx][3] = (objects[enemIdx][3] + 1) % 8;

                    if (gravityTable[3] == 0 && posY > 50)
                    {
                        bonus = enemIdx;

                        canvas.pendingText = 3;

                        gravityTable[3] = 1;
                        gameState = 41;
                    }

                    // Draw, then fall down.
                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2]++, 57, 0, 0);

                    // Collision with Serge.
                    int objDiffX = actors[0][0] + actors[0][2] - objects[enemIdx][1];
                    int objDiffY = actors[0][1] + actors[0][3] - objects[enemIdx][2];

                    if (Math.abs(objDiffY) > 11 || Math.abs(objDiffX) > 8)
                        break;

                    objects[enemIdx][10] = 1;

                    damageTaken -= 10;

                    if (damageTaken < 0)
                        damageTaken = 0;

                    canvas.pendingText = 79;
                    canvas.messageTimer = 50 / 2;
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void updateWorld() {
        for (int actorIndex = 0; actorIndex < actors.length; actorIndex++) {
            int[] actor = actors[actorIndex];
            int x = actor[0];
            int y = actor[1];
            int speedX = actor[2];
            int speedY = actor[3];
            int aniTick = actor[4];
            int walkCycle = actor[5];
            int dirX = actor[7];
            int frameIndex = actor[9];
            int idleCounter = actor[10];
            int dirY = actor[6];
            int yTmpAtFrame6 = actor[13];
            boolean flag1 = (actor[11] & 1) != 0;
            boolean flag2 = (actor[11] & 2) != 0;
            boolean walking = (actor[11] & 4) != 0;
            boolean sliding = (actor[11] & 8) != 0;
            boolean flag3 = (actor[11] & 16) != 0;
            boolean idleFrame = (actor[11] & 32) != 0;
            boolean drawIdleEffect = (actor[11] & 64) != 0;
            boolean specialState = (actor[11] & 128) != 0;
            boolean justMoved = (actor[11] & 256) != 0;
            int keysPressed = actor[12];
            if (specialState == false && (keysPressed & 32) != 0) {
                specialState = true;
                canvas.keyStates[0] = false;
            }

            byte leftHeld = (keysPressed & 8) != 0 ? (byte) 1 : 0;
            byte rightHeld = (keysPressed & 2) != 0 ? (byte) 1 : 0;
            byte duckState = (keysPressed & 4) != 0 ? (byte) 1 : 0;
            byte moving = (keysPressed & 1) != 0 ? (byte) 1 : 0;
            if (dying == false) {

                ++idleCounter;
                int attempt;
                if (leftHeld != 0) {
                    for (attempt = 0; attempt++ < 3; ) {
                        if (x + speedX - renderer.cameraX - 8 > 0) {
                            speedX -= 2;
                        }
                    }
                }

                if (rightHeld != 0) {
                    for (attempt = 0; attempt++ < 3; ) {
                        if (x + speedX - renderer.cameraX + 8 < mapWidth2 * 8) {
                            speedX += 2;
                        }
                    }
                }

                if (duckState != 0) {
                    for (attempt = 0; attempt++ < 4; ) {
                        if (y + speedY - renderer.cameraY + 11 < mapHeight * 8) {
                            ++speedY;
                        }
                    }
                }

                if (moving != 0) {
                    for (attempt = 0; attempt++ < 4; ) {
                        if (y + speedY - renderer.cameraY - 11 > 0) {
                            --speedY;
                        }
                    }
                }

                if (sliding == false && aniTick > 0 && animDivider / 2 % 2 == 0) {
                    if (bonusActive) {
                        renderer.addSprite(x + speedX, y + speedY, 10, 0, 0);
                    }

                    int playerSprite = (leftHeld ^ rightHeld) != 0 ? 0 : 1;
                    if (hardMode == false) {
                        if (alertTimer > 0) {
                            playerSprite += 12;
                        }
                    } else if (damageTaken < 100 && stage == 1) {
                        playerSprite += 12;
                    }

                    renderer.addSprite(x + speedX, y + speedY, playerSprite, 0, 0 + (leftHeld != 0 ? 4 : 0));
                    if (frameCounter > 0) {
                        renderer.addSprite(x + speedX + 3, y + speedY + 5 + (8 - frameCounter % 9), 11, 0, 0);
                    }
                }

                sliding = false;
                if (stage == 0 && isRunning == false) {
                    short fireInterval = animTable[0][ammoSlots[activeSlot]];
                    if (idleCounter % fireInterval == 0) {
                        if (ammoSlots[activeSlot] == 1) {
                            phase = (byte) (1 - phase);
                        } else {
                            phase = 0;
                        }

                        for (int shot = 0; shot < 2; ++shot) {
                            queueEffect(1, 0, x + speedX - 3 + shot * 6, y + speedY, 0, -10, phase == 0 ? animFrames[activeSlot][0] : 48, phase == 0 ? animFrames[activeSlot][1] : 48, activeSlot);
                        }
                    }

                    if (ammoSlots[activeSlot] > 1 && (idleCounter + fireInterval / 2) % fireInterval == 0) {
                        for (int shot = 0; shot < 2; ++shot) {
                            queueEffect(1, 0, x + speedX - 5 + shot * 10, y + speedY, 0, -10, 48, 48, activeSlot);
                        }
                    }

                    if (abilityTimers[0] > 0 && animDivider == 0) {
                        --abilityTimers[0];
                        if ((idleCounter + 5) % 15 == 0) {
                            for (int shot = 0; shot < 2; ++shot) {
                                queueEffect(1, 0, x + speedX - 5 + shot * 10, y + speedY, shot == 0 ? -1 : 1, -6, animFrames[2][0], animFrames[2][1], 2);
                            }
                        }
                    }

                    if (abilityTimers[1] > 0 && animDivider == 0) {
                        --abilityTimers[1];
                        renderer.addSprite(x + speedX, y + speedY, 29 + idleCounter / 16 % 2, 0, idleCounter / 32 % 4);
                        // one shot every 16 ticks, turning through eight directions
                        if (idleCounter % 16 == 0) {
                            int shotX = 0;
                            int shotY = 0;
                            // idleCounter reaches 128 before it wraps, so the quarter is taken %
                            // 4 and 128 acts as 0. Even eighths fire straight at speed 6, odd ones
                            // diagonally at (4, 4). For example, idleCounter 48 gives eighth 3 and
                            // quarter 1, so the shot is (4, 4).
                            if (idleCounter / 16 % 2 == 0) {
                                switch (idleCounter / 32 % 4) {
                                    case 0:
                                        shotY = -6;
                                        break;
                                    case 1:
                                        shotX = 6;
                                        break;
                                    case 2:
                                        shotY = 6;
                                        break;
                                    case 3:
                                        shotX = -6;
                                }
                            } else {
                                switch (idleCounter / 32 % 4) {
                                    case 0:
                                        shotX = 4;
                                        shotY = -4;
                                        break;
                                    case 1:
                                        shotX = 4;
                                        shotY = 4;
                                        break;
                                    case 2:
                                        shotX = -4;
                                        shotY = 4;
                                        break;
                                    case 3:
                                        shotX = -4;
                                        shotY = -4;
                                }
                            }

                            queueEffect(1, 0, x + speedX, y + speedY, shotX, shotY, animFrames[3][0], animFrames[3][1], 3);
                        }
                    }

                    if (abilityTimers[2] > 0 && animDivider == 0) {
                        --abilityTimers[2];
                        if (idleCounter % 20 == 0) {
                            if (Math.abs(x + speedX - renderer.cameraX + 8 - mapWidth2 * 8 / 2) < 15) {
                                if (System.currentTimeMillis() / 1000L % 2L == 0L) {
                                    queueEffect(3, 0, x + speedX + 8, y + speedY - 11, 9, -18, 0, 0, -1);
                                } else {
                                    queueEffect(3, 0, x + speedX - 8, y + speedY - 11, -9, -18, 0, 0, -1);
                                }
                            } else if (x + speedX - renderer.cameraX + 8 - mapWidth2 * 8 / 2 < 0) {
                                queueEffect(3, 0, x + speedX + 8, y + speedY - 11, 9, -18, 0, 0, -1);
                            } else {
                                queueEffect(3, 0, x + speedX - 8, y + speedY - 11, -9, -18, 0, 0, -1);
                            }
                        }
                    }
                }

                // helpers circling around the player
                for (int booster = 0; booster < boosterCount; ++booster) {
                    if (bombSlots[booster] > 0) {
                        // The >>16 brings the cosineValue/sineValue product back to pixels, giving a
                        // 25 px orbit. The helpers' angles differ by 512 each.
                        int angle = idleCounter * 8 + booster * 512;
                        int orbitCos = cosineValue(angle);
                        int orbitSin = sineValue(angle);
                        int boosterX = x + speedX + (25 * orbitCos >> 16);
                        int boosterY = y + speedY + (25 * orbitSin >> 16);
                        if (stage == 0 && idleCounter % 20 == 0) {
                            queueEffect(1, 0, boosterX, boosterY, 0, -6, 39, 39, 1);
                        }

                        renderer.addSprite(boosterX, boosterY, 61, 0, 0);

                        for (int objectIndex = 0; objectIndex < objects.length; ++objectIndex) {
                            int[] target = objects[objectIndex];
                            int screenX = target[1] - renderer.cameraX;
                            int screenY = target[2] - renderer.cameraY;
                            if (isActiveObject(objectIndex) && target[10] < 1 && screenX >= 0 && screenX <= mapWidth2 * 8 && screenY >= 0 && screenY <= mapHeight * 8 && spritesOverlap(boosterX, boosterY, 61, 0, target[1], target[2], 0, 0)) {
                                bombSlots[booster] = (short) (bombSlots[booster] - 4);
                                target[10] = 1;
                                if (bombSlots[booster] <= 0) {
                                    bombSlots[booster] = 0;
                                }
                            }
                        }

                        for (int effectIndex = 0; effectIndex < effects2.length; ++effectIndex) {
                            int[] effect = effects2[effectIndex];
                            byte damage = effectFrame(effectIndex);
                            if (damage > 0 && spritesOverlap(boosterX, boosterY, 61, 0, effect[2], effect[3], 39, 0)) {
                                bombSlots[booster] = (short) (bombSlots[booster] - damage);
                                freeEffect(effectIndex);
                                if (bombSlots[booster] <= 0) {
                                    bombSlots[booster] = 0;
                                }
                            }
                        }
                    }
                }

                // helpers flying beside the player
                for (int wingman = 0; wingman < bombCooldown; ++wingman) {
                    if (fallTable[wingman] > 0) {
                        int wingX = x + speedX + (wingman != 0 ? 40 : -40);
                        int wingY = y + speedY;
                        if (stage == 0 && idleCounter % 20 == 0) {
                            queueEffect(1, 0, wingX - 16, wingY, -1, -6, 39, 39, 1);
                            queueEffect(1, 0, wingX, wingY, 0, -6, 39, 39, 1);
                            queueEffect(1, 0, wingX + 16, wingY, 1, -6, 39, 39, 1);
                        }

                        if (stage == 0 && (idleCounter - 4) % 20 == 0) {
                            queueEffect(1, 0, wingX - 8, wingY, -1, -6, 39, 39, 1);
                            queueEffect(1, 0, wingX + 8, wingY, 1, -6, 39, 39, 1);
                        }

                        renderer.addSprite(wingX, wingY, 70, 0, 0);

                        for (int objectIndex = 0; objectIndex < objects.length; ++objectIndex) {
                            int[] target = objects[objectIndex];
                            int screenX = target[1] - renderer.cameraX;
                            int screenY = target[2] - renderer.cameraY;
                            if (isActiveObject(objectIndex) && target[10] < 1 && screenX >= 0 && screenX <= mapWidth2 * 8 && screenY >= 0 && screenY <= mapHeight * 8 && spritesOverlap(wingX, wingY, 70, 0, target[1], target[2], 1, 0)) {
                                fallTable[wingman] = (short) (fallTable[wingman] - 4);
                                target[10] = 1;
                                if (fallTable[wingman] <= 0) {
                                    fallTable[wingman] = 0;
                                }
                            }
                        }

                        for (int effectIndex = 0; effectIndex < effects2.length; ++effectIndex) {
                            int[] effect = effects2[effectIndex];
                            byte damage = effectFrame(effectIndex);
                            if (damage > 0 && spritesOverlap(wingX, wingY, 61, 0, effect[2], effect[3], 39, 0)) {
                                fallTable[wingman] = (short) (fallTable[wingman] - damage);
                                freeEffect(effectIndex);
                                if (fallTable[wingman] <= 0) {
                                    fallTable[wingman] = 0;
                                }
                            }
                        }
                    }
                }

                int effectIndex = 16;
                while (--effectIndex >= 0) {
                    int[] effect = effects[effectIndex];
                    if (effect[0] == 0) {
                        continue;
                    }
                    if (effect[0] == 5) {
                        // spiral outwards while drifting up
                        int angle = effect[3] * 32;
                        int offsetX = (20 - effect[3] / 3) * cosineValue(angle) >> 16;
                        int offsetY = (20 - effect[3] / 3) * sineValue(angle) >> 16;
                        int screenX = effect[1] + offsetX - renderer.cameraX;
                        int screenY = effect[2] + offsetY - renderer.cameraY;
                        if (screenX < 0 || screenX > mapWidth2 * 8 || screenY < 0 || screenY > mapHeight * 8 || effect[3] > 60) {
                            freeEvent(effectIndex);
                        }

                        if (effect[3] % 2 == 1) {
                            effect[2]--;
                        }

                        effect[3]++;
                        renderer.addSprite(effect[1] + offsetX, effect[2] + offsetY, 27 + effect[3] % 2, 0, 0);
                        continue;
                    }
                    if (4 == effect[0]) {
                        // four pieces flying apart diagonally
                        int spread = effect[3] / 2;
                        int sprite = 74 + effect[3] % 2;
                        for (int half = 0; half < 2; half++) {
                            renderer.addSprite(effect[1] - spread * 4, effect[2] + (half == 0 ? -spread * 4 : spread * 4), sprite, 0, half == 0 ? 0 : 3);
                        }

                        for (int half = 0; half < 2; half++) {
                            renderer.addSprite(effect[1] + spread * 4, effect[2] + (half == 0 ? -spread * 4 : spread * 4), sprite, 0, half == 0 ? 1 : 2);
                        }

                        effect[3] += 3;
                        if (effect[3] <= 7) {
                            continue;
                        }
                        freeEvent(effectIndex);
                    } else {
                        if (effect[0] != 1 && effect[0] != 3) {
                            continue;
                        }
                        // power-up circling in place until picked up
                        int angle = effect[3] * 8;
                        int offsetX = 10 * cosineValue(angle) >> 16;
                        int offsetY = 10 * sineValue(angle) >> 16;
                        int screenX = effect[1] + offsetX - renderer.cameraX;
                        int screenY = effect[2] + offsetY - renderer.cameraY;
                        if (screenX >= 0 && screenX <= mapWidth2 * 8 && screenY >= 0 && screenY <= mapHeight * 8) {
                            effect[3] = (effect[3] + 1) % 128;
                            effect[4]++;
                            int powerType = 0;
                            int sprite = 67;
                            if (effect[0] == 1) {
                                int cycle = effect[4] % 100;
                                powerType = cycle / 50;
                                sprite = cycle / 50 != 0 ? 66 : 65;
                            } else if (effect[0] == 3) {
                                effect[4] += 2;
                                powerType = effect[4] % 150 / 50;
                            }

                            renderer.addSprite(effect[1] + offsetX, effect[2] + offsetY, sprite, 0, 0);
                            if (effect[0] == 3) {
                                renderer.addSprite(effect[1] + offsetX, effect[2] + offsetY, 67, 0, 0);
                            } else {
                                renderer.addSprite(effect[1] + offsetX, effect[2] + offsetY, 64, 0, 0);
                            }

                            for (int pickerIndex = 0; pickerIndex < actors.length; ++pickerIndex) {
                                int[] picker = actors[pickerIndex];
                                int distX = effect[1] + offsetX - (picker[0] + picker[2]);
                                int distY = effect[2] + offsetY - (picker[1] + picker[3]);
                                if (Math.abs(distX) <= 15 && Math.abs(distY) <= 15) {
                                    if (effect[0] == 3) {
                                        MenuCanvas.pendingText = 74 + powerType;
                                        MenuCanvas.messageTimer = 0;
                                        abilityTimers[powerType] = 250;
                                    }

                                    if (effect[0] == 1) {
                                        int previousSlot = activeSlot;
                                        activeSlot = powerType;
                                        if (previousSlot == activeSlot) {
                                            if (ammoSlots[activeSlot] < 2) {
                                                MenuCanvas.pendingText = 72 + powerType;
                                                MenuCanvas.messageTimer = 0;
                                                ammoSlots[activeSlot]++;
                                            } else {
                                                // fully upgraded: fire a burst in eight directions
                                                for (int burst = 0; burst < 128; burst += 16) {
                                                    int diagonal = burst / 16 % 2;
                                                    int quadrant = burst / 32;
                                                    int burstX = 0;
                                                    int burstY = 0;
                                                    if (diagonal == 0) {
                                                        switch (quadrant) {
                                                            case 0:
                                                                burstY = -3;
                                                                break;
                                                            case 1:
                                                                burstX = 3;
                                                                break;
                                                            case 2:
                                                                burstY = 3;
                                                                break;
                                                            case 3:
                                                                burstX = -3;
                                                        }
                                                    } else {
                                                        switch (quadrant) {
                                                            case 0:
                                                                burstX = 2;
                                                                burstY = -2;
                                                                break;
                                                            case 1:
                                                                burstX = 2;
                                                                burstY = 2;
                                                                break;
                                                            case 2:
                                                                burstX = -2;
                                                                burstY = 2;
                                                                break;
                                                            case 3:
                                                                burstX = -2;
                                                                burstY = -2;
                                                        }
                                                    }

                                                    queueEffect(1, 0, x + speedX, y + speedY, burstX, burstY, 56 - activeSlot, 56 - activeSlot, 3);
                                                }
                                            }
                                        }

                                        if (ammoSlots[activeSlot] > 0) {
                                            ammoSlots[1 - activeSlot] = (short) (ammoSlots[activeSlot] - 1);
                                        }
                                    }

                                    freeEvent(effectIndex);
                                    score2 += 25;
                                    break;
                                }
                            }
                            continue;
                        }

                        freeEvent(effectIndex);
                    }
                    continue;
                }

                if (x + speedX >= bonusX - 10 && x + speedX <= bonusX + exitWidth && y + speedY >= bonusY && y + speedY <= bonusY + exitHeight) {
                    if (levelIndex < 11) {
                        saveState();
                        levelIndex = 12 + levelIndex;
                        gameState = 33;
                        if (hardMode == false) {
                            gameState = 35;
                        }

                        bonusPhase = 0;
                        cameraX = 0;
                    } else {
                        bombSlots = new short[]{0, 0};
                        fallTable = new short[]{0, 0};
                        levelIndex = levelIndex - 12 + 1;
                        gameState = 33;
                    }

                    canvas.clearKeys();
                    return;
                }

                if (y + speedY <= bonusY + mapHeight * 8 && bossActive == false) {
                    if (y > bonusY + mapHeight * 8) {
                        y -= 2;
                    } else if (y + speedY > bonusY) {
                        --y;
                        speedY -= 5;
                    }

                    isRunning = true;
                } else {
                    --y;
                }
            } else {
                yTmpAtFrame6 = (yTmpAtFrame6 + 1) % 8;
                // probe points around the player, laid out along the heading
                int[] probe = new int[]{-12, -12, -6, -6, 0, 0, 6, 6, 12, 12};
                boolean crashed = aniTick < 1 || System.currentTimeMillis() > deadline;
                boolean hitWall = false;
                if (frameIndex == 0 || frameIndex == 8) {
                    probe = new int[]{0, -12, 0, -6, 0, 0, 0, 6, 0, 12};
                } else if (frameIndex == 4 || frameIndex == 12) {
                    probe = new int[]{-12, 0, -6, 0, 0, 0, 6, 0, 12, 0};
                } else if (frameIndex == 1 || frameIndex == 2 || frameIndex == 3 || frameIndex == 9 || frameIndex == 10 || frameIndex == 11) {
                    probe = new int[]{-12, 12, -6, 6, 0, 0, 6, -6, 12, -12};
                }

                for (int point = 0; point < probe.length; point += 2) {
                    if (point == 4) {
                        if (frameIndex != 4 && frameIndex != 12) {
                            for (int sample = 0; sample < 4; ++sample) {
                                if (tileFlag(x + speedX + probe[point] - 8 + sample * 4, y + speedY + probe[point + 1]) == 1) {
                                    hitWall = true;
                                }
                            }
                        } else {
                            for (int sample = 0; sample < 4; ++sample) {
                                if (tileFlag(x + speedX + probe[point], y + speedY + probe[point + 1] - 6 + sample * 3) == 1) {
                                    hitWall = true;
                                }
                            }
                        }
                    } else if (tileFlag(x + speedX + probe[point], y + speedY + probe[point + 1]) == 1) {
                        hitWall = true;
                    }
                }

                // steer with left/right, throttle with up/down
                if (crashed == false) {
                    if (leftHeld != 0) {
                        flag2 = false;
                        if (--frameIndex < 0) {
                            frameIndex = 15;
                        }
                        canvas.clearKeys();
                    } else if (rightHeld != 0) {
                        flag2 = false;
                        frameIndex = (frameIndex + 1) % 16;
                        canvas.clearKeys();
                    } else if (duckState != 0) {
                        if (idleCounter > 0) {
                            idleCounter--;
                        }
                    } else if (moving != 0) {
                        if (flag2 == false) {
                            idleCounter = 4;
                        }
                        flag2 = true;
                        if (idleCounter < 20) {
                            idleCounter++;
                        }
                    }
                }

                if (moving != 0 || leftHeld != 0 || rightHeld != 0 || duckState != 0 && idleCounter < 0) {
                    int headingX = 0;
                    int headingY = 0;
                    switch (frameIndex) {
                        case 0:
                            headingY = -2;
                            break;
                        case 1:
                            headingX = 1;
                            headingY = -2;
                            break;
                        case 2:
                            headingX = 1;
                            headingY = -1;
                            break;
                        case 3:
                            headingX = 2;
                            headingY = -1;
                            break;
                        case 4:
                            headingX = 2;
                            break;
                        case 5:
                            headingX = 2;
                            headingY = 1;
                            break;
                        case 6:
                            headingX = 1;
                            headingY = 1;
                            break;
                        case 7:
                            headingX = 1;
                            headingY = 2;
                            break;
                        case 8:
                            headingY = 2;
                            break;
                        case 9:
                            headingX = -1;
                            headingY = 2;
                            break;
                        case 10:
                            headingX = -1;
                            headingY = 1;
                            break;
                        case 11:
                            headingX = -2;
                            headingY = 1;
                            break;
                        case 12:
                            headingX = -2;
                            break;
                        case 13:
                            headingX = -2;
                            headingY = -1;
                            break;
                        case 14:
                            headingX = -1;
                            headingY = -1;
                            break;
                        case 15:
                            headingX = -1;
                            headingY = -2;
                    }
                    dirX = headingX;
                    dirY = headingY;
                }

                if (idleCounter == 0) {
                    updateCamera(frameIndex, 0);
                } else {
                    updateCamera(frameIndex, idleCounter / Math.abs(idleCounter));
                }

                if (leftHeld == 0 && rightHeld == 0 && crashed == false && hitWall == false) {
                    int stepX = dirX;
                    int stepY = dirY;
                    boolean blocked = false;
                    for (int step = 0; step < idleCounter / 5; step++) {
                        for (int point = 0; point < probe.length; point += 2) {
                            if (point == 4) {
                                for (int sample = 0; sample < 4; sample++) {
                                    if (tileFlag(x + speedX + probe[point] - 8 + sample * 4, y + speedY + probe[point + 1]) == 1) {
                                        blocked = true;
                                    }
                                }
                            } else if (tileFlag(x + speedX + probe[point], y + speedY + probe[point + 1]) == 1) {
                                blocked = true;
                            }
                        }
                        if (blocked == false) {
                            x += stepX;
                            y += stepY;
                        }
                    }
                }

                // bounce back from a wall
                if (hitWall) {
                    aniTick -= 10;
                    sliding = false;
                    int bounceDir = 12;
                    switch (keyCode) {
                        case -32665:
                            bounceDir = 14;
                            break;
                        case -32664:
                            bounceDir = 6;
                            break;
                        case -32662:
                            bounceDir = 4;
                            break;
                        case -32659:
                            y -= 20;
                            break;
                        case -1:
                            y -= 16;
                            break;
                        case 103:
                            bounceDir = 2;
                            break;
                        case 104:
                            bounceDir = 10;
                            break;
                        case 106:
                            bounceDir = 12;
                            break;
                        case 109:
                            bounceDir = 8;
                            break;
                    }

                    int bounceStep = 0;
                    int bounceSteps = keyCode != -1 && keyCode != -32659 ? 10 : 0;
                    while (bounceStep++ < bounceSteps) {
                        frameIndex = (frameIndex + 1) % 16;
                        long frameStart = System.currentTimeMillis();
                        ++bounceStep;
                        int pushX = 0;
                        int pushY = 0;
                        switch (bounceDir) {
                            case 0:
                                pushY = -3;
                                break;
                            case 1:
                                pushX = 1;
                                pushY = -2;
                                break;
                            case 2:
                                pushX = 1;
                                pushY = -1;
                                break;
                            case 3:
                                pushX = 2;
                                pushY = -1;
                                break;
                            case 4:
                                pushX = 3;
                                break;
                            case 5:
                                pushX = 2;
                                pushY = 1;
                                break;
                            case 6:
                                pushX = 1;
                                pushY = 1;
                                break;
                            case 7:
                                pushX = 1;
                                pushY = 2;
                                break;
                            case 8:
                                pushY = 3;
                                break;
                            case 9:
                                pushX = -1;
                                pushY = 2;
                                break;
                            case 10:
                                pushX = -1;
                                pushY = 1;
                                break;
                            case 11:
                                pushX = -2;
                                pushY = 1;
                                break;
                            case 12:
                                pushX = -3;
                                break;
                            case 13:
                                pushX = -2;
                                pushY = -1;
                                break;
                            case 14:
                                pushX = -1;
                                pushY = -1;
                                break;
                            case 15:
                                pushX = -1;
                                pushY = -2;
                        }

                        short savedSpriteCount = renderer.spriteCount;
                        if (idleCounter != 0) {
                            x += pushX * (idleCounter > 0 ? 1 : -1);
                            y += pushY * (idleCounter > 0 ? 1 : -1);
                        }

                        updateCamera(bounceDir, 1);
                        renderer.moveCamera(x + cameraOffsetX, y + cameraOffsetY);
                        if (bounceStep / 2 % 2 == 0) {
                            renderer.addSprite(x + speedX, y + speedY, 1 + frameIndex % 4, 0, frameIndex / 4);
                        }

                        drawHud();
                        ((Canvas) canvas).repaint();
                        ((Canvas) canvas).serviceRepaints();
                        renderer.spriteCount = savedSpriteCount;

                        while (System.currentTimeMillis() - frameStart < 35L) {
                            Thread.yield();
                        }
                    }

                    idleCounter = 0;
                    yTmpAtFrame6 = 0;
                    canvas.clearKeys();
                    dirX = 0;
                    dirY = 0;
                }

                // crash animation, then respawn
                if (crashed) {
                    int frame = 0;
                    sliding = false;

                    while (frame++ < 25) {
                        ++frame;
                        gameState = 34;
                        long frameStart = System.currentTimeMillis();
                        short savedSpriteCount = renderer.spriteCount;
                        renderer.addSprite(x + speedX, y + speedY, 1 + frameIndex % 4, 0, frameIndex / 4);
                        drawHud();
                        if (frame > 5) {
                            renderer.addSprite(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 71 + (frame - 5) % 10 / 3, 0, 0);
                        }

                        ((Canvas) canvas).repaint();
                        ((Canvas) canvas).serviceRepaints();
                        renderer.spriteCount = savedSpriteCount;

                        while (System.currentTimeMillis() - frameStart < 35L) {
                            Thread.yield();
                        }
                    }

                    yTmpAtFrame6 = 0;
                    frameIndex = startHeading(levelIndex);
                    x = startX;
                    y = startY;
                    aniTick = 100;
                    --lives;
                    if (lives > 0 && System.currentTimeMillis() <= deadline) {
                        gameState = 30;
                    } else {
                        gameState = 37;
                    }

                    // levelTime gives seconds. A checkpoint in targetIndex overrides the start
                    // position (offset -64, -136), the heading (objects[..][3]) and the time limit
                    // in seconds (objects[..][4]), and is then consumed.
                    deadline = System.currentTimeMillis() + levelTime(levelIndex) * 1000;
                    if (targetIndex != -1) {
                        x = objects[targetIndex][1] - 64;
                        y = objects[targetIndex][2] - 136;
                        frameIndex = objects[targetIndex][3];
                        deadline = objects[targetIndex][4] * 1000 + System.currentTimeMillis();
                        objects[targetIndex][5] = 0;
                    }

                    targetIndex = -1;
                    canvas.clearKeys();
                    idleCounter = 0;
                    dirX = 0;
                    dirY = 0;
                    speedX = mapWidth2 * 8 / 2 - 8;
                    speedY = mapHeight * 8 - 11;
                    renderer.setCamera(x, y);
                    cameraOffsetY = 0;
                    cameraOffsetX = 0;
                }

                renderer.addSprite(x + speedX, y + speedY, 1 + frameIndex % 4, 0, frameIndex / 4);
                if (x + speedX >= bonusX - 10 && x + speedX <= bonusX + exitWidth && y + speedY >= bonusY && y + speedY <= bonusY + exitHeight) {
                    if (levelIndex % 2 == 1) {
                        deadline -= System.currentTimeMillis();
                        deadline /= 1000L;
                        computeScore(true);
                        gameState = 32;
                    } else {
                        gameState = 33;
                    }

                    ++levelIndex;
                    return;
                }
            }

            if (idleCounter == 128) {
                idleCounter = 0;
            }

            drawHud();
            actor[0] = x;
            actor[1] = y;
            actor[2] = speedX;
            actor[3] = speedY;
            actor[4] = aniTick;
            actor[5] = walkCycle;
            actor[7] = dirX;
            actor[9] = frameIndex;
            actor[10] = idleCounter;
            actor[6] = dirY;
            actor[13] = yTmpAtFrame6;
            actor[11] = (flag1 ? 1 : 0) | (flag2 ? 2 : 0) | (walking ? 4 : 0) | (sliding ? 8 : 0) | (flag3 ? 16 : 0) | (idleFrame ? 32 : 0) | (drawIdleEffect ? 64 : 0) | (specialState ? 128 : 0) | (justMoved ? 256 : 0);
        }
    }

    private void updateEffects() {
        if (isRunning) {
            return;
        }
        Random random = new Random();
        // Each effect slot holds its type in [0]; an empty slot has type 0
        for (int i = 64; --i >= 0; ) {
            int[] cur = effects2[i];
            if (cur[0] == 0) {
                continue;
            }
            int lx = cur[2] - renderer.cameraX;
            int ly = cur[3] - renderer.cameraY;
            switch (cur[0]) {
                case 1:
                    if (lx < 0 || lx > mapWidth2 * 8 || ly < 0 || ly > mapHeight * 8) {
                        freeEffect(i);
                        break;
                    }
                    cur[8]++;
                    int frame = cur[8] / 2 % 2 == 0 ? cur[6] : cur[7];
                    for (int j = objects.length; --j >= 0; ) {
                        if (!isCollidable(j)) {
                            continue;
                        }
                        int objX = objects[j][1] - renderer.cameraX;
                        int objY = objects[j][2] - renderer.cameraY;
                        if (objX <= -10 || objX > mapWidth2 * 8 - 10 || objY <= -10 || objY > mapHeight * 8 - 10) {
                            continue;
                        }
                        if (objects[j][10] == 1) {
                            continue;
                        }
                        if (objects[j][0] == 13 && objects[j][3] == 0) {
                            continue;
                        }
                        int hitSize = 1;
                        if (objects[j][0] == 14 || objects[j][0] == 13) {
                            hitSize = 24;
                        }
                        if (spritesOverlap(objects[j][1], objects[j][2], hitSize, 0, cur[2], cur[3], 39, 0)) {
                            if (objY > 20) {
                                objects[j][10] = adjustStep(objects[j][10], cur[9]);
                            }
                            freeEffect(i);
                            break;
                        }
                    }
                    cur[2] += cur[4];
                    cur[3] += cur[5] + 1;
                    renderer.addSprite(cur[2], cur[3], frame, frame != -1 ? 0 : cur[8] * 2, cur[5] < 0 ? 0 : 2);
                    break;
                case 2:
                    if (lx < 0 || lx > mapWidth2 * 8 || ly < 0 || ly > mapHeight * 8) {
                        freeEffect(i);
                        break;
                    }
                    cur[8]++;
                    int frame2 = cur[8] / 2 % 2 == 0 ? cur[6] : cur[7];
                    if (cur[8] < 15) {
                        for (int j = objects.length; --j >= 0; ) {
                            if (!isCollidable(j)) {
                                continue;
                            }
                            int objX = objects[j][1] - renderer.cameraX;
                            int objY = objects[j][2] - renderer.cameraY;
                            if (objX < 20 || objX > mapWidth2 * 8 - 20 || objY < 20 || objY > mapHeight * 8 - 20) {
                                continue;
                            }
                            if (objects[j][10] == 1) {
                                continue;
                            }
                            if (objects[j][0] == 13 && objects[j][3] == 0) {
                                continue;
                            }
                            int hitSize = 1;
                            if (objects[j][0] == 14 || objects[j][0] == 13) {
                                hitSize = 24;
                            }
                            if (spritesOverlap(objects[j][1], objects[j][2], hitSize, 0, cur[2], cur[3], 39, 0)) {
                                cur[8] = 15;
                                objects[j][10] = adjustStep(objects[j][10], cur[9]);
                                // Types 13 and 14 break without freeing. cur[8] is now 15, so the
                                // blast block below runs in this same tick; any other object takes
                                // the bomb whole, and its freed slot skips the blast.
                                if (hitSize == 24) {
                                    break;
                                }
                                freeEffect(i);
                                break;
                            }
                        }
                        cur[2] += cur[4];
                        cur[3] += cur[5];
                        renderer.addSprite(cur[2], cur[3], frame2, frame2 != -1 ? 0 : cur[8] * 2, cur[5] < 0 ? 0 : 2);
                    }
                    // Exploding: damage everything nearby, then play the blast animation
                    if (cur[8] >= 15 && cur[0] != 0) {
                        for (int j = objects.length; --j >= 0; ) {
                            if (!isCollidable(j)) {
                                continue;
                            }
                            int objX = objects[j][1] - renderer.cameraX;
                            int objY = objects[j][2] - renderer.cameraY;
                            if (objX < 20 || objX > mapWidth2 * 8 - 20 || objY < 20 || objY > mapHeight * 8 - 20) {
                                continue;
                            }
                            if (objects[j][10] == 1) {
                                continue;
                            }
                            if (objects[j][0] == 13 && objects[j][3] == 0) {
                                continue;
                            }
                            if (Math.abs(objects[j][1] - cur[2]) < 60 && Math.abs(objects[j][2] - cur[3]) < 60) {
                                objects[j][10] = adjustStep(objects[j][10], cur[9]);
                            }
                        }
                        int blast = cur[8] - 15;
                        if (blast < 6) {
                            renderer.addSprite(cur[2], cur[3], 71 + blast / 3, 0, 0);
                        } else if (blast < 15) {
                            for (int j = 0; j < 2; j++) {
                                int spreadStep = Math.abs(random.nextInt()) % 5;
                                int spread = 12 + spreadStep * 4;
                                int offset = spreadStep += 2;
                                renderer.addSprite(cur[2] - spread, cur[3] - spread, 71 + offset, 0, 0);
                                renderer.addSprite(cur[2] + spread, cur[3] - spread, 71 + offset, 0, 4);
                                renderer.addSprite(cur[2] + spread, cur[3] + spread, 71 + offset, 0, 2);
                                renderer.addSprite(cur[2] - spread, cur[3] + spread, 71 + offset, 0, 3);
                            }
                        } else {
                            freeEffect(i);
                        }
                    }
                    break;
                case 3:
                    // Cases 3, 5 and 6 are freed when leaving vertically, and only after age 10.
                    // Only case 5, which can fly level once aimed, also checks a horizontal exit.
                    if ((ly < 0 || ly > mapHeight * 8) && cur[8] >= 10) {
                        freeEffect(i);
                        break;
                    }
                    cur[8] += 2;
                    int moveY = 0;
                    int moveX = 0;
                    if (cur[8] < 8) {
                        moveX = cur[4] / 2;
                        moveY = 2 - cur[8] / 2;
                    } else if (cur[8] < 16) {
                        moveX = cur[4] / 2;
                        moveY = 3 - cur[8] / 2;
                    } else if (cur[8] < 24) {
                        moveX = 0;
                        moveY = -2;
                    } else if (cur[8] == 24) {
                        // Lock on to the target closest above the hero
                        int bestIdx = -1;
                        int sp2 = 99999999;
                        for (int j = 0; j < objects.length; j++) {
                            if (!isCollidable(j)) {
                                continue;
                            }
                            int objX = objects[j][1] - renderer.cameraX;
                            int objY = objects[j][2] - renderer.cameraY;
                            if (objX < 20 || objX > mapWidth2 * 8 - 20 || objY < 20 || objY > mapHeight * 8 - 20) {
                                continue;
                            }
                            if (objects[j][10] == 1) {
                                continue;
                            }
                            if (objects[j][0] == 13 && objects[j][3] == 0) {
                                continue;
                            }
                            // Only the vertical gap to the hero's y (actors[0][1] + actors[0][3],
                            // as in cases 5 and 6) picks the target; horizontal distance is
                            // ignored.
                            int worldY = objY + renderer.cameraY;
                            int heroY = actors[0][1] + actors[0][3];
                            if (worldY <= heroY) {
                                int dist = Math.abs(worldY - heroY);
                                if (dist < sp2) {
                                    sp2 = dist;
                                    bestIdx = j;
                                }
                            }
                        }
                        if (bestIdx == -1 || sp2 == 99999999) {
                            cur[9] = -1;
                            cur[5] /= 2;
                            cur[4] = 0;
                        } else {
                            cur[9] = bestIdx;
                            cur[4] = -(cur[2] - objects[bestIdx][1]) / 10;
                            cur[5] = -(cur[3] - objects[bestIdx][2]) / 10;
                        }
                        if (cur[5] > -2 && cur[4] == 0) {
                            cur[5] = -2;
                        }
                        moveX = cur[4];
                        moveY = cur[5];
                    } else {
                        int targetIdx = cur[9];
                        if (targetIdx != -1) {
                            if (objects[targetIdx][10] != 1) {
                                if (cur[8] / 2 % 2 == 0) {
                                    cur[3]++;
                                }
                            } else {
                                cur[4] = 0;
                            }
                        } else {
                            cur[4] = 0;
                        }
                        moveX = cur[4];
                        moveY = cur[5];
                    }
                    if (moveY == 0) {
                        moveY = 5;
                    }
                    cur[2] += moveX;
                    cur[3] += moveY;
                    for (int j = 0; j < objects.length; j++) {
                        if (!isCollidable(j)) {
                            continue;
                        }
                        int objX = objects[j][1] - renderer.cameraX;
                        int objY = objects[j][2] - renderer.cameraY;
                        if (objX < 20 || objX > mapWidth2 * 8 - 20 || objY < 20 || objY > mapHeight * 8 - 20) {
                            continue;
                        }
                        if (objects[j][10] == 1) {
                            continue;
                        }
                        if (objects[j][0] == 13 && objects[j][3] == 0) {
                            continue;
                        }
                        if (Math.abs(objects[j][1] - cur[2]) < 15 && Math.abs(objects[j][2] - cur[3]) < 15) {
                            objects[j][10] = adjustStep(objects[j][10], 4);
                            freeEffect(i);
                            break;
                        }
                    }
                    pickDirection(moveX, moveY, cur[6], cur[7]);
                    cur[6] = fadeLevel;
                    cur[7] = frameRow;
                    renderer.addSprite(cur[2], cur[3], 42 + cur[6], 0, cur[7]);
                    break;
                case 4:
                case 11:
                    if (lx < 0 || lx > mapWidth2 * 8 || ly < 0 || ly > mapHeight * 8) {
                        freeEffect(i);
                        break;
                    }
                    cur[2] += cur[4];
                    cur[3] += cur[5];
                    for (int j = 0; j < actors.length; j++) {
                        int[] curActor = actors[j];
                        int dx = cur[2] - (curActor[0] + curActor[2]);
                        int dy = cur[3] - (curActor[1] + curActor[3]);
                        if (spritesOverlap(curActor[0] + curActor[2], curActor[1] + curActor[3], 0, 0, cur[2], cur[3], 39, 0) && animDivider == 0) {
                            if ((curActor[11] & 8) == 0) {
                                curActor[11] |= 8;
                                curActor[4] -= 5;
                            }
                            freeEffect(i);
                        }
                    }
                    int effFrame = cur[6];
                    int effFlip = cur[3] % 2 * 4;
                    renderer.addSprite(cur[2], cur[3], effFrame, 0, effFlip);
                    break;
                case 5:
                    if ((ly < 0 || ly > mapHeight * 8 || cur[8] >= 24 && (lx < 0 || lx > mapWidth2 * 8)) && cur[8] >= 10) {
                        freeEffect(i);
                        break;
                    }
                    if (Math.abs(actors[0][0] + actors[0][2] - cur[2]) < 15 && Math.abs(actors[0][1] + actors[0][3] - cur[3]) < 15 && animDivider == 0) {
                        if ((actors[0][11] & 8) == 0) {
                            actors[0][11] |= 8;
                            actors[0][4] -= 10;
                        }
                        freeEffect(i);
                        break;
                    }
                    cur[8]++;
                    int driftX = 0;
                    int driftY = 0;
                    int velX;
                    int velY;
                    if (cur[8] < 8) {
                        velX = cur[4] / 2;
                        velY = -(2 - cur[8] / 2);
                    } else if (cur[8] < 16) {
                        velX = cur[4] / 2;
                        velY = -(3 - cur[8] / 2);
                    } else if (cur[8] < 24) {
                        velX = 0;
                        velY = 2;
                    } else if (cur[8] == 24) {
                        // Aim at the hero's current position
                        int heroAbsX = actors[0][0] + actors[0][2];
                        int heroAbsY = actors[0][1] + actors[0][3];
                        velX = -(cur[2] - heroAbsX) / 25;
                        velY = -(cur[3] - heroAbsY) / 25;
                        if (velX == 0 && velY < 2) {
                            velY = 2;
                        }
                    } else {
                        velX = cur[4];
                        velY = cur[5];
                    }
                    cur[4] = velX;
                    cur[5] = velY;
                    pickDirection(velX, velY, cur[6], cur[7]);
                    cur[6] = fadeLevel;
                    cur[7] = frameRow;
                    cur[2] += velX;
                    cur[3] += velY;
                    renderer.addSprite(cur[2], cur[3], 51 + cur[6], 0, cur[7]);
                    break;
                case 6:
                    if ((ly < 0 || ly > mapHeight * 8) && cur[8] >= 10) {
                        freeEffect(i);
                        break;
                    }
                    if (Math.abs(actors[0][0] + actors[0][2] - cur[2]) < 15 && Math.abs(actors[0][1] + actors[0][3] - cur[3]) < 15 && animDivider == 0) {
                        if ((actors[0][11] & 8) == 0) {
                            actors[0][11] |= 8;
                            actors[0][4] -= 10;
                        }
                        freeEffect(i);
                        break;
                    }
                    cur[8]++;
                    int driftX2 = 0;
                    int driftY2 = 0;
                    int velX2;
                    int velY2;
                    if (cur[8] < 8) {
                        velX2 = cur[4] / 2;
                        velY2 = -(2 - cur[8] / 2);
                    } else if (cur[8] < 16) {
                        velX2 = cur[4] / 2;
                        velY2 = -(3 - cur[8] / 2);
                    } else if (cur[8] < 24) {
                        velX2 = 0;
                        velY2 = 2;
                    } else if (cur[8] == 24) {
                        int heroAbsX2 = actors[0][0] + actors[0][2];
                        int heroAbsY2 = actors[0][1] + actors[0][3];
                        velX2 = cur[4] = -(cur[2] - heroAbsX2) / 35;
                        velY2 = cur[5] = -(cur[3] - heroAbsY2) / 35;
                        if (velX2 == 0 && velY2 == 0) {
                            velY2 = 2;
                        }
                    } else {
                        velX2 = cur[4];
                        velY2 = cur[5];
                    }
                    cur[4] = velX2;
                    cur[5] = velY2;
                    if (velY2 == 0) {
                        velY2 = 5;
                    }
                    cur[2] += velX2;
                    cur[3] += velY2;
                    renderer.addSprite(cur[2], cur[3], 49, 0, 0);
                    break;
                case 7:
                    if (lx < 0 || lx > mapWidth2 * 8 || ly < 0 || ly > mapHeight * 8) {
                        freeEffect(i);
                        break;
                    }
                    cur[8]++;
                    for (int j = 0; j < actors.length; j++) {
                        int[] curActor = actors[j];
                        if (spritesOverlap(curActor[0] + curActor[2], curActor[1] + curActor[3], 0, 0, cur[2], cur[3], 39, 0) && animDivider == 0) {
                            if ((curActor[11] & 8) == 0) {
                                curActor[11] |= 8;
                                curActor[4] -= 10;
                            }
                            freeEffect(i);
                        }
                    }
                    cur[2] += cur[4];
                    cur[3] += cur[5];
                    renderer.addSprite(cur[2], cur[3], 41 + cur[8] / 2 % 2, 0, cur[5] < 0 ? 0 : 2);
                    break;
                case 8:
                case 10:
                    if (lx >= 0 && lx <= mapWidth2 * 8 && ly >= 0 && ly <= mapHeight * 8) {
                        cur[8] += 8;
                        for (int j = 0; j < actors.length; j++) {
                            int[] curActor = actors[j];
                            int dx = cur[2] - (curActor[0] + curActor[2]);
                            int dy = cur[3] - (curActor[1] + curActor[3]);
                            if (spritesOverlap(curActor[0] + curActor[2], curActor[1] + curActor[3], 0, 0, cur[2], cur[3], 39, 0) && animDivider == 0) {
                                if ((curActor[11] & 8) == 0) {
                                    curActor[11] |= 8;
                                    curActor[4] -= 5;
                                }
                                freeEffect(i);
                            }
                        }
                        cur[2] += cur[4];
                        cur[3] += cur[5];
                        // Two sprites orbiting the centre on opposite sides
                        for (int k = 0; k < 2; k++) {
                            int angle = cur[8] * 8 + k * 512;
                            int sinVal = sineValue(angle);
                            int cosVal = cosineValue(angle);
                            renderer.addSprite(cur[2] + (5 * sinVal >> 16), cur[3] + (5 * cosVal >> 16), 47, 0, 0);
                        }
                        break;
                    }
                    freeEffect(i);
                    break;
                case 9:
                    if (lx >= 0 && lx <= mapWidth2 * 8 && ly >= 0 && ly <= mapHeight * 8) {
                        cur[2] += cur[4];
                        cur[3] += cur[5];
                        if (cur[5] == 0) {
                            cur[8]++;
                            if (cur[8] > 10) {
                                freeEffect(i);
                            }
                        }
                        for (int j = 0; j < actors.length; j++) {
                            int[] curActor = actors[j];
                            int dx = cur[2] - (curActor[0] + curActor[2]);
                            if (Math.abs(cur[3] - (curActor[1] + curActor[3])) < 10) {
                                cur[4] = 0;
                                cur[5] = 0;
                                if (spritesOverlap(curActor[0] + curActor[2], curActor[1] + curActor[3], 0, 0, cur[2], cur[3], 73, 0) && animDivider == 0) {
                                    if ((curActor[11] & 8) == 0) {
                                        curActor[11] |= 8;
                                        cur[5] = 0;
                                        curActor[4] -= 10;
                                        freeEffect(i);
                                    }
                                }
                                renderer.addSprite(cur[2], cur[3], 71 + cur[8] / 2, 0, 0);
                                continue;
                            }
                            if (cur[5] != 0 && spritesOverlap(curActor[0] + curActor[2], curActor[1] + curActor[3], 0, 0, cur[2], cur[3], 39, 0) && animDivider == 0) {
                                if ((curActor[11] & 8) == 0) {
                                    curActor[11] |= 8;
                                    cur[5] = 0;
                                    curActor[4] -= 10;
                                    freeEffect(i);
                                }
                            }
                            renderer.addSprite(cur[2], cur[3], 50, 0, 2);
                        }
                        break;
                    }
                    freeEffect(i);
                    break;
            }
        }
    }

    private void drawHud() {
        renderer.addSprite(renderer.cameraX + 10, renderer.cameraY + 10, 9, 0, 0);
        renderer.addSprite(renderer.cameraX + 25, renderer.cameraY + 10, 8, 0, 0);
        renderer.addSprite(renderer.cameraX + 25 + (!hardMode ? 30 : 40), renderer.cameraY + 10, 8, 0, 4);
        if (!dying) {
            if (!hardMode) {
                renderer.addSprite(renderer.cameraX + mapWidth2 * 8 - 55, renderer.cameraY + 10, 7, 0, 0);
            } else {
                renderer.addSprite(renderer.cameraX + mapWidth2 * 8 - 56, renderer.cameraY + 10, 8, 0, 0);
                renderer.addSprite(renderer.cameraX + mapWidth2 * 8 - 38, renderer.cameraY + 10, 8, 0, 4);
            }
            renderer.addSprite(renderer.cameraX + mapWidth2 * 8 - 56 + 31, renderer.cameraY + 10, 8, 0, 0);
            renderer.addSprite(renderer.cameraX + mapWidth2 * 8 - 38 + 30, renderer.cameraY + 10, 8, 0, 4);
        }
    }

    private void resetState() {
        frameCounter = 0;
        bonusActive = false;
        gravityTable = new short[]{1, 1, 1, 1, 1};
        if (levelIndex % 12 == 0 && bestLevel == 0) {
            gravityTable = new short[]{0, 0, 0, 0, 0};
        }
        initEnemies();
        activeSlot = 0;
        ammoSlots = new short[]{0, 0};
        resetCounters();
        bombSlots = new short[]{0, 0};
        fallTable = new short[]{0, 0};
        busy = false;
        boosterCount = 2;
        bombCooldown = 2;
        score = 0;
        inventory = new int[9];
    }

    private void saveState() {
        frameCounter = 0;
        inventory[0] = score2;
        inventory[2] = damageTaken;
        inventory[3] = actors[0][4];
        inventory[4] = actors[0][5];
        inventory[5] = coinCount;
        inventory[6] = bonusA;
        inventory[7] = actionCount;
        inventory[8] = bonusC;
        actors[0][5] = 3;
        coins += coinCount * 500;
    }

    // Bonus levels 12..23 load like the others, then bring back the run that saveState kept
    private void loadExtraLevel() {
        loadLevel();
        restoreState();
    }

    private void restoreState() {
        frameCounter = 0;
        score2 = inventory[0];
        damageTaken = inventory[2];
        if (bonusActive) {
            actors[0][4] = 200;
        } else {
            actors[0][4] = 100;
        }
        coinCount = inventory[5];
        bonusA = inventory[6];
        actionCount = inventory[7];
        bonusC = inventory[8];
        targetIndex = -1;
        MenuCanvas.messageTimer = 50;
        alertTimer = 0;
        MenuCanvas.pendingText = -1;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        animDivider = 40;
        keyCode = 0;
        canvas.clearKeys();
        abilityTimers = new short[]{0, 0, 0, 0};
    }

    private void resetCounters() {
        if (levelIndex % 2 == 0) {
            score2 = 0;
            coinCount = 0;
            bonusA = 0;
            actionCount = 0;
            damageTaken = 0;
            bonusC = 0;
            inventory = new int[9];
        } else {
            lives = 3;
        }
        targetIndex = -1;
        MenuCanvas.messageTimer = 50;
        alertTimer = 0;
        MenuCanvas.pendingText = -1;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        animDivider = 40;
        keyCode = 0;
        canvas.clearKeys();
        abilityTimers = new short[]{0, 0, 0, 0};
        actors[0][4] = 100;
        if (bonusActive) {
            actors[0][4] = 200;
        }
    }

   // Walks a line from the start to the end point and stops at a solid tile or at the player;
   // the point reached is left in fadeLevel / frameRow.
   private void traceLine(int startX, int startY, int endX, int endY) {
      int dy = endY - startY;
      int dx = endX - startX;
      int iy = 1;
      int ix = 1;
      if (dy < 0) { dy = -dy; iy = -1; }
      if (dx < 0) { dx = -dx; ix = -1; }
      dy <<= 1;
      dx <<= 1;
      int cx = startX, cy = startY;
      if (dx > dy) {
         int threshold = dy - (dx >> 1);
         while (startX != endX) {
            if (threshold >= 0) { startY += iy; threshold -= dx; }
            startX += ix;
            threshold += dy;
            int dxActor = actors[0][0] + actors[0][2] - startX;
            int dyActor = actors[0][1] + actors[0][3] - startY;
            boolean collision = (Math.abs(dxActor) < 10 && Math.abs(dyActor) < 10);
            if (tileFlag(startX, startY) == 1 || collision) {
               if (collision) actors[0][4] = 0;
               cx = startX; cy = startY;
               break;
            }
            cx = startX; cy = startY;
         }
         fadeLevel = cx;
         frameRow = cy;
      } else {
         int threshold = dx - (dy >> 1);
         while (startY != endY) {
            if (threshold >= 0) { startX += ix; threshold -= dy; }
            startY += iy;
            threshold += dx;
            int dxActor = actors[0][0] + actors[0][2] - startX;
            int dyActor = actors[0][1] + actors[0][3] - startY;
            boolean collision = (Math.abs(dxActor) < 10 && Math.abs(dyActor) < 10);
            if (tileFlag(startX, startY) == 1 || collision) {
               if (collision) actors[0][4] = 0;
               cx = startX; cy = startY;
               break;
            }
            cx = startX; cy = startY;
         }
         fadeLevel = cx;
         frameRow = cy;
      }
   }

   private static byte tileFlag(int x, int y) {
      if (!dying) return 0;
      int tile = 0;
      try {
         tile = sampleBuffer[(y >> 3) * mapWidth + (x >> 3)] & 0xFFF;
      } catch (Exception e) {
         keyCode = -1;
         return 1;
      }
      if ((tile >= 103 && tile <= 113) || tile == 60) {
         keyCode = sampleBuffer[(y >> 3) * mapWidth + (x >> 3)];
         return 1;
      }
      return 0;
   }

   // Chooses direction (frameRow) and frame (fadeLevel) from a movement step.
   private static void pickDirection(int fromX, int fromY, int toX, int toY) {
      fadeLevel = toX;
      int dx = fromX;
      int dy = fromY;
      if (dx == 0 && dy == 0) { fadeLevel=toX;frameRow=toY; return; }
      if (dy == 0) {
         if (Math.abs(dx) < 2) {
            fadeLevel = toX;
            if (dx < 0) { if (fadeLevel < 3) fadeLevel = toX + 1; } else { if (fadeLevel > 0) fadeLevel = toX - 1; }
            frameRow=toY;return;
         }
         frameRow = dx > 0 ? 1 : 3; fadeLevel = 0;
      } else if (dx == 0) {
         if (Math.abs(dy) < 2) {
            fadeLevel = toX;
            if (dy < 0) { if (fadeLevel < 3) fadeLevel = toX + 1; } else { if (fadeLevel > 0) fadeLevel = toX - 1; }
            frameRow=toY;return;
         }
         frameRow = dy > 0 ? 2 : 0; fadeLevel = 0;
      } else {
         if (dx > 0) frameRow = dy > 0 ? 1 : 0;
         else if (dx < 0) frameRow = dy > 0 ? 2 : 3;
      }
      if (dx > 0 && dy != 0) {
         if (dy < 0) {
            switch (dy) {
               case -3: fadeLevel = 2; break;
               case -2: fadeLevel = 3; break;
               case -1: fadeLevel = 3; break;
               default: fadeLevel = 2;
            }
         } else {
            switch (dy) {
               case 1: fadeLevel = 1; break;
               case 2: fadeLevel = 1; break;
               case 3: fadeLevel = 2; break;
               default: fadeLevel = 2;
            }
         }
      }
      if (dx < 0 && dy != 0) {
         if (dy < 0) {
            switch (dy) {
               case -3: fadeLevel = 2; break;
               case -2: fadeLevel = 1; break;
               case -1: fadeLevel = 1; break;
               default: fadeLevel = 2;
            }
         } else {
            switch (dy) {
               case 1: fadeLevel = 3; break;
               case 2: fadeLevel = 3; break;
               case 3: fadeLevel = 2; break;
               default: fadeLevel = 2;
            }
         }
      }
   }

   private static boolean spritesOverlap(int x1, int y1, int nameId1, int animId1, int x2, int y2, int nameId2, int animId2) {
      if (nameId1 == 0) nameId1 = 1;
      int frameW1 = MenuCanvas.sprites.tileInfo[nameId1][1], frameH1 = MenuCanvas.sprites.tileInfo[nameId1][2];
      int ax1 = x1 - MenuCanvas.sprites.tileInfo[nameId1][3], ay1 = y1 - MenuCanvas.sprites.tileInfo[nameId1][4];
      if (nameId1 == 24) frameW1 *= 2;
      int frameW2 = MenuCanvas.sprites.tileInfo[nameId2][1], frameH2 = MenuCanvas.sprites.tileInfo[nameId2][2];
      int ax2 = x2 - MenuCanvas.sprites.tileInfo[nameId2][3], ay2 = y2 - MenuCanvas.sprites.tileInfo[nameId2][4];
      return (ax1 + frameW1 > ax2 && ax2 + frameW2 > ax1 && ay1 + frameH1 > ay2 && ay2 + frameH2 > ay1);
   }

   private void loadLevel() {
      int seed = 0;
      int startOfs = 0;
      effects2 = null; effects = null; new Random(renderer.mapPixelH);
      try {
         objects = null; renderer.mapTiles = sampleBuffer = null; renderer.releaseBuffers(); System.gc();
         DataInputStream metadata = new DataInputStream(getClass().getResourceAsStream("/dat"));
         for (int i = 0; i < 24; i++) { seed = metadata.readShort(); if (levelIndex == i) startOfs = seed; }
         metadata.skipBytes(startOfs); loadObjects(metadata); metadata.close();
         sampleBuffer = renderer.mapTiles = null; System.gc();

         int levelType = (levelIndex % 12);
         if (levelType == 2) levelType = 0;
         if (levelType == 6) levelType = 4;
         if (levelType == 10) levelType = 8;
         metadata = new DataInputStream(getClass().getResourceAsStream("/m" + Integer.toHexString(levelType)));
         readTiles(metadata); metadata.close(); metadata = null; System.gc(); renderer.allocateBuffers();

         dying = levelIndex % 2 == 1;
         resetEnemies(dying);
      } catch (Exception ignored) { }
      resetEffectQueue(); resetEventQueue();
   }

   private void readTiles(DataInputStream stream) throws IOException {
      sampleBuffer = renderer.mapTiles = null; System.gc();
      mapWidth = (short)(1 << stream.readUnsignedByte());
      frameTimer = (short)(1 << stream.readUnsignedByte());
      if (levelIndex % 2 != 0) { sampleBuffer = renderer.mapTiles = readShorts(stream, mapWidth * frameTimer); }
      else {
         sampleBuffer = new short[mapWidth * frameTimer * 2];
         int col = 0;
         for (int row = 0; row < frameTimer; row++) {
            for (int x = 0; x < mapWidth; x++) {
               if (levelIndex % 12 != 2 && levelIndex % 12 != 6 && levelIndex % 12 != 10) {
                  if (x > mapWidth - 17) stream.skip(2);
                  else sampleBuffer[col + (mapWidth - 16) * frameTimer] = sampleBuffer[col++] = stream.readShort();
               } else {
                  if (x < 16) stream.skip(2);
                  else sampleBuffer[col + (mapWidth - 16) * frameTimer] = sampleBuffer[col++] = stream.readShort();
               }
            }
         }
         renderer.mapTiles = sampleBuffer;
         mapWidth = mapWidth - 16;
         frameTimer = frameTimer + frameTimer;
      }
      renderer.mapTilesW = mapWidth;
      renderer.mapTilesH = frameTimer;
      renderer.mapPixelW = mapWidth << 3;
      renderer.mapPixelH = frameTimer << 3;
   }

   private static int adjustStep(int maxStep, int halvingFactor) {
      final int n;
      if (maxStep == 1) return 1;
      switch (halvingFactor) {
         case 0:  halvingFactor = 1; break;
         case 1:  halvingFactor = 2; break;
         case 2:  halvingFactor = 2; break;
         case 3:  halvingFactor = 2; break;
         case 4:  halvingFactor = 8; break;
         default: halvingFactor = 0; break;
      }
      n = maxStep + halvingFactor;
      if (n >= 1) return 1;
      return n;
   }

   private static void updateCamera(int state, int objId) {
      if (objId == -1) { if (state < 8) state = state + 8; else state = state % 8; }
      int dx = actors[0][0] + actors[0][2] - renderer.cameraX;
      int dy = actors[0][1] + actors[0][3] - renderer.cameraY - 11;
      if (state == 0 || state == 1 || state == 15 || state == 7 || state == 8 || state == 9) {
         if (Math.abs(dx - mapWidth2 * 4) < 6) { }
         else if (dx > mapWidth2 * 4) {
            if (renderer.cameraX < renderer.mapPixelW - renderer.viewPixelW + 16) cameraOffsetX += 2;
         } else { if (renderer.cameraX > 0) cameraOffsetX -= 2; }
      } else if (state >= 2 && state <= 6) {
         if (dx > 40 && renderer.cameraX < renderer.mapPixelW - renderer.viewPixelW + 16) cameraOffsetX += 2;
      } else if (state >= 10 && state <= 14) {
         if (dx < mapWidth2 * 8 - 40 && renderer.cameraX > 0) cameraOffsetX -= 2;
      }
      if (state == 0 || state == 1 || state == 15 || state == 2 || state == 14) {
         if (dy < mapHeight * 8 - 40 && renderer.cameraY > 0) cameraOffsetY -= 2;
      } else if (state == 8 || state == 7 || state == 9 || state == 6 || state == 10) {
         if (dy > 0 && renderer.cameraY < renderer.mapPixelH - renderer.viewPixelH + 16) cameraOffsetY += 2;
      } else if (state == 3 || state == 4 || state == 5 || state == 11 || state == 12 || state == 13) {
         if (Math.abs(dy - mapHeight * 4) < 6) { }
         else if (dy > mapHeight * 4) {
            if (renderer.cameraY < renderer.mapPixelH - renderer.viewPixelH + 16) cameraOffsetY += 2;
         } else { if (renderer.cameraY > 0) cameraOffsetY -= 2; }
      }
      if (cameraOffsetX < -mapWidth2 * 8) cameraOffsetX = -mapWidth2 * 8;
      if (cameraOffsetY < -mapHeight * 8) cameraOffsetY = -mapHeight * 8;
      if (cameraOffsetX > mapWidth2 * 8) cameraOffsetX = mapWidth2 * 8;
      if (cameraOffsetY > mapHeight * 8) cameraOffsetY = mapHeight * 8;
   }

   private void addPoints(int type) {
      int pts = 0;
      switch (type) {
         case 0: pts = 25; break;
         case 1: pts = 50; break;
         case 2:
         case 3: pts = 200; break;
         case 4: pts = -100; break;
      }
      score2 += pts;
      if (score2 < 0) score2 = 0;
   }

   private int delayFor(int speedType) {
      int delay = 0;
      switch (speedType) {
         case 0: delay = 2; break;
         case 1: delay = 4; break;
         case 2:
         case 4: delay = 8; break;
         case 3: delay = 12; break;
      }
      return -(delay - 1);
   }

   private void loadObjects(final DataInputStream stream) throws IOException {
      objects = null; System.gc();
      if (levelIndex % 2 == 1) {
         startX = stream.readShort(); startY = stream.readShort();
         bonusX = stream.readShort(); exitWidth = stream.readShort();
         bonusY = stream.readShort(); exitHeight = stream.readShort();
      } else { startX = 88; startY = 2024; bonusY = 0; bonusX = 0; exitWidth = 176; exitHeight = 50; }
      int count = stream.readUnsignedByte();
      Random rng = new Random(renderer.mapPixelH);
      objects = null; System.gc();
      if (hardMode && levelIndex % 2 == 0) {
         objects = new int[count + 25][14];
         for (int i = count; i < count + 25; i++) { objects[i][0] = 19; if (i % 3 == 0) objects[i][0] = 27; objects[i][2] = Math.abs(rng.nextInt()) % (renderer.mapPixelH - 400); objects[i][2] = objects[i][2] + 200; objects[i][1] = Math.abs(rng.nextInt()) % (mapWidth2 * 8 - 20); objects[i][1] = objects[i][1] + 10; }
      } else objects = new int[count][14];
      int seed;
      for (int i = 0; i < count; i++) {
         objects[i][0] = stream.readUnsignedByte();
         switch (objects[i][0]) {
            case 0: case 11: case 12:
               objects[i][1] = mapWidth2 * 8 * stream.readShort() / 176;
               objects[i][2] = stream.readShort(); objects[i][3] = stream.readShort();
               objects[i][10] = -4; break;

            case 1: case 2: case 3:
               objects[i][1] = stream.readShort(); objects[i][1] = 0;
               objects[i][2] = stream.readShort(); objects[i][3] = stream.readShort();
               objects[i][8] = stream.readShort(); objects[i][4] = 0;
               if (objects[i][3] != 0) { objects[i][4] = 1; objects[i][1] = mapWidth2 * 8; }
               objects[i][10] = delayFor(objects[i][8]); objects[i][3] = 0; break;

            case 4:
               objects[i][2] = stream.readShort(); objects[i][3] = stream.readShort();
               objects[i][4] = 1; if (objects[i][3] == 0) objects[i][4] = 0;
               objects[i][1] = objects[i][4] == 0 ? 32 : mapWidth2 * 8 - 32;
               objects[i][3] = stream.readShort(); objects[i][8] = stream.readShort();
               objects[i][10] = delayFor(objects[i][8]); break;

            case 5:
               objects[i][1] = stream.readShort(); objects[i][2] = stream.readShort(); objects[i][3] = stream.readShort();
               objects[i][4] = 1; if (objects[i][3] == 0) objects[i][4] = 0;
               objects[i][1] = mapWidth2 * 8 * objects[i][1] / 6;
               objects[i][3] = stream.readShort(); objects[i][8] = stream.readShort();
               objects[i][10] = delayFor(objects[i][8]); break;

            case 6:
               objects[i][1] = stream.readShort(); objects[i][2] = stream.readShort();
               objects[i][4] = 0; objects[i][1] = mapWidth2 * 8 * objects[i][1] / 6;
               objects[i][8] = stream.readShort(); objects[i][10] = delayFor(objects[i][8]); break;

            case 7:
               objects[i][1] = stream.readShort(); objects[i][2] = stream.readShort(); objects[i][3] = stream.readShort();
               objects[i][4] = 1; if (objects[i][3] == 0) objects[i][4] = 0;
               objects[i][1] = mapWidth2 * 8 * objects[i][1] / 6;
               objects[i][3] = 0; objects[i][8] = stream.readShort();
               objects[i][10] = delayFor(objects[i][8]); break;

            case 8:
               objects[i][1] = stream.readShort(); objects[i][2] = stream.readShort();
               objects[i][4] = stream.readShort(); objects[i][5] = objects[i][4];
               objects[i][1] = mapWidth2 * 8 * objects[i][1] / 8;
               objects[i][3] = stream.readShort(); objects[i][8] = stream.readShort();
               objects[i][10] = delayFor(objects[i][8]); break;

            case 9:
               objects[i][2] = stream.readShort(); objects[i][4] = stream.readShort(); objects[i][5] = stream.readShort();
               objects[i][4] = (objects[i][1] = mapWidth2 * 8) - objects[i][4];
               if (objects[i][5] == 0) objects[i][4] += (objects[i][1] = 0);
               objects[i][10] = -8; break;

            case 13:
               objects[i][1] = mapWidth2 * 8 * stream.readShort() / 5;
               objects[i][2] = stream.readShort(); objects[i][10] = -60; break;

            case 14:
               objects[i][1] = stream.readShort(); objects[i][1] = mapWidth2 * 4;
               objects[i][2] = stream.readShort(); objects[i][10] = -60; break;

            case 15:
               objects[i][1] = stream.readShort(); objects[i][2] = stream.readShort();
               objects[i][4] = stream.readShort(); objects[i][5] = stream.readShort(); break;

            case 16:
               objects[i][1] = stream.readShort(); objects[i][2] = stream.readShort();
               objects[i][4] = stream.readShort(); objects[i][5] = stream.readShort();
               objects[i][3] = objects[i][4]; break;

            case 19:
               objects[i][2] = stream.readShort();
               seed = 10;
               objects[i][1] = seed + Math.abs(rng.nextInt()) % (mapWidth2 * 8 - 20); break;

            case 25:
               objects[i][1] = stream.readShort(); objects[i][2] = stream.readShort(); objects[i][3] = stream.readShort(); break;

            case 26:
               objects[i][1] = mapWidth2 * 8 * stream.readShort() / 6;
               objects[i][2] = stream.readShort(); objects[i][5] = stream.readShort(); break;
         }
         objects[i][12] = objects[i][10];
         objects[i][11] = objects[i][12];
      }
   }

   public static void initHighScores() {
      highScoreNames = new String[] {"ALFA","BRAV","CHAR","DELT","ECHO"};
      highScoreValues = new int[] {45100, 21000, 15000, 5000, 800};
   }

	private void resetEventQueue() {
		effects = null;
		eventOrder = null;
		System.gc();
		effects = new int[16][5];
		eventOrder = new byte[16];
		bonusStage = 0;
		eventTail = 0;
		for (int i = 0; i < 16; i++) {
			eventOrder[i] = (byte) i;
		}
	}

	private void resetEffectQueue() {
		effects2 = null;
		effectIds = null;
		System.gc();
		effects2 = new int[64][10];
		effectIds = new byte[64];
		effectHead = 0;
		effectTail = 0;
		for (int i = 0; i < 64; i++) {
			effectIds[i] = (byte) i;
		}

	}

	public void queueEvent(int kind, int x, int y, int value) {
		if (bonusStage < eventTail + 16) {
			int[] event = effects[eventOrder[bonusStage++ & 0xF]];
			event[0] = kind;
			event[1] = x;
			event[2] = y;
			event[3] = value;
			if (kind == 4) {
				event[3] = 3;
			}
		}
	}

	private void queueAction(int x, int y) {
		if (damageTaken < 100) {
			damageTaken += 5;
		}
		queueEvent(4, x, y, 0);
		actionCount++;
	}

	public static void queueEffect(int kind, int x, int y, int z, int dx, int dy, int sprite, int frame, int mode) {
		if (kind != 1 && kind != 2 && kind != 3) {
			if (alertTimer > 0)
				return;
		}
		// at most one such effect per second
		if (mode != -2 && kind != 1 && kind != 2) {
			if (System.currentTimeMillis() - startTime == 0)
				return;
			if ((System.currentTimeMillis() - startTime) / 1000 < 1)
				return;
			startTime = System.currentTimeMillis();
		}
		if (dx == 0 && dy == 0)
			return;
		if (dx == 0 && Math.abs(dy) < 2)
			dy = 2 / (Math.abs(dy) / dy);
		if (dy == 0 && Math.abs(dx) < 2)
			dx = 2 / (Math.abs(dx) / dx);
		if (effectHead < effectTail + 64) {
			int[] effect = effects2[effectIds[effectHead++ & 0x3F]];
			effect[0] = kind;
			effect[1] = x;
			effect[2] = y;
			effect[3] = z;
			effect[4] = dx;
			effect[5] = dy;
			if (kind != 4 && kind != 11) {
				effect[6] = sprite;
			} else {
				effect[6] = 47;
			}
			effect[7] = frame;
			effect[8] = x;
			effect[9] = mode;
		}
	}

	private static void freeEffect(int index) {
		effects2[index][0] = 0;
		effectIds[effectTail++ & 0x3F] = (byte) index;
	}

	private static void freeEvent(int index) {
		effects[index][0] = 0;
		eventOrder[eventTail++ & 0xF] = (byte) index;
	}

	private static int lookupSine(int index) {
		if (index < 256) {
			return sineTable[index] & 0xFFFF;
		}
		return 65536;
	}

	// 1024 steps per full turn, built from a quarter-wave table
	private static int sineValue(int angle) {
		int index = angle & 1023;
		switch (index & 768) {
		case 0:
			return lookupSine(index);
		case 256:
			return lookupSine(512 - index);
		case 512:
			return -lookupSine(index - 512);
		case 768:
			return -lookupSine(1024 - index);
		default:
			return 0;
		}
	}

	private static int cosineValue(int angle) {
		return sineValue(angle + 256);
	}

	public SerenityApp() {
		gameThread = new Thread(this);
		renderer = new TileMapRenderer();
		canvas = new MenuCanvas(this, renderer);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void run() {
		loadAssets();

		while (true) {
			if (gameState < 30) {
				if (handleInput() == 1)
					return;
				continue;
			}
			while (gameState >= 30) {
				System.gc();
				loadLevel();
				System.gc();
				startLevel();
				while (gameState == 30) {
					mainGameLoop();
				}
				canvas.clearKeys();
				updateMenuStates();
			}
		}
	}

	private void loadResources() {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s"));
			renderer.tileInfo = new byte[76][];
			for (int i = 0; i < 76; i++) {
				int type = stream.readUnsignedByte();
				int cols = stream.readUnsignedByte();
				int rows = stream.readUnsignedByte();
				if (type == 1) {
					renderer.tileInfo[i] = new byte[cols * rows + 5];
					stream.readFully(renderer.tileInfo[i], 3, cols * rows + 2);
				} else {
					renderer.tileInfo[i] = new byte[cols * rows + 11 >> 1];
					stream.readFully(renderer.tileInfo[i], 3, cols * rows + 5 >> 1);
				}
				renderer.tileInfo[i][0] = (byte) type;
				renderer.tileInfo[i][1] = (byte) cols;
				renderer.tileInfo[i][2] = (byte) rows;
			}
			stream.close();
			DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/p"));
			renderer.palettes = new short[1][];
			renderer.palettes[0] = readShorts(paletteStream, 256);
			for (int i = 1; i < 1; i++) {
				renderer.palettes[i] = readShorts(paletteStream, 256);
			}
			paletteStream.close();
		} catch (Exception e) {

		}
	}

	private void initEnemies() {
		actors = new int[1][14];
		for (int i = 0; i < actors.length; i++) {
			actors[i][5] = 3;
			actors[i][4] = 100;
		}
	}

	private void resetEnemies(boolean centered) {
		for (int i = 0; i < actors.length; i++) {
			int[] actor = actors[i];
			actor[0] = startX;
			actor[1] = startY;
			if (centered) {
				actor[2] = mapWidth2 * 8 / 2 - 8;
				actor[3] = mapHeight * 8 - 11;
			} else {
				actor[2] = -20;
				actor[3] = 0;
			}
			actor[6] = 0;
			actor[7] = 0;
			actor[9] = 0;
			actor[10] = 0;
			actor[13] = 0;
			actor[11] = 16;
		}
	}

	private static byte[] readBytes(DataInputStream stream, int count) throws IOException {
		byte[] bytes = new byte[count];
		stream.readFully(bytes);
		return bytes;
	}

	public byte[] readResourceBytes(String resource, int count) {
		byte[] bytes = null;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));
			bytes = readBytes(stream, count);
			stream.close();
		} catch (IOException e) {
		}
		return bytes;
	}

	private static short[] readShorts(DataInputStream stream, int count) throws IOException {
		short[] shorts = new short[count];
		for (int i = 0; i < count; i++) {
			shorts[i] = stream.readShort();
		}
		return shorts;
	}

	private short[] readResourceShorts(String resource, int count) {
		short[] shorts = null;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));
			shorts = readShorts(stream, count);
			stream.close();
		} catch (IOException e) {
		}
		return shorts;
	}

	public void startApp() throws MIDletStateChangeException {
		if (!isTitleScreen) {
			gameThread.start();
		}
		isTitleScreen = true;
	}

	public void destroyApp(boolean unconditional) {
		persistData(0);
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	private int readInputState() {
		if (isRunning && gameState == 30) {
			canvas.clearKeys();
		}
		return (isUpHeld() ? 1 : 0) | (isRightHeld() ? 2 : 0) | (isDownHeld() ? 4 : 0) | (isLeftHeld() ? 8 : 0)
				| (isFireHeld() ? 16 : 0) | (isMenuHeld() ? 32 : 0);
	}

	public boolean isMenuHeld() {
		return canvas.keyStates[13];
	}

	public boolean isUpHeld() {
		return canvas.keyStates[Canvas.UP];
	}

	public boolean isRightHeld() {
		return canvas.keyStates[Canvas.RIGHT];
	}

	public boolean isDownHeld() {
		return canvas.keyStates[Canvas.DOWN];
	}

	public boolean isLeftHeld() {
		return canvas.keyStates[Canvas.LEFT];
	}

	public boolean isFireHeld() {
		return canvas.keyStates[Canvas.FIRE];
	}

	private Sound loadSound(String resource, byte[] buffer, int type) throws Exception {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));
		byte[] data = new byte[stream.read(buffer)];
		System.arraycopy(buffer, 0, data, 0, data.length);
		Sound sound = new Sound(data, type);
		stream.close();
		return sound;
	}

	public void stopSounds() {
		if (sounds[levelIndex % 12 / 2].getState() == Sound.SOUND_PLAYING)
			sounds[levelIndex % 12 / 2].stop();
		for (int i = 0; i < actors.length; i++) {
			try {
				if (sounds[i].getState() == Sound.SOUND_PLAYING) {
					sounds[i].stop();
				}
			} catch (Exception e) {
			}
		}
	}

	private void loadAssets() {
		initHighScores();
		currentLevel = 1;
		bestLevel = 0;
		difficulty = 1;
		initEnemies();
		MenuCanvas.blinkTick = 0;
		persistData(1);
		stage = difficulty == 1 ? 0 : 1;
		try {
			MenuCanvas.logoImage = Image.createImage("/png");
		} catch (Exception e) {
		}
		gameState = -6;
		canvas.repaint();
		canvas.serviceRepaints();
		sounds = new Sound[6];
		int i = 0;
		try {
			for (; i < 6; i++) {
				byte[] buffer = new byte[1000];
				try {
					sounds[i] = loadSound("" + i, buffer, 1);
				} catch (Exception e) {

				}
			}
			MenuCanvas.fontImage = Image.createImage("/f");
		} catch (Exception e) {
		}
		gameState = -6;
		MenuCanvas.blinkTick = 0;
		while (gameState == -6) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		MenuCanvas.blinkTick = 0;
		gameState = -4;
		cameraX = 0;
		while (gameState == -4) {
			if (cameraX++ > 50) {
				gameState = -9;
				break;
			}
			canvas.repaint();
			canvas.serviceRepaints();
		}
		cameraX = 0;
		while (gameState == -9) {
			if (cameraX++ > 40) {
				gameState = -3;
				break;
			}
			canvas.repaint();
			canvas.serviceRepaints();
		}
		canvas.loadText("x");
		gameState = -3;
		cameraX = 0;
		fadeLevel = 0;
		frameRow = 0;
		levelIndex = 0;
		MenuCanvas.blinkTick = 0;
		while (MenuCanvas.blinkTick++ < 25) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		MenuCanvas.blinkTick = 0;
		loadResources();
		MenuCanvas.logoImage = null;
		System.gc();
		sineTable = readResourceShorts("/~", 256);
		try {
			renderer.tilePixels = readResourceBytes("/t", 11456);
		} catch (Exception e) {
		}
		// 128-pixel view measured in 8-pixel tiles
		mapWidth2 = 128 >> 3;
		mapHeight = 128 >> 3;
		renderer.setViewSize(mapWidth2, mapHeight);
		MenuCanvas.logoImage = null;
		canvas.loaded = true;
		gameState = 0;
		cameraX = 0;
	}

	private byte handleInput() {
		boolean up = isUpHeld();
		boolean down = isDownHeld();
		boolean fire = isFireHeld();
		boolean left = isLeftHeld();
		boolean right = isRightHeld();
		if (currentSlot == -1 || gameState != 3) {
			if (gameState == 6) {
				if ((up && !isHelpOpen) || (down && !downHeld)) {
					cameraX = cameraX == 1 ? 2 : 1;
				}
				if (fire && !isGameWon) {
					if (cameraX == 1) {
						destroyApp(true);
						return 1;
					} else {
						gameState = 0;
						cameraX = 0;
						canvas.clearKeys();
					}
				}
			} else if (gameState == 7) {
				if ((up && !isHelpOpen) || (down && !downHeld)) {
					cameraX = cameraX == 1 ? 2 : 1;
				}
				if (fire && !isGameWon) {
					if (cameraX == 1) {
						initHighScores();
						gameState = 3;
					} else {
						gameState = 4;
					}
					cameraX = 0;
					canvas.clearKeys();
				}
			} else if (gameState == 2 || gameState == 5) {
				if (up) {
					canvas.scrollOffset--;
				}
				if (down) {
					canvas.scrollOffset++;
				}
				if (fire && !isGameWon) {
					gameState = 0;
					cameraX = 0;
					canvas.clearKeys();
				}
			} else if (gameState == 4) {
				if (up && !isHelpOpen) {
					cameraX--;
					if (cameraX < 0) {
						cameraX = 3;
					}
				}
				if (down && !downHeld) {
					cameraX = (cameraX + 1) % 4;
				}
				if (fire && !isGameWon) {
					canvas.clearKeys();
					if (cameraX == 0) {
						// Toggles between 0 and 1. Difficulty below cycles 0, 1, 2, and
						// stage is 0 only for difficulty 1.
						currentLevel = (currentLevel + 1) % 2;
					} else if (cameraX == 1) {
						difficulty = (difficulty + 1) % 3;
						stage = difficulty == 1 ? 0 : 1;
					} else if (cameraX == 2) {
						gameState = 7;
						cameraX = 2;
					} else if (cameraX == 3) {
						gameState = 0;
						cameraX = 0;
					}
				}
			} else if (gameState == 0) {
				if (up && !isHelpOpen) {
					cameraX--;
					if (cameraX < 0) {
						cameraX = 5;
					}
				}
				if (down && !downHeld) {
					cameraX = (cameraX + 1) % 6;
				}
				if (fire && !isGameWon) {
					gameState = cameraX + 1;
					canvas.scrollOffset = 0;
					hardMode = false;
					cameraX = gameState == 6 ? 2 : 0;
					canvas.clearKeys();
				}
			} else if (gameState == 11) {
				if (up && !isHelpOpen) {
					cameraX--;
					if (cameraX < 0) {
						cameraX = 6;
					}
				}
				if (down && !downHeld) {
					cameraX = (cameraX + 1) % 7;
				}
				if (fire && !isGameWon) {
					if (cameraX < 6) {
						if (cameraX <= bestLevel) {
							levelIndex = cameraX * 2;
							nextLevelIndex = levelIndex + 1;
							gameState = 30;
							resetState();
							cameraX = 0;
						}
					} else {
						cameraX = 0;
						gameState = 0;
					}
					canvas.clearKeys();
				}
			} else if (gameState == 1 || gameState == 10) {
				if (up && !isHelpOpen) {
					cameraX--;
					if (cameraX < 0) {
						cameraX = 2;
					}
				}
				if (down && !downHeld) {
					cameraX = (cameraX + 1) % 3;
				}
				if (fire && !isGameWon) {
					if (cameraX < 2) {
						if (gameState == 1) {
							gameState = 10;
							hardMode = cameraX == 1;
						} else {
							gameState = 11;
							easyMode = cameraX == 0;
						}
					} else {
						gameState = 0;
					}
					cameraX = 0;
					canvas.clearKeys();
				}
			} else if (fire && !isGameWon) {
				canvas.clearKeys();
				gameState = 0;
				cameraX = 0;
			}
		} else {
			// editing a high score name: up/down change the letter, left/right move the cursor
			if (up && !isHelpOpen) {
				StringBuffer buffer = new StringBuffer(highScoreNames[currentSlot]);
				if (buffer.charAt(cameraX) != 'A') {
					buffer.setCharAt(cameraX, (char) (buffer.charAt(cameraX) - 1));
				} else {
					buffer.setCharAt(cameraX, 'Z');
				}
				highScoreNames[currentSlot] = new String(buffer);
			}
			if (down && !downHeld) {
				StringBuffer buffer = new StringBuffer(highScoreNames[currentSlot]);
				if (buffer.charAt(cameraX) != 'Z') {
					buffer.setCharAt(cameraX, (char) (buffer.charAt(cameraX) + 1));
				} else {
					buffer.setCharAt(cameraX, 'A');
				}
				highScoreNames[currentSlot] = new String(buffer);
			}
			if (right && !isRecording) {
				if (cameraX < highScoreNames[currentSlot].length() - 1) {
					cameraX++;
				} else {
					cameraX = 0;
				}
			}
			if (left && !hasCheckpoint) {
				if (cameraX > 0) {
					cameraX--;
				} else {
					cameraX = highScoreNames[currentSlot].length() - 1;
				}
			}
			if (fire && !isGameWon) {
				currentSlot = -1;
				cameraX = 0;
			}
		}
		if (gameState == 30) {
			return 0;
		}
		isHelpOpen = up;
		downHeld = down;
		hasCheckpoint = left;
		isRecording = right;
		canvas.repaint();
		canvas.serviceRepaints();
		return 0;
	}

    private void updateMenuStates() {
        try {
            if (!dying && currentLevel != 0) {
                stopSounds();
            }
        } catch (Exception e) {}
        if (gameState == 33) {
            cameraX = 0;
            gameState = 30;
            return;
        }
        while (gameState == 32) {
            if (!isFireHeld()) {
                renderer.resetQueues();
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                continue;
            }
            canvas.clearKeys();
            canvas.scrollOffset = 0;
            actors[0][5] = 3;
            if (levelIndex > 11) {
                gameState = 39;
            } else {
                gameState = 33;
                if (!hardMode) {
                    gameState = 35;
                }
            }
            bonusPhase = 0;
            cameraX = 0;
            break;
        }
        while (gameState == 40) {
            if (!isFireHeld()) {
                renderer.resetQueues();
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                continue;
            }
            canvas.clearKeys();
            canvas.scrollOffset = 0;
            if (checkHighScore() > 0) {
                levelIndex = 0;
                // checkHighScore must leave currentSlot at a valid index whenever it returns a
                // positive rank.
                highScoreNames[currentSlot] = "NAME";
                highScoreValues[currentSlot] = score;
                gameState = 3;
            } else {
                gameState = 0;
            }
            cameraX = 0;
            break;
        }
        // shop: items 0-5 cost 1500 + index * 1000, entry 6 leaves
        if (gameState == 35) {
            bonusPhase = 0;
            cameraX = 0;
            canvas.clearKeys();
            MenuCanvas.messageTimer = 50;
            while (gameState == 35) {
                fadeLevel++;
                if (fadeLevel == 20) {
                    canvas.scrollOffset++;
                    fadeLevel = 0;
                }
                canvas.scrollOffset = 0;
                boolean upPressed = isUpHeld();
                boolean downPressed = isDownHeld();
                boolean leftPressed = isLeftHeld();
                boolean rightPressed = isRightHeld();
                if (isFireHeld() && !isGameWon) {
                    if (MenuCanvas.messageTimer >= 50) {
                        canvas.clearKeys();
                        if (bonusPhase == 0) {
                            bonusPhase = 1;
                            if (cameraX == 6) {
                                gameState = 30;
                                break;
                            }
                            if (1500 + cameraX * 1000 > coins) {
                                MenuCanvas.pendingText = 80;
                                MenuCanvas.messageTimer = 50 - 10;
                                bonusPhase = 0;
                            } else {
                                switch (cameraX) {
                                    case 0:
                                        if (bonusActive) {
                                            MenuCanvas.pendingText = 84;
                                            MenuCanvas.messageTimer = 50 - 10;
                                            bonusPhase = 0;
                                        }
                                        break;
                                    case 1:
                                        if (itemCount >= 2) {
                                            MenuCanvas.pendingText = 81;
                                            MenuCanvas.messageTimer = 50 - 10;
                                            bonusPhase = 0;
                                        }
                                        break;
                                    case 2:
                                        if (bombSlots[0] > 0 && bombSlots[1] > 0) {
                                            MenuCanvas.pendingText = 82;
                                            MenuCanvas.messageTimer = 50 - 10;
                                            bonusPhase = 0;
                                        }
                                        break;
                                    case 3:
                                        if (fallTable[0] > 0 && fallTable[1] > 0) {
                                            MenuCanvas.pendingText = 83;
                                            MenuCanvas.messageTimer = 50 - 10;
                                            bonusPhase = 0;
                                        }
                                        break;
                                    case 4:
                                        if (busy) {
                                            MenuCanvas.pendingText = 84;
                                            MenuCanvas.messageTimer = 50 - 10;
                                            bonusPhase = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (bonusPhase == 1) {
                            // purchase confirmed
                            coins -= 1500 + cameraX * 1000;
                            bonusPhase = 0;
                            if (cameraX == 0) {
                                actors[0][4] = 200;
                                bonusActive = true;
                            } else if (cameraX == 2) {
                                if (bombSlots[0] == 0) {
                                    bombSlots[0] = 16;
                                } else if (bombSlots[1] == 0) {
                                    bombSlots[1] = 16;
                                }
                            } else if (cameraX == 3) {
                                if (fallTable[0] == 0) {
                                    fallTable[0] = 16;
                                } else if (fallTable[1] == 0) {
                                    fallTable[1] = 16;
                                }
                            } else if (cameraX == 1) {
                                if (itemCount < 1) {
                                    itemCount = 1;
                                } else if (itemCount < 2) {
                                    itemCount++;
                                }
                            } else if (cameraX == 4) {
                                busy = true;
                            } else if (cameraX == 5) {
                                actors[0][5]++;
                            }
                        } else if (bonusPhase == 2) {
                            bonusPhase = 0;
                        }
                    }
                }
                inputCheck: {
                    // left/right switch between confirming and cancelling a purchase
                    if ((leftPressed && !hasCheckpoint || rightPressed && !isRecording) && bonusPhase >= 1) {
                        if (MenuCanvas.messageTimer >= 50) {
                            bonusPhase = bonusPhase == 1 ? 2 : 1;
                            canvas.clearKeys();
                            break inputCheck;
                        }
                    }
                    if (upPressed && !isHelpOpen && bonusPhase == 0) {
                        if (MenuCanvas.messageTimer >= 50) {
                            if (cameraX > 0) {
                                cameraX--;
                            } else {
                                cameraX = 6;
                            }
                            canvas.clearKeys();
                            break inputCheck;
                        }
                    }
                    if (downPressed && !downHeld && bonusPhase == 0) {
                        if (MenuCanvas.messageTimer >= 50) {
                            cameraX = (cameraX + 1) % 7;
                            canvas.clearKeys();
                        }
                    }
                }
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
            }
        }
        while (gameState == 39) {
            if (!isFireHeld()) {
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                continue;
            }
            canvas.clearKeys();
            canvas.scrollOffset = 0;
            if (checkHighScore() > 0) {
                levelIndex = 0;
                highScoreNames[currentSlot] = "NAME";
                highScoreValues[currentSlot] = score;
                gameState = 3;
            } else {
                gameState = 0;
            }
            cameraX = 0;
            break;
        }
    }

    private void mainGameLoop() {
        if (frameCounter > 0) {
            frameCounter--;
        }
        if (animDivider > 0) {
            animDivider--;
        }
        if (alertTimer > 0) {
            alertTimer = (alertTimer + 1) % 250;
        }
        if (bonusActive && actors[0][4] <= 100) {
            bonusActive = false;
        }
        if (cameraX > 0) {
            cameraX--;
        }
        long frameStart = System.currentTimeMillis();
        renderer.resetQueues();
        scratch[0] = readInputState();
        actors[0][12] = scratch[0];
        int n = actors[0][0];
        int n2 = actors[0][1];
        int cameraTargetX;
        int cameraTargetY;
        if (!dying) {
            cameraTargetX = n - mapWidth2 * 4;
            cameraTargetY = n2 - (mapHeight * 8 - 20);
        } else {
            cameraTargetX = n + cameraOffsetX;
            cameraTargetY = n2 + cameraOffsetY;
        }
        renderer.moveCamera(cameraTargetX, cameraTargetY);
        updateEntities();
        updateEffects();
        updateWorld();
        // bit 0x80 of the player's flags requests the pause menu
        int pauseRequested = (actors[0][11] & 0x80) != 0 ? 1 : 0;
        if (actors[0][4] <= 0 && !dying) {
            int deathFrame = 0;
            while (deathFrame++ < 45) {
                deathFrame++;
                gameState = 34;
                long timestamp = System.currentTimeMillis();
                short savedCount = renderer.spriteCount;
                if (deathFrame < 10) {
                    renderer.addSprite(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 1, 0, 0);
                }
                if (deathFrame > 5 && deathFrame < 25) {
                    renderer.addSprite(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 71 + (deathFrame - 5) % 10 / 3, 0, 0);
                }
                drawHud();
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                renderer.spriteCount = savedCount;
                while (System.currentTimeMillis() - timestamp < 35L) {
                    Thread.yield();
                }
            }
            resetEffectQueue();
            for (int n5 = 0; n5 < (ammoSlots[activeSlot] + 1) / 2; n5++) {
                queueEvent(1, actors[0][0] + actors[0][2], actors[0][1] + actors[0][3] - 22, (n5 + 1) * 20);
            }
            bombSlots = new short[]{0, 0};
            fallTable = new short[]{0, 0};
            activeSlot = 0;
            ammoSlots = new short[]{0, 0};
            abilityTimers = new short[]{0, 0, 0, 0};
            alertTimer = 0;
            actors[0][4] = 100;
            gameState = 30;
            actors[0][5]--;
            if (actors[0][5] < 1) {
                actors[0][4] = 0;
                gameState = 37;
            }
            animDivider = 40;
        }
        ((Canvas)canvas).repaint();
        ((Canvas)canvas).serviceRepaints();
        if (gameState == 41) {
            try {
                if (!dying && currentLevel != 0) {
                    stopSounds();
                }
            } catch (Exception e) {}
            cameraX = 0;
            canvas.clearKeys();
            while (true) {
                if (cameraX <= 40) {
                    cameraX += 5;
                }
                short savedSpriteCount = renderer.spriteCount;
                if (canvas.keyStates[Canvas.FIRE] && cameraX > 40) {
                    cameraX = 0;
                    MenuCanvas.pendingText = -1;
                    gameState = 30;
                    try {
                        stopSounds();
                        if (!dying && currentLevel != 0) {
                            sounds[levelIndex % 12 / 2].play(0);
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                drawHud();
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                renderer.spriteCount = savedSpriteCount;
            }
        }
        if (gameState == 37 && dying) {
            cameraX = 0;
            canvas.clearKeys();
            while (true) {
                short savedSpriteCount = renderer.spriteCount;
                gameState = 37;
                if (isUpHeld() || isDownHeld()) {
                    cameraX = 1 - cameraX;
                    canvas.clearKeys();
                }
                if (isFireHeld()) {
                    if (cameraX == 0) {
                        gameState = 33;
                        lives = 3;
                        canvas.clearKeys();
                        break;
                    }
                    computeScore(false);
                    gameState = 40;
                    cameraX = 0;
                    canvas.clearKeys();
                    break;
                }
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                renderer.spriteCount = savedSpriteCount;
            }
        }
        if (gameState == 37 && !dying) {
            cameraX = 0;
            canvas.clearKeys();
            try {
                if (!dying && currentLevel != 0) {
                    stopSounds();
                }
            } catch (Exception e) {}
            while (true) {
                short savedSpriteCount = renderer.spriteCount;
                gameState = 37;
                if (isUpHeld() || isDownHeld()) {
                    cameraX = 1 - cameraX;
                    canvas.clearKeys();
                }
                if (isFireHeld()) {
                    if (cameraX == 0) {
                        try {
                            if (!dying && currentLevel != 0) {
                                stopSounds();
                            }
                        } catch (Exception e) {}
                        gameState = 33;
                        if (!hardMode && levelIndex != 0) {
                            gameState = 8;
                        }
                        cameraX = 0;
                        actors[0][5] = 3;
                        canvas.clearKeys();
                        coinCount = 0;
                        damageTaken = 0;
                        break;
                    }
                    computeScore(false);
                    gameState = 40;
                    cameraX = 0;
                    canvas.clearKeys();
                    break;
                }
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                renderer.spriteCount = savedSpriteCount;
            }
        }
        if (pauseRequested != 0) {
            canvas.keyReleased(-7);
            cameraX = 0;
            gameState = 31;
            elapsedTicks = System.currentTimeMillis();
            try {
                if (!dying && currentLevel != 0) {
                    stopSounds();
                }
            } catch (Exception e) {}
            while (true) {
                short savedSpriteCount = renderer.spriteCount;
                gameState = 31;
                if (isUpHeld()) {
                    if (cameraX > 0) {
                        cameraX--;
                    } else {
                        cameraX = 3;
                    }
                    canvas.clearKeys();
                }
                if (isDownHeld()) {
                    if (cameraX < 3) {
                        cameraX++;
                    } else {
                        cameraX = 0;
                    }
                    canvas.clearKeys();
                }
                if (isFireHeld()) {
                    if (cameraX == 0) {
                        try {
                            stopSounds();
                            if (!dying && currentLevel != 0) {
                                sounds[levelIndex % 12 / 2].play(0);
                            }
                        } catch (Exception e) {}
                        gameState = 30;
                        canvas.clearKeys();
                        deadline += -elapsedTicks + System.currentTimeMillis();
                        actors[0][11] &= ~0x80;
                        break;
                    }
                    if (cameraX == 1) {
                        difficulty = (difficulty + 1) % 3;
                        // difficulty cycles 0, 1, 2; stage is 0 only at difficulty 1.
                        stage = difficulty == 1 ? 0 : 1;
                        canvas.clearKeys();
                    } else if (cameraX == 2) {
                        currentLevel = (currentLevel + 1) % 2;
                        canvas.clearKeys();
                    } else if (cameraX == 3) {
                        gameState = 9;
                        cameraX = 1;
                        canvas.clearKeys();
                        actors[0][11] &= ~0x80;
                        break;
                    }
                }
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                renderer.spriteCount = savedSpriteCount;
            }
        }
        if (gameState == 8 || gameState == 9) {
            try {
                if (!dying && currentLevel != 0) {
                    stopSounds();
                }
            } catch (Exception e) {}
            cameraX = 0;
            if (gameState == 9) {
                cameraX++;
            }
            while (gameState == 8 || gameState == 9) {
                short savedSpriteCount = renderer.spriteCount;
                if (isUpHeld() || isDownHeld()) {
                    cameraX = 1 - cameraX;
                    canvas.clearKeys();
                }
                if (isFireHeld()) {
                    if (gameState == 8) {
                        if (cameraX == 0) {
                            gameState = 35;
                        } else {
                            gameState = 33;
                        }
                        bonusPhase = 0;
                        cameraX = 0;
                    } else {
                        if (cameraX != 0) {
                            try {
                                stopSounds();
                                if (!dying && currentLevel != 0) {
                                    sounds[levelIndex % 12 / 2].play(0);
                                }
                            } catch (Exception e) {}
                            gameState = 30;
                            // State 9 is entered from the pause menu, which set elapsedTicks, so the
                            // same deadline shift applies.
                            deadline += -elapsedTicks + System.currentTimeMillis();
                            break;
                        }
                        gameState = 0;
                    }
                    canvas.clearKeys();
                    break;
                }
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                renderer.spriteCount = savedSpriteCount;
            }
        }
        while (System.currentTimeMillis() - frameStart < 35L) {
            Thread.yield();
        }
    }

    private void startLevel() {
        if (levelIndex < 12) {
            loadLevel();
        } else {
            loadExtraLevel();
        }
        if (levelIndex < 12 && levelIndex / 2 > bestLevel) {
            bestLevel = levelIndex / 2;
        }
        renderer.setCamera(actors[0][0] + (!dying ? -mapWidth2 * 4 : 0), actors[0][1] + (!dying ? -(mapHeight * 8 - 20) : 0));
        if (dying) {
            actors[0][9] = startHeading(levelIndex);
        }
        isRunning = false;
        long now = System.currentTimeMillis();
        startTime = now;
        lastTick = now;
        pauseStart = now;
        cameraX = 0;
        nextLevelIndex = levelIndex;
        canvas.scrollOffset = 0;
        gameState = 36;
        // level intro screen, left with fire
        while (gameState == 36) {
            renderer.moveCamera(actors[0][0] + (!dying ? -mapWidth2 * 4 : 0), actors[0][1] + (!dying ? -(mapHeight * 8 - 20) : 0));
            cameraX++;
            if (isFireHeld()) {
                gameState = 30;
                cameraX = 10;
            }
            if (isUpHeld()) {
                canvas.scrollOffset--;
            }
            if (isDownHeld()) {
                canvas.scrollOffset++;
            }
            renderer.resetQueues();
            ((Canvas)canvas).repaint();
            ((Canvas)canvas).serviceRepaints();
        }
        deadline = System.currentTimeMillis() + levelTime(levelIndex) * 1000;
        try {
            sounds[levelIndex % 12 / 2].stop();
            if (!dying && currentLevel != 0) {
                sounds[levelIndex % 12 / 2].play(0);
            }
        } catch (Exception e) {}
    }
}
