import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class SerenityApp extends MIDlet implements Runnable { public static int fadeLevel = 0;
public static int frameRow = 0;
public static int currentSlot = -1;
private static int activeSlot = 0;
private static byte phase = 0;
private static int frameCounter = 0;
public static int score = 0;
public static int score2 = 0;
public static int alertTimer = 0;
public static boolean bonusActive = false;
public static boolean busy = false;
private static byte animDivider = 40;
public static int coinCount = 0;
public static int damageTaken = 0;
public static int bestLevel = 0;
public static int bonusA = 0;
public static int actionCount = 0;
public static int bonusC = 0;
public static int targetIndex = -1;
public static int lives = 3;
private static int boosterCount = -1;
private static int bombCooldown = -1;
public static int coins = 0;
public static boolean hardMode = false;
private static long startTime;
public static int levelIndex;
public static int[][] objects;
public static boolean dying = false;
private static int cameraOffsetX = 0;
private static int cameraOffsetY = 0;
public static boolean isRunning = false;
public static int mapWidth2;
public static int mapHeight;
private static int frameTimer;
private static short[] ammoSlots;
private static short[] bombSlots;
private static short[] fallTable;
private static short[] gravityTable;
private static short[] abilityTimers = {0, 0, 0};
    /**
     * Nine slots filled by saveState: 0 score2, 2 damageTaken, 3 and 4 hero [4] and [5], 5
     * coinCount, 6 bonusA, 7 actionCount, 8 bonusC. Slot 1 is never written.
     */
    public int[] inventory = new int[9];
    public static TileMapRenderer renderer;
    public static MenuCanvas canvas;
    public static int[][] actors;
    private static int startY;
    private static int keyCode = 0;
    public static int[][] effects2;

    private void updateEntities2() {
        // While isRunning is set, no effect moves, collides or draws.
        if (isRunning) {
            return;
        }
        // A new Random is made on each call; only the case 2 debris uses it.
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
                    // The frame switches every two ticks: ages 0-1 use cur[6], 2-3 use cur[7], 4-5
                    // use cur[6] again.
                    int frame = cur[8] / 2 % 2 == 0 ? cur[6] : cur[7];
                    for (int j = objects.length; --j >= 0; ) {
                        if (!isSolidTile(j)) {
                            continue;
                        }
                        int objX = objects[j][1] - renderer.cameraX;
                        int objY = objects[j][2] - renderer.cameraY;
                        // Case 1 accepts objects up to 10 px past the view edges, while the other
                        // cases require them at least 20 px inside.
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
                        // Types 13 and 14 get a hit size of 24, all others 1.
                        if (objects[j][0] == 14 || objects[j][0] == 13) {
                            hitSize = 24;
                        }
                        if (spritesOverlap(objects[j][1], objects[j][2], hitSize, 0, cur[2], cur[3], 39, 0)) {
                            // A hit within 20 px of the top of the view consumes the shot without
                            // changing the object.
                            if (objY > 20) {
                                objects[j][10] = adjustStep(objects[j][10], cur[9]);
                            }
                            freeEffect(i);
                            break;
                        }
                    }
                    cur[2] += cur[4];
                    // The extra 1 is a constant per-tick offset, not an acceleration: a shot with
                    // cur[5] = 0 still moves down 1 px per tick.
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
                            if (!isSolidTile(j)) {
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
                                // blast block below runs in this same tick.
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
                    if (cur[8] >= 15) {
                        for (int j = objects.length; --j >= 0; ) {
                            if (!isSolidTile(j)) {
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
                            // The blast area is a square with 60 px reach on each axis. This loop
                            // runs on every tick from age 15 to 30, so an object in range goes
                            // through adjustStep once per tick, not once per blast.
                            if (Math.abs(objects[j][1] - cur[2]) < 60 && Math.abs(objects[j][2] - cur[3]) < 60) {
                                objects[j][10] = adjustStep(objects[j][10], cur[9]);
                            }
                        }
                        // blast 0..5 draws frames 71 and 72, blast 6..14 draws scattered debris,
                        // and blast 15 (age 30) frees the slot.
                        int blast = cur[8] - 15;
                        if (blast < 6) {
                            renderer.addSprite(cur[2], cur[3], 71 + blast / 3, 0, 0);
                        } else if (blast < 15) {
                            for (int j = 0; j < 2; j++) {
                                int spreadStep = Math.abs(random.nextInt()) % 5;
                                int spread = 12 + spreadStep * 4;
                                // The += changes spreadStep and gives offset = spreadStep + 2.
                                // Step 0..4 gives spread 12..28 px and frames 73..77.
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
                    // Cases 3, 5 and 6 are freed only when leaving vertically, and only after age
                    // 10. Horizontal exit is never checked.
                    if ((ly < 0 || ly > mapHeight * 8) && cur[8] >= 10) {
                        freeEffect(i);
                        break;
                    }
                    cur[8] += 2;
                    int moveY = 0;
                    int moveX = 0;
                    // cur[8] steps by 2, so the lock-on branch below runs only if cur[8] starts
                    // even. From age 2 to 6, moveY goes 1, 0, -1; from age 8 to 14 it goes -1 down
                    // to -4.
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
                            if (!isSolidTile(j)) {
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
                            int absY = objX + renderer.cameraX;
                            // absY holds the object's world x and absX its world y. The test
                            // compares absX with actors[0][1] + actors[0][3] (the sum used as the
                            // hero's y in cases 5 and 6), so only the vertical gap picks the
                            // target and horizontal distance is ignored.
                            int absX = objY + renderer.cameraY;
                            int heroX = actors[0][1] + actors[0][3];
                            if (absX <= heroX) {
                                int dist = Math.abs(absX - heroX);
                                if (dist < sp2) {
                                    sp2 = dist;
                                    bestIdx = j;
                                }
                            }
                        }
                        // 99999999 marks that no candidate was found. Then cur[9] is -1,
                        // horizontal speed is dropped and vertical speed is halved.
                        if (bestIdx == -1 || sp2 == 99999999) {
                            cur[9] = -1;
                            cur[5] /= 2;
                            cur[4] = 0;
                        } else {
                            cur[9] = bestIdx;
                            // The step is a tenth of the gap, so a still target is reached in
                            // about ten ticks. Missile x 100 and target x 160 give cur[4] = 6.
                            // Division truncates, so a gap under 10 gives 0.
                            cur[4] = -(cur[2] - objects[bestIdx][1]) / 10;
                            cur[5] = -(cur[3] - objects[bestIdx][2]) / 10;
                        }
                        // With no horizontal step, the missile keeps moving at least 2 px per tick
                        // toward negative y.
                        if (cur[5] > -2 && cur[4] == 0) {
                            cur[5] = -2;
                        }
                        moveX = cur[4];
                        moveY = cur[5];
                    } else {
                        int targetIdx = cur[9];
                        if (targetIdx != -1) {
                            if (objects[targetIdx][10] != 1) {
                                // cur[8] grows by 2 each tick, so cur[8] / 2 flips parity every
                                // tick: the extra 1 px is added on alternate ticks.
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
                        // A zero step becomes 5. At age 4, 2 - 4 / 2 = 0, so the missile moves 5
                        // px that tick.
                        moveY = 5;
                    }
                    cur[2] += moveX;
                    cur[3] += moveY;
                    for (int j = 0; j < objects.length; j++) {
                        if (!isSolidTile(j)) {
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
                            // Uses a fixed 4 rather than cur[9], because cur[9] holds the target
                            // index in this case.
                            objects[j][10] = adjustStep(objects[j][10], 4);
                            freeEffect(i);
                            break;
                        }
                    }
                    pickDirection(moveX, moveY, cur[6], cur[7]);
                    // The direction frame and flip are read back from the statics fadeLevel and
                    // frameRow after pickDirection gets this tick's step and the previous values.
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
                            // Bit 8 of [11] lets [4] drop only once while it stays set. The effect
                            // is freed on overlap whether or not the bit was already set. No hit
                            // counts unless animDivider is 0.
                            if ((curActor[11] & 8) == 0) {
                                curActor[11] |= 8;
                                curActor[4] -= 5;
                            }
                            freeEffect(i);
                        }
                    }
                    int effFrame = cur[6];
                    // The flip alternates with the parity of y: 0 on even rows, 4 on odd.
                    int effFlip = cur[3] % 2 * 4;
                    renderer.addSprite(cur[2], cur[3], effFrame, 0, effFlip);
                    break;
                case 5:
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
                    int driftX = 0;
                    int driftY = 0;
                    int velX;
                    int velY;
                    // Age 1 gives velY -2, ages 4-5 give 0, ages 8-15 give 1 to 4, and ages 16-23
                    // give a fixed 2.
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
                        // Aims with a twenty-fifth of the gap: a hero 100 px below gives velY 4. A
                        // purely vertical aim is forced to at least 2 px per tick toward positive
                        // y.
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
                    // The speed is stored before the 0 to 5 substitution, so a stored 0 gives a 5
                    // px step on every later tick.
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
                            // The angle advances 64 per tick because cur[8] grows by 8. The
                            // sprites are 512 apart and offset by 5 * value >> 16.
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
                            // Within 10 px vertically of any actor, the shot stops for good. With
                            // cur[5] at 0 it ages and is freed after age 10. The sprite is drawn
                            // once per actor in this loop.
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
        // The closing HUD sprite sits 40 px right of the first in hard mode and 30 px otherwise.
        renderer.addSprite(renderer.cameraX + 25 + (!hardMode ? 30 : 40), renderer.cameraY + 10, 8, 0, 4);
        // The right-hand HUD sprites are hidden while dying.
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
        // The gravity table is all zeros on every twelfth level, counting from 0, while bestLevel
        // is 0.
        if (levelIndex % 12 == 0 && bestLevel == 0) {
            gravityTable = new short[]{0, 0, 0, 0, 0};
        }
        initEnemies();
        activeSlot = 0;
        ammoSlots = new short[]{0, 0};
        // resetCounters always gives actors[0][4] = 100 here because bonusActive was just cleared.
        // It also touches actors[0], so it must run after initEnemies.
        resetCounters();
        bombSlots = new short[]{0, 0};
        fallTable = new short[]{0, 0};
        busy = false;
        boosterCount = 2;
        bombCooldown = 2;
        score = 0;
        // This clears inventory even on odd levels, where resetCounters keeps it.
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
        // actors[0][5] is saved in slot 4 and then forced to 3.
        actors[0][5] = 3;
        // Each counted coin adds 500: coinCount 3 adds 1500.
        coins += coinCount * 500;
    }

    private void restoreState() {
        frameCounter = 0;
        score2 = inventory[0];
        damageTaken = inventory[2];
        // Slots 1, 3 and 4 are not read back. actors[0][4] is set from bonusActive instead of the
        // saved value.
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
        // Four timers here and in resetCounters, against three in the field initializer.
        abilityTimers = new short[]{0, 0, 0, 0};
    }

    private void resetCounters() {
        // Even levels clear the run counters and inventory; odd levels keep them and only restore
        // lives to 3.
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
}
