import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class SerenityApp extends MIDlet implements Runnable {

    public static int fadeLevel = 0;
    public static int frameRow = 0;
    public static int gameState = 0;
    public static int currentSlot = -1;
    private static int activeSlot = 0;
    private static byte phase = 0;
    private static int frameCounter = 0;
    public static int score2 = 0;
    public static int alertTimer = 0;
    public static boolean bonusActive;
    private static byte animDivider = 40;
    public static int coinCount = 0;
    public static int stage = 0;
    public static int damageTaken = 0;
    public static int targetIndex = -1;

    // game state
    public static int bonus = 0;
    public static int lives = 3;
    /**
     * boosterCount and bombCooldown bound the orbiting and side helper loops. At -1, no helper
     * runs.
     */
    private static int boosterCount = -1;
    private static int bombCooldown = -1;
    public static boolean hardMode = false;

    private static long startTime;
    /**
     * A millisecond timestamp during play; holds seconds left after an odd level ends.
     */
    public static long deadline;
    public static long elapsedTicks;
    public static Sound[] sounds;
    public static int cameraX;
    public static int bonusPhase;
    public static int levelIndex;
    public static int[][] objects;
    public static boolean dying = false;
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    public static boolean isRunning = false;
    public static int mapWidth2;
    public static int mapHeight;
    /**
     * Weapon level 0..2 per slot, used as an index into animTable[0].
     */
    private static short[] ammoSlots;
    /**
     * bombSlots holds the health of each orbiting helper; fallTable holds the health of each side
     * helper.
     */
    private static short[] bombSlots;
    private static short[] fallTable;
    /**
     * Fire interval in ticks for each weapon level.
     */
    private static final short[][] animTable = {{8, 4, 6}};
    /**
     * Remaining ticks for each of the three abilities.
     */
    private static short[] abilityTimers = {0, 0, 0};
    /**
     * Shot sprite pairs: rows 0 and 1 for the weapon slots, rows 2 and 3 for the abilities.
     */
    private static final short[][] animFrames = {{39, 39}, {40, 40}, {39, 39}, {39, 39}};
    public boolean bossActive = false;
    public int[] inventory = new int[9];

    // rendering
    public static TileMapRenderer renderer;
    public static MenuCanvas canvas;

    // gameplay
    public static int[][] actors;
    private static int startX;
    private static int startY;
    private static int bonusX;
    private static int bonusY;
    private static int exitWidth;
    private static int exitHeight;
    private static int keyCode = 0;
    public static int[][] effects2;
    public static int[][] effects;

    // ---- main update / tick ----

    private void updateWorld() {
        // Advances every actor by one tick. With dying false, the player moves on screen and
        // fires. With dying true, the actor steers through 16 headings with collisions, wall
        // knock-back and crash/respawn. State is read from actor[] at the top and written back at
        // the bottom.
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
            // actor[12] key bits are 1 up, 2 right, 4 down, 8 left and 32 special. In normal play
            // they move the player on screen; while dying is true, left/right steer and up/down
            // throttle.
            int keysPressed = actor[12];
            // The special key (bit 32) latches specialState once and clears canvas.keyStates[0].
            if (specialState == false && (keysPressed & 32) != 0) {
                specialState = true;
                canvas.keyStates[0] = false;
            }

            byte leftHeld = (keysPressed & 8) != 0 ? (byte) 1 : 0;
            byte rightHeld = (keysPressed & 2) != 0 ? (byte) 1 : 0;
            byte duckState = (keysPressed & 4) != 0 ? (byte) 1 : 0;
            byte moving = (keysPressed & 1) != 0 ? (byte) 1 : 0;
            if (dying == false) {

                // In normal play, actor[10] counts ticks and drives all fire timing. It wraps to 0
                // on reaching 128 at the end of the loop. In the other branch the same field holds
                // the signed speed.
                ++idleCounter;
                int attempt;
                if (leftHeld != 0) {
                    // Up to three 2 px steps per tick (6 px), each rechecked against the new
                    // speedX. The sprite stops 8 px inside the left edge; mapWidth2 * 8 is the
                    // playfield width in pixels.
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
                    // Vertical movement is four 1 px steps, with an 11 px margin at top and
                    // bottom.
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

                // Player sprites are drawn only when sliding is clear, aniTick is positive and
                // animDivider / 2 is even. For example, 40 gives 20, so the sprite is drawn.
                if (sliding == false && aniTick > 0 && animDivider / 2 % 2 == 0) {
                    if (bonusActive) {
                        renderer.addSprite(x + speedX, y + speedY, 10, 0, 0);
                    }

                    // Sprite 0 shows while exactly one of left/right is held, sprite 1 otherwise.
                    // Adding 12 selects the alert variant.
                    int playerSprite = (leftHeld ^ rightHeld) != 0 ? 0 : 1;
                    if (hardMode == false) {
                        if (alertTimer > 0) {
                            playerSprite += 12;
                        }
                    } else if (damageTaken < 100 && stage == 1) {
                        playerSprite += 12;
                    }

                    renderer.addSprite(x + speedX, y + speedY, playerSprite, 0, 0 + (leftHeld != 0 ? 4 : 0));
                    // The trail sprite's y offset runs 5..13 as frameCounter % 9 goes from 8 down
                    // to 0.
                    if (frameCounter > 0) {
                        renderer.addSprite(x + speedX + 3, y + speedY + 5 + (8 - frameCounter % 9), 11, 0, 0);
                    }
                }

                sliding = false;
                if (stage == 0 && isRunning == false) {
                    // ammoSlots[activeSlot] must stay in 0..2 because it indexes animTable[0].
                    // Levels 0, 1 and 2 fire every 8, 4 and 6 ticks.
                    short fireInterval = animTable[0][ammoSlots[activeSlot]];
                    if (idleCounter % fireInterval == 0) {
                        // At level 1, phase flips each volley, so every second pair uses sprite 48
                        // instead of the slot's own frames.
                        if (ammoSlots[activeSlot] == 1) {
                            phase = (byte) (1 - phase);
                        } else {
                            phase = 0;
                        }

                        for (int shot = 0; shot < 2; ++shot) {
                            queueEffect(1, 0, x + speedX - 3 + shot * 6, y + speedY, 0, -10, phase == 0 ? animFrames[activeSlot][0] : 48, phase == 0 ? animFrames[activeSlot][1] : 48, activeSlot);
                        }
                    }

                    // Level 2 adds a wider pair half an interval later. With interval 6, volleys
                    // land on idleCounter % 6 == 0 and == 3.
                    if (ammoSlots[activeSlot] > 1 && (idleCounter + fireInterval / 2) % fireInterval == 0) {
                        for (int shot = 0; shot < 2; ++shot) {
                            queueEffect(1, 0, x + speedX - 5 + shot * 10, y + speedY, 0, -10, 48, 48, activeSlot);
                        }
                    }

                    // Ability timers count down only on ticks where animDivider is 0. Pickups set
                    // them to 250.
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
                        renderer.addSprite(x + speedX, y + speedY, 29 + idleCounter / 16 % 2, 0, idleCounter / 32);
                        // one shot every 16 ticks, turning through eight directions
                        if (idleCounter % 16 == 0) {
                            int shotX = 0;
                            int shotY = 0;
                            // idleCounter stays below 128, so idleCounter / 16 is 0..7 and
                            // idleCounter / 32 is 0..3. Even eighths fire straight at speed 6, odd
                            // ones diagonally at (4, 4). For example, idleCounter 48 gives eighth
                            // 3 and quarter 1, so the shot is (4, 4).
                            if (idleCounter / 16 % 2 == 0) {
                                switch (idleCounter / 32) {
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
                                switch (idleCounter / 32) {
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
                            // The piece is thrown toward the playfield centre. Within 15 px of the
                            // centre, the side depends on whether the current second is even.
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
                        // The >>16 brings the cosFixed/sinFixed product back to pixels, giving a
                        // 25 px orbit. The helpers' angles differ by 512 each.
                        int angle = idleCounter * 8 + booster * 512;
                        int orbitCos = cosFixed(angle);
                        int orbitSin = sinFixed(angle);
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
                            // A hit sets target[10] to 1, so each object costs a helper 4 health
                            // at most once. Only blocking objects on screen count.
                            if (isBlockingTile(objectIndex) && target[10] < 1 && screenX >= 0 && screenX <= mapWidth2 * 8 && screenY >= 0 && screenY <= mapHeight * 8 && spritesOverlap(boosterX, boosterY, 61, 0, target[1], target[2], 0, 0)) {
                                bombSlots[booster] = (short) (bombSlots[booster] - 4);
                                target[10] = 1;
                                // Health is clamped at 0. The > 0 check above then hides the
                                // helper and stops its fire.
                                if (bombSlots[booster] <= 0) {
                                    bombSlots[booster] = 0;
                                }
                            }
                        }

                        for (int effectIndex = 0; effectIndex < effects2.length; ++effectIndex) {
                            int[] effect = effects2[effectIndex];
                            byte damage = classifyBonus(effectIndex);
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
                        // Wingman 0 flies 40 px to the left, any other wingman 40 px to the right.
                        // Volleys of three shots fire at idleCounter % 20 == 0 and volleys of two
                        // at == 4.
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
                            if (isBlockingTile(objectIndex) && target[10] < 1 && screenX >= 0 && screenX <= mapWidth2 * 8 && screenY >= 0 && screenY <= mapHeight * 8 && spritesOverlap(wingX, wingY, 70, 0, target[1], target[2], 1, 0)) {
                                fallTable[wingman] = (short) (fallTable[wingman] - 4);
                                target[10] = 1;
                                if (fallTable[wingman] <= 0) {
                                    fallTable[wingman] = 0;
                                }
                            }
                        }

                        for (int effectIndex = 0; effectIndex < effects2.length; ++effectIndex) {
                            int[] effect = effects2[effectIndex];
                            byte damage = classifyBonus(effectIndex);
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

                // effects is scanned from slot 15 down, and type 0 marks a free slot. The types
                // are 5 spiral, 4 break-up, 1 weapon pickup and 3 ability pickup.
                int effectIndex = 16;
                while (--effectIndex >= 0) {
                    int[] effect = effects[effectIndex];
                    if (effect[0] == 0) {
                        continue;
                    }
                    if (effect[0] == 5) {
                        // spiral outwards while drifting up
                        int angle = effect[3] * 32;
                        // The radius shrinks from 20 px at step 0 to 0 at step 60, and the angle
                        // advances 32 units per step. The effect rises 1 px every other step and
                        // is freed past step 60 or off-screen.
                        int offsetX = (20 - effect[3] / 3) * cosFixed(angle) >> 16;
                        int offsetY = (20 - effect[3] / 3) * sinFixed(angle) >> 16;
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
                        int offsetX = 10 * cosFixed(angle) >> 16;
                        int offsetY = 10 * sinFixed(angle) >> 16;
                        int screenX = effect[1] + offsetX - renderer.cameraX;
                        int screenY = effect[2] + offsetY - renderer.cameraY;
                        if (screenX >= 0 && screenX <= mapWidth2 * 8 && screenY >= 0 && screenY <= mapHeight * 8) {
                            // effect[3] is the orbit angle and wraps at 128. Pickups are animated
                            // only while on screen and are freed once they leave it.
                            effect[3] = (effect[3] + 1) % 128;
                            effect[4]++;
                            int powerType = 0;
                            int sprite = 67;
                            if (effect[0] == 1) {
                                // Weapon pickups alternate type every 50 ticks. effect[4] % 100
                                // below 50 is type 0 (sprite 65), otherwise type 1 (sprite 66).
                                int cycle = effect[4] % 100;
                                powerType = cycle / 50;
                                sprite = cycle / 50 != 0 ? 66 : 65;
                            } else if (effect[0] == 3) {
                                // Ability pickups advance effect[4] by 3 per tick. Each of the
                                // three types therefore shows for about 17 ticks of a 50-tick
                                // cycle.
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
                                actor = actors[pickerIndex];
                                int distX = effect[1] + offsetX - (actor[0] + actor[2]);
                                int distY = effect[2] + offsetY - (actor[1] + actor[3]);
                                // Pickup range is a 31 × 31 px box around the actor's screen
                                // position.
                                if (Math.abs(distX) <= 15 && Math.abs(distY) <= 15) {
                                    if (effect[0] == 3) {
                                        MenuCanvas.pendingText = 74 + powerType;
                                        MenuCanvas.messageTimer = 0;
                                        abilityTimers[powerType] = 250;
                                    }

                                    if (effect[0] == 1) {
                                        int previousSlot = activeSlot;
                                        activeSlot = powerType;
                                        // Taking the weapon already held upgrades it, up to level
                                        // 2. At level 2 it fires an eight-way burst instead.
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

                                        // The other slot is kept one level below the active one,
                                        // e.g. active level 2 sets the other to 1. 1 - activeSlot
                                        // requires activeSlot to be 0 or 1, and weapon pickups
                                        // only produce those values.
                                        if (ammoSlots[activeSlot] > 0) {
                                            ammoSlots[1 - activeSlot] = (short) (ammoSlots[activeSlot] - 1);
                                        }
                                    }

                                    freeEvent(effectIndex);
                                    score2 += 25;
                                    // Each effect can be picked up once, worth 25 points.
                                    break;
                                }
                            }
                            continue;
                        }

                        freeEvent(effectIndex);
                    }
                    break;
                }

                // Inside the exit box, a levelIndex below 11 saves and jumps to the bonus level at
                // levelIndex + 12. Any other value maps to levelIndex - 11 and clears the helpers,
                // e.g. 3 → 15 → 4.
                if (x + speedX >= bonusX - 10 && x + speedX <= bonusX + exitWidth && y + speedY >= bonusY && y + speedY <= bonusY + exitHeight) {
                    if (levelIndex < 11) {
                        saveState();
                        levelIndex = 12 + levelIndex;
                        gameState = 33;
                        // Bonus levels start in state 35 in normal mode and 33 in hard mode.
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
                    // This return also skips the write-back into actor[] and the remaining actors.
                    return;
                }

                if (y + speedY <= bonusY + mapHeight * 8 && bossActive == false) {
                    if (y > bonusY + mapHeight * 8) {
                        // Lowering y drives the view upward: 2 px per tick while more than a
                        // playfield height below bonusY, otherwise 1 px.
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
                // yTmpAtFrame6 cycles 0..7 and is zeroed on wall hits and crashes.
                yTmpAtFrame6 = (yTmpAtFrame6 + 1) % 8;
                // probe points around the player, laid out along the heading
                int[] probe = new int[]{-12, -12, -6, -6, 0, 0, 6, 6, 12, 12};
                // A crash is health (aniTick) at or below 0, or the deadline having passed.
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
                    // The centre probe (index 4) is widened to four samples 4 px apart. They run
                    // -8..+4 across x, or -6..+3 along y when the heading is horizontal.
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
                            // The first throttle press starts speed at 4, which moves nothing yet
                            // (4 / 5 = 0). Speed then rises by 1 per tick up to 20.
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
                    // Heading 0 points up (dy -2) and turns clockwise in 16 steps: 4 is right, 8
                    // is down, 12 is left.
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

                // updateCamera gets the sign of idleCounter (-1, 0 or 1). Zero is handled
                // separately because idleCounter / Math.abs(idleCounter) would divide by zero.
                if (idleCounter == 0) {
                    updateCamera(frameIndex, 0);
                } else {
                    updateCamera(frameIndex, idleCounter / Math.abs(idleCounter));
                }

                if (leftHeld == 0 && rightHeld == 0 && crashed == false && hitWall == false) {
                    int stepX = dirX;
                    int stepY = dirY;
                    boolean blocked = false;
                    // The actor moves idleCounter / 5 steps of (dirX, dirY) per tick, e.g. speed
                    // 20 at heading 4 moves 4 × 2 = 8 px. Once any probe hits a wall, blocked
                    // stays set and the remaining steps are dropped.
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
                    // Hitting a wall costs 10 health and plays a short blocking knock-back.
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
                    // keyCode -1 and -32659 only lift the player (16 or 20 px) and run no
                    // knock-back frames. bounceStep is raised twice per pass, so the limit of 10
                    // gives five passes (bounceStep 2, 4, 6, 8, 10).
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

                        // Restoring spriteCount after the synchronous repaint discards the sprites
                        // added for this frame, so the list does not grow across frames.
                        short savedSpriteCount = renderer.spriteCount;
                        if (idleCounter != 0) {
                            // The knock-back pushes along bounceDir while idleCounter is positive
                            // and against it when negative. At speed 0 there is no push.
                            x += pushX * (idleCounter > 0 ? 1 : -1);
                            y += pushY * (idleCounter > 0 ? 1 : -1);
                        }

                        updateCamera(bounceDir, 1);
                        renderer.moveCamera(x + cameraOffsetX, y + cameraOffsetY);
                        // The player is drawn only when bounceStep / 2 is even (passes 4 and 8),
                        // which makes it flicker.
                        if (bounceStep / 2 % 2 == 0) {
                            renderer.addSprite(x + speedX, y + speedY, 1 + frameIndex % 4, 0, frameIndex / 4);
                        }

                        drawHud();
                        ((Canvas) canvas).repaint();
                        ((Canvas) canvas).serviceRepaints();
                        renderer.spriteCount = savedSpriteCount;

                        // Each frame lasts at least 35 ms, and the game thread is blocked until it
                        // ends.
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

                    // frame also advances twice per pass. That gives 13 passes with frame 2, 4,
                    // ..., 26, so about 455 ms at 35 ms each. The explosion (sprites 71..74)
                    // starts from frame 6.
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
                    frameIndex = getSpeedClass(levelIndex);
                    x = startX;
                    y = startY;
                    aniTick = 100;
                    // Every crash costs a life. State 30 continues play; state 37 ends the run
                    // when no lives remain or time has run out.
                    --lives;
                    if (lives > 0 && System.currentTimeMillis() <= deadline) {
                        gameState = 30;
                    } else {
                        gameState = 37;
                    }

                    // getDelayFor gives seconds. A checkpoint in targetIndex overrides the start
                    // position (offset -64, -136), the heading (objects[..][3]) and the time limit
                    // in seconds (objects[..][4]), and is then consumed.
                    deadline = System.currentTimeMillis() + getDelayFor(levelIndex) * 1000;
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
                    // The screen offset resets to bottom centre, half the playfield width less 8
                    // and full height less 11. These match the movement margins.
                    speedX = mapWidth2 * 8 / 2 - 8;
                    speedY = mapHeight * 8 - 11;
                    renderer.setCamera(x, y);
                    cameraOffsetY = 0;
                    cameraOffsetX = 0;
                }

                renderer.addSprite(x + speedX, y + speedY, 1 + frameIndex % 4, 0, frameIndex / 4);
                if (x + speedX >= bonusX - 10 && x + speedX <= bonusX + exitWidth && y + speedY >= bonusY && y + speedY <= bonusY + exitHeight) {
                    // Odd levels end with a time bonus and state 32, even levels go to state 33.
                    if (levelIndex % 2 == 1) {
                        // From here on, deadline is no longer a timestamp. It holds the whole
                        // seconds left for updateScore, e.g. 40 500 ms remaining gives 40.
                        // Anything that compares it with currentTimeMillis must reset it first.
                        deadline -= System.currentTimeMillis();
                        deadline /= 1000L;
                        updateScore(true);
                        gameState = 32;
                    } else {
                        gameState = 33;
                    }

                    ++levelIndex;
                    // This return skips the write-back into actor[] at the end of the loop. This
                    // tick's changes to x, y and heading are not stored, and later actors are not
                    // updated this tick.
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
            // The flag bits are repacked into the same positions they were read from at the top of
            // the loop. Both sides must change together.
            actor[11] = (flag1 ? 1 : 0) | (flag2 ? 2 : 0) | (walking ? 4 : 0) | (sliding ? 8 : 0) | (flag3 ? 16 : 0) | (idleFrame ? 32 : 0) | (drawIdleEffect ? 64 : 0) | (specialState ? 128 : 0) | (justMoved ? 256 : 0);
        }
    }

}
