/*
 * Draws a scrolling tile map and sprites into a wrap-around 16-bit pixel buffer, then copies that
 * buffer to a DirectGraphics surface. setViewSize allocates the buffer and setCamera fills it
 * completely. After that, moveCamera repaints only the tile strips the view scrolls over, in steps
 * that never pass a multiple of 8. Each frame, addSprite and queueLine queue requests. render
 * paints the queued sprites into the buffer, blits it, then repaints the tiles under each sprite
 * from the map, so the buffer again holds only background. A buffer position is the world pixel
 * coordinate modulo the buffer size, so scrolling never moves pixel data.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class TileMapRenderer {

    /**
     * Holds viewPixelW * viewPixelH colors, row-major. World pixel (x, y) is stored at (x mod
     * viewPixelW, y mod viewPixelH), so the buffer behaves like a torus.
     */
    private short[] pixelBuffer;
    /**
     * Buffer size in tiles, one tile larger on every side than the size given to setViewSize.
     * Buffer tile coordinates wrap modulo these values.
     */
    private int viewTilesW;
    private int viewTilesH;
    /**
     * Buffer size in pixels (tiles * 8). The camera range and the blit loop in render treat 16
     * pixels of each axis as margin.
     */
    public int viewPixelW;
    public int viewPixelH;
    /**
     * World pixel at the buffer origin. It stays at cameraX - 8 while the camera is away from the
     * map edges, and always within 0..mapPixelW - viewPixelW.
     */
    private int scrollX;
    private int scrollY;
    /**
     * World pixel at the left edge of the visible area, from 0 to mapPixelW - viewPixelW + 16.
     * Near the map edges it moves through the 8-pixel margins without scrolling the buffer.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Stack of four shorts per sprite drawn in render: height, width, buffer y, buffer x. Its 512
     * entries hold 128 rectangles.
     */
    private short[] dirtyRects;
    private int dirtyCount;
    /**
     * Four shorts per queued sprite: x, y, tile id and orientation. Its 512 entries hold 128
     * sprites.
     */
    private short[] spriteQueue;
    /**
     * Four shorts per line (x1, y1, x2, y2) in world coordinates, so 20 entries hold 5 lines.
     */
    private short[] lineQueue;
    public short spriteCount;
    public short lineCount;
    /**
     * Map tile graphics, 64 bytes per 8x8 tile and one palette index per byte; a tile starts at
     * tileId << 6.
     */
    public byte[] tilePixels;
    /**
     * For each sprite id: byte 0 is the type (0 = 4 bits per pixel, 1 = 8 bits per pixel), byte 1
     * the width, byte 2 the height, bytes 3 and 4 the anchor x and y, and pixel data starts at
     * byte 5.
     */
    public byte[][] tileInfo;
    /**
     * Only palette 0 is read here. Its entries are passed to drawPixels as 4-4-4 RGB colors.
     */
    public short[][] palettes;
    /**
     * Row-major map, mapTilesW tiles per row. Bit 15 of an entry marks a mirrored tile and the low
     * 15 bits are the tile id.
     */
    public short[] mapTiles;
    public int mapTilesW;
    public int mapTilesH;
    public int mapPixelW;
    public int mapPixelH;
    // sprites in this list are drawn a second time, mirrored next to the first copy
    public static final short[] specialTileIds = new short[]{
            (short) 25,
            (short) 26,
            (short) 27,
            (short) 28,
            (short) 60,
            (short) 63,
            (short) 64,
            (short) 69,
            (short) 57,
            (short) 24,
            (short) 5,
            (short) 6,
            (short) 10,
            (short) 11,
            (short) 13,
            (short) 58,
            (short) 59,
            (short) 62,
            (short) 68,
            (short) 21,
            (short) 22,
            (short) 70
    };

    /**
     * Adds one tile of margin on each side: 20x16 visible tiles give a 22x18-tile buffer of
     * 176x144 pixels. Must run before setCamera, because it allocates the buffers.
     */
    public void setViewSize(int tilesW, int tilesH) {
        viewTilesW = tilesW + 2;
        viewTilesH = tilesH + 2;
        viewPixelW = (tilesW + 2) << 3;
        viewPixelH = (tilesH + 2) << 3;
        allocateBuffers();
    }

    /**
     * Sizes the pixel buffer from viewPixelW and viewPixelH, so those must be set first. The three
     * queues have fixed sizes.
     */
    public void allocateBuffers() {
        pixelBuffer = new short[viewPixelW * viewPixelH];
        dirtyRects = new short[512];
        spriteQueue = new short[512];
        lineQueue = new short[20];
    }

    /**
     * After this call, allocateBuffers or setViewSize must run again before anything is queued or
     * drawn.
     */
    public void releaseBuffers() {
        pixelBuffer = null;
        dirtyRects = null;
        spriteQueue = null;
        lineQueue = null;
        System.gc();
    }

    /**
     * Copies map tiles into the wrap-around pixel buffer. When prevFrameOffset is not zero,
     * tiles equal to the map tile at that offset are already in the buffer and are skipped.
     */
    private void drawTileBlock(int screenX, int screenY, int blockW, int blockH, int prevFrameOffset) {
        // tx and ty are the buffer tile column and row that hold the map tile at the scroll
        // position. Buffer columns to the left of tx hold tiles one buffer width further right,
        // and rows above ty work the same way.
        int tx = (scrollX >> 3) % viewTilesW;
        int ty = (scrollY >> 3) % viewTilesH;
        // Each pixel of scroll moves the seam down column tx by viewTilesH / 8 tile rows. Rows
        // above tileOff already hold the next tile to the right, which spreads a column's repaint
        // over its 8 pixel steps. tileOffV does the same for row ty.
        int tileOff = (scrollX & 7) * viewTilesH >> 3;
        int tileOffV = (scrollY & 7) * viewTilesW >> 3;
        // Map tile coordinates of buffer tile (0, 0) before wrapping. Example: viewTilesW 22 and
        // scrollX 200 give scrollX >> 3 = 25, tx 3 and blockX 22, so buffer column 5 shows map
        // column 27 and buffer column 1 shows 23 + 22 = 45.
        int blockX = (scrollX >> 3) - tx;
        int blockY = (scrollY >> 3) - ty;
        short[] dest = pixelBuffer;
        byte[] src = tilePixels;
        short[] pal = palettes[0];

        int i = screenY;
        int rowH;
        for (; blockH > 0; blockH -= rowH) {
            // Pieces end at tile boundaries: starting at row 5 with blockH 10 gives a piece 3 rows
            // tall, then one 7 rows tall.
            rowH = 8 - (i & 7);
            if (rowH > blockH) {
                rowH = blockH;
            }
            int j = screenX;
            int colW;
            for (int remainingW = blockW; remainingW > 0; remainingW -= colW) {
                colW = 8 - (j & 7);
                if (colW > remainingW) {
                    colW = remainingW;
                }
                int txCur = blockX + (j >> 3);
                int tyCur = blockY + (i >> 3);
                // Maps buffer tile coordinates back to map tiles, following the seams set by
                // tx/tileOff and ty/tileOffV.
                if (j >> 3 < tx || (j >> 3 == tx && i >> 3 < tileOff)) {
                    txCur += viewTilesW;
                }
                if (i >> 3 < ty || (i >> 3 == ty && j >> 3 < tileOffV)) {
                    tyCur += viewTilesH;
                }
                int mapIdx = txCur + tyCur * mapTilesW;
                short tile = mapTiles[mapIdx];

                // Compares the full entry, mirror bit included, with the tile the cell held
                // before. If they match, the pixels are already correct and the copy is skipped;
                // with offset 0 every piece is drawn.
                if (prevFrameOffset == 0 || tile != mapTiles[mapIdx + prevFrameOffset]) {
                    int off = j + i * viewPixelW;
                    int tileId = tile & 32767;

                    // the top bit marks a horizontally mirrored tile
                    if ((tile & 32768) == 0) {
                        // Starts at the piece's row and column inside the tile's 64-byte block.
                        int srcOff = (j & 7) + ((i & 7) << 3) + (tileId << 6);
                        for (int k = 0; k < rowH; k++) {
                            // Falls through from case colW down to case 1, so exactly colW pixels
                            // of one row are copied through the palette.
                            switch (colW) {
                                case 8:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                case 7:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                case 6:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                case 5:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                case 4:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                case 3:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                case 2:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                case 1:
                                    dest[off++] = pal[src[srcOff++] & 255];
                                    break;
                                default:
                                    break;
                            }
                            // Moves to the same column in the next tile row and to the next buffer
                            // row.
                            srcOff += (8 - colW);
                            off += (viewPixelW - colW);
                        }
                    } else {
                        // A mirrored tile reads each row right to left, starting at column 7 - (j
                        // & 7).
                        int srcOff = 7 - (j & 7) + ((i & 7) << 3) + (tileId << 6);
                        for (int k2 = 0; k2 < rowH; k2++) {
                            switch (colW) {
                                case 8:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                case 7:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                case 6:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                case 5:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                case 4:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                case 3:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                case 2:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                case 1:
                                    dest[off++] = pal[src[srcOff--] & 255];
                                    break;
                                default:
                                    break;
                            }
                            // The read position moved left by colW, so adding 8 + colW reaches the
                            // same starting column one row down.
                            srcOff += (8 + colW);
                            off += (viewPixelW - colW);
                        }
                    }
                }
                j += colW;
                // Pieces that pass the buffer edge continue at column 0, so one block can wrap
                // around.
                if (j >= viewPixelW) {
                    j -= viewPixelW;
                }
            }
            i += rowH;
            if (i >= viewPixelH) {
                i -= viewPixelH;
            }
        }
    }

    /**
     * Narrows the result to short. Because min is tested first, a max below min gives min for
     * values under min and max for all others.
     */
    private short clampValue(int value, int min, int max) {
        if (value < min) {
            return (short) min;
        }
        if (value > max) {
            return (short) max;
        }
        return (short) value;
    }

    /**
     * Jumps the view without incremental scrolling, then repaints the whole buffer. Example:
     * mapPixelW 400, viewPixelW 176 and camX 300 give cameraX 240 (limit 400 - 176 + 16) and
     * scrollX 224 (292 clamped to 400 - 176).
     */
    public void setCamera(int camX, int camY) {
        cameraX = clampValue(camX, 0, (this.mapPixelW - this.viewPixelW) + 16);
        cameraY = clampValue(camY, 0, (this.mapPixelH - this.viewPixelH) + 16);
        scrollX = clampValue(camX - 8, 0, this.mapPixelW - this.viewPixelW);
        this.scrollY = clampValue(camY - 8, 0, this.mapPixelH - this.viewPixelH);
        drawTileBlock(0, 0, this.viewPixelW, this.viewPixelH, 0);
    }

    /**
     * Handles the horizontal axis first, then the vertical. After each step, only the part of one
     * tile column or row that the seam crossed is repainted. Relies on the buffer having been
     * filled by setCamera.
     */
    public void moveCamera(int camX, int camY) {
        short clampedX = clampValue(camX, 0, (this.mapPixelW - this.viewPixelW) + 16);
        while (this.cameraX > clampedX) {
            // Distance back to the previous multiple of 8, from 1 to 8: cameraX 21 gives 21 - 16 =
            // 5, and cameraX 16 gives 16 - 8 = 8.
            int chunkW = this.cameraX - ((this.cameraX - 1) & (-8));
            if (chunkW > this.cameraX - clampedX) {
                chunkW = this.cameraX - clampedX;
            }
            this.cameraX -= chunkW;
            // In the first and last 8 pixels of the camera range, the buffer origin does not move
            // and nothing is repainted.
            if (this.cameraX >= 8 && this.cameraX < (this.mapPixelW - this.viewPixelW) + 8) {
                this.scrollX -= chunkW;
                // These are the pixel rows of the column between the new and old seam. Example:
                // viewTilesH 18 and scrollX now 19 after a step of 2 give y1 = 54 & -8 = 48 and y2
                // = 90 & -8 = 88, so tile rows 6 to 10 return to the left tile. A full step that
                // ends at offset 0 covers 0 to viewPixelH.
                int y1 = ((this.scrollX & 7) * this.viewTilesH) & (-8);
                int y2 = (((this.scrollX & 7) + chunkW) * this.viewTilesH) & (-8);
                // Offset viewTilesW compares each tile with the one a buffer width to the right,
                // which is what the cell held before.
                drawTileBlock((this.scrollX & (-8)) % this.viewPixelW, y1, 8, y2 - y1, this.viewTilesW);
            }
        }
        while (this.cameraX < clampedX) {
            // Distance forward to the next multiple of 8, from 1 to 8.
            int chunkW2 = (((this.cameraX + 8) & (-8)) - this.cameraX);
            if (chunkW2 > clampedX - this.cameraX) {
                chunkW2 = clampedX - this.cameraX;
            }
            this.cameraX += chunkW2;
            if (this.cameraX > 8 && this.cameraX <= (this.mapPixelW - this.viewPixelW) + 8) {
                int y12 = ((this.scrollX & 7) * this.viewTilesH) & (-8);
                int y2 = (((this.scrollX & 7) + chunkW2) * this.viewTilesH) & (-8);
                // The rows come from the old offset. scrollX must still change before drawing,
                // because drawTileBlock reads the seam from it.
                int oldScrollX = this.scrollX;
                this.scrollX += chunkW2;
                // Offset -viewTilesW compares with the tile a buffer width to the left, the cell's
                // previous content.
                drawTileBlock((oldScrollX & (-8)) % this.viewPixelW, y12, 8, y2 - y12, -this.viewTilesW);
            }
        }
        short clampedY = clampValue(camY, 0, (this.mapPixelH - this.viewPixelH) + 16);
        while (this.cameraY > clampedY) {
            // Same stepping on the vertical axis. The seam now runs along buffer tile row scrollY
            // & -8 and covers a range of columns.
            int chunkH = this.cameraY - ((this.cameraY - 1) & (-8));
            if (chunkH > this.cameraY - clampedY) {
                chunkH = this.cameraY - clampedY;
            }
            this.cameraY -= chunkH;
            if (this.cameraY >= 8 && this.cameraY < (this.mapPixelH - this.viewPixelH) + 8) {
                this.scrollY -= chunkH;
                int x2 = ((this.scrollY & 7) * this.viewTilesW) & (-8);
                int x3 = (((this.scrollY & 7) + chunkH) * this.viewTilesW) & (-8);
                // Offset mapTilesW * viewTilesH points viewTilesH map rows down, to the tile the
                // cell held before scrolling up.
                drawTileBlock(x2, (this.scrollY & (-8)) % this.viewPixelH, x3 - x2, 8, this.mapTilesW * this.viewTilesH);
            }
        }
        while (this.cameraY < clampedY) {
            int chunkH2 = (((this.cameraY + 8) & (-8)) - this.cameraY);
            if (chunkH2 > clampedY - this.cameraY) {
                chunkH2 = clampedY - this.cameraY;
            }
            this.cameraY += chunkH2;
            if (this.cameraY > 8 && this.cameraY <= (this.mapPixelH - this.viewPixelH) + 8) {
                int x1 = ((this.scrollY & 7) * this.viewTilesW) & (-8);
                int x22 = (((this.scrollY & 7) + chunkH2) * this.viewTilesW) & (-8);
                int oldScrollY = this.scrollY;
                this.scrollY += chunkH2;
                // The negated offset points viewTilesH map rows up, to the tile the cell held
                // before scrolling down.
                drawTileBlock(x1, (oldScrollY & (-8)) % this.viewPixelH, x22 - x1, 8, -(this.mapTilesW * this.viewTilesH));
            }
        }
    }

    /**
     * Stores world coordinates; render subtracts the camera position and then empties the queue.
     */
    public void queueLine(int x1, int y1, int x2, int y2) {
        this.lineQueue[this.lineCount++] = (short) x1;
        this.lineQueue[this.lineCount++] = (short) y1;
        this.lineQueue[this.lineCount++] = (short) x2;
        this.lineQueue[this.lineCount++] = (short) y2;
    }

    /**
     * Ids of 76 and above are dropped. flip becomes the queued orientation, which render uses to
     * choose mirroring or rotation.
     */
    public void addSprite(int x, int y, int tileId, int orientation, int flip) {
        if (tileId >= 76) {
            return;
        }
        // In game state 36, sprites with id 14 and above are shifted by their anchor offsets and
        // 20 pixels to the left.
        if (SerenityApp.gameState == 36 && tileId >= 14) {
            x += tileInfo[tileId][3];
            y += tileInfo[tileId][4];
            x -= 20;
        }
        enqueueSprite(x, y, tileId, flip);
        // A listed id gets a second copy placed beside the first. With flip 0, x moves right by
        // width minus anchor x and the copy uses orientation 4 (mirrored horizontally). With flip
        // 2 it moves left and uses 6. Any other flip queues the copy at the same place and
        // orientation.
        for (int i = 0; i < specialTileIds.length; i++) {
            if (specialTileIds[i] == tileId) {
                switch (flip) {
                    case 0:
                        x += tileInfo[tileId][1] - tileInfo[tileId][3];
                        flip = 4;
                        break;
                    case 2:
                        x -= tileInfo[tileId][1] - tileInfo[tileId][3];
                        flip = 6;
                        break;
                    default:
                        break;
                }
                enqueueSprite(x, y, tileId, flip);
            }
        }
    }

    /**
     * x, y and the id are narrowed to short, four slots per sprite.
     */
    private void enqueueSprite(int x, int y, int tileId, int orientation) {
        if (orientation > 7) {
            // unknown orientations fall back to the default one
            orientation = 0;
        }
        this.spriteQueue[this.spriteCount++] = (short) x;
        this.spriteQueue[this.spriteCount++] = (short) y;
        this.spriteQueue[this.spriteCount++] = (short) tileId;
        this.spriteQueue[this.spriteCount++] = (short) orientation;
    }

    /**
     * render empties only the line queue, so this must be called to stop the same sprites being
     * drawn again next frame.
     */
    public void resetQueues() {
        this.lineCount = (short) 0;
        this.spriteCount = (short) 0;
    }

    /**
     * Sprites are painted in queue order, so later ones cover earlier ones. The buffer is then
     * blitted at (screenX, screenY) and the background under the sprites is restored. Finally,
     * lines are drawn through g2.
     */
    public void render(DirectGraphics g, Graphics g2, int screenX, int screenY) {
        int current = 0;
        while (current < this.spriteCount) {
            short x0 = this.spriteQueue[current++];
            short y0 = this.spriteQueue[current++];
            short tileId = this.spriteQueue[current++];
            short orientation = this.spriteQueue[current++];
            byte[] tile = this.tileInfo[tileId];
            short[] pal = this.palettes[0];
            byte type = tile[0];
            int width;
            int height;
            int x;
            int y;
            int deltaX;
            int deltaY;
            int dataOffset;

            // Sets the on-screen size, the source step per screen column (deltaX) and per row
            // (deltaY), and the source pixel at the top left (dataOffset). 0 is upright, 4 mirrors
            // horizontally, 6 vertically and 2 both; odd values swap the axes. x and y place the
            // anchor, moved along with the image, at (x0, y0).
            switch (orientation) {
                case 1:
                    width = tile[2];
                    height = tile[1];
                    x = x0 - (tile[2] - tile[4]);
                    y = y0 - tile[3];
                    deltaX = -height;
                    deltaY = 1;
                    dataOffset = tile[1] * (tile[2] - 1);
                    break;
                case 2:
                    width = tile[1];
                    height = tile[2];
                    x = x0 - (tile[1] - tile[3]);
                    y = y0 - (tile[2] - tile[4]);
                    deltaX = -1;
                    deltaY = -width;
                    dataOffset = tile[1] * tile[2] - 1;
                    break;
                case 3:
                    width = tile[2];
                    height = tile[1];
                    x = x0 - tile[4];
                    y = y0 - (tile[1] - tile[3]);
                    deltaX = height;
                    deltaY = -1;
                    dataOffset = tile[1] - 1;
                    break;
                case 4:
                    width = tile[1];
                    height = tile[2];
                    deltaX = -1;
                    deltaY = width;
                    x = x0 - (tile[1] - tile[3]);
                    y = y0 - tile[4];
                    dataOffset = tile[1] - 1;
                    break;
                case 5:
                    width = tile[2];
                    height = tile[1];
                    x = x0 - tile[4];
                    y = y0 - tile[3];
                    deltaX = height;
                    deltaY = 1;
                    dataOffset = 0;
                    break;
                case 6:
                    width = tile[1];
                    height = tile[2];
                    x = x0 - tile[3];
                    y = y0 - (tile[2] - tile[4]);
                    deltaX = 1;
                    deltaY = -width;
                    dataOffset = tile[1] * (tile[2] - 1);
                    break;
                case 7:
                    width = tile[2];
                    height = tile[1];
                    x = x0 - (tile[2] - tile[4]);
                    y = y0 - (tile[1] - tile[3]);
                    deltaX = -height;
                    deltaY = -1;
                    dataOffset = tile[1] * tile[2] - 1;
                    break;
                default:
                    width = tile[1];
                    height = tile[2];
                    x = x0 - tile[3];
                    y = y0 - tile[4];
                    deltaX = 1;
                    deltaY = width;
                    dataOffset = 0;
                    break;
            }

            // Clips to the camera window, skipping deltaX source pixels per cut column. Example: x
            // 10 with cameraX 14 and deltaX 1 skips 4 source pixels and trims width by 4.
            if (x < this.cameraX) {
                dataOffset += (this.cameraX - x) * deltaX;
                width -= this.cameraX - x;
                x = this.cameraX;
            }
            if (x + width > this.cameraX + this.viewPixelW) {
                width = (this.cameraX + this.viewPixelW) - x;
            }
            if (width <= 0) {
                continue;
            }
            // Rows are clipped the same way; each skipped row moves deltaY through the source.
            if (y < cameraY) {
                dataOffset += (cameraY - y) * deltaY;
                height -= cameraY - y;
                y = cameraY;
            }
            if (y + height > cameraY + this.viewPixelH) {
                height = (cameraY + this.viewPixelH) - y;
            }
            if (height <= 0) {
                continue;
            }
            // After clipping, x and y are at least the camera position, which is never negative,
            // so the modulo gives a valid buffer position.
            int dstX = x % this.viewPixelW;
            int dstY = y % this.viewPixelH;
            int row = dstY;
            // the buffer wraps around, so a row may be split into two runs
            int wrapW = 0;
            int firstW;
            // With viewPixelW 176, dstX 170 and width 16, 6 pixels go at the end of the row and 10
            // continue at column 0.
            if (dstX + width > this.viewPixelW) {
                firstW = this.viewPixelW - dstX;
                wrapW = width - firstW;
            } else {
                firstW = width;
            }
            switch (type) {
                case 0: {
                    // 4 bits per pixel, pixel data starts at byte 5
                    int srcV = dataOffset + 10;
                    for (int currentRow = 0; currentRow < height; currentRow++) {
                        if (row >= this.viewPixelH) {
                            row -= this.viewPixelH;
                        }
                        int dst = dstX + row * this.viewPixelW;
                        int limit = dst + firstW;
                        while (dst < limit) {
                            // Even nibble indices read the low four bits and odd ones the high
                            // four: srcV 11 reads byte 5 shifted right by 4. Index 0 is
                            // transparent and leaves the background.
                            int currPix = tile[srcV >> 1] >> ((srcV << 2) & 4) & 15;
                            if (currPix != 0) {
                                pixelBuffer[dst] = pal[currPix];
                            }
                            dst++;
                            srcV += deltaX;
                        }
                        // After the first run, dst is one row past the end of this buffer row, so
                        // stepping back viewPixelW reaches column 0 of the same row.
                        int dst2 = dst - this.viewPixelW;
                        int limit2 = dst2 + wrapW;
                        while (dst2 < limit2) {
                            int currPix2 = tile[srcV >> 1] >> ((srcV << 2) & 4) & 15;
                            if (currPix2 != 0) {
                                pixelBuffer[dst2] = pal[currPix2];
                            }
                            dst2++;
                            srcV += deltaX;
                        }
                        row++;
                        // Undoes the width steps taken along the row, then moves one screen row
                        // through the source.
                        srcV += deltaY - width * deltaX;
                    }
                    break;
                }
                case 1: {
                    // 8 bits per pixel, pixel data starts at byte 5
                    int src = dataOffset + 5;
                    for (int currentRow2 = 0; currentRow2 < height; currentRow2++) {
                        if (row >= this.viewPixelH) {
                            row -= this.viewPixelH;
                        }
                        int dst3 = dstX + row * this.viewPixelW;
                        int limit3 = dst3 + firstW;
                        while (dst3 < limit3) {
                            // Zero is transparent; any other byte is used as an unsigned palette
                            // index.
                            byte currPix3 = tile[src];
                            if (currPix3 != 0) {
                                pixelBuffer[dst3] = pal[currPix3 & 255];
                            }
                            dst3++;
                            src += deltaX;
                        }
                        int dst4 = dst3 - this.viewPixelW;
                        int limit4 = dst4 + wrapW;
                        while (dst4 < limit4) {
                            byte currPix4 = tile[src];
                            if (currPix4 != 0) {
                                pixelBuffer[dst4] = pal[currPix4 & 255];
                            }
                            dst4++;
                            src += deltaX;
                        }
                        row++;
                        src += deltaY - width * deltaX;
                    }
                    break;
                }
                default:
                    break;
            }
            // remember the covered area so the tiles beneath can be restored after drawing
            this.dirtyRects[dirtyCount++] = (short) height;
            this.dirtyRects[dirtyCount++] = (short) width;
            this.dirtyRects[dirtyCount++] = (short) dstY;
            this.dirtyRects[dirtyCount++] = (short) dstX;
        }
        // Draws the buffer at up to two offsets per axis so its wrapped halves line up on screen;
        // Java's remainder makes the first offset 0 or negative. Example: viewPixelW 176 and
        // cameraX 50 give -50, so screen x 0 shows buffer x 50, and a second copy at 126 shows
        // buffer x 0. The next offset, 302, is past the 160-pixel limit.
        for (int offY = (-this.cameraY) % this.viewPixelH; offY < this.viewPixelH - 16; offY += this.viewPixelH) {
            for (int offX = (-this.cameraX) % this.viewPixelW; offX < this.viewPixelW - 16; offX += this.viewPixelW) {
                g.drawPixels(this.pixelBuffer, false, 0, this.viewPixelW, screenX + offX, screenY + offY, this.viewPixelW, this.viewPixelH, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }
        // Pops in reverse push order. Java evaluates arguments left to right, so the four pops
        // give x, y, width, height in drawTileBlock's order. Offset 0 repaints every covered tile,
        // wrapping the same way the sprite did.
        while (this.dirtyCount > 0) {
            drawTileBlock(this.dirtyRects[--this.dirtyCount], this.dirtyRects[--this.dirtyCount], this.dirtyRects[--this.dirtyCount], this.dirtyRects[--this.dirtyCount], 0);
        }
        // Lines are drawn in red (0xFF0000) over the blitted image, in camera-relative coordinates
        // that do not include screenX or screenY.
        g2.setColor(16711680);
        int lineIdx = 0;
        while (lineIdx < this.lineCount) {
            g2.drawLine(this.lineQueue[lineIdx++] - this.cameraX, this.lineQueue[lineIdx++] - this.cameraY, this.lineQueue[lineIdx++] - this.cameraX, this.lineQueue[lineIdx++] - this.cameraY);
        }
        this.lineCount = (short) 0;
    }
}
