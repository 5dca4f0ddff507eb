/*
 * Draws every screen of the game on a full-screen canvas and records key input for the rest of the
 * program. Strings come from one packed resource that loadText reads into textData and getText
 * looks up by index. drawText renders them with a bitmap font, and drawWrappedText wraps, scrolls
 * and marks them with icons on top of drawText. paint chooses what to draw from app.gameState:
 * boot screens while loaded is false, menus below state 30, and the world view with HUD and
 * overlays from 30 up. Menus read app.cameraX as the highlighted row, while other states use it as
 * an animation counter. keyPressed runs a few direct in-game actions in state 30, then stores the
 * key in keyStates through setKeyState.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are static, so every instance shares the renderer, images, timers and blink
 * counter.
 */
public class MenuCanvas extends FullCanvas
{
    /**
     * Source of every state value paint reads, and target of the in-game actions keyPressed
     * performs.
     */
    private SerenityApp app;
    /**
     * Overwritten by each constructor call. Sprite queuing and render calls in this class go
     * through it, except the state 35 preview, which is queued on app.renderer.
     */
    public static TileMapRenderer sprites;
    /**
     * Drawn in pieces through different clip rectangles in boot states -6, -4 and -3, so it must
     * be set before paint runs with loaded false.
     */
    public static Image logoImage;
    /**
     * The third byte of the text resource header; this class only stores it.
     */
    public short headerValue = 0;
    /**
     * The text resource without its 3-byte header: a table of two-byte offsets followed by the
     * length-prefixed strings.
     */
    public byte[] textData;
    /**
     * A value of 50 means idle. While it is below 50 in states 30 and 35, each paint adds one and
     * shows pendingText until it reaches 50 again.
     */
    public static int messageTimer = 50;
    /**
     * Text index of the message driven by messageTimer, or -1 once that message has run out.
     */
    public static int pendingText;
    /**
     * Shared frame counter: the progress marks in boot state -6, the name blink in state 3, and
     * reset to 0 on every state 35 frame.
     */
    public static int blinkTick = 0;
    /**
     * First wrapped line shown by drawWrappedText, which clamps it into range on every call.
     */
    public int scrollOffset = 0;
    /**
     * Glyph sheet with 13 cells of 4x8 px per row, starting at character 32. drawText needs it
     * set.
     */
    public static Image fontImage;
    /**
     * Indices 0..12 are indexed by getGameAction results and index 13 is used for key code -7. The
     * constructor sizes it to 14.
     */
    public boolean[] keyStates;
    /**
     * Chooses between the boot screens (false) and the normal screens (true) in paint.
     */
    public boolean loaded;

    // The text block starts with a table of two-byte offsets; each entry points at a length-prefixed string.
    public String getText(int index)
    {
        // Offsets are big-endian. For example, table bytes 0x00,0x20 at index 0 give 32, and
        // subtracting 3 leaves 29, so the string length is read from bytes 29 and 30 and the text
        // starts at byte 31.
        int offset = (this.textData[2 * index] & 255) << 8;
        offset += this.textData[2 * index + 1] & 255;
        // The 3 subtracted equals the header bytes that loadText reads before filling textData, so
        // table entries count from the start of the resource.
        offset -= 3;
        int length = (this.textData[offset] & 255) << 8;
        length += this.textData[offset + 1] & 255;
        // The length is a byte count, and the bytes are decoded with the platform default
        // encoding.
        return new String(this.textData, offset + 2, length);
    }

    public void loadText(String name)
    {
        try
        {
            // A missing resource or a short read throws inside the try. The empty catch swallows
            // it, leaving textData as it was or allocated but only partly filled.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
            // The first two bytes give the big-endian size of textData. For example, 0x01,0x2C
            // allocate 300 bytes.
            this.textData = new byte[((stream.read() & 255) << 8) + (stream.read() & 255)];
            // read returns -1 at end of stream, which the cast stores as -1.
            this.headerValue = (short) stream.read();
            // readFully throws EOFException if the stream holds fewer bytes than the header
            // promised.
            stream.readFully(this.textData);
            stream.close();
        }
        catch (Exception e) {}
    }

    // '^' forces a line break, '~' highlights a line; '`', '%', '_' and '|' mark lines that get an icon.
    public void drawWrappedText(Graphics g, String text, int width, int lineCount, int top, boolean showText)
    {
        // The line loop below draws scrollOffset..scrollOffset+lineCount inclusive. After this
        // subtraction, a request for 10 lines shows 9.
        lineCount -= 2;
        // A working copy: rewriting a '^' to a space here leaves text unchanged. Substrings are
        // cut from text, and the break indices already skip the '^'.
        char[] chars = text.toCharArray();
        int length = text.length();
        // Room for break positions: one line per width/5 characters plus 40 spare. breaks[0] = -1,
        // so line k is the substring between breaks[k]+1 and breaks[k+1].
        int[] breaks = new int[length * 5 / width + 40];
        // Pixel width used so far on each line, so the fit test can check whether the next word
        // joins it.
        int[] lineWidths = new int[breaks.length - 1];
        breaks[0] = -1;
        int lastLine = -1;
        // Width of the current word at 5 px per character, although drawText advances only 4 px
        // per glyph, so wrapped lines keep some slack.
        int wordWidth = 0;
        int pos = 0;
        while (pos < length)
        {
            // Marker characters such as '~' and the icon marks also count toward the width even
            // though they are stripped before drawing.
            if (chars[pos] != ' ' && chars[pos] != '^')
            {
                wordWidth += 5;
            }

            // A word ends at a space, a '^' or the last character. The last character's width was
            // already added just above.
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^')
            {
                // A word joins the current line only if the line, the word and a 5 px gap still
                // fit in width. Otherwise it starts a new line. lastLine holds the index of the
                // last line, and stays -1 for an empty string.
                if (lastLine != -1 && lineWidths[lastLine] + wordWidth + 5 <= width)
                {
                    // Adds the 5 px gap between the previous word and this one.
                    lineWidths[lastLine] += 5;
                }
                else
                {
                    // A new line is started even when the word alone is wider than width, so such
                    // a word overflows its line.
                    ++lastLine;
                }

                lineWidths[lastLine] += wordWidth;
                // At a space or '^' the break is the separator's index, so the separator is
                // excluded. At the end it is length, so the last character is kept. For example,
                // "AB CD" with width 20 gives breaks -1, 2, 5 and the lines "AB" and "CD", because
                // 10+10+5 > 20.
                breaks[lastLine + 1] = pos == length - 1 ? pos + 1 : pos;
                wordWidth = 0;

                // A '^' starts a new line after the word. Two in a row give an empty line: "A^^B"
                // yields "A", "" and "B".
                if (chars[pos] == '^')
                {
                    chars[pos] = ' ';
                    ++lastLine;
                }
            }

            ++pos;
        }

        // One buffer is reused for every row, and each row is reset with setLength(0).
        StringBuffer line = new StringBuffer(0);

        // Only negative values are corrected here. The upper limit depends on the line count
        // computed above.
        if (this.scrollOffset < 0)
        {
            this.scrollOffset = 0;
        }

        // Only text longer than the window scrolls. Maximum scroll is lastLine - lineCount: with 15
        // lines (lastLine = 14) and lineCount = 8, lines 6..14 are the last view.
        if (lastLine > lineCount)
        {
            if (this.scrollOffset >= lastLine - lineCount)
            {
                this.scrollOffset = lastLine - lineCount;
            }
        }
        else
        {
            this.scrollOffset = 0;
        }

        int anchor;
        int color;

        for (int row = this.scrollOffset; row <= this.scrollOffset + lineCount; ++row)
        {
            // Rows past the last line occur when the text is shorter than the window, and they are
            // skipped.
            if (row < lastLine + 1 && row > -1)
            {
                line.setLength(0);
                // Line row runs from just after breaks[row] up to breaks[row+1].
                line.insert(0, text.substring(breaks[row] + 1, breaks[row + 1]));
                // 17 (HCENTER|TOP) makes drawText centre the line. 20 (LEFT|TOP) keeps the margin
                // in left as the left edge. 16777215 is white.
                anchor = 17;
                color = 16777215;

                if (line.length() > 0)
                {
                    // Lines starting with a digit, such as score table rows, are left-aligned, and
                    // other lines are centred.
                    anchor = line.charAt(0) >= '0' && line.charAt(0) <= '9' ? 20 : 17;

                    // '~' is stripped and the colour set to 255, which also makes drawText switch
                    // to the highlight glyphs.
                    if (line.charAt(0) == '~')
                    {
                        line = line.deleteCharAt(0);
                        color = 255;
                    }

                    // In state 2 the icon markers draw a text glyph at x = 35 on the row and strip
                    // the marker. The rest of the line is then drawn after it.
                    if (this.app.gameState == 2)
                    {
                        if (line.charAt(0) == '`')
                        {
                            // cameraX runs 0..198 in steps of 3 in state 2, so cameraX % 100 below
                            // 50 shows text 72 and 50..99 shows 73. For example, 60 gives 73.
                            int tick = this.app.cameraX % 100;
                            line = line.deleteCharAt(0);
                            this.drawText(g, tick / 50 == 0 ? this.getText(72) : this.getText(73), 35, top + (row - this.scrollOffset) * 10, 20, color);
                        }
                        else if (line.charAt(0) == '|')
                        {
                            // '|' only loses its marker in this state and gets no icon.
                            line = line.deleteCharAt(0);
                        }
                        else if (line.charAt(0) == '%')
                        {
                            int tick = this.app.cameraX % 100;
                            line = line.deleteCharAt(0);
                            this.drawText(g, tick / 50 == 0 ? this.getText(74) : this.getText(75), 35, top + (row - this.scrollOffset) * 10, 20, color);
                        }
                        else if (line.charAt(0) == '_')
                        {
                            // With % 99 / 33 this cycles through texts 74, 75 and 76. For example,
                            // cameraX 70 gives 70 / 33 = 2, so text 76.
                            int tick = this.app.cameraX % 99;
                            line = line.deleteCharAt(0);
                            this.drawText(g, this.getText(74 + tick / 33), 35, top + (row - this.scrollOffset) * 10, 20, color);
                        }
                    }
                    else if (this.app.gameState == 36)
                    {
                        // State 36 marks lines with sprite icons queued on the renderer instead of
                        // glyphs.
                        if (line.charAt(0) == '`')
                        {
                            System.out.println("hai " + this.app.levelIndex / 2);
                            line = line.deleteCharAt(0);

                            // Icons are queued as sprites only on the showText == false pass. paint
                            // renders the sprites between the two passes, so they are added once
                            // per frame and the text lands on top.
                            if (!showText)
                            {
                                // Levels pair up, since levelIndex / 2 picks the icon: levelIndex
                                // 7 gives case 3 and sprite 33. Values above 11 match no case and
                                // queue nothing.
                                switch (this.app.levelIndex / 2)
                                {
                                    case 0:
                                        // Sprite positions are camera offset plus screen position,
                                        // so the icon lands at screen x 40 on the row's y. Case 0
                                        // queues three sprites, at x 40, 80 and 84.
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 16, 0, 0);
                                        this.sprites.addSprite(this.sprites.cameraX + 80, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 29 + 2, 0, 0);
                                        this.sprites.addSprite(this.sprites.cameraX + 84, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 29, 0, 0);
                                        break;

                                    case 1:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 14, 0, 0);
                                        break;

                                    case 2:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 21, 0, 0);
                                        break;

                                    case 3:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 33, 0, 0);
                                        break;

                                    case 4:
                                    case 10:
                                    case 11:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 34, 0, 0);
                                        break;

                                    case 5:
                                    case 8:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 24, 0, 0);
                                        break;

                                    case 6:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 23, 0, 0);
                                        break;

                                    case 7:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 22, 0, 0);
                                        break;

                                    case 9:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 34, 0, 0);
                                }
                            }
                        }
                        else if (line.charAt(0) == '%')
                        {
                            line = line.deleteCharAt(0);

                            if (!showText)
                            {
                                this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 35, 0, 0);
                            }
                        }
                        else if (line.charAt(0) == '_')
                        {
                            line = line.deleteCharAt(0);

                            if (!showText)
                            {
                                // '_' icons depend on hardMode and on the exact levelIndex, not on
                                // levelIndex / 2.
                                if (this.app.hardMode)
                                {
                                    if (this.app.levelIndex == 0)
                                    {
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 57, 0, 0);
                                    }
                                    else
                                    {
                                        this.sprites.addSprite(this.sprites.cameraX + 70, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 29 + 2, 0, 0);
                                        this.sprites.addSprite(this.sprites.cameraX + 74, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 29, 0, 0);
                                    }
                                }
                                else if (this.app.levelIndex == 0)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 69, 0, 0);
                                }
                                else if (this.app.levelIndex == 6)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 36, 0, 0);
                                }
                                else
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 23, 0, 0);
                                }
                            }
                        }
                        else if (line.charAt(0) == '|')
                        {
                            line = line.deleteCharAt(0);

                            if (!showText)
                            {
                                // For '|', level 0 picks between two sprites by hardMode, level 4
                                // uses 24 and every other level uses 34.
                                if (this.app.levelIndex == 0)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, this.app.hardMode ? 27 : 25, 0, 0);
                                }
                                else if (this.app.levelIndex == 4)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 24, 0, 0);
                                }
                                else
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + top + (row - this.scrollOffset) * 10, 34, 0, 0);
                                }
                            }
                        }
                    }
                }

                // These states always draw left-aligned. left below is the left margin.
                if (this.app.gameState == 35 || this.app.gameState == 5 || this.app.gameState == 2 || this.app.gameState == 36 || this.app.gameState == 39)
                {
                    anchor = 20;
                }

                // This margin applies only to left-aligned lines, because drawText recomputes x
                // for centred ones. It is 10 in state 35, 36 in state 3 and 15 otherwise.
                int left = 15;

                left = this.app.gameState == 35 ? 10 : left;
                left = this.app.gameState == 3 ? 36 : left;

                // With showText false nothing is drawn. That pass only places the sprite icons above.
                if (showText)
                {
                    this.drawText(g, line.toString(), left, top + (row - this.scrollOffset) * 10, anchor, color);
                }
            }
        }

        // Scroll marks are shown only when the text is longer than the window.
        if (lastLine > lineCount)
        {
            g.setColor(16777215);

            // The down mark is drawn when more lines follow. It is a stack of lines that widen as
            // y rises, so it narrows downward, with its base 2 px above 8 * mapHeight.
            if (this.scrollOffset < lastLine - lineCount)
            {
                for (int step = 0; step <= 6; ++step)
                {
                    // step / 2 is integer division, so step 5 gives a half-width of 2, and steps 0
                    // and 1 draw a single pixel.
                    int left = this.getWidth() / 2 - step / 2;
                    int y = 8 * this.app.mapHeight - 2 - step;
                    int right = this.getWidth() / 2 + step / 2;
                    g.drawLine(left, y, right, y);
                }
            }

            // The up mark is drawn when lines lie above. It narrows upward and sits 20 px above
            // the base.
            if (this.scrollOffset > 0)
            {
                for (int step = 6; step > 0; --step)
                {
                    int left = this.getWidth() / 2 - step / 2;
                    int y = 8 * this.app.mapHeight - 20 + step;
                    int right = this.getWidth() / 2 + step / 2;
                    g.drawLine(left, y, right, y);
                }
            }
        }
    }

    // Glyphs come from a 13-column sheet of 4x8 cells; highlighted text uses the cells 65 further on.
    public void drawText(Graphics g, String text, int x, int y, int anchor, int color)
    {
        // The 2 px margin applies to left-aligned text; centred text replaces x below.
        x += 2;

        if (anchor == 17 && this.app.gameState != -9)
        {
            // Centres on 8 * mapWidth2 / 2 at 4 px per glyph and ignores the x passed in. For
            // example, mapWidth2 16 and 10 characters give 64 - 20 = 44.
            x = 8 * this.app.mapWidth2 / 2 - text.length() * 4 / 2;
        }
        else if (anchor == 17 && this.app.gameState == -9)
        {
            // State -9 centres on a fixed 128 px width instead of the map width.
            x = (128 - text.length() * 4) / 2;
        }

        for (int i = 0; i < text.length(); ++i)
        {
            // Lower case is mapped to upper case, so the sheet needs only upper-case glyphs from
            // character 32 on.
            char c = Character.toUpperCase(text.charAt(i));

            // A space still advances 4 px but draws nothing.
            if (c != ' ')
            {
                // The clip limits the sheet to the one 4x8 cell under this character.
                g.setClip(x + i * 4, y, 4, 8);

                if (color == 255)
                {
                    // 65 is five rows of 13, so highlighted glyphs sit five rows below the normal
                    // ones.
                    c = (char) (c + 65);
                }

                // The sheet is shifted so the glyph's cell lands under the clip. For 'A' (65),
                // index 33 gives column 7 and row 2, so the image is drawn 28 px left and 16 px
                // up.
                g.drawImage(fontImage, x + i * 4 - (c - 32) % 13 * 4, y - (c - 32) / 13 * 8, Graphics.LEFT | Graphics.TOP);
            }
        }

        // The clip is reset to the whole canvas so later drawing is not limited to the last glyph
        // cell.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    public MenuCanvas(SerenityApp app, TileMapRenderer renderer)
    {
        this.app = app;
        // sprites is static, so this replaces the renderer for every instance.
        sprites = renderer;
        // 14 slots: the 13 game-action indices plus slot 13 for key -7.
        this.keyStates = new boolean[14];
    }

    public void paint(Graphics g)
    {
        int color;
        String text;
        String label;
        int x;
        int y;
        int textId;

        if (this.loaded)
        {
            // Menu states below 30 clear a 128x128 area, draw their own screen, draw the bottom
            // label and return before any world rendering.
            if (this.app.gameState < 30)
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);

                if (this.app.gameState == 0)
                {
                    for (textId = 0; textId <= 5; ++textId)
                    {
                        text = this.getText(textId);
                        x = 8 * this.app.mapWidth2 / 2;
                        // This reduces to 4 * mapHeight - 25 + textId * 10. For example, mapHeight
                        // 16 puts the six rows at y 39..89.
                        y = 8 * this.app.mapHeight / 2 - 25 - 10 + textId * 10 + 10;
                        // The row whose index equals app.cameraX is drawn in 255 and uses the
                        // highlight glyphs. The other menus below follow the same rule.
                        color = this.app.cameraX == textId ? 255 : 16777215;
                        this.drawText(g, text, x, y, 17, color);
                    }
                }

                if (this.app.gameState == 2)
                {
                    // Here cameraX serves as an animation counter for drawWrappedText's icons. It
                    // steps by 3 and wraps to 0 once past 199.
                    this.app.cameraX += 3;

                    if (this.app.cameraX > 199)
                    {
                        this.app.cameraX = 0;
                    }

                    text = this.getText(11);
                    x = 8 * this.app.mapWidth2 + 4;
                    // With mapHeight 16 this is (128 - 30) / 13 = 7 lines requested, of which
                    // drawWrappedText shows 6.
                    y = (8 * this.app.mapHeight - 30) / 13;
                    this.drawWrappedText(g, text, x, y, 25, true);
                }

                if (this.app.gameState == 5)
                {
                    text = this.getText(12);
                    x = 8 * this.app.mapWidth2;
                    y = (8 * this.app.mapHeight - 30) / 13;
                    this.drawWrappedText(g, text, x, y, 25, true);
                }

                if (this.app.gameState == 6 || this.app.gameState == 7)
                {
                    for (textId = 6; textId <= 8; ++textId)
                    {
                        text = this.getText(textId);
                        x = 8 * this.app.mapWidth2 / 2;
                        y = 8 * this.app.mapHeight / 2 - 10 + (textId - 6) * 10;
                        color = this.app.cameraX == textId - 6 ? 255 : 16777215;
                        this.drawText(g, text, x, y, 17, color);
                    }
                }

                if (this.app.gameState == 8 || this.app.gameState == 9)
                {
                    // State 8 and state 9 differ only in the title text. The two option rows are
                    // texts 7 and 8.
                    text = this.app.gameState == 8 ? this.getText(113) : this.getText(114);
                    this.drawText(g, text, 8 * this.app.mapWidth2 / 2, 30, 17, 255);

                    for (textId = 7; textId <= 8; ++textId)
                    {
                        text = this.getText(textId);
                        x = 8 * this.app.mapWidth2 / 2;
                        y = 8 * this.app.mapHeight / 2 - 5 + (textId - 7) * 10;
                        color = this.app.cameraX == textId - 7 ? 255 : 16777215;
                        this.drawText(g, text, x, y, 17, color);
                    }
                }

                if (this.app.gameState == 4)
                {
                    for (textId = 15; textId <= 18; ++textId)
                    {
                        label = this.getText(textId);

                        if (textId == 16)
                        {
                            label = label + ":";
                            // Difficulty 0, 1 and 2 add texts 106, 13 and 14 after the colon. Any
                            // other value also gets 14.
                            label = label + (this.app.difficulty == 0 ? this.getText(106) : (this.app.difficulty == 1 ? this.getText(13) : this.getText(14)));
                        }

                        if (textId == 15)
                        {
                            label = label + ":";
                            // The level row adds text 106 + currentLevel, so the level names
                            // directly follow text 106.
                            label = label + this.getText(106 + this.app.currentLevel);
                        }

                        x = 8 * this.app.mapWidth2 / 2;
                        y = 8 * this.app.mapHeight / 2 - 15 + (textId - 15) * 10;
                        color = this.app.cameraX == textId - 15 ? 255 : 16777215;
                        this.drawText(g, label, x, y, 17, color);
                    }
                }

                if (this.app.gameState == 11)
                {
                    // The title shows "Locked" when the highlighted row is above bestLevel, except
                    // row 6, which is never locked.
                    label = this.app.cameraX > this.app.bestLevel && this.app.cameraX != 6 ? "Locked" : this.getText(27);
                    this.drawText(g, label, 8 * this.app.mapWidth2 / 2, 20, 17, 255);

                    // Seven rows, 28..34, matching cameraX values 0..6.
                    for (textId = 28; textId <= 34; ++textId)
                    {
                        text = this.getText(textId);
                        x = 8 * this.app.mapWidth2 / 2;
                        y = 8 * this.app.mapHeight / 2 - 30 + (textId - 28) * 10;
                        color = this.app.cameraX == textId - 28 ? 255 : 16777215;
                        this.drawText(g, text, x, y, 17, color);
                    }
                }

                if (this.app.gameState == 1)
                {
                    text = this.getText(23);
                    this.drawText(g, text, 8 * this.app.mapWidth2 / 2, 20, 17, 255);

                    for (textId = 24; textId <= 26; ++textId)
                    {
                        text = this.getText(textId);
                        x = 8 * this.app.mapWidth2 / 2;
                        y = 8 * this.app.mapHeight / 2 - 10 + (textId - 24) * 10;
                        color = this.app.cameraX == textId - 24 ? 255 : 16777215;
                        this.drawText(g, text, x, y, 17, color);
                    }
                }

                if (this.app.gameState == 10)
                {
                    text = this.getText(19);
                    this.drawText(g, text, 8 * this.app.mapWidth2 / 2, 20, 17, 255);

                    for (textId = 20; textId <= 22; ++textId)
                    {
                        text = this.getText(textId);
                        x = 8 * this.app.mapWidth2 / 2;
                        y = 8 * this.app.mapHeight / 2 - 10 + (textId - 20) * 10;
                        color = this.app.cameraX == textId - 20 ? 255 : 16777215;
                        this.drawText(g, text, x, y, 17, color);
                    }
                }

                if (this.app.gameState == 3)
                {
                    // blinkTick cycles 0..9 on this screen, one step per frame.
                    blinkTick = blinkTick > 8 ? 0 : blinkTick + 1;
                    // The table is drawn from its top on every frame.
                    this.scrollOffset = 0;
                    StringBuffer table = new StringBuffer(0);

                    if (this.app.currentSlot == -1)
                    {
                        // With no slot being edited, the header is text 2 in highlight. Otherwise
                        // it is text 9 followed by text 10 in highlight.
                        table.append("~" + this.getText(2) + "^");
                    }
                    else
                    {
                        table.append(this.getText(9) + "^~" + this.getText(10) + "^");
                    }

                    for (int slot = 0; slot < 5; ++slot)
                    {
                        if (this.app.currentSlot == slot)
                        {
                            // Each row starts with '^'. The header's own '^' plus this one leave a
                            // blank line before row 1, and the edited slot's row starts with '~'
                            // so it is highlighted.
                            table.append("^~");
                        }
                        else
                        {
                            table.append("^");
                        }

                        String name = this.app.highScoreNames[slot].trim();

                        // The character at cameraX is blanked when blinkTick / 2 is even, which
                        // happens on ticks 0, 1, 4, 5, 8 and 9. cameraX must be below the trimmed
                        // name's length, or setCharAt throws.
                        if (this.app.currentSlot == slot && blinkTick / 2 % 2 == 0)
                        {
                            StringBuffer blanked = new StringBuffer(name);
                            blanked.setCharAt(this.app.cameraX, ' ');
                            name = blanked.toString();
                        }

                        // Rows start with a digit, so drawWrappedText left-aligns them. Slot 0,
                        // name "ABC" and 1200 points give "1.ABC-  1200".
                        table.append(slot + 1);
                        table.append('.');
                        table.append(name + "-");
                        StringBuffer points = new StringBuffer(this.app.highScoreValues[slot] + "");

                        // The score is padded with leading spaces to six characters.
                        while (points.length() < 6)
                        {
                            points.insert(0, ' ');
                        }

                        table.append(points);
                    }

                    text = table.toString();
                    // Width 8 * mapWidth2, 8 * mapHeight / 10 lines requested and top 15.
                    this.drawWrappedText(g, text, 8 * this.app.mapWidth2, 8 * this.app.mapHeight / 10, 15, true);
                }

                // The bottom label is text 40 for the listed menu states and state -2, and text 38
                // otherwise.
                text = this.app.gameState == 8 || this.app.gameState == 9 || this.app.gameState == 0 || this.app.gameState == 11 || this.app.gameState == 6 || this.app.gameState == 1 || this.app.gameState == 4 || this.app.gameState == 7 || this.app.gameState == 1 || this.app.gameState == 10 ? this.getText(40) : (this.app.gameState == -2 ? this.getText(40) : this.getText(38));

                if (this.app.gameState == 3 && this.app.currentSlot != -1)
                {
                    // Text 115 replaces it while a high-score name is being edited.
                    text = this.getText(115);
                }

                this.drawText(g, text, 2, 8 * this.app.mapHeight - 10, 20, 255);
                return;
            }
            else if (this.app.gameState != 39 && this.app.gameState != 36 && this.app.gameState != 32)
            {
                // The world is drawn first in all states from 30 up except 39, 36 and 32. State 36
                // renders between its two text passes below, and state 32 clears the screen.
                this.sprites.render(DirectUtils.getDirectGraphics(g), g, 0, 0);
            }

            // State 33 shows only the world, with no HUD or overlays.
            if (this.app.gameState == 33)
            {
                return;
            }

            // HUD for states 30, 31, 34, 37 and 41.
            if (this.app.gameState == 30 || this.app.gameState == 31 || this.app.gameState == 34 || this.app.gameState == 37 || this.app.gameState == 41)
            {
                g.setColor(16777215);
                // The bar is 25 px tall and white; the fill below starts red.
                g.fillRect(8, 18, 3, 25);
                g.setColor(16711680);

                if (this.app.actors[0][4] > 100)
                {
                    // Values above 100 switch the fill to 255.
                    g.setColor(255);
                }

                // value % 101 * 25 / 100 scales 0..100 to 0..25 px. For example, 60 gives 15 px,
                // and 150 gives 49 % 25-scaled = 12 px drawn in the 255 colour.
                g.fillRect(8, 18, 3, this.app.actors[0][4] % 101 * 25 / 100);

                if (this.app.hardMode && !this.app.dying)
                {
                    g.setColor(16777215);
                    g.fillRect(30, 7, 30, 5);
                    g.setColor(255);
                    // damageTaken of 0..100 fills 0..30 px of the white strip.
                    g.fillRect(30, 7, this.app.damageTaken * 30 / 100, 5);
                }

                if (!this.app.dying)
                {
                    label = "" + this.app.score2;
                    StringBuffer score = new StringBuffer(label);

                    while (score.length() < 5)
                    {
                        // score2 is shown zero-padded to five digits, and only outside hard mode.
                        score.insert(0, '0');
                    }

                    if (!this.app.hardMode)
                    {
                        this.drawText(g, score.toString(), 28, 3, 20, 255);
                    }

                    label = "" + this.app.actors[0][5];
                    this.drawText(g, label, 9, 2, 20, 255);
                    label = "" + this.app.coinCount / 10;
                    // coinCount is split into tens and units drawn 5 px apart. A count of 100 or
                    // more makes the tens part two digits wide.
                    this.drawText(g, label, 8 * this.app.mapWidth2 - 50 + 28, 2, 20, 255);
                    label = "" + this.app.coinCount % 10;
                    this.drawText(g, label, 8 * this.app.mapWidth2 - 50 + 28 + 5, 2, 20, 255);

                    if (!this.app.hardMode)
                    {
                        for (int pip = 0; pip < 2; ++pip)
                        {
                            g.setColor(0);

                            // Two pips, each red while its index is below itemCount and black
                            // otherwise.
                            if (pip < this.app.itemCount)
                            {
                                g.setColor(16711680);
                            }

                            g.fillRect(8 * this.app.mapWidth2 - 59 + pip * 4, 17, 3, 4);
                        }
                    }
                    else
                    {
                        label = "" + this.app.bonusA;
                        StringBuffer count = new StringBuffer(label);

                        // In hard mode bonusA takes the pips' place, zero-padded to three digits.
                        while (count.length() < 3)
                        {
                            count.insert(0, '0');
                        }

                        label = count.toString();
                        this.drawText(g, label, 8 * this.app.mapWidth2 - 55, 4, 20, 255);
                    }
                }
            }

            // While dying in states 30, 31 or 34, a countdown to deadline covers the score area
            // and lives covers the counter at (9,2).
            if (this.app.dying && (this.app.gameState == 30 || this.app.gameState == 31 || this.app.gameState == 34))
            {
                long seconds = (-System.currentTimeMillis() + this.app.deadline) / 1000L;

                if (this.app.gameState == 31)
                {
                    // State 31 measures the countdown against elapsedTicks instead of the wall
                    // clock.
                    seconds = (-this.app.elapsedTicks + this.app.deadline) / 1000L;
                }

                StringBuffer clock = new StringBuffer(0);

                // The time is shown as m:ss. For example, 75 s gives "1:15" and 65 s gives "1:05".
                clock.append(seconds / 60L);
                clock.append(":");

                if (seconds % 60L < 10L)
                {
                    clock.append("0");
                }

                clock.append(seconds % 60L);
                this.drawText(g, clock.toString(), 30, 3, 20, 255);
                this.drawText(g, "" + this.app.lives, 9, 2, 20, 255);
            }

            if (this.app.gameState == 36)
            {
                // Text 86 + levelIndex, or from levelIndex 12 on one text per pair: levelIndex 14
                // gives 98 + 1 = 99.
                textId = 86 + this.app.levelIndex;

                if (this.app.levelIndex > 11)
                {
                    textId = 98 + (this.app.levelIndex - 12) / 2;
                }

                // In hard mode, level 0 uses text 85 instead of 86.
                if (this.app.hardMode && textId == 86)
                {
                    textId = 85;
                }

                label = this.getText(textId);
                // Text starts 25 px down, and about a tenth of the screen height, less 3, is
                // requested as its line count.
                this.drawWrappedText(g, label, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 10) / 10 - 3, 25, false);
                this.sprites.render(DirectUtils.getDirectGraphics(g), g, 0, 0);
                this.drawWrappedText(g, label, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 10) / 10 - 3, 25, true);
                label = null;
                System.gc();

                // cameraX 0..5 shows prompt 104, 6..11 hides it, and so on, so the prompt blinks.
                if (this.app.gameState == 36 && this.app.cameraX / 6 % 2 == 0)
                {
                    label = this.getText(104);
                    this.drawText(g, label, 2, 8 * this.app.mapHeight - 10, 20, 255);
                }
            }
            else if (this.app.gameState == 41)
            {
                int shift = 40;
                g.setColor(0);
                // The black rectangle grows with cameraX around x 64. For example, cameraX 20
                // draws an 80x60 box at (24, 84).
                g.fillRect(64 - this.app.cameraX * 2, 64 - this.app.cameraX + shift, this.app.cameraX * 4, this.app.cameraX + shift);

                // The message and text 39 appear only once cameraX passes 40.
                if (this.app.cameraX > 40)
                {
                    label = this.getText(108 + this.pendingText);
                    this.drawWrappedText(g, label, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 10) / 5 - 3, 4 * this.app.mapHeight - 30 + shift, true);
                    label = this.getText(39);
                    this.drawText(g, label, 2, 8 * this.app.mapHeight - 10, 20, 255);
                }

                g.setColor(16777215);

                // The frame toggles every 100 ms. It is a 30x30 rounded box centred on the world
                // position in objects[bonus][1] and objects[bonus][2], minus the renderer's
                // camera.
                if (System.currentTimeMillis() / 100L % 2L == 0L)
                {
                    g.drawRoundRect(this.app.objects[this.app.bonus][1] - this.sprites.cameraX - 15, this.app.objects[this.app.bonus][2] - this.sprites.cameraY - 15, 30, 30, 5, 5);
                }
            }
            else if (this.app.gameState == 34 && this.app.dying && this.app.deadline < System.currentTimeMillis())
            {
                // Shown only once deadline has passed while dying in state 34.
                label = this.getText(116);
                this.drawText(g, label, 8 * this.app.mapWidth2 / 2, 8 * this.app.mapHeight / 2, 17, 255);
            }
            else if (this.app.gameState == 31)
            {
                StringBuffer entry = new StringBuffer(0);

                // Same layout as the state 4 menu, using texts 35..38 and the same value suffixes
                // for difficulty and level.
                for (textId = 35; textId <= 38; ++textId)
                {
                    entry.setLength(0);
                    entry.append(this.getText(textId));

                    if (textId == 36)
                    {
                        entry.append(":");
                        entry.append(this.app.difficulty == 0 ? this.getText(106) : (this.app.difficulty == 1 ? this.getText(13) : this.getText(14)));
                    }

                    if (textId == 37)
                    {
                        entry.append(":");
                        entry.append(this.getText(106 + this.app.currentLevel));
                    }

                    label = entry.toString();
                    x = 8 * this.app.mapWidth2 / 2;
                    y = 8 * this.app.mapHeight / 2 - 15 + (textId - 35) * 10;
                    color = this.app.cameraX == textId - 35 ? 255 : 16777215;
                    this.drawText(g, label, x, y, 17, color);
                }
            }
            else if (this.app.gameState == 37)
            {
                for (textId = 6; textId <= 8; ++textId)
                {
                    // The first row uses text 105 instead of 6.
                    label = this.getText(textId - 6 == 0 ? 105 : textId);
                    x = 8 * this.app.mapWidth2 / 2;
                    y = 8 * this.app.mapHeight / 2 - 10 + (textId - 6) * 10;
                    // Highlight matches cameraX - 1 against textId - 6, so cameraX -1, 0 and 1
                    // highlight rows 105, 7 and 8.
                    color = this.app.cameraX == textId - 1 - 6 ? 255 : 16777215;
                    this.drawText(g, label, x, y, 17, color);
                }
            }
            else if (this.app.gameState != 32 && this.app.gameState != 40)
            {
                // Of the remaining states, only state 35 draws here.
                int previewSprite;

                if (this.app.gameState == 35)
                {
                    // Reset on every state 35 frame, so the bonus dialog below always sees
                    // blinkTick at 0.
                    blinkTick = 0;
                    int top = 5;
                    this.app.renderer.resetQueues();
                    previewSprite = 59;
                    // cameraX 0..5 picks preview sprites 59, 58, 60, 62, 68 and 63. Row 6 has no
                    // preview.
                    previewSprite = this.app.cameraX == 1 ? 58 : previewSprite;
                    previewSprite = this.app.cameraX == 2 ? 60 : previewSprite;
                    previewSprite = this.app.cameraX == 3 ? 62 : previewSprite;
                    previewSprite = this.app.cameraX == 4 ? 68 : previewSprite;
                    previewSprite = this.app.cameraX == 5 ? 63 : previewSprite;

                    if (this.app.cameraX < 6)
                    {
                        // The preview is queued on app.renderer at 25 px left of the right edge
                        // and 25 px above mid-height, after resetQueues cleared earlier entries.
                        this.app.renderer.addSprite(this.app.renderer.cameraX + this.app.mapWidth2 * 8 - 25, this.app.renderer.cameraY + this.app.mapHeight * 4 - 25, previewSprite, 0, 0);
                    }

                    this.sprites.render(DirectUtils.getDirectGraphics(g), g, 0, 0);
                    text = this.getText(53);
                    this.drawText(g, text, 8 * this.app.mapWidth2 / 2, top - 6, 17, 255);

                    if (this.app.cameraX < 6)
                    {
                        StringBuffer price = new StringBuffer(this.getText(69) + ":");
                        // Price 1500 + cameraX * 1000, for example 3500 for cameraX 2. Every other
                        // 150 ms it is replaced by the same number of spaces, so it blinks without
                        // moving the label.
                        String amount = System.currentTimeMillis() / 150L % 2L != 0L ? "      ".substring(0, ("" + (1500 + this.app.cameraX * 1000)).length()) : "" + (1500 + this.app.cameraX * 1000);
                        price.append(amount);
                        amount = price.toString();
                        this.drawText(g, amount, 78, top + 10, 20, 255);
                    }

                    // The coin total is hidden while a message is counting down, which keeps the
                    // bottom line free for it.
                    if (this.messageTimer >= 50)
                    {
                        text = this.getText(54) + " : " + this.app.coins;
                        this.drawText(g, text, 8 * this.app.mapWidth2 / 2, 8 * this.app.mapHeight - 17, 17, 255);
                    }

                    int listY = top + 12;

                    // Three rows show the previous, current and next item from texts 55..61. Both
                    // ends wrap: before 55 comes 61 and after 61 comes 55.
                    if (this.app.cameraX == 0)
                    {
                        this.drawText(g, this.getText(61), 10, listY, 20, 16777215);
                    }
                    else
                    {
                        this.drawText(g, this.getText(55 + this.app.cameraX - 1), 10, listY, 20, 16777215);
                    }

                    this.drawText(g, this.getText(55 + this.app.cameraX), 10, listY += 10, 20, 255);

                    if (this.app.cameraX == 6)
                    {
                        this.drawText(g, this.getText(55), 10, listY += 10, 20, 16777215);
                    }
                    else
                    {
                        this.drawText(g, this.getText(55 + this.app.cameraX + 1), 10, listY += 10, 20, 16777215);
                    }

                    // Description text 62 + cameraX, wrapped from y 50.
                    text = this.getText(62 + this.app.cameraX);
                    this.drawWrappedText(g, text, 8 * this.app.mapWidth2 + 20, (8 * this.app.mapHeight - 30) / 10, top + 45, true);

                    if (this.app.bonusPhase > 0)
                    {
                        g.setColor(24219);
                        g.fillRect(0, 54, 176, 40);
                        this.drawText(g, this.getText(119), 88, 54, 17, 16777215);

                        // blinkTick is 0 here, so option 7 is drawn in 255 in phase 1 and in white
                        // in phase 2.
                        if (this.app.bonusPhase != 1 || blinkTick % 2 != 0)
                        {
                            if (this.app.bonusPhase != 1)
                            {
                                text = this.getText(7);
                                x = 45;
                                y = 74;
                                color = this.app.bonusPhase == 1 ? 255 : 16777215;
                                this.drawText(g, text, x, y, 20, color);
                            }
                        }
                        else
                        {
                            text = this.getText(7);
                            this.drawText(g, text, 45, 74, 20, this.app.bonusPhase == 1 ? 255 : 16777215);
                        }

                        // Option 8 is drawn in 255 in phase 2 and in white in phase 1.
                        if (this.app.bonusPhase != 2 || blinkTick % 2 == 0)
                        {
                            text = this.getText(8);
                            this.drawText(g, text, 70, 74, 20, this.app.bonusPhase == 2 ? 255 : 16777215);
                        }
                    }
                }
            }
            else
            {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                text = this.app.gameState == 32 ? this.getText(117) : this.getText(118);
                this.drawText(g, text, 8 * this.app.mapWidth2 / 2, 5, 17, 255);
                label = this.getText(39);
                this.drawText(g, label, 2, 8 * this.app.mapHeight - 10, 20, 255);
                StringBuffer entry = new StringBuffer(0);
                // Rows 42..45 use offset -15 and rows 46..48 use -5, which leaves a 10 px gap
                // after row 45.
                int offset = -15;

                for (textId = 42; textId <= 48; ++textId)
                {
                    if (textId > 45)
                    {
                        offset += 10;
                    }

                    if (textId > 46)
                    {
                        offset -= 10;
                    }

                    entry.setLength(0);

                    // Hard mode swaps row 42 for text 41 and rows 45..47 for texts 49..51.
                    if (this.app.hardMode && textId == 42)
                    {
                        entry.append(this.getText(41));
                    }
                    else if (this.app.hardMode && textId >= 45 && textId <= 47)
                    {
                        entry.append(this.getText(49 + (textId - 45)));
                    }
                    else
                    {
                        entry.append(this.getText(textId));
                    }

                    label = entry.toString();
                    this.drawText(g, label, 0, offset + (8 * this.app.mapHeight / 2 - 30) + (textId - 42) * 10, 20, 16777215);
                    entry.setLength(0);

                    switch (textId - 42)
                    {
                        case 0:
                            entry.append(this.app.score2);
                            break;

                        case 1:
                            // Row 43 shows deadline and deadline * 10 computed as long. The other
                            // rows follow the same "n x k =" pattern.
                            entry.append(this.app.deadline + " x 10 =" + this.app.deadline * 10L);
                            break;

                        case 2:
                            // Row 44 is (actors[0][5] + inventory[4]) * 1000.
                            entry.append((this.app.actors[0][5] + this.app.inventory[4]) * 1000);
                            break;

                        case 3:
                            entry.append(this.app.coinCount + " x 100 =" + this.app.coinCount * 100);
                            break;

                        case 4:
                            if (this.app.hardMode)
                            {
                                entry.append(this.app.bonusA + " x 100 =" + this.app.bonusA * 100);
                            }
                            else
                            {
                                entry.append(this.app.coinCount + " x 500 =" + this.app.coinCount * 500);
                            }

                            break;

                        case 5:
                            if (this.app.hardMode)
                            {
                                entry.append(this.app.actionCount + " x -50 =" + this.app.actionCount * -50);
                            }
                            else
                            {
                                entry.append(this.app.coins);
                            }

                            break;

                        case 6:
                            entry.append(this.app.score);
                    }

                    label = entry.toString();
                    this.drawText(g, label, 63, offset + (8 * this.app.mapHeight / 2 - 30) + (textId - 42) * 10, 20, 255);
                }

                // The extra hard-mode row is drawn at base + 25, which fills the 10 px gap left
                // after row 45.
                if (this.app.hardMode)
                {
                    label = this.getText(52);
                    this.drawText(g, label, 0, offset + (8 * this.app.mapHeight / 2 - 30) + 30, 20, 16777215);
                    label = this.app.bonusC + " x -150 =" + this.app.bonusC * -150;
                    this.drawText(g, label, 63, offset + (8 * this.app.mapHeight / 2 - 30) + 30, 20, 255);
                }
            }

            if (this.app.gameState == 30 || this.app.gameState == 35)
            {
                // The message shows for 50 - messageTimer more frames from its last reset.
                if (this.messageTimer < 50)
                {
                    ++this.messageTimer;

                    if (this.pendingText != -1)
                    {
                        if (this.app.gameState == 35)
                        {
                            // In state 35 the message sits in the same box as the bonus dialog. In
                            // state 30 it blinks every 200 ms at mid-screen.
                            g.setColor(24219);
                            g.fillRect(0, 54, 176, 40);
                            text = this.getText(this.pendingText);
                            this.drawWrappedText(g, text, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 30) / 10, 54, true);
                        }
                        else if (System.currentTimeMillis() / 200L % 2L == 0L)
                        {
                            text = this.getText(this.pendingText);
                            this.drawWrappedText(g, text, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 30) / 10, 8 * this.app.mapHeight / 2, true);
                        }
                    }
                }
                else
                {
                    // Once the timer is spent, pendingText goes back to -1 so nothing is shown
                    // until a new message is set.
                    this.pendingText = -1;
                }
            }
        }
        else
        {
            // Boot screens are shown while loaded is false. Each one picks a different band of
            // logoImage through a clip.
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            if (this.app.gameState == -6)
            {
                // blinkTick is compared before it is incremented, so the switch to -4 happens on
                // the frame where it was 161.
                if (blinkTick++ > 160)
                {
                    this.app.gameState = -4;
                }

                // 16 chevrons, at x 26 to 101 in steps of 5, turn red from the left as blinkTick
                // grows. For example, blinkTick 40 reddens those with offset below 20, which is
                // four of them.
                for (int offset = 0; offset < 80; offset += 5)
                {
                    g.setColor(16777215);

                    if (offset < blinkTick / 2)
                    {
                        g.setColor(16711680);
                    }

                    g.drawLine(26 + offset, this.getHeight() - 32, 26 + offset + 4, this.getHeight() - 30);
                    g.drawLine(26 + offset, this.getHeight() - 28, 26 + offset + 4, this.getHeight() - 30);
                }

                g.setClip(0, 30, 128, 58);
                g.drawImage(logoImage, this.getWidth() / 2 + 3, -22, Graphics.HCENTER | Graphics.TOP);
            }
            else if (this.app.gameState == -4)
            {
                g.setClip(0, 30, 128, 56);
                g.drawImage(logoImage, this.getWidth() / 2, -79, Graphics.HCENTER | Graphics.TOP);
            }
            else if (this.app.gameState == -9)
            {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16777215);
                // In this state drawText centres on a fixed 128 px width, so the x argument has no
                // effect.
                this.drawText(g, "Serenity is a trademark", this.getWidth(), this.getHeight() / 2 - 60, 17, 255);
                this.drawText(g, "and copyright of", this.getWidth(), this.getHeight() / 2 - 48, 17, 255);
                this.drawText(g, "northwind films.", this.getWidth(), this.getHeight() / 2 - 36, 17, 255);
                this.drawText(g, "Licensed by Northwind", this.getWidth(), this.getHeight() / 2 - 24, 17, 255);
                this.drawText(g, "Films Rights Group.", this.getWidth(), this.getHeight() / 2 - 12, 17, 255);
                this.drawText(g, "All rights reserved.", this.getWidth(), this.getHeight() / 2, 17, 255);
                this.drawText(g, "A note to parents:", this.getWidth(), this.getHeight() / 2 + 12, 17, 255);
                this.drawText(g, "Serenity is rated PG-13.", this.getWidth(), this.getHeight() / 2 + 24, 17, 255);
                this.drawText(g, "Consult www.filmratings.com", this.getWidth(), this.getHeight() / 2 + 36, 17, 255);
                this.drawText(g, "for further information.", this.getWidth(), this.getHeight() / 2 + 48, 17, 255);
            }
            else if (this.app.gameState == -3)
            {
                g.setClip(0, 30, 128, 52);
                g.drawImage(logoImage, this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
            }

            // The full 128x128 clip is restored after the logo draws.
            g.setClip(0, 0, 128, 128);
        }
    }

    public void hideNotify()
    {
        // Only in states 30 and 41 does losing visibility act like a press of key -7, which marks
        // keyStates[13].
        if (this.app.gameState == 30 || this.app.gameState == 41)
        {
            this.keyPressed(-7);
        }
    }

    private void setKeyState(int keyCode, boolean pressed)
    {
        // Outside state 30, number-key presses are dropped (releases still pass), and key -6 is
        // treated as KEY_NUM5.
        if (this.app.gameState != 30)
        {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && pressed)
            {
                return;
            }

            if (keyCode == -6)
            {
                keyCode = KEY_NUM5;
            }
        }

        if (keyCode == -7)
        {
            // Key -7 gets its own slot, 13, above the game-action indices.
            this.keyStates[13] = pressed;
        }

        // getGameAction returns 0 for an unmapped key, and MIDP game actions all lie below 13, so
        // they index slots 0..12.
        if (this.getGameAction(keyCode) < 13)
        {
            this.keyStates[this.getGameAction(keyCode)] = pressed;
        }
    }

    public void clearKeys()
    {
        // Clears slots 0..12 only; slot 13 for key -7 keeps its value.
        for (int i = 0; i < 13; this.keyStates[i++] = false){}
    }

    public void keyPressed(int keyCode)
    {
        // Presses of key -10 are ignored entirely, with no state recorded.
        if (keyCode != -10)
        {
            // Boot states below -2 ignore presses, except -7.
            if (this.app.gameState < -2 && this.app.gameState != -7)
            {
                return;
            }

            // Direct number-key actions apply only in state 30 while not dying and not isRunning.
            // The key is still recorded afterwards.
            if (this.app.gameState == 30 && !this.app.dying && !this.app.isRunning)
            {
                if (keyCode == KEY_NUM1 && this.app.itemCount > 0)
                {
                    // Key 1 spends one item, queueing effect 2 at actors[0][0] + actors[0][2] and
                    // actors[0][1] + actors[0][3].
                    this.app.queueEffect(2, 0, this.app.actors[0][0] + this.app.actors[0][2], this.app.actors[0][1] + this.app.actors[0][3], 0, -6, 39, 39, -1);
                    --this.app.itemCount;
                }

                if (keyCode == KEY_NUM9 && this.app.hardMode && this.app.coinCount > 0)
                {
                    --this.app.coinCount;
                    // Key 9 in hard mode spends a coin to take 10 off damageTaken, floored at 0.
                    // It counts in bonusC, which the results screen multiplies by -150.
                    this.app.damageTaken -= 10;

                    if (this.app.damageTaken < 0)
                    {
                        this.app.damageTaken = 0;
                    }

                    this.app.queueEvent(5, this.app.actors[0][0] + this.app.actors[0][2], this.app.actors[0][1] + this.app.actors[0][3], 0);
                    ++this.app.bonusC;
                }

                if (keyCode == KEY_NUM7 && this.app.busy)
                {
                    this.app.busy = false;
                    // Key 7 clears busy and sets alertTimer to 1.
                    this.app.alertTimer = 1;
                }

                if (keyCode == KEY_NUM5 && this.app.difficulty == 2)
                {
                    // In difficulty 2 the '5' key flips stage between 0 and 1.
                    this.app.stage = 1 - this.app.stage;
                }
            }

            // Runs after the actions above, so in state 30 number keys also reach keyStates
            // through their game action.
            this.setKeyState(keyCode, true);
        }
    }

    public void keyReleased(int keyCode)
    {
        // Releases skip the -10 and boot-state checks that keyPressed applies.
        this.setKeyState(keyCode, false);
    }

}
