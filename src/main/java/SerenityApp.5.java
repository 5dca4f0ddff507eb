import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet holding the shared game state as statics; traceLine, pickDirection and tileFlag return
 * results through fadeLevel, frameRow and keyCode, so read those right after each call.
 */
public class SerenityApp extends MIDlet implements Runnable {
   public static int fadeLevel = 0;
   public static int frameRow = 0;
   public static int gameState = 0;
   public static int currentSlot = -1;
   private static byte phase = 0;
   public static int score2 = 0;
   public static boolean eventFlag = false;
   public static int coinCount = 0;
   public static int status = 0;
   public static int lives = 3;
   public static boolean hardMode = false;
   public static long deadline;
   public static long elapsedTicks;
   public static int tickCount;
   public static int levelIndex;
   public static int[][] objects;
   public static boolean dying = false;
   private static int cameraOffsetX = 0;
   private static int cameraOffsetY = 0;
   public static int mapWidth2;
   public static int mapHeight;
   private static int mapWidth;
   private static int frameTimer;
   private static short[] sampleBuffer;
   private static final short[][] animFrames = {
      {39, 39}, {40, 40}, {39, 39}, {39, 39}
   };
   public boolean isFiring = false;
   public boolean bossActive = false;
   private static Thread gameThread;
   public static TileMapRenderer renderer;
   public static MenuCanvas canvas;
   public static int[][] actors;
   private static int startX;
   private static int startY;
   private static int exitX;
   private static int exitY;
   private static int exitWidth;
   private static int exitHeight;
   private static int keyCode = 0;
   public static int[][] effects2;
   public static int[] highScoreValues;
   public static String[] highScoreNames;
   public static int[][] effects;

   // Walks a line from the start to the end point and stops at a solid tile or at the player;
   // the point reached is left in fadeLevel / frameRow.
   private void traceLine(int startX, int startY, int endX, int endY) {
      int dy = endY - startY;
      int dx = endX - startX;
      int iy = 1;
      int ix = 1;
      if (dy < 0) { dy = -dy; iy = -1; }
      if (dx < 0) { dx = -dx; ix = -1; }
      // The deltas are doubled so the half-step threshold stays an integer.
      dy <<= 1;
      dx <<= 1;
      int cx = startX, cy = startY;
      if (dx > dy) {
         int threshold = dy - (dx >> 1);
         while (startX != endX) {
            if (threshold >= 0) { startY += iy; threshold -= dx; }
            startX += ix;
            threshold += dy;
            // The target hit box is a 10 px square radius around actors[0] at ([0]+[2], [1]+[3]).
            // The start point itself is never tested.
            int dxActor = actors[0][0] + actors[0][2] - startX;
            int dyActor = actors[0][1] + actors[0][3] - startY;
            boolean collision = (Math.abs(dxActor) < 10 && Math.abs(dyActor) < 10);
            if (tileFlag(startX, startY) == 1 || collision) {
               if (collision) actors[0][4] = 0;
               cx = startX; cy = startY;
               break;
            }
            // The last visited point is kept, so start equal to end returns the start.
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
      // Tiles block only on odd levels. On even levels every point is open.
      if (!dying) return 0;
      int tile = 0;
      try {
         tile = sampleBuffer[(y >> 3) * mapWidth + (x >> 3)] & 0xFFF;
      } catch (Exception e) {
         keyCode = -1;
         return 1;
      }
      // The low 12 bits select solid tiles 60 and 103..113. keyCode gets the full value, including
      // the high bits.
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
         // A straight step under 2 px moves the frame one place, staying within 0..3, instead of
         // resetting it.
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
         // Diagonal steps choose the row by quadrant. The frame comes from |dy|, and 2 is used
         // beyond 3.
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
      // Id 0 uses the size of id 1, and id 24 is twice as wide. Columns 1..4 give width, height
      // and anchor offsets. Touching edges do not count as overlap.
      if (nameId1 == 0) nameId1 = 1;
      int frameW1 = MenuCanvas.sprites.loaded[nameId1][1], frameH1 = MenuCanvas.sprites.loaded[nameId1][2];
      int ax1 = x1 - MenuCanvas.sprites.loaded[nameId1][3], ay1 = y1 - MenuCanvas.sprites.loaded[nameId1][4];
      if (nameId1 == 24) frameW1 *= 2;
      int frameW2 = MenuCanvas.sprites.loaded[nameId2][1], frameH2 = MenuCanvas.sprites.loaded[nameId2][2];
      int ax2 = x2 - MenuCanvas.sprites.loaded[nameId2][3], ay2 = y2 - MenuCanvas.sprites.loaded[nameId2][4];
      return (ax1 + frameW1 > ax2 && ax2 + frameW2 > ax1 && ay1 + frameH1 > ay2 && ay2 + frameH2 > ay1);
   }

   private void loadLevel() {
      int seed = 0;
      int startOfs = 0;
      effects2 = null; effects = null; new Random(renderer.mapPixelH);
      try {
         // The old map and buffers are released before reading to keep peak memory low while the
         // new level loads.
         objects = null; renderer.mapTiles = sampleBuffer = null; renderer.releaseBuffers(); System.gc();
         DataInputStream metadata = new DataInputStream(getClass().getResourceAsStream("/dat"));
         // The header is 24 shorts, one offset per level, counted from the end of the header. Any
         // levelIndex outside 0..23 leaves the offset 0.
         for (int i = 0; i < 24; i++) { seed = metadata.readShort(); if (levelIndex == i) startOfs = seed; }
         // The objects must be read before readTiles runs, so renderer.mapPixelH still holds the
         // previous map's height here.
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
      // Both dimensions are stored as power-of-two exponents. The second value is the height in
      // tiles, despite its name.
      mapWidth = (short)(1 << stream.readUnsignedByte());
      frameTimer = (short)(1 << stream.readUnsignedByte());
      // Odd levels use the map as stored. Even levels keep 16 fewer columns and hold the map
      // twice, one copy above the other, for a double-height level.
      if (levelIndex % 2 != 0) { sampleBuffer = renderer.mapTiles = readShorts(stream, mapWidth * frameTimer); }
      else {
         sampleBuffer = new short[mapWidth * frameTimer * 2];
         int col = 0;
         for (int row = 0; row < frameTimer; row++) {
            for (int x = 0; x < mapWidth; x++) {
               // Levels 2, 6 and 10 (mod 12) share map files with 0, 4 and 8 and drop the first 16
               // columns instead of the last 16.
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
      renderer.reserved = frameTimer;
      renderer.mapPixelW = mapWidth << 3;
      renderer.mapPixelH = frameTimer << 3;
   }

   private static int adjustStep(int maxStep, int halvingFactor) {
      final int n;
      // The result is never above 1. Example: maxStep -5 with factor 4 gives 3, clamped to 1, and
      // maxStep -10 with factor 1 gives -8.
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
      // state is one of 16 directions. An objId of -1 turns it to the opposite one, adding 8
      // modulo 16.
      if (objId == -1) { if (state < 8) state = state + 8; else state = state % 8; }
      int dx = actors[0][0] + actors[0][2] - renderer.cameraX;
      int dy = actors[0][1] + actors[0][3] - renderer.cameraY - 11;
      if (state == 0 || state == 1 || state == 15 || state == 7 || state == 8 || state == 9) {
         // A 6 px dead zone around the view centre stops the camera from jittering. Offsets move 2
         // px per call.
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
      // Offsets are clamped to one view size in each direction.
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
      // The score never goes below 0. Unknown types add nothing.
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
      // Returns a negative start for a counter. Example: type 0 gives -1 and type 3 gives -11.
      // Unknown types give 1.
      return -(delay - 1);
   }

   private void loadObjects(final DataInputStream stream) throws IOException {
      objects = null; System.gc();
      if (levelIndex % 2 == 1) {
         startX = stream.readShort(); startY = stream.readShort();
         exitX = stream.readShort(); exitWidth = stream.readShort();
         exitY = stream.readShort(); exitHeight = stream.readShort();
      } else { startX = 88; startY = 2024; exitY = 0; exitX = 0; exitWidth = 176; exitHeight = 50; }
      int count = stream.readUnsignedByte();
      Random rng = new Random(renderer.mapPixelH);
      objects = null; System.gc();
      // Hard mode on even levels appends 25 random objects: type 27 at indexes divisible by 3 and
      // type 19 at the others. They get y from 200 to mapPixelH-201 and x from 10 to
      // mapWidth2*8-11. The rng is seeded by map height, so placement repeats for equal heights.
      if (hardMode && levelIndex % 2 == 0) {
         objects = new int[count + 25][14];
         for (int i = count; i < count + 25; i++) { objects[i][0] = 19; if (i % 3 == 0) objects[i][0] = 27; objects[i][2] = Math.abs(rng.nextInt()) % (renderer.mapPixelH - 400); objects[i][2] = objects[i][2] + 200; objects[i][1] = Math.abs(rng.nextInt()) % (mapWidth2 * 8 - 20); objects[i][1] = objects[i][1] + 10; }
      } else objects = new int[count][14];
      int seed;
      for (int i = 0; i < count; i++) {
         objects[i][0] = stream.readUnsignedByte();
         switch (objects[i][0]) {
            case 0: case 11: case 12:
               // The stored x is in 176-px units and is scaled to the view width. The /6, /8 and
               // /5 cases below scale grid columns the same way.
               objects[i][1] = mapWidth2 * 8 * stream.readShort() / 176;
               objects[i][2] = stream.readShort(); objects[i][3] = stream.readShort();
               objects[i][10] = -4; break;

            case 1: case 2: case 3:
               // The stored x is read only to advance the stream. A nonzero [3] puts the object on
               // the right edge with [4]=1.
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
               // [1] becomes the right edge and [4] is measured in from it. When [5] is 0, [1]
               // goes to 0 and [4] stays unchanged.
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
         // [11] and [12] start as copies of the initial timer [10]. Types that set no timer get 0.
         objects[i][12] = objects[i][10];
         objects[i][11] = objects[i][12];
      }
   }

   public static void initHighScores() {
      // Five default entries, scores descending.
      highScoreNames = new String[] {"ALFA","BRAV","CHAR","DELT","ECHO"};
      highScoreValues = new int[] {45100, 21000, 15000, 5000, 800};
   }
}
