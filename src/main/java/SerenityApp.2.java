import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class SerenityApp extends MIDlet implements Runnable
{
    /**
     * Scratch values shared by every row in turn. A case that doesn't assign them hands on
     * whatever the previous writer left.
     */
    public static int fadeLevel = 0;
    public static int frameRow = 0;
    public static int gameState = 0;
    private static byte phase = 0;
    private static int frameCounter = 0;
    public static int score2 = 0;
    public static int difficulty = 1;
    /**
     * Contact damage from enemies and bosses only applies while this is 0.
     */
    private static byte animDivider = 40;
    public static int coinCount = 0;
    /**
     * Coins add 10 while it is below 100, and type 27 takes 10 off with a floor of 0. At 100 or
     * more the hard-mode hold on firing lifts.
     */
    public static int damageTaken = 0;
    /**
     * Raised once per untouched enemy that leaves the screen in hard mode.
     */
    public static int bonusA = 0;
    /**
     * -1 means no row is marked.
     */
    public static int targetIndex = -1;
    /**
     * Index of the row whose first-appearance message is pending.
     */
    public static int bonus = 0;
    public static boolean hardMode = false;
    /**
     * Makes contact cost 25 from actors[0][4] instead of zeroing it, and is required for type 25
     * rows.
     */
    private static boolean easyMode = false;
    private static long startTime;
    /**
     * Compared against System.currentTimeMillis(), so it is an absolute time in milliseconds.
     */
    public static long deadline;
    public static int levelIndex;
    /**
     * One row per entity, as read here: [0] type, [1] and [2] world x and y, [3] phase counter,
     * [4] direction or variant, [6] and [7] frame column and row, [8] subtype index into
     * baseSprites, [9] death animation step, [10] hit state (1 means hit), [11] the [10] value
     * from the previous update, [12] compared with [10] to tell an untouched enemy, [13] a
     * once-only flag or timer.
     */
    public static int[][] objects;
    public static boolean dying = false;
    public static boolean isRunning = false;
    public static int mapWidth2;
    public static int mapHeight;
    // Flags set once the message for an entity type has been shown.
    private static short[] gravityTable;
    private static short[] abilityTimers =
    {
        0, 0, 0
    };
    /**
     * Indexed by [8], so the subtype must stay within 0 to 4.
     */
    private static final short[] baseSprites =
    {
        14, 16, 22, 21, 23
    };
    public boolean isFiring = false;
    public boolean bossActive = false;
    public int[] inventory = new int[9];
    public static TileMapRenderer renderer;
    public static MenuCanvas canvas;
    /**
     * actors[0] is the player: [0] + [2] and [1] + [3] give its point, [4] is zeroed or reduced on
     * hits, and bit 8 of [11] marks a boss hit.
     */
    public static int[][] actors;

    /**
     * Runs every row of objects once per call and dispatches on [0]. Each row is moved, drawn
     * through renderer and may queue shots. Positions are tested in screen space, mapWidth2 * 8 by
     * mapHeight * 8 pixels. An empty objects array does nothing.
     */
    private void updateEntities()
    {
        int posX,
                posY;
        Random rand;

        int enemCount = objects.length;
        // The generator is seeded with the same value on every call, so each pass draws the same
        // sequence. The number an enemy gets depends only on how many draws the rows before it
        // made in this pass.
        rand = new Random(30);

        // Both flags are rebuilt on every pass. Type 11 sets isFiring and types 13 and 14 set
        // bossActive; nothing carries over from the previous frame.
        isFiring = false;
        bossActive = false;

        // Enemies
        for (int enemIdx = 0; enemIdx < enemCount; enemIdx++)
        {
            posX = objects[enemIdx][1] - renderer.cameraX;
            posY = objects[enemIdx][2] - renderer.cameraY;

            // Is this enemy colliding with Serge?
            if (isBlockingTile(enemIdx) && objects[enemIdx][10] < 1 && !dying)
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
                        // The player's actors[0][4] is only touched while animDivider is 0. The
                        // enemy is still marked hit below even when it is nonzero.
                        if (animDivider == 0)
                        {
                            // Easy mode takes 25 off actors[0][4]; otherwise it is set to 0.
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
                case 0:
                {
                    // Stationary turret.
                    // Is this enemy within the visible window?
                    if (posX < 0 || posX > mapWidth2 * 8 || posY < 0 || posY > mapHeight * 8)
                        // Skip the processing of enemy behavior.
                        break;

                    if (objects[enemIdx][10] == 1)
                    {
                        // Unlike the other types, this turret keeps drawing sprite 32 after its
                        // animation ends, and it scores directly into score2.
                        if (objects[enemIdx][9] < 9)
                        {
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 71 + objects[enemIdx][9] / 3, 0, 0);
                            objects[enemIdx][9]++;

                            if (objects[enemIdx][9] == 5)
                                score2 += 25;
                        }
                        else
                            renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 32, 0, 0);

                        break;
                    }

                    int di = 0;

                    int compareX = actors[0][0] + actors[0][2], compareY = actors[0][1] + actors[0][3];

                    // Face the player, straight or diagonally.
                    boolean isDiagX = (Math.abs(compareX - objects[enemIdx][1]) >= 15) && (Math.abs(compareY - objects[enemIdx][2]) >= 15);

                    // Within 15 px on one axis the turret faces straight along the other axis; 0
                    // is up, 1 right, 2 down and 3 left. Example: 20 px right and 5 px above gives
                    // 1.
                    if (isDiagX == false)
                    {
                        if (Math.abs(compareX - objects[enemIdx][1]) < 15)
                            di = (compareY - objects[enemIdx][2] < 0) ? 0 : 2;
                        else if (Math.abs(compareY - objects[enemIdx][2]) < 15)
                            di = (compareX - objects[enemIdx][1] > 0) ? 1 : 3;
                    }

                    // Diagonals reuse 0 to 3 as the four corners, drawn with the next sprite (30
                    // instead of 29).
                    if (isDiagX)
                        if (compareY - objects[enemIdx][2] < 0)
                            di = (compareX - objects[enemIdx][1] > 0) ? 0 : 3;
                        else
                            di = (compareX - objects[enemIdx][1] < 0) ? 2 : 1;

                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 31, 0, 0);

                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], 29 + (isDiagX ? 1 : 0), 0, di);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    // Fire once per cycle.
                    if (objects[enemIdx][3] == 2)
                    {
                        // [3] cycles 0 to 30, a cycle of 31 updates, so this runs once per cycle.
                        // Each offset is divided by 25 and then halved with >>, which rounds down:
                        // 100 px gives 4 then 2, while -30 px gives -1 then -1.
                        int objDiffX = (compareX - objects[enemIdx][1]) / 25;
                        int objDiffY = (compareY - objects[enemIdx][2]) / 25;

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

                case 1:
                {
                    if (objects[enemIdx][10] == 1)
                    {
                        // [9] runs 0 to 8. Frames 71, 72 and 73 each show for three updates,
                        // queueAction fires on the last frame, and points are added once when [9]
                        // becomes 5. At 9 the row draws nothing more.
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
                        if (hardMode)
                        {
                            // [13] guards the count so each untouched enemy that leaves through
                            // the bottom adds to bonusA only once.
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

                    // [4] == 0 moves right 2 px per update, otherwise left 2 px, always falling 1
                    // px.
                    newVel += (objects[enemIdx][4] == 0 ? 4 : 0);

                    int fallVel = 1;

                    objects[enemIdx][1] += newVel;
                    objects[enemIdx][2] += fallVel;

                    objects[enemIdx][3]++;

                    pickDirection(newVel, fallVel, objects[enemIdx][6], objects[enemIdx][7]);

                    if (objects[enemIdx][8] == 0 || objects[enemIdx][8] == 1)
                    {
                        objects[enemIdx][6] = 1;
                    }

                    objects[enemIdx][7] = frameRow;

                    if (objects[enemIdx][8] == 0)
                    {
                        // For subtype 0 the column alternates 0, 0, 1, 1 as [3] counts, and the
                        // row is forced to 0.
                        objects[enemIdx][6] = 1 * (objects[enemIdx][3] / 2 % 2);
                        objects[enemIdx][7] = 0;
                    }

                    // The sprite is skipped for the one update in which [10] differs from the
                    // value stored last update. [11] must be refreshed after this comparison, not
                    // before.
                    if (objects[enemIdx][10] == objects[enemIdx][11])
                        renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], baseSprites[objects[enemIdx][8]] + objects[enemIdx][6], 0, objects[enemIdx][7]);

                    objects[enemIdx][11] = objects[enemIdx][10];

                    // [3] stays within 0 to 29 for the firing modulo below.
                    if (objects[enemIdx][3] == 30)
                        objects[enemIdx][3] = 0;

                    if (objects[enemIdx][8] == 0)
                        break;
                    // In hard mode an enemy whose [10] still equals [12] holds fire until
                    // damageTaken reaches 100.
                    if (objects[enemIdx][12] == objects[enemIdx][10] && damageTaken < 100 && hardMode)
                        break;

                    exponent = Math.abs(rand.nextInt()) % 30;

                    if (exponent == 0)
                        exponent = 15;

                    // A draw of 0 would divide by zero, so it becomes 15.
                    // Math.abs(Integer.MIN_VALUE) stays negative and gives -8 in that one case; a
                    // negative divisor gives the same zero test.
                    if (objects[enemIdx][3] % exponent == 0)
                    {
                        // Allow this enemy to shoot.
                        int focusX = actors[0][0] + actors[0][2],
                                focusY = actors[0][1] + actors[0][3];

                        // The shot step is the offset divided by 25 and truncated toward zero. A
                        // player 60 px right and 30 px below gives (2, 1); anything within 24 px
                        // on an axis gives 0 on that axis.
                        int objDiffX = (focusX - objects[enemIdx][1]) / 25;
                        int objDiffY = (focusY - objects[enemIdx][2]) / 25;

                        queueEffect(4, 0, objects[enemIdx][1], objects[enemIdx][2], objDiffX, objDiffY, 1, 0, -1);
                    }

                    break;
                }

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

                    // [3] moves 2 per update: down when [4] is 0, up otherwise. Its magnitude
                    // drives the phases below.
                    objects[enemIdx][3] = (objects[enemIdx][4] == 0) ? objects[enemIdx][3] - 2 : objects[enemIdx][3] + 2;

                    int degrees = 0;
                    int affected = Math.abs(objects[enemIdx][3]),
                            fade;
                    // Because [3] changes by 2, affected / 2 flips parity every update, so the
                    // climb happens on every other update. Example: 4 climbs, 6 doesn't.
                    fade = affected / 2 % 2;

                    if (fade == 0 && affected < 140)
                        objects[enemIdx][2]--;

                    // The sign of [3] gives the sideways direction; [4] == 0 drives [3] negative,
                    // which moves right 3 px.
                    int x = (objects[enemIdx][3] < 0) ? 3 : -3,
                            y = 0;

                    pickDirection(x, y, objects[enemIdx][6], objects[enemIdx][7]);

                    // Past 140 the enemy also climbs 1 px per update.
                    if (affected > 140)
                        y = -1;

                    if (affected >= 40 && affected < 140)
                    {
                        // Between 40 and 140 the step is the difference of the scaled table value
                        // at two successive angles. Each update moves one step along the curve
                        // rather than jumping to an absolute position.
                        degrees = affected < 85 ? objects[enemIdx][3] + (objects[enemIdx][3] < 0 ? 20 : 40) : (objects[enemIdx][3] < 0 ? 360 : 340) - objects[enemIdx][3];

                        x = (30 * sineValue(degrees * 8) >> 16) - (30 * sineValue((degrees - 1) * 8) >> 16);
                        y = (30 * cosineValue(degrees * 8) >> 16) - (30 * cosineValue((degrees - 1) * 8) >> 16);

                        if (affected < 60)
                        {
                            // Example: affected 40 gives column 1, 48 gives 2 and 56 gives 3.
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
                            // This counts down instead: affected 100 gives 2, 108 gives 1 and 116
                            // gives 0.
                            fadeLevel = 3 - ((affected - 100) / 8 + 1);
                            frameRow = 2;
                        }
                        else if (affected < 140)
                        {
                            fadeLevel = 3 - ((affected - 120) / 8 + 1);
                            frameRow = 1;
                        }

                        // [4] == 1 uses the rows 4 higher.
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

                    // The height gate above only applies while [3] is 0. With mapHeight 20 the
                    // enemy waits until posY reaches 120; after that it keeps moving.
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

                    // Example: mapWidth2 16 gives a 128 px width, so this is (64 - 20) / 2 = 22.
                    // The second phase ends at 8 + (128 - 60) / 2 = 42.
                    final int WIDTH_1HALF = (mapWidth2 * 8 / 2 - 20) / 2;

                    int x = 0;
                    int y = 0;

                    frameRow = 0;

                    // First phase: 5 px sideways per update, turning over its last four counts.
                    if (objects[enemIdx][3] <= WIDTH_1HALF)
                    {
                        fadeLevel = 4;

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

                    // Here [4] == 0 selects the rows 4 higher, the opposite of type 2.
                    if (objects[enemIdx][4] == 0)
                        frameRow += 4;

                    // Every update of this type carries one extra pixel upward.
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

                    // Up to count 44 the enemy falls 2 px per update; 45 to 87 it curves; from 88
                    // it climbs 4 px.
                    if (ph <= 44)
                    {
                        // Initial descent.
                        y = 2;

                        pickDirection(x, y, objects[enemIdx][6], objects[enemIdx][7]);
                    }
                    else if (ph < 88)
                    {
                        // Example: at ph 45, [4] == 1 gives -57 and [4] == 0 gives 121.
                        int degrees = objects[enemIdx][4] == 1 ? -(100 + ph - 88) : (44 * 3 + 32) + ph - 88;

                        x = (30 * sineValue(degrees * 8) >> 16) - (30 * sineValue((degrees - 1) * 8) >> 16);
                        y = (30 * cosineValue(degrees * 8) >> 16) - (30 * cosineValue((degrees - 1) * 8) >> 16);

                        if (ph % 2 == 0)
                            x += objects[enemIdx][4] == 0 ? 1 : -1;

                        if (ph < 44 + 22)
                        {
                            // Example: ph 50 is 6 past 44 and gives column 2. From 66 the same
                            // steps run backwards on row 4.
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

                            // A row that would leave through the top is removed with [10] = 1 and
                            // [9] = 9. It skips the death animation, its points and queueAction.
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
                        // The extra increment makes [3] advance by 2, so this first band lasts 15
                        // updates from 0. From 26 the enemy starts to drift sideways.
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

                        // A curve of 40 instead of 30, with one extra pixel upward below.
                        x = (40 * sineValue(degrees * 8) >> 16) - (40 * sineValue((degrees - 1) * 8) >> 16);
                        y = (40 * cosineValue(degrees * 8) >> 16) - (40 * cosineValue((degrees - 1) * 8) >> 16);

                        y--;

                        // Only subtypes 2 and 4 reset the column here; the others keep the shared
                        // fadeLevel.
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

                    // Subtype 3 always uses column and row 0.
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

                        // The reduced counter is 0 to 29. Two shots 5 px apart fire at 20, with a
                        // vertical jitter of -4 to 4 because nextInt() can be negative. Levels
                        // where levelIndex % 12 is 2 skip this volley.
                        if (objects[enemIdx][3] == 20 && (levelIndex % 12) != 2)
                        {
                            for (int i = 0; i < 2; i++)
                                queueEffect(4, 0, objects[enemIdx][1] + i * 5, objects[enemIdx][2] + rand.nextInt() % 5, objDiffX, objDiffY, 1, 0, -2);
                        }

                        // This fires at 0, 14 and 28, so the pairs at 28 and 0 come two counts
                        // apart.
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

                    // The full counter is restored so the movement phases above aren't cut short
                    // by the modulo.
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

                    // The skip test above is fixed at the start. [4] == 0 waits for posY 0 and
                    // enters from above; other values wait for the bottom 10 px and enter from
                    // below.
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

                    // The counter wraps to 1, not 0, so it never returns to 0. Once the row has
                    // started moving, the start gate above never holds it again.
                    if (objects[enemIdx][3] == 30)
                        objects[enemIdx][3] = 1;

                    // Downward rows move 2 px per update and upward rows 3 px.
                    objects[enemIdx][2] += objects[enemIdx][4] == 0 ? 2 : -3;

                    // Drawing and firing both sit inside this test, so in the update where [10]
                    // changes the row neither draws nor shoots.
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

                            // This break skips the [11] update at the end of the case. Nothing is
                            // lost, because this block only runs when [11] already equals [10].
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

                    // A row not yet started ([3] == 0) waits off screen. [3] then moves away from
                    // 0 every update and never returns to it.
                    if ((posX < 0 || posX > mapWidth2 * 8 ||
                            posY < 0 || posY > mapHeight * 8) && (objects[enemIdx][3] == 0))
                    {
                        break;
                    }

                    // Off screen after a long flight: remove it.
                    if ((posX < 0 || posX > mapWidth2 * 8 ||
                            posY < 0 || posY > mapHeight * 8) && (Math.abs(objects[enemIdx][3]) >= 150))
                    {
                        // After 150 counts off screen the row is removed without animation or
                        // points, and counted in bonusA if it was untouched.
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

                    // [4] == 1 counts up and offsets the angle by 64; [4] == 0 counts down from 0.
                    int degrees = objects[enemIdx][4] == 0 ? objects[enemIdx][3] : objects[enemIdx][3] + 64;

                    int x = (40 * sineValue(degrees * 8) >> 16) - (40 * sineValue((degrees - 1) * 8) >> 16);
                    int y = (40 * cosineValue(degrees * 8) >> 16) - (40 * cosineValue((degrees - 1) * 8) >> 16);

                    // Bands of the 128 count loop: 0 to 35 gives columns 4 down to 0 on row 2, 36
                    // to 59 gives 4 to 2 on row 1, 60 to 99 gives 4 to 0 on row 0, and 100 to 127
                    // gives 0 to 3 on row 4.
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

                    // Up to a quarter of the width, [3] takes a second step. With a 128 px width
                    // that covers about 16 updates of straight descent, 1 px while isRunning and 2
                    // px otherwise.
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

                    // [3] may be negative here; a negative remainder is never 0, and the zero test
                    // still works for multiples.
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

                    // Example: a 128 px width gives 32. The enemy descends to count 26, drifts by
                    // [4] from 27, reverses from 47 and falls again after 62.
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

                        // Flipping both signs also turns the base upward pixel into a downward
                        // one, so the row comes back along the same path.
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
                    // This type always uses the base sprite of its subtype on row 2.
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

                    // While the player is above this enemy it neither fires nor moves sideways.
                    if (comp < objects[enemIdx][2])
                        break;

                    if (objects[enemIdx][3] == 5)
                        queueEffect(9, 0, objects[enemIdx][1], objects[enemIdx][2], 0, 3, 1, 0, -2);

                    // It moves 1 px per update until within 5 px of [4]. The direction comes from
                    // [5], not from which side [4] lies on.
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

                    // This window reaches 40 px above the screen and is tested before the
                    // visibility skip. Type 12 rows can start firing before this turret is drawn.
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

                    // isFiring is cleared at the start of every pass and set only by type 11 rows,
                    // so a type 12 row reacts only to type 11 rows that come before it in objects.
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
                    // [3] cycles 0 to 7, and 0 is divisible by any exponent, so this fires at
                    // least once every 8 updates whatever value is drawn.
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

                    // The gate above holds a fresh row until it is within 10 px of the bottom, so
                    // it enters from below. It wraps to 1 later, so it is never held again.
                    bossActive = true;

                    // In hard mode it leaves by itself after a while.
                    if (hardMode)
                    {
                        // [13] counts visible updates in hard mode. Past 750 the row leaves, with
                        // [9] already at 9, so there is no animation and no 500 points.
                        if (objects[enemIdx][13]++ > 750)
                        {
                            objects[enemIdx][9] = 9;
                            objects[enemIdx][10] = 1;
                        }
                    }

                    objects[enemIdx][3]++;

                    // Bit 8 of actors[0][11] is set with the hit. A continued overlap doesn't zero
                    // actors[0][4] again until the bit is cleared.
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
                        // Even counts 20 to 38 each fire a pair. The sideways speed is 25 - [3],
                        // mirrored by [4]: 5 at 20 down to -13 at 38.
                        if (objects[enemIdx][3] >= 20 && objects[enemIdx][3] % 2 == 0)
                        {
                            for (int i = 0; i < 2; i++)
                                queueEffect(11, 0, objects[enemIdx][1] - 5 + i * 10, objects[enemIdx][2] + 15, (25 - objects[enemIdx][3]) * (objects[enemIdx][4] == 0 ? 1 : -1), 3, 1, 0, -2);
                        }

                        objects[enemIdx][2] -= 3;

                        // While rising it also drifts 1 px left until it is within 30 px of the
                        // left edge.
                        if (posX > 30)
                            objects[enemIdx][1]--;
                    }
                    else
                    {
                        // Sweep from side to side near the top.
                        if (posY < 20)
                            objects[enemIdx][2]++;

                        objects[enemIdx][1] += (objects[enemIdx][4] == 0 ? 2 : -2);

                        // It turns within 30 px of either edge and bobs 1 px per update away from
                        // a band of 22 px around the centre.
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

                        // Each update near the top pushes the player down 1 px.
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
                    // [3] runs 1 to 31 and then 0, so the downward shots at 21, 24 and 27 come
                    // three per cycle, and the aimed shot at 5 comes once.
                    bossActive = true;

                    // Same edge bounce as type 13 at 30 px. The world x compared with 30 for the
                    // shot direction is not the screen x.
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

                    // While posY is below 25 the player is pushed down 1 px per update.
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

                    // [3] oscillates between 0 and [5], with [6] as the direction flag.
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
                            // Length is [3] / 5 + 1 cells of 8 px: [3] 12 gives 3 cells. [4] 0 and
                            // 1 extend along +x and -x, and 2 and 3 along +y and -y; any other [4]
                            // draws nothing.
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

                            // Any cell within 15 px of the player on both axes zeroes
                            // actors[0][4].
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
                    // [7] toggles every update, so [3] steps only on every other update. The
                    // bounds test includes the pending step so the direction flips before leaving
                    // [4]..[5].
                    objects[enemIdx][7] = 1 - objects[enemIdx][7];
                    if (objects[enemIdx][3] + objects[enemIdx][7] >= objects[enemIdx][5])
                        objects[enemIdx][6] = 1 - objects[enemIdx][6];
                    if (objects[enemIdx][3] + objects[enemIdx][7] <= objects[enemIdx][4])
                        objects[enemIdx][6] = 1 - objects[enemIdx][6];

                    // Levels 5 and 7 use half the angle step, so the beam turns half as fast.
                    int m = objects[enemIdx][3] * (levelIndex != 7 && levelIndex != 5 ? 8 : 4);
                    int bc = 40 * sineValue(m) >> 16, cc = 40 * cosineValue(m) >> 16;

                    // The traced line runs 12 table steps out from the centre, up to about 480 px.
                    traceLine(objects[enemIdx][1], objects[enemIdx][2], objects[enemIdx][1] + bc * 12, objects[enemIdx][2] + cc * 12);

                    // Bit 8 is cleared here after being read, so this also consumes a bit 8 set by
                    // a type 13 or 14 row earlier in the same pass.
                    if ((actors[0][11] & 8) != 0)
                    {
                        actors[0][11] &= ~8;

                        actors[0][4] = 0;
                    }

                    objects[enemIdx][3] += objects[enemIdx][7] * (objects[enemIdx][6] == 0 ? 1 : -1);

                    // Drawn with whatever the shared fadeLevel and frameRow hold at this point.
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

                    // gravityTable must have at least five entries; indices 0 to 4 are read in
                    // this method. Normal and hard mode each show their own first message.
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

                    // The counter runs 0 to 10, 11 values. The sprite alternates every 4 counts: 0
                    // to 3, then 4 to 7, then 8 to 10 back on the first frame.
                    objects[enemIdx][3] = (objects[enemIdx][3] < 10 ? objects[enemIdx][3] + 1 : 0);

                    renderer.addSprite(objects[enemIdx][1], objects[enemIdx][2], (hardMode ? 27 : 25) + objects[enemIdx][3] / 4 % 2, 0, 0);

                    objects[enemIdx][2]++;

                    int objDiffX = actors[0][0] + actors[0][2] - objects[enemIdx][1];
                    int objDiffY = actors[0][1] + actors[0][3] - objects[enemIdx][2];

                    // && binds tighter than ||. In hard mode with damageTaken at 100 or more the
                    // coin can't be collected; otherwise it is collected only inside the 8 by 11
                    // pixel box.
                    if (hardMode && damageTaken >= 100 || (Math.abs(objDiffY) > 11 || Math.abs(objDiffX) > 8))
                        break;

                    // Collection sets [10], so on the next update this row breaks at the first
                    // test.
                    frameCounter = 27;

                    objects[enemIdx][10] = 1;
                    ++coinCount;

                    // The cap is tested before adding, so 95 becomes 105; the value can exceed 100
                    // by up to 9.
                    if (damageTaken < 100)
                        damageTaken += 10;

                    canvas.pendingText = 78;
                    if (!hardMode)
                        canvas.pendingText = 77;

                    // Shows the message for 25 updates.
                    canvas.messageTimer = 50 / 2;
                    break;
                }

                case 25:
                {
                    // Works only in easy mode and while at least 2 whole seconds remain before
                    // deadline.
                    if (!easyMode || (short) (int) ((deadline - System.currentTimeMillis()) / 1000L) < 2)
                        break;

                    int objDiffX = actors[0][0] + actors[0][2] - objects[enemIdx][1];
                    int objDiffY = actors[0][1] + actors[0][3] - objects[enemIdx][2];

                    // Mark this one when the player comes near; only the latest stays marked.
                    if (Math.abs(objDiffX) < 40 && Math.abs(objDiffY) < 40 && objects[enemIdx][5] == 0)
                    {
                        objects[enemIdx][5] = 1;

                        // The range test keeps a stale index from a longer objects array from
                        // being used.
                        if (targetIndex > -1 && targetIndex < enemCount)
                            objects[targetIndex][5] = 0;

                        targetIndex = enemIdx;
                        // Records the whole seconds left when the row was marked.
                        objects[enemIdx][4] = (short) (int) ((deadline - System.currentTimeMillis()) / 1000L);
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

                            // No points are added for this type. On the last frame it queues an
                            // event picked by [5], 20 px above.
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

                    // This message waits until posY passes 50, later than the other types.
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

                    // The test uses the y already moved by the draw above.
                    if (Math.abs(objDiffY) > 11 || Math.abs(objDiffX) > 8)
                        break;

                    // [10] set here makes the next update break at the first test, so there is no
                    // death animation.
                    objects[enemIdx][10] = 1;

                    // The value is floored at 0: 5 becomes 0.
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
}
