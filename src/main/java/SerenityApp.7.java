import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class SerenityApp
extends MIDlet
implements Runnable {
    public static int frameCounter = 0;
    public static int subState = 0;
    public static int gameState = 0;
    public static int slotCursor = -1;
    private static int ammoIndex = 0;
    private static byte phase = 0;
    private static int frameRow = 0;
    public static int score = 0;
    public static int score2 = 0;
    public static int currentLevel = 1;
    public static int difficulty = 1;
    public static int alertTimer = 0;
    public static boolean bonusActive;
    public static boolean powerUpBought = false;
    private static byte animDivider = 40;
    public static int coinCount = 0;
    public static int musicMode = 0;
    public static int damageTaken = 0;
    public static int bestLevel = 0;
    public static int targetIndex = -1;
    public static int coins = 0;
    public static int lives = 3;
    public static int itemCount = -1;
    public static int money = 0;
    public static boolean hardMode = false;
    private static long startTime;
    private static long lastTick;
    private static long lastDrawTime;
    public static long deadline;
    public static long pauseStart;
    public static Sound[] sounds;
    public static int cameraX;
    public static int bonusPhase;
    public static int levelIndex;
    public static int levelSnapshot;
    public static int[][] objects;
    public static boolean dying = false;
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    public static boolean isRunning = false;
    public static int mapWidth2;
    public static int mapHeight;
    private static short[] ammoSlots;
    private static short[] bombSlots;
    private static short[] fallTable;
    private static final short[][] animTable = {{8, 4, 6}};
    private static short[] abilityTimers = {0, 0, 0};
    private static final short[] baseSprites = {14, 16, 22, 21, 23};
    public boolean burstReady = false;
    public static TileMapRenderer renderer;
    public static MenuCanvas canvas;
    public static int[][] actors;
    private static int spawnIndex;
    private static int[] scratch = new int[1];
    public static int[] highScoreValues;
    public static String[] highScoreNames;
    public boolean upWasHeld = false;
    public boolean downWasHeld = false;
    public boolean fireWasHeld = false;
    public boolean leftWasHeld = false;
    public boolean rightWasHeld = false;

    /**
     * Runs the blocking screens for states 32, 33, 35, 39 and 40, busy-waiting for fire, and sets
     * the next gameState.
     */
    private void updateMenuStates() {
        try {
            // Sound errors are swallowed so a failing player cannot block the state change.
            if (!dying && currentLevel != 0) {
                stopSounds();
            }
        } catch (Exception e) {}
        // State 33 only resets the cursor and hands over to play state 30.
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
            MenuCanvas.textScroll = 0;
            actors[0][5] = 3;
            // Past the regular levels 0-11 the run ends in the high-score flow of state 39 instead
            // of the shop.
            if (levelIndex > 11) {
                gameState = 39;
            } else {
                gameState = 33;
                // Without hardMode the shop (35) comes between levels; with it, play resumes
                // through 33.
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
            MenuCanvas.textScroll = 0;
            if (highScoreRank() > 0) {
                levelIndex = 0;
                // highScoreRank must leave slotCursor at a valid index whenever it returns a
                // positive rank.
                highScoreNames[slotCursor] = "NAME";
                highScoreValues[slotCursor] = score;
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
                frameCounter++;
                if (frameCounter == 20) {
                    canvas.scrollPos++;
                    frameCounter = 0;
                }
                canvas.scrollPos = 0;
                boolean upPressed = isUpHeld();
                boolean downPressed = isDownHeld();
                boolean leftPressed = isLeftHeld();
                boolean rightPressed = isRightHeld();
                if (isFireHeld() && !fireWasHeld) {
                    if (MenuCanvas.messageTimer >= 50) {
                        canvas.clearKeys();
                        // bonusPhase: 0 browsing, 1 confirm selected, 2 cancel selected. Fire in 0
                        // selects, in 1 buys, in 2 returns to browsing.
                        if (bonusPhase == 0) {
                            bonusPhase = 1;
                            if (cameraX == 6) {
                                gameState = 30;
                                break;
                            }
                            // Entry 0 costs 1500, entry 5 costs 6500; entry 6 leaves before this
                            // check.
                            if (1500 + cameraX * 1000 > money) {
                                MenuCanvas.pendingText = 80;
                                // Every shop input is ignored while the timer is under 50, so the
                                // message stays up first.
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
                                        if (powerUpBought) {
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
                            money -= 1500 + cameraX * 1000;
                            bonusPhase = 0;
                            if (cameraX == 0) {
                                actors[0][4] = 200;
                                bonusActive = true;
                            } else if (cameraX == 2) {
                                // Two slots; a purchase fills the first empty one with 16, and
                                // selection rejects it when both are full.
                                if (bombSlots[0] == 0) {
                                    bombSlots[0] = 16;
                                } else if (bombSlots[1] == 0) {
                                    bombSlots[1] = 16;
                                }
                            } else if (cameraX == 3) {
                                // Same two-slot rule as the bomb slots.
                                if (fallTable[0] == 0) {
                                    fallTable[0] = 16;
                                } else if (fallTable[1] == 0) {
                                    fallTable[1] = 16;
                                }
                            } else if (cameraX == 1) {
                                // itemCount starts at -1, so the first purchase sets 1 and the
                                // second 2; selection rejects at 2.
                                if (itemCount < 1) {
                                    itemCount = 1;
                                } else if (itemCount < 2) {
                                    itemCount++;
                                }
                            } else if (cameraX == 4) {
                                powerUpBought = true;
                            } else if (cameraX == 5) {
                                // Adds one to actors[0][5], the counter decremented per death;
                                // unlike the other entries it has no cap.
                                actors[0][5]++;
                            }
                        } else if (bonusPhase == 2) {
                            bonusPhase = 0;
                        }
                    }
                }
                inputCheck: {
                    // left/right switch between confirming and cancelling a purchase
                    if ((leftPressed && !leftWasHeld || rightPressed && !rightWasHeld) && bonusPhase >= 1) {
                        if (MenuCanvas.messageTimer >= 50) {
                            bonusPhase = bonusPhase == 1 ? 2 : 1;
                            canvas.clearKeys();
                            break inputCheck;
                        }
                    }
                    if (upPressed && !upWasHeld && bonusPhase == 0) {
                        if (MenuCanvas.messageTimer >= 50) {
                            if (cameraX > 0) {
                                cameraX--;
                            } else {
                                // Up from the first entry wraps to entry 6; down wraps with % 7.
                                cameraX = 6;
                            }
                            canvas.clearKeys();
                            break inputCheck;
                        }
                    }
                    if (downPressed && !downWasHeld && bonusPhase == 0) {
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
            MenuCanvas.textScroll = 0;
            if (highScoreRank() > 0) {
                levelIndex = 0;
                highScoreNames[slotCursor] = "NAME";
                highScoreValues[slotCursor] = score;
                gameState = 3;
            } else {
                gameState = 0;
            }
            cameraX = 0;
            break;
        }
    }

    /**
     * One play frame: timers, input, camera, updates, then blocking loops for death, pause and
     * game-over menus, padded to 35 ms.
     */
    private void mainGameLoop() {
        if (frameRow > 0) {
            frameRow--;
        }
        if (animDivider > 0) {
            animDivider--;
        }
        if (alertTimer > 0) {
            // Once nonzero the timer counts up and wraps to 0 at 250, which stops it; starting at
            // 1 it runs 249 frames.
            alertTimer = (alertTimer + 1) % 250;
        }
        // A shop purchase raises actors[0][4] to 200; the bonus lasts until it falls to 100 or
        // less.
        if (bonusActive && actors[0][4] <= 100) {
            bonusActive = false;
        }
        if (cameraX > 0) {
            // cameraX doubles as a countdown here; startLevel leaves it at 10, so it reaches 0 ten
            // frames into play.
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
            // Player-relative target; with mapWidth2 = 30 the camera sits 120 units left of the
            // player and mapHeight * 8 - 20 above.
            cameraTargetX = n - mapWidth2 * 4;
            cameraTargetY = n2 - (mapHeight * 8 - 20);
        } else {
            cameraTargetX = n + cameraOffsetX;
            cameraTargetY = n2 + cameraOffsetY;
        }
        renderer.moveCamera(cameraTargetX, cameraTargetY);
        updateEntities();
        updateEntities2();
        updateWorld();
        // bit 0x80 of the player's flags requests the pause menu
        int pauseRequested = (actors[0][11] & 0x80) != 0 ? 1 : 0;
        if (actors[0][4] <= 0 && !dying) {
            int deathFrame = 0;
            // The counter is bumped in both the condition and the body, so the body sees 2, 4, ...
            // 46: 23 frames of at least 35 ms each, about 0.8 s.
            while (deathFrame++ < 45) {
                deathFrame++;
                gameState = 34;
                long timestamp = System.currentTimeMillis();
                short savedCount = renderer.spriteCount;
                if (deathFrame < 10) {
                    renderer.addSprite(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 1, 0, 0);
                }
                if (deathFrame > 5 && deathFrame < 25) {
                    // (d - 5) % 10 / 3 cycles sprites 71 to 74; d = 6 gives 71, 8 gives 72, 12
                    // gives 73, 14 gives 74, 16 returns to 71.
                    renderer.addSprite(actors[0][0] + actors[0][2], actors[0][1] + actors[0][3], 71 + (deathFrame - 5) % 10 / 3, 0, 0);
                }
                drawHud();
                ((Canvas)canvas).repaint();
                ((Canvas)canvas).serviceRepaints();
                // Restoring the count drops the sprites added for this frame so they do not pile
                // up; every blocking loop below does the same.
                renderer.spriteCount = savedCount;
                while (System.currentTimeMillis() - timestamp < 35L) {
                    Thread.yield();
                }
            }
            resetEffectQueue();
            // Must run before ammoSlots is reset below, since the event count comes from it: a
            // slot value of 5 gives 3 events at offsets 20, 40, 60.
            for (int n5 = 0; n5 < (ammoSlots[ammoIndex] + 1) / 2; n5++) {
                queueEvent(1, actors[0][0] + actors[0][2], actors[0][1] + actors[0][3] - 22, (n5 + 1) * 20);
            }
            // Fresh arrays drop every collected slot at once.
            bombSlots = new short[]{0, 0};
            fallTable = new short[]{0, 0};
            ammoIndex = 0;
            ammoSlots = new short[]{0, 0};
            abilityTimers = new short[]{0, 0, 0, 0};
            alertTimer = 0;
            actors[0][4] = 100;
            gameState = 30;
            // One death uses one unit of actors[0][5]; below 1 health stays 0 and state 37
            // follows.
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
                // Input is accepted only once cameraX passes 40: it rises by 5 per frame, 0 to 45
                // in 9 frames, so the screen cannot be skipped at once.
                if (canvas.keyStates[8] && cameraX > 40) {
                    cameraX = 0;
                    MenuCanvas.pendingText = -1;
                    gameState = 30;
                    try {
                        stopSounds();
                        if (!dying && currentLevel != 0) {
                            // levelIndex % 12 / 2 picks one of 6 tracks, two levels per track;
                            // level 7 uses track 3 and level 13 wraps to track 0.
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
                    // Two-entry menu: 1 - cameraX toggles between 0 and 1.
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
                    updateScore(false);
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
                        // On continue, runs without hardMode past the first level go to state 8,
                        // which offers the shop (cursor 0) or play.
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
                    updateScore(false);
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
            pauseStart = System.currentTimeMillis();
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
                        // Shift the deadline by the time spent paused so the menu does not use up
                        // level time; a 5000 ms pause moves it 5000 ms later.
                        deadline += -pauseStart + System.currentTimeMillis();
                        // Clearing the flag keeps the pause menu from reopening on the next frame.
                        actors[0][11] &= ~0x80;
                        break;
                    }
                    if (cameraX == 1) {
                        difficulty = (difficulty + 1) % 3;
                        // difficulty cycles 0, 1, 2; musicMode is 0 only at difficulty 1.
                        musicMode = difficulty == 1 ? 0 : 1;
                        canvas.clearKeys();
                    } else if (cameraX == 2) {
                        // currentLevel toggles 0/1, and music plays only while it is nonzero.
                        currentLevel = (currentLevel + 1) % 2;
                        canvas.clearKeys();
                    } else if (cameraX == 3) {
                        gameState = 9;
                        // State 9 opens with cursor 1, the entry that resumes play.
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
            // State 8 starts on entry 0, state 9 on entry 1.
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
                            // State 9 is entered from the pause menu, which set pauseStart, so the
                            // same deadline shift applies.
                            deadline += -pauseStart + System.currentTimeMillis();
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
        // Pads every frame to at least 35 ms, about 28 frames per second at most.
        while (System.currentTimeMillis() - frameStart < 35L) {
            Thread.yield();
        }
    }

    /**
     * Loads levelIndex, shows the intro until fire, then starts the level timer and music.
     */
    private void startLevel() {
        // Indexes 0-11 are regular levels; higher ones go through loadExtraLevel.
        if (levelIndex < 12) {
            loadLevel();
        } else {
            loadExtraLevel();
        }
        // Records the furthest level pair reached; levelIndex 7 gives 3. Levels 12 and up never
        // count.
        if (levelIndex < 12 && levelIndex / 2 > bestLevel) {
            bestLevel = levelIndex / 2;
        }
        // Same camera offsets as mainGameLoop, so play starts without a jump.
        renderer.centerCamera(actors[0][0] + (!dying ? -mapWidth2 * 4 : 0), actors[0][1] + (!dying ? -(mapHeight * 8 - 20) : 0));
        if (dying) {
            actors[0][9] = levelStartParam(levelIndex);
        }
        isRunning = false;
        long now = System.currentTimeMillis();
        startTime = now;
        lastTick = now;
        lastDrawTime = now;
        cameraX = 0;
        levelSnapshot = levelIndex;
        canvas.scrollPos = 0;
        gameState = 36;
        // level intro screen, left with fire
        while (gameState == 36) {
            renderer.moveCamera(actors[0][0] + (!dying ? -mapWidth2 * 4 : 0), actors[0][1] + (!dying ? -(mapHeight * 8 - 20) : 0));
            cameraX++;
            if (isFireHeld()) {
                gameState = 30;
                // Starts the countdown that mainGameLoop runs down one per frame.
                cameraX = 10;
            }
            if (isUpHeld()) {
                canvas.scrollPos--;
            }
            if (isDownHeld()) {
                canvas.scrollPos++;
            }
            renderer.resetQueues();
            ((Canvas)canvas).repaint();
            ((Canvas)canvas).serviceRepaints();
        }
        // Set only after the intro, so time on the intro screen is not counted; a 90 s limit gives
        // now + 90000 ms.
        deadline = System.currentTimeMillis() + getLevelTimeLimit(levelIndex) * 1000;
        try {
            sounds[levelIndex % 12 / 2].stop();
            // The track is always stopped, but restarted only when not dying and currentLevel is
            // nonzero.
            if (!dying && currentLevel != 0) {
                sounds[levelIndex % 12 / 2].play(0);
            }
        } catch (Exception e) {}
    }
}
