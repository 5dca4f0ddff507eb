import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SerenityApp extends MIDlet implements Runnable {

	public static int fadeLevel = 0;
	public static int frameRow = 0;
	public static int gameState = 0; // GAME STATE
	public static int currentSlot = -1;
	private static byte modeFlag = 0;
	public static int score2 = 0;
	public static int currentLevel = 1;
	public static int difficulty = 1;
	public static int alertTimer = 0;
	public static boolean busy = false;
	private static byte frameDelay = 40;
	public static int coinCount = 0;
	public static int difficultyFlag = 0;
	public static int damageTaken = 0;
	public static int bestLevel = 0;
	public static int actionCount = 0;
	public static int targetIndex = -1;
	public static int bonus = 0;
	public static int lives = 3;
	public static boolean hardMode = false;
	private static boolean easyMode = false;
	private static long startTime;
	private static long pauseStart;
	public static Sound[] sounds;
	public static int cameraX;
	public static int levelIndex;
	public static int nextLevelIndex;
	public static int[][] objects;
	private static int cameraOffsetY = 0;
	public static boolean isRunning = false;
	public static int mapWidth2;
	public static int mapHeight;
	private static int frameTimer;
	private static final short[][] animTable = { { 8, 4, 6 } };
	private static short[] sampleBuffer;
	private static short[] abilityTimers = { 0, 0, 0 };
	private static final short[] baseSprites = { 14, 16, 22, 21, 23 };
	private static final short[][] animFrames = { { 39, 39 }, { 40, 40 }, { 39, 39 }, { 39, 39 } };
	public boolean isFiring = false;
	public boolean bossActive = false;
	public int[] inventory = new int[9];
	private static Thread gameThread;
	public static TileMapRenderer renderer;
	public static MenuCanvas canvas;
	public static int[][] actors;
	private static int startX;
	private static int startY;
	public static int[][] effects2;
	public static byte[] effectIds;
	private static int effectHead;
	private static int effectTail;
	public static String[] highScoreNames;
	public static int[][] effects;
	public static byte[] eventOrder;
	public static int bonusStage;
	public static int eventTail;
	private static short[] keyMap;
	public boolean isTitleScreen;
	public boolean isHelpOpen = false;
	public boolean downHeld = false;
	public boolean isGameWon = false;
	public boolean hasCheckpoint = false;
	public boolean isRecording = false;

	/**
	 * Drops the old arrays before the collection hint so they can be reclaimed before the new ones
	 * are allocated.
	 */
	private void resetEventQueue() {
		effects = (int[][]) null;
		eventOrder = null;
		System.gc();
		effects = new int[16][5];
		eventOrder = new byte[16];
		bonusStage = 0;
		eventTail = 0;
		for (int i = 0; i < 16; i++) {
			// At first every slot is free, in order 0..15.
			eventOrder[i] = (byte) i;
		}
	}

	private void resetEffectQueue() {
		effects2 = (int[][]) null;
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

	/**
	 * Ring of 16 slots: bonusStage counts slots taken and eventTail counts slots freed, so a free
	 * slot exists only while bonusStage < eventTail + 16. When the ring is full, the event is
	 * dropped without notice.
	 */
	public void queueEvent(int kind, int x, int y, int value) {
		if (bonusStage < eventTail + 16) {
			// The & 0xF wraps the running counter onto the 16-entry free list. The list holds slot
			// indices, not the events themselves.
			int[] event = effects[eventOrder[bonusStage++ & 0xF]];
			event[0] = kind;
			event[1] = x;
			event[2] = y;
			event[3] = value;
			if (kind == 4) {
				// Events of kind 4 always carry value 3, whatever was passed.
				event[3] = 3;
			}
		}
	}

	private void queueAction(int kind, int value) {
		// Adds only while below 100. Starting at 0 in steps of 5, the value tops out at 100.
		if (damageTaken < 100) {
			damageTaken += 5;
		}
		queueEvent(4, kind, value, 0);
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
		// A motionless effect is never stored. This also keeps the sign divisions below from
		// dividing by zero.
		if (dx == 0 && dy == 0)
			return;
		// Abs(dy)/dy is the sign, so a purely vertical step of magnitude 1 becomes ±2. For
		// example, dy = -1 gives 2 / -1 = -2.
		if (dx == 0 && Math.abs(dy) < 2)
			dy = 2 / (Math.abs(dy) / dy);
		if (dy == 0 && Math.abs(dx) < 2)
			dx = 2 / (Math.abs(dx) / dx);
		// Same scheme as the event ring, with 64 slots and & 0x3F. When no slot is free, the
		// effect is lost.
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
			// Keeps the starting x alongside the moving one in effect[1].
			effect[8] = x;
			effect[9] = mode;
		}
	}

	private static void freeEffect(int index) {
		effects2[index][0] = 0;
		// Hands the slot back by writing its index at the free end of the list. Freeing one slot
		// twice would put its index on the list twice and let two effects share it.
		effectIds[effectTail++ & 0x3F] = (byte) index;
	}

	private static void freeEvent(int index) {
		effects[index][0] = 0;
		eventOrder[eventTail++ & 0xF] = (byte) index;
	}

	private static int lookupSine(int index) {
		if (index < 256) {
			// Table values are read unsigned, giving 0..65535.
			return keyMap[index] & 0xFFFF;
		}
		return 65536;
	}

	// 1024 steps per full turn, built from a quarter-wave table
	private static int sineValue(int angle) {
		// Index 256 of a quarter is the peak and is not in the table. lookupSine returns 65536 for
		// it, so sineValue(256) = 65536 and sineValue(768) = -65536.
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
		// Adding 256, a quarter turn, turns sine into cosine.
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
					updateGame();
				}
				canvas.clearKeys();
				updateState();
			}
		}
	}

	private void loadResources() {
		// Any read failure is swallowed, which can leave tileInfo partly filled with null rows.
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
					// With n = cols*rows, this record stores (n + 5) >> 1 bytes after the 3-byte
					// header, two cells per byte. For cols = rows = 3, 7 bytes are read into a
					// 10-byte array. A type-1 record reads n + 2 bytes, here 11 into 14.
					renderer.tileInfo[i] = new byte[cols * rows + 11 >> 1];
					stream.readFully(renderer.tileInfo[i], 3, cols * rows + 5 >> 1);
				}
				// The header bytes are written after the read because readFully fills from offset
				// 3 only.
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
				// Centered start is mid-width and near the bottom. With the 16 by 16 tile view
				// this is x = 56, y = 117.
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
			// A Thread can be started only once, so a later resume does not start it again.
			gameThread.start();
		}
		isTitleScreen = true;
	}

	public void destroyApp(boolean unconditional) {
		syncRecordStore(0);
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
		return canvas.keyStates[1];
	}

	public boolean isRightHeld() {
		return canvas.keyStates[5];
	}

	public boolean isDownHeld() {
		return canvas.keyStates[6];
	}

	public boolean isLeftHeld() {
		return canvas.keyStates[2];
	}

	public boolean isFireHeld() {
		return canvas.keyStates[8];
	}

	private Sound loadSound(String resource, byte[] buffer, int type) throws Exception {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));
		// Only the bytes this single read returned go into the sound.
		byte[] data = new byte[stream.read(buffer)];
		System.arraycopy(buffer, 0, data, 0, data.length);
		Sound sound = new Sound(data, type);
		stream.close();
		return sound;
	}

	public void stopSounds() {
		// Level indices pair up on one of the 6 tunes, e.g. levelIndex 7 gives 7 % 12 / 2 = 3.
		if (sounds[levelIndex % 12 / 2].getState() == 0)
			sounds[levelIndex % 12 / 2].stop();
		for (int i = 0; i < actors.length; i++) {
			try {
				if (sounds[i].getState() == 0) {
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
		syncRecordStore(1);
		difficultyFlag = difficulty == 1 ? 0 : 1;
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
					// Sound resources are named "0".."5". A sound that fails to load leaves its
					// entry null.
					sounds[i] = loadSound(new StringBuffer().append("").append(i).toString(), buffer, 1);
				} catch (Exception e) {

				}
			}
			MenuCanvas.fontImage = Image.createImage("/f");
		} catch (Exception e) {
		}
		gameState = -6;
		MenuCanvas.blinkTick = 0;
		// Waits until something other than this loop moves gameState off -6.
		while (gameState == -6) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		MenuCanvas.blinkTick = 0;
		gameState = -4;
		cameraX = 0;
		while (gameState == -4) {
			// CameraX serves as a frame counter here: the check sees the values 0..50 before
			// leaving, so this stage repaints 51 times and the next one 41 times.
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
		keyMap = readResourceShorts("/~", 256);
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
		// CameraX is reset because the menus use it as the cursor row.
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
					// Scrolling has no press check and moves every frame the key is held.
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
						// difficultyFlag is 0 only for difficulty 1.
						currentLevel = (currentLevel + 1) % 2;
					} else if (cameraX == 1) {
						difficulty = (difficulty + 1) % 3;
						difficultyFlag = difficulty == 1 ? 0 : 1;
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
					// The six main-menu rows map to states 1..6. The exit confirmation opens on
					// row 2, since row 1 exits.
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
						// Only levels up to bestLevel can be picked. Each row covers two level
						// indices, e.g. row 3 gives 6 and 7.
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
				// Letters wrap A to Z and Z to A. Any other character just steps by one.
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
		// These remember last frame's up/down/left/right, so cursor moves happen once per press
		// rather than every frame. They are not updated on the frame that enters play.
		isHelpOpen = up;
		downHeld = down;
		hasCheckpoint = left;
		isRecording = right;
		canvas.repaint();
		canvas.serviceRepaints();
		return 0;
	}
}
