import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas
{
    private SerenityApp app;
    public static TileMapRenderer sprites;
    public static Image logoImage;
    public short headerValue = 0;
    public byte[] textData;
    public static int messageTimer = 50;
    public static int pendingText;
    public static int blinkTick = 0;
    public int scrollOffset = 0;
    public static Image fontImage;
    public boolean[] keyStates;
    public boolean loaded;

    // The text block starts with a table of two-byte offsets; each entry points at a length-prefixed string.
    public String getText(int var1)
    {
        // Each table entry is a big-endian two-byte offset. Index n reads bytes 2n and 2n+1, so
        // the table must cover every index callers use.
        int var2 = (this.textData[2 * var1] & 255) << 8;
        var2 += this.textData[2 * var1 + 1] & 255;
        // Offsets count from the start of the resource file, and loadText consumes 3 header bytes
        // before textData begins. An entry of 0x0010 therefore lands at textData[13].
        var2 -= 3;
        // At that position is a big-endian two-byte length, followed by that many bytes of text,
        // decoded with the default platform encoding.
        int var3 = (this.textData[var2] & 255) << 8;
        var3 += this.textData[var2 + 1] & 255;
        return new String(this.textData, var2 + 2, var3);
    }

    public void loadText(String var1)
    {
        try
        {
            DataInputStream var3 = new DataInputStream(this.getClass().getResourceAsStream(var1));
            // The header is a two-byte big-endian size for the text block and then one byte kept
            // in headerValue. The rest of the stream must hold at least that many bytes, or
            // readFully fails.
            this.textData = new byte[((var3.read() & 255) << 8) + (var3.read() & 255)];
            // read() yields 0..255, or -1 at end of stream, so headerValue is never larger than
            // 255.
            this.headerValue = (short) var3.read();
            var3.readFully(this.textData);
            var3.close();
        }
        catch (Exception var2) {}
    }

    // '^' forces a line break, '~' highlights a line; '`', '%', '_' and '|' mark lines that get an icon.
    public void drawWrappedText(Graphics var1, String var2, int var3, int var4, int var5, boolean var6)
    {
        // The line loop below draws scrollOffset..scrollOffset+var4 inclusive. After this
        // subtraction, a request for 10 lines shows 9.
        var4 -= 2;
        char[] var8 = var2.toCharArray();
        int var9 = var2.length();
        // Room for break positions: one line per var3/5 characters plus 40 spare. var10[0] = -1,
        // so line k is the substring between var10[k]+1 and var10[k+1].
        int[] var10 = new int[var9 * 5 / var3 + 40];
        int[] var11 = new int[var10.length - 1];
        var10[0] = -1;
        int var12 = -1;
        int var13 = 0;
        int var14 = 0;
        while (var14 < var9)
        {
            // Every visible character is measured as 5 px. A space or '^' adds nothing here and is
            // paid for as the 5 px gap when words are joined.
            if (var8[var14] != 32 && var8[var14] != 94)
            {
                var13 += 5;
            }

            if (var14 == var9 - 1 || var8[var14] == 32 || var8[var14] == 94)
            {
                // A word joins the current line only if the line, the word and a 5 px gap still
                // fit in var3. Otherwise it starts a new line. var12 holds the index of the last
                // line, and stays -1 for an empty string.
                if (var12 != -1 && var11[var12] + var13 + 5 <= var3)
                {
                    var11[var12] += 5;
                }
                else
                {
                    ++var12;
                }

                var11[var12] += var13;
                // At a separator the end index points at the separator, so the substring skips it.
                // At the last character the end is one past it, so the character is kept.
                var10[var12 + 1] = var14 == var9 - 1 ? var14 + 1 : var14;
                var13 = 0;

                // A '^' closes the line after this word. Two '^' in a row therefore leave an empty
                // line, which the high-score table uses for spacing.
                if (var8[var14] == 94)
                {
                    var8[var14] = 32;
                    ++var12;
                }
            }

            ++var14;
        }

        StringBuffer var16 = new StringBuffer(0);

        if (this.scrollOffset < 0)
        {
            this.scrollOffset = 0;
        }

        // Only text longer than the window scrolls. Maximum scroll is var12 - var4: with 15 lines
        // (var12 = 14) and var4 = 8, lines 6..14 are the last view.
        if (var12 > var4)
        {
            if (this.scrollOffset >= var12 - var4)
            {
                this.scrollOffset = var12 - var4;
            }
        }
        else
        {
            this.scrollOffset = 0;
        }

        int var17;
        int var18;

        for (int var15 = this.scrollOffset; var15 <= this.scrollOffset + var4; ++var15)
        {
            if (var15 < var12 + 1 && var15 > -1)
            {
                var16.setLength(0);
                var16.insert(0, var2.substring(var10[var15] + 1, var10[var15 + 1]));
                // 17 (HCENTER|TOP) makes drawText centre the line. 20 (LEFT|TOP) keeps var28 as
                // the left edge. 16777215 is white.
                var17 = 17;
                var18 = 16777215;

                if (var16.length() > 0)
                {
                    // Lines that begin with a digit are never centred.
                    var17 = var16.charAt(0) >= 48 && var16.charAt(0) <= 57 ? 20 : 17;

                    // A leading '~' is stripped and the line is drawn in 255, which drawText
                    // treats as the highlighted glyph set.
                    if (var16.charAt(0) == 126)
                    {
                        var16 = var16.deleteCharAt(0);
                        var18 = 255;
                    }

                    // In states 2 and 36 a marker character must follow any '~', because charAt(0)
                    // is read again after the strip.
                    if (this.app.gameState == 2)
                    {
                        if (var16.charAt(0) == 96)
                        {
                            // cameraX rises by 3 per paint in state 2 and wraps after 199. So the
                            // two icon texts alternate every 50 counts, about 17 frames.
                            int var19 = this.app.cameraX % 100;
                            var16 = var16.deleteCharAt(0);
                            this.drawText(var1, var19 / 50 == 0 ? this.getText(72) : this.getText(73), 35, var5 + (var15 - this.scrollOffset) * 10, 20, var18);
                        }
                        else if (var16.charAt(0) == 124)
                        {
                            var16 = var16.deleteCharAt(0);
                        }
                        else if (var16.charAt(0) == 37)
                        {
                            int var20 = this.app.cameraX % 100;
                            var16 = var16.deleteCharAt(0);
                            this.drawText(var1, var20 / 50 == 0 ? this.getText(74) : this.getText(75), 35, var5 + (var15 - this.scrollOffset) * 10, 20, var18);
                        }
                        else if (var16.charAt(0) == 95)
                        {
                            // Cycles texts 74, 75 and 76 in steps of 33 counts.
                            int var21 = this.app.cameraX % 99;
                            var16 = var16.deleteCharAt(0);
                            this.drawText(var1, this.getText(74 + var21 / 33), 35, var5 + (var15 - this.scrollOffset) * 10, 20, var18);
                        }
                    }
                    else if (this.app.gameState == 36)
                    {
                        if (var16.charAt(0) == 96)
                        {
                            System.out.println("hai " + this.app.levelIndex / 2);
                            var16 = var16.deleteCharAt(0);

                            // Icons are queued as sprites only on the var6 == false pass. paint
                            // renders the sprites between the two passes, so they are added once
                            // per frame and the text lands on top.
                            if (!var6)
                            {
                                switch (this.app.levelIndex / 2)
                                {
                                    case 0:
                                        // Sprite positions are world coordinates, so the camera
                                        // origin is added to the on-screen line position.
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 16, 0, 0);
                                        this.sprites.addSprite(this.sprites.cameraX + 80, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 29 + 2, 0, 0);
                                        this.sprites.addSprite(this.sprites.cameraX + 84, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 29, 0, 0);
                                        break;

                                    case 1:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 14, 0, 0);
                                        break;

                                    case 2:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 21, 0, 0);
                                        break;

                                    case 3:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 33, 0, 0);
                                        break;

                                    case 4:
                                    case 10:
                                    case 11:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 34, 0, 0);
                                        break;

                                    case 5:
                                    case 8:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 24, 0, 0);
                                        break;

                                    case 6:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 23, 0, 0);
                                        break;

                                    case 7:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 22, 0, 0);
                                        break;

                                    case 9:
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 34, 0, 0);
                                }
                            }
                        }
                        else if (var16.charAt(0) == 37)
                        {
                            var16 = var16.deleteCharAt(0);

                            if (!var6)
                            {
                                this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 35, 0, 0);
                            }
                        }
                        else if (var16.charAt(0) == 95)
                        {
                            var16 = var16.deleteCharAt(0);

                            if (!var6)
                            {
                                if (this.app.hardMode)
                                {
                                    if (this.app.levelIndex == 0)
                                    {
                                        this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 57, 0, 0);
                                    }
                                    else
                                    {
                                        this.sprites.addSprite(this.sprites.cameraX + 70, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 29 + 2, 0, 0);
                                        this.sprites.addSprite(this.sprites.cameraX + 74, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 29, 0, 0);
                                    }
                                }
                                else if (this.app.levelIndex == 0)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 69, 0, 0);
                                }
                                else if (this.app.levelIndex == 6)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 36, 0, 0);
                                }
                                else
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 23, 0, 0);
                                }
                            }
                        }
                        else if (var16.charAt(0) == 124)
                        {
                            var16 = var16.deleteCharAt(0);

                            if (!var6)
                            {
                                if (this.app.levelIndex == 0)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, this.app.hardMode ? 27 : 25, 0, 0);
                                }
                                else if (this.app.levelIndex == 4)
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 24, 0, 0);
                                }
                                else
                                {
                                    this.sprites.addSprite(this.sprites.cameraX + 40, this.sprites.cameraY + var5 + (var15 - this.scrollOffset) * 10, 34, 0, 0);
                                }
                            }
                        }
                    }
                }

                // These states always draw left-aligned. var28 below is the left margin.
                if (this.app.gameState == 35 || this.app.gameState == 5 || this.app.gameState == 2 || this.app.gameState == 36 || this.app.gameState == 39)
                {
                    var17 = 20;
                }

                int var28 = 15;

                var28 = this.app.gameState == 35 ? 10 : var28;
                var28 = this.app.gameState == 3 ? 36 : var28;

                // With var6 false nothing is drawn. That pass only places the sprite icons above.
                if (var6)
                {
                    this.drawText(var1, var16.toString(), var28, var5 + (var15 - this.scrollOffset) * 10, var17, var18);
                }
            }
        }

        // The scroll arrows sit at the bottom of the area, with 8 * mapHeight taken as the screen
        // height in pixels.
        if (var12 > var4)
        {
            var1.setColor(16777215);

            if (this.scrollOffset < var12 - var4)
            {
                // Rows widen as they go up, so this draws a downward triangle. It appears only
                // while more lines are below.
                for (var17 = 0; var17 <= 6; ++var17)
                {
                    var18 = this.getWidth() / 2 - var17 / 2;
                    int var22 = 8 * this.app.mapHeight - 2 - var17;
                    int var23 = this.getWidth() / 2 + var17 / 2;
                    int var24 = 8 * this.app.mapHeight - 2 - var17;
                    var1.drawLine(var18, var22, var23, var24);
                }
            }

            if (this.scrollOffset > 0)
            {
                // Rows widen as they go down, so this draws an upward triangle. It appears only
                // when scrolled.
                for (var17 = 6; var17 > 0; --var17)
                {
                    var18 = this.getWidth() / 2 - var17 / 2;
                    int var25 = 8 * this.app.mapHeight - 20 + var17;
                    int var26 = this.getWidth() / 2 + var17 / 2;
                    int var27 = 8 * this.app.mapHeight - 20 + var17;
                    var1.drawLine(var18, var25, var26, var27);
                }
            }
        }
    }

    // Glyphs come from a 13-column sheet of 4x8 cells; highlighted text uses the cells 65 further on.
    public void drawText(Graphics var1, String var2, int var3, int var4, int var5, int var6)
    {
        // All text is inset 2 px from the requested x.
        var3 += 2;

        // With anchor 17 the passed x is ignored and the text is centred at 4 px per character.
        // Normally it centres across 8 * mapWidth2. In state -9 it centres across a fixed 128 px,
        // before mapWidth2 is needed.
        if (var5 == 17 && this.app.gameState != -9)
        {
            var3 = 8 * this.app.mapWidth2 / 2 - var2.length() * 4 / 2;
        }
        else if (var5 == 17 && this.app.gameState == -9)
        {
            var3 = (128 - var2.length() * 4) / 2;
        }

        for (int var7 = 0; var7 < var2.length(); ++var7)
        {
            // Only upper-case glyphs exist in the sheet.
            char var8 = Character.toUpperCase(var2.charAt(var7));

            if (var8 != 32)
            {
                // The clip exposes one 4x8 cell. The whole sheet is then shifted so that cell sits
                // under it.
                var1.setClip(var3 + var7 * 4, var4, 4, 8);

                if (var6 == 255)
                {
                    // Highlighted glyphs sit 65 codes (five rows of 13) further into the sheet.
                    var8 = (char) (var8 + 65);
                }

                // Cell index is code - 32, column index % 13, row index / 13. For 'A': 33 gives
                // column 7, row 2, so the sheet is drawn 28 px left and 16 px up.
                var1.drawImage(fontImage, var3 + var7 * 4 - (var8 - 32) % 13 * 4, var4 - (var8 - 32) / 13 * 8, 20);
            }
        }

        // Callers rely on the clip being the whole canvas again after each call.
        var1.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    public MenuCanvas(SerenityApp var1, TileMapRenderer var2)
    {
        this.app = var1;
        sprites = var2;
        // Indices 0..12 take game-action codes. Index 13 holds the FullCanvas right soft key (-7).
        this.keyStates = new boolean[14];
    }

    public void paint(Graphics var1)
    {
        int var3;
        String var4;
        String var5;
        int var6;
        int var7;
        int var13;

        if (this.loaded)
        {
            if (this.app.gameState < 30)
            {
                var1.setColor(0);
                var1.fillRect(0, 0, 128, 128);
                int var2;

                if (this.app.gameState == 0)
                {
                    for (var2 = 0; var2 <= 5; ++var2)
                    {
                        var4 = this.getText(var2 - 0);
                        var6 = 8 * this.app.mapWidth2 / 2;
                        var7 = 8 * this.app.mapHeight / 2 - 25 - 10 + (var2 - 0) * 10 + 10;
                        // In menus cameraX holds the selected row, and the selected row is drawn
                        // in 255.
                        var3 = this.app.cameraX == var2 - 0 ? 255 : 16777215;
                        this.drawText(var1, var4, var6, var7, 17, var3);
                    }
                }

                if (this.app.gameState == 2)
                {
                    // This counter drives the icon animation inside drawWrappedText for state 2.
                    this.app.cameraX += 3;

                    if (this.app.cameraX > 199)
                    {
                        this.app.cameraX = 0;
                    }

                    var4 = this.getText(11);
                    var6 = 8 * this.app.mapWidth2 + 4;
                    // Visible line count. With a mapHeight of 16: (128 - 30) / 13 = 7, and
                    // drawWrappedText then shows 6 lines.
                    var7 = (8 * this.app.mapHeight - 30) / 13;
                    this.drawWrappedText(var1, var4, var6, var7, 25, true);
                }

                if (this.app.gameState == 5)
                {
                    var4 = this.getText(12);
                    var6 = 8 * this.app.mapWidth2;
                    var7 = (8 * this.app.mapHeight - 30) / 13;
                    this.drawWrappedText(var1, var4, var6, var7, 25, true);
                }

                if (this.app.gameState == 6 || this.app.gameState == 7)
                {
                    for (var2 = 6; var2 <= 8; ++var2)
                    {
                        var4 = this.getText(var2);
                        var6 = 8 * this.app.mapWidth2 / 2;
                        var7 = 8 * this.app.mapHeight / 2 - 10 + (var2 - 6) * 10;
                        var3 = this.app.cameraX == var2 - 6 ? 255 : 16777215;
                        this.drawText(var1, var4, var6, var7, 17, var3);
                    }
                }

                if (this.app.gameState == 8 || this.app.gameState == 9)
                {
                    var4 = this.app.gameState == 8 ? this.getText(113) : this.getText(114);
                    this.drawText(var1, var4, 8 * this.app.mapWidth2 / 2, 30, 17, 255);

                    for (var2 = 7; var2 <= 8; ++var2)
                    {
                        var4 = this.getText(var2);
                        var6 = 8 * this.app.mapWidth2 / 2;
                        var7 = 8 * this.app.mapHeight / 2 - 5 + (var2 - 7) * 10;
                        var3 = this.app.cameraX == var2 - 7 ? 255 : 16777215;
                        this.drawText(var1, var4, var6, var7, 17, var3);
                    }
                }

                if (this.app.gameState == 4)
                {
                    for (var2 = 15; var2 <= 18; ++var2)
                    {
                        var5 = this.getText(var2);

                        if (var2 == 16)
                        {
                            var5 = var5 + ":";
                            var5 = var5 + (this.app.difficulty == 0 ? this.getText(106) : (this.app.difficulty == 1 ? this.getText(13) : this.getText(14)));
                        }

                        if (var2 == 15)
                        {
                            var5 = var5 + ":";
                            var5 = var5 + this.getText(106 + this.app.currentLevel);
                        }

                        var6 = 8 * this.app.mapWidth2 / 2;
                        var7 = 8 * this.app.mapHeight / 2 - 15 + (var2 - 15) * 10;
                        var3 = this.app.cameraX == var2 - 15 ? 255 : 16777215;
                        this.drawText(var1, var5, var6, var7, 17, var3);
                    }
                }

                if (this.app.gameState == 11)
                {
                    // Rows past bestLevel show "Locked", except row 6, which is always offered.
                    var5 = this.app.cameraX > this.app.bestLevel && this.app.cameraX != 6 ? "Locked" : this.getText(27);
                    this.drawText(var1, var5, 8 * this.app.mapWidth2 / 2, 20, 17, 255);

                    for (var2 = 28; var2 <= 34; ++var2)
                    {
                        var4 = this.getText(var2);
                        var6 = 8 * this.app.mapWidth2 / 2;
                        var7 = 8 * this.app.mapHeight / 2 - 30 + (var2 - 28) * 10;
                        var3 = this.app.cameraX == var2 - 28 ? 255 : 16777215;
                        this.drawText(var1, var4, var6, var7, 17, var3);
                    }
                }

                if (this.app.gameState == 1)
                {
                    var4 = this.getText(23);
                    this.drawText(var1, var4, 8 * this.app.mapWidth2 / 2, 20, 17, 255);

                    for (var2 = 24; var2 <= 26; ++var2)
                    {
                        var4 = this.getText(var2);
                        var6 = 8 * this.app.mapWidth2 / 2;
                        var7 = 8 * this.app.mapHeight / 2 - 10 + (var2 - 24) * 10;
                        var3 = this.app.cameraX == var2 - 24 ? 255 : 16777215;
                        this.drawText(var1, var4, var6, var7, 17, var3);
                    }
                }

                if (this.app.gameState == 10)
                {
                    var4 = this.getText(19);
                    this.drawText(var1, var4, 8 * this.app.mapWidth2 / 2, 20, 17, 255);

                    for (var2 = 20; var2 <= 22; ++var2)
                    {
                        var4 = this.getText(var2);
                        var6 = 8 * this.app.mapWidth2 / 2;
                        var7 = 8 * this.app.mapHeight / 2 - 10 + (var2 - 20) * 10;
                        var3 = this.app.cameraX == var2 - 20 ? 255 : 16777215;
                        this.drawText(var1, var4, var6, var7, 17, var3);
                    }
                }

                if (this.app.gameState == 3)
                {
                    // Counts 0..9 and repeats. The cursor blanks while blinkTick / 2 is even, i.e.
                    // on ticks 0, 1, 4, 5, 8 and 9.
                    blinkTick = blinkTick > 8 ? 0 : blinkTick + 1;
                    this.scrollOffset = 0;
                    StringBuffer var11 = new StringBuffer(0);

                    // currentSlot -1 means no name is being entered, and the title line itself is
                    // highlighted.
                    if (this.app.currentSlot == -1)
                    {
                        var11.append("~" + this.getText(2) + "^");
                    }
                    else
                    {
                        var11.append(this.getText(9) + "^~" + this.getText(10) + "^");
                    }

                    for (var13 = 0; var13 < 5; ++var13)
                    {
                        if (this.app.currentSlot == var13)
                        {
                            // "^~" starts a new line that drawWrappedText highlights, which marks
                            // the slot being edited.
                            var11.append("^~");
                        }
                        else
                        {
                            var11.append("^");
                        }

                        // cameraX is the cursor inside this trimmed name and must stay below its
                        // length, or setCharAt throws.
                        String var8 = this.app.highScoreNames[var13].trim();

                        if (this.app.currentSlot == var13 && blinkTick / 2 % 2 == 0)
                        {
                            StringBuffer var14 = new StringBuffer(var8);
                            var14.setCharAt(this.app.cameraX, ' ');
                            var8 = var14.toString();
                        }

                        var11.append(var13 + 1);
                        var11.append('.');
                        var11.append(var8 + "-");
                        StringBuffer var15 = new StringBuffer(this.app.highScoreValues[var13] + "");

                        // Scores are right-aligned in six characters, so 4200 becomes "  4200".
                        while (var15.length() < 6)
                        {
                            var15.insert(0, ' ');
                        }

                        var11.append(var15);
                    }

                    var4 = var11.toString();
                    this.drawWrappedText(var1, var4, 8 * this.app.mapWidth2, 8 * this.app.mapHeight / 10, 15, true);
                }

                // The soft key label is text 40 on menus and in state -2, and text 38 elsewhere.
                var4 = this.app.gameState == 8 || this.app.gameState == 9 || this.app.gameState == 0 || this.app.gameState == 11 || this.app.gameState == 6 || this.app.gameState == 1 || this.app.gameState == 4 || this.app.gameState == 7 || this.app.gameState == 1 || this.app.gameState == 10 ? this.getText(40) : (this.app.gameState == -2 ? this.getText(40) : this.getText(38));

                // Name entry uses its own label.
                if (this.app.gameState == 3 && this.app.currentSlot != -1)
                {
                    var4 = this.getText(115);
                }

                this.drawText(var1, var4, 2, 8 * this.app.mapHeight - 10, 20, 255);
                return;
            }
            else if (this.app.gameState != 39 && this.app.gameState != 36 && this.app.gameState != 32)
            {
                // States 39, 36 and 32 skip the world render here. State 36 renders it itself
                // between its two text passes.
                this.sprites.render(DirectUtils.getDirectGraphics(var1), var1, 0, 0);
            }

            // State 33 shows only the world, with no HUD.
            if (this.app.gameState == 33)
            {
                return;
            }

            if (this.app.gameState == 30 || this.app.gameState == 31 || this.app.gameState == 34 || this.app.gameState == 37 || this.app.gameState == 41)
            {
                var1.setColor(16777215);
                var1.fillRect(8, 18, 3, 25);
                var1.setColor(16711680);

                // Values above 100 are shown in 255, and the bar then shows only the excess. 100
                // fills all 25 px in red. 150 gives 150 % 101 = 49, which is 12 px in 255.
                if (this.app.actors[0][4] > 100)
                {
                    var1.setColor(255);
                }

                var1.fillRect(8, 18, 3, this.app.actors[0][4] % 101 * 25 / 100);

                if (this.app.hardMode && !this.app.dying)
                {
                    var1.setColor(16777215);
                    var1.fillRect(30, 7, 30, 5);
                    var1.setColor(255);
                    // damageTaken is scaled to 30 px, so 50 fills 15 px.
                    var1.fillRect(30, 7, this.app.damageTaken * 30 / 100, 5);
                }

                if (!this.app.dying)
                {
                    var5 = "" + this.app.score2;
                    StringBuffer var20 = new StringBuffer(var5);

                    // The score is zero-padded to five digits, so 730 becomes "00730".
                    while (var20.length() < 5)
                    {
                        var20.insert(0, '0');
                    }

                    if (!this.app.hardMode)
                    {
                        this.drawText(var1, var20.toString(), 28, 3, 20, 255);
                    }

                    var5 = "" + this.app.actors[0][5];
                    this.drawText(var1, var5, 9, 2, 20, 255);
                    // Tens and units are drawn as separate strings 5 px apart.
                    var5 = "" + this.app.coinCount / 10;
                    this.drawText(var1, var5, 8 * this.app.mapWidth2 - 50 + 28, 2, 20, 255);
                    var5 = "" + this.app.coinCount % 10;
                    this.drawText(var1, var5, 8 * this.app.mapWidth2 - 50 + 28 + 5, 2, 20, 255);

                    if (!this.app.hardMode)
                    {
                        for (var3 = 0; var3 < 2; ++var3)
                        {
                            var1.setColor(0);

                            // Two pips. The first itemCount of them are red and the rest black.
                            if (var3 < this.app.itemCount)
                            {
                                var1.setColor(16711680);
                            }

                            var1.fillRect(8 * this.app.mapWidth2 - 59 + var3 * 4, 17, 3, 4);
                        }
                    }
                    else
                    {
                        var5 = "" + this.app.bonusA;
                        StringBuffer var21 = new StringBuffer(var5);

                        while (var21.length() < 3)
                        {
                            var21.insert(0, '0');
                        }

                        var5 = var21.toString();
                        this.drawText(var1, var5, 8 * this.app.mapWidth2 - 55, 4, 20, 255);
                    }
                }
            }

            if (this.app.dying && (this.app.gameState == 30 || this.app.gameState == 31 || this.app.gameState == 34))
            {
                // deadline is an absolute millisecond time here, and the timer shows the whole
                // seconds left.
                long var16 = -System.currentTimeMillis();
                long var17 = (var16 + this.app.deadline) / 1000L;

                if (this.app.gameState == 31)
                {
                    // State 31 measures against elapsedTicks, so the timer stays put while that
                    // value does.
                    var17 = (-this.app.elapsedTicks + this.app.deadline) / 1000L;
                }

                StringBuffer var19 = new StringBuffer(0);

                var19.append(var17 / 60L);
                var19.append(":");

                // The format is minutes:seconds with two-digit seconds. 75 s gives "1:15".
                if (var17 % 60L < 10L)
                {
                    var19.append("0");
                }

                var19.append(var17 % 60L);
                this.drawText(var1, var19.toString(), 30, 3, 20, 255);
                this.drawText(var1, "" + this.app.lives, 9, 2, 20, 255);
            }

            if (this.app.gameState == 36)
            {
                // Levels 0..11 use texts 86..97. Higher levels share one text per pair: levelIndex
                // 14 gives 98 + 1 = 99.
                var13 = 86 + this.app.levelIndex;

                if (this.app.levelIndex > 11)
                {
                    var13 = 98 + (this.app.levelIndex - 12) / 2;
                }

                if (this.app.hardMode && var13 == 86)
                {
                    var13 = 85;
                }

                var5 = this.getText(var13);
                // First pass only queues the icon sprites. The second pass, after the render,
                // draws the text over them.
                this.drawWrappedText(var1, var5, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 10) / 10 - 3, 25, false);
                this.sprites.render(DirectUtils.getDirectGraphics(var1), var1, 0, 0);
                this.drawWrappedText(var1, var5, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 10) / 10 - 3, 25, true);
                var5 = null;
                System.gc();

                // The prompt blinks every 6 counts of cameraX.
                if (this.app.gameState == 36 && this.app.cameraX / 6 % 2 == 0)
                {
                    var5 = this.getText(104);
                    this.drawText(var1, var5, 2, 8 * this.app.mapHeight - 10, 20, 255);
                }
            }
            else if (this.app.gameState == 41)
            {
                var13 = 40;
                var1.setColor(0);
                // The black box is centred on x 64 and grows with cameraX. At cameraX 20 it is 80
                // x 60 at (24, 84).
                var1.fillRect(64 - this.app.cameraX * 2, 64 - this.app.cameraX + var13, this.app.cameraX * 4, this.app.cameraX + var13);

                // Text appears only once the box has grown past cameraX 40.
                if (this.app.cameraX > 40)
                {
                    var5 = this.getText(108 + this.pendingText);
                    this.drawWrappedText(var1, var5, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 10) / 5 - 3, 4 * this.app.mapHeight - 30 + var13, true);
                    var5 = this.getText(39);
                    this.drawText(var1, var5, 2, 8 * this.app.mapHeight - 10, 20, 255);
                }

                var1.setColor(16777215);

                if (System.currentTimeMillis() / 100L % 2L == 0L)
                {
                    // The highlight box blinks every 100 ms. The object's world position is made
                    // screen-relative by subtracting the camera.
                    var1.drawRoundRect(this.app.objects[this.app.bonus][1] - this.sprites.cameraX - 15, this.app.objects[this.app.bonus][2] - this.sprites.cameraY - 15, 30, 30, 5, 5);
                }
            }
            else if (this.app.gameState == 34 && this.app.dying && this.app.deadline < System.currentTimeMillis())
            {
                var5 = this.getText(116);
                this.drawText(var1, var5, 8 * this.app.mapWidth2 / 2, 8 * this.app.mapHeight / 2, 17, 255);
            }
            else if (this.app.gameState == 31)
            {
                StringBuffer var18 = new StringBuffer(0);

                for (var13 = 35; var13 <= 38; ++var13)
                {
                    var18.setLength(0);
                    var18.append(this.getText(var13));

                    if (var13 == 36)
                    {
                        var18.append(":");
                        var18.append(this.app.difficulty == 0 ? this.getText(106) : (this.app.difficulty == 1 ? this.getText(13) : this.getText(14)));
                    }

                    if (var13 == 37)
                    {
                        var18.append(":");
                        var18.append(this.getText(106 + this.app.currentLevel));
                    }

                    var5 = var18.toString();
                    var6 = 8 * this.app.mapWidth2 / 2;
                    var7 = 8 * this.app.mapHeight / 2 - 15 + (var13 - 35) * 10;
                    var3 = this.app.cameraX == var13 - 35 ? 255 : 16777215;
                    this.drawText(var1, var5, var6, var7, 17, var3);
                }
            }
            else if (this.app.gameState == 37)
            {
                for (var13 = 6; var13 <= 8; ++var13)
                {
                    var5 = this.getText(var13 - 6 == 0 ? 105 : var13);
                    var6 = 8 * this.app.mapWidth2 / 2;
                    var7 = 8 * this.app.mapHeight / 2 - 10 + (var13 - 6) * 10;
                    // The highlight is shifted by one row. cameraX 0 marks the second row, and the
                    // first row (text 105) is highlighted only at cameraX -1.
                    var3 = this.app.cameraX == var13 - 1 - 6 ? 255 : 16777215;
                    this.drawText(var1, var5, var6, var7, 17, var3);
                }
            }
            else if (this.app.gameState != 32 && this.app.gameState != 40)
            {
                int var12;

                if (this.app.gameState == 35)
                {
                    // Zeroed every frame in this state, so the blinkTick % 2 tests below always
                    // take the even branch. The selected choice is always drawn, in 255.
                    blinkTick = 0;
                    var13 = 5;
                    // The sprite queues are emptied before the preview icon for the current
                    // selection is added.
                    this.app.renderer.resetQueues();
                    var12 = 59;
                    var12 = this.app.cameraX == 1 ? 58 : var12;
                    var12 = this.app.cameraX == 2 ? 60 : var12;
                    var12 = this.app.cameraX == 3 ? 62 : var12;
                    var12 = this.app.cameraX == 4 ? 68 : var12;
                    var12 = this.app.cameraX == 5 ? 63 : var12;

                    // Row 6 has no preview sprite and no price.
                    if (this.app.cameraX < 6)
                    {
                        this.app.renderer.addSprite(this.app.renderer.cameraX + this.app.mapWidth2 * 8 - 25, this.app.renderer.cameraY + this.app.mapHeight * 4 - 25, var12, 0, 0);
                    }

                    this.sprites.render(DirectUtils.getDirectGraphics(var1), var1, 0, 0);
                    var4 = this.getText(53);
                    this.drawText(var1, var4, 8 * this.app.mapWidth2 / 2, var13 - 6, 17, 255);

                    if (this.app.cameraX < 6)
                    {
                        StringBuffer var22 = new StringBuffer(this.getText(69) + ":");
                        // The price is 1500 + 1000 per row, so row 2 costs 3500. It blinks every
                        // 150 ms and is replaced by the same number of spaces, so the layout does
                        // not shift.
                        String var24 = System.currentTimeMillis() / 150L % 2L != 0L ? "      ".substring(0, ("" + (1500 + this.app.cameraX * 1000)).length()) : "" + (1500 + this.app.cameraX * 1000);
                        var22.append(var24);
                        var24 = var22.toString();
                        this.drawText(var1, var24, 78, var13 + 10, 20, 255);
                    }

                    // The coin line is hidden while a timed message is showing.
                    if (this.messageTimer >= 50)
                    {
                        var4 = this.getText(54) + " : " + this.app.coins;
                        this.drawText(var1, var4, 8 * this.app.mapWidth2 / 2, 8 * this.app.mapHeight - 17, 17, 255);
                    }

                    int var23 = var13 + 12;

                    // The three-row list wraps around. Rows 0..6 use texts 55..61, so row 0's
                    // predecessor is 61 and row 6's successor is 55.
                    if (this.app.cameraX == 0)
                    {
                        this.drawText(var1, this.getText(61), 10, var23, 20, 16777215);
                    }
                    else
                    {
                        this.drawText(var1, this.getText(55 + this.app.cameraX - 1), 10, var23, 20, 16777215);
                    }

                    this.drawText(var1, this.getText(55 + this.app.cameraX), 10, var23 += 10, 20, 255);

                    if (this.app.cameraX == 6)
                    {
                        this.drawText(var1, this.getText(55), 10, var23 += 10, 20, 16777215);
                    }
                    else
                    {
                        this.drawText(var1, this.getText(55 + this.app.cameraX + 1), 10, var23 += 10, 20, 16777215);
                    }

                    var4 = this.getText(62 + this.app.cameraX);
                    this.drawWrappedText(var1, var4, 8 * this.app.mapWidth2 + 20, (8 * this.app.mapHeight - 30) / 10, var13 + 45, true);

                    if (this.app.bonusPhase > 0)
                    {
                        var1.setColor(24219);
                        var1.fillRect(0, 54, 176, 40);
                        this.drawText(var1, this.getText(119), 88, 54, 17, 16777215);

                        // bonusPhase 1 selects text 7 and bonusPhase 2 selects text 8. The
                        // selected one is drawn in 255.
                        if (this.app.bonusPhase != 1 || blinkTick % 2 != 0)
                        {
                            if (this.app.bonusPhase != 1)
                            {
                                var4 = this.getText(7);
                                var6 = 45;
                                var7 = 74;
                                var3 = this.app.bonusPhase == 1 ? 255 : 16777215;
                                this.drawText(var1, var4, var6, var7, 20, var3);
                            }
                        }
                        else
                        {
                            var4 = this.getText(7);
                            this.drawText(var1, var4, 45, 74, 20, this.app.bonusPhase == 1 ? 255 : 16777215);
                        }

                        if (this.app.bonusPhase != 2 || blinkTick % 2 == 0)
                        {
                            var4 = this.getText(8);
                            this.drawText(var1, var4, 70, 74, 20, this.app.bonusPhase == 2 ? 255 : 16777215);
                        }
                    }
                }
            }
            else
            {
                var1.setColor(0);
                var1.fillRect(0, 0, this.getWidth(), this.getHeight());
                var4 = this.app.gameState == 32 ? this.getText(117) : this.getText(118);
                this.drawText(var1, var4, 8 * this.app.mapWidth2 / 2, 5, 17, 255);
                var5 = this.getText(39);
                this.drawText(var1, var5, 2, 8 * this.app.mapHeight - 10, 20, 255);
                StringBuffer var9 = new StringBuffer(0);
                // Rows 42..45 are offset by -15 and rows 46..48 by -5. The 10 px gap after row 45
                // is where the hard-mode line below is drawn (30 px past the first row with offset
                // -5).
                int var12 = -15;

                for (var13 = 42; var13 <= 48; ++var13)
                {
                    // At row 47 and later both adjustments apply and cancel, so the offset stays
                    // at -5.
                    if (var13 > 45)
                    {
                        var12 += 10;
                    }

                    if (var13 > 46)
                    {
                        var12 -= 10;
                    }

                    var9.setLength(0);

                    // Hard mode relabels row 42 with text 41 and rows 45..47 with texts 49..51.
                    if (this.app.hardMode && var13 == 42)
                    {
                        var9.append(this.getText(41));
                    }
                    else if (this.app.hardMode && var13 >= 45 && var13 <= 47)
                    {
                        var9.append(this.getText(49 + (var13 - 45)));
                    }
                    else
                    {
                        var9.append(this.getText(var13));
                    }

                    var5 = var9.toString();
                    this.drawText(var1, var5, 0, var12 + (8 * this.app.mapHeight / 2 - 30) + (var13 - 42) * 10, 20, 16777215);
                    var9.setLength(0);

                    switch (var13 - 42)
                    {
                        case 0:
                            var9.append(this.app.score2);
                            break;

                        case 1:
                            var9.append(this.app.deadline + " x 10 =" + this.app.deadline * 10L);
                            break;

                        case 2:
                            var9.append((this.app.actors[0][5] + this.app.inventory[4]) * 1000);
                            break;

                        case 3:
                            var9.append(this.app.coinCount + " x 100 =" + this.app.coinCount * 100);
                            break;

                        case 4:
                            if (this.app.hardMode)
                            {
                                var9.append(this.app.bonusA + " x 100 =" + this.app.bonusA * 100);
                            }
                            else
                            {
                                var9.append(this.app.coinCount + " x 500 =" + this.app.coinCount * 500);
                            }

                            break;

                        case 5:
                            if (this.app.hardMode)
                            {
                                var9.append(this.app.actionCount + " x -50 =" + this.app.actionCount * -50);
                            }
                            else
                            {
                                var9.append(this.app.coins);
                            }

                            break;

                        case 6:
                            var9.append(this.app.score);
                    }

                    var5 = var9.toString();
                    this.drawText(var1, var5, 63, var12 + (8 * this.app.mapHeight / 2 - 30) + (var13 - 42) * 10, 20, 255);
                }

                if (this.app.hardMode)
                {
                    var5 = this.getText(52);
                    this.drawText(var1, var5, 0, var12 + (8 * this.app.mapHeight / 2 - 30) + 30, 20, 16777215);
                    var5 = this.app.bonusC + " x -150 =" + this.app.bonusC * -150;
                    this.drawText(var1, var5, 63, var12 + (8 * this.app.mapHeight / 2 - 30) + 30, 20, 255);
                }
            }

            if (this.app.gameState == 30 || this.app.gameState == 35)
            {
                // messageTimer counts up to 50 frames while a message shows. Reaching 50 clears
                // pendingText (-1 means none) and brings the coin line back in state 35.
                if (this.messageTimer < 50)
                {
                    ++this.messageTimer;

                    if (this.pendingText != -1)
                    {
                        if (this.app.gameState == 35)
                        {
                            var1.setColor(24219);
                            var1.fillRect(0, 54, 176, 40);
                            var4 = this.getText(this.pendingText);
                            this.drawWrappedText(var1, var4, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 30) / 10, 54, true);
                        }
                        else if (System.currentTimeMillis() / 200L % 2L == 0L)
                        {
                            var4 = this.getText(this.pendingText);
                            this.drawWrappedText(var1, var4, 8 * this.app.mapWidth2, (8 * this.app.mapHeight - 30) / 10, 8 * this.app.mapHeight / 2, true);
                        }
                    }
                }
                else
                {
                    this.pendingText = -1;
                }
            }
        }
        else
        {
            var1.setColor(0);
            var1.fillRect(0, 0, this.getWidth(), this.getHeight());

            if (this.app.gameState == -6)
            {
                // The loading bar runs until blinkTick passes 160, then moves on to state -4.
                if (blinkTick++ > 160)
                {
                    this.app.gameState = -4;
                }

                for (int var2 = 0; var2 < 80; var2 += 5)
                {
                    var1.setColor(16777215);

                    // Sixteen chevrons, 5 px apart. Those below blinkTick / 2 are red, so at 80
                    // the first eight are red.
                    if (var2 < blinkTick / 2)
                    {
                        var1.setColor(16711680);
                    }

                    var1.drawLine(26 + var2, this.getHeight() - 32, 26 + var2 + 4, this.getHeight() - 30);
                    var1.drawLine(26 + var2, this.getHeight() - 28, 26 + var2 + 4, this.getHeight() - 30);
                }

                // Each splash state shows a different band of the one logo image, chosen by clip
                // and offset.
                var1.setClip(0, 30, 128, 58);
                var1.drawImage(logoImage, this.getWidth() / 2 + 3, -22, 1 | 16);
            }
            else if (this.app.gameState == -4)
            {
                var1.setClip(0, 30, 128, 56);
                var1.drawImage(logoImage, this.getWidth() / 2, -79, 1 | 16);
            }
            else if (this.app.gameState == -9)
            {
                var1.setColor(0);
                var1.fillRect(0, 0, this.getWidth(), this.getHeight());
                var1.setColor(16777215);
                // With anchor 17 drawText ignores the x passed here and centres across 128 px in
                // this state.
                this.drawText(var1, "Serenity is a trademark", this.getWidth(), this.getHeight() / 2 - 60, 17, 255);
                this.drawText(var1, "and copyright of", this.getWidth(), this.getHeight() / 2 - 48, 17, 255);
                this.drawText(var1, "northwind films.", this.getWidth(), this.getHeight() / 2 - 36, 17, 255);
                this.drawText(var1, "Licensed by Northwind", this.getWidth(), this.getHeight() / 2 - 24, 17, 255);
                this.drawText(var1, "Films Rights Group.", this.getWidth(), this.getHeight() / 2 - 12, 17, 255);
                this.drawText(var1, "All rights reserved.", this.getWidth(), this.getHeight() / 2, 17, 255);
                this.drawText(var1, "A note to parents:", this.getWidth(), this.getHeight() / 2 + 12, 17, 255);
                this.drawText(var1, "Serenity is rated PG-13.", this.getWidth(), this.getHeight() / 2 + 24, 17, 255);
                this.drawText(var1, "Consult www.filmratings.com", this.getWidth(), this.getHeight() / 2 + 36, 17, 255);
                this.drawText(var1, "for further information.", this.getWidth(), this.getHeight() / 2 + 48, 17, 255);
            }
            else if (this.app.gameState == -3)
            {
                var1.setClip(0, 30, 128, 52);
                var1.drawImage(logoImage, this.getWidth() / 2, 30, 1 | 16);
            }

            // The clip is restored to the full 128 x 128 area.
            var1.setClip(0, 0, 128, 128);
        }
    }

    public void hideNotify()
    {
        // Hiding the canvas in states 30 or 41 is handled as a right soft key press. No release
        // follows, so keyStates[13] stays set until a real release or other code clears it.
        if (this.app.gameState == 30 || this.app.gameState == 41)
        {
            this.keyPressed(-7);
        }
    }

    private void setKeyState(int var1, boolean var2)
    {
        // Outside state 30, digit presses are dropped, while releases still pass so no key stays
        // set.
        if (this.app.gameState != 30)
        {
            if (var1 >= 48 && var1 <= 57 && var2)
            {
                return;
            }

            // Outside state 30 the left soft key (-6) is handled as the '5' key.
            if (var1 == -6)
            {
                var1 = 53;
            }
        }

        if (var1 == -7)
        {
            this.keyStates[13] = var2;
        }

        // Game-action codes from MIDP are all below 13. A key with no action gives 0 and sets
        // keyStates[0].
        if (this.getGameAction(var1) < 13)
        {
            this.keyStates[this.getGameAction(var1)] = var2;
        }
    }

    public void clearKeys()
    {
        // Only indices 0..12 are cleared. The soft key flag at 13 keeps its value.
        for (int var1 = 0; var1 < 13; this.keyStates[var1++] = false){}
    }

    public void keyPressed(int var1)
    {
        // The FullCanvas send key (-10) is ignored.
        if (var1 != -10)
        {
            // Splash states below -2, except -7, take no input.
            if (this.app.gameState < -2 && this.app.gameState != -7)
            {
                return;
            }

            // Digit shortcuts work only during live play in state 30, when not dying and not
            // running. The key is still recorded below.
            if (this.app.gameState == 30 && !this.app.dying && !this.app.isRunning)
            {
                if (var1 == '1' && this.app.itemCount > 0)
                {
                    this.app.queueEffect(2, 0, this.app.actors[0][0] + this.app.actors[0][2], this.app.actors[0][1] + this.app.actors[0][3], 0, -6, 39, 39, -1);
                    --this.app.itemCount;
                }

                if (var1 == '9' && this.app.hardMode && this.app.coinCount > 0)
                {
                    --this.app.coinCount;
                    // Each coin spent removes 10 damage, clamped at 0, and is counted in bonusC
                    // for the -150 line on the score screen.
                    this.app.damageTaken -= 10;

                    if (this.app.damageTaken < 0)
                    {
                        this.app.damageTaken = 0;
                    }

                    this.app.queueEvent(5, this.app.actors[0][0] + this.app.actors[0][2], this.app.actors[0][1] + this.app.actors[0][3], 0);
                    ++this.app.bonusC;
                }

                if (var1 == '7' && this.app.busy)
                {
                    this.app.busy = false;
                    this.app.alertTimer = 1;
                }

                if (var1 == 53 && this.app.difficulty == 2)
                {
                    // In difficulty 2 the '5' key flips stage between 0 and 1.
                    this.app.stage = 1 - this.app.stage;
                }
            }

            this.setKeyState(var1, true);
        }
    }

    public void keyReleased(int var1)
    {
        this.setKeyState(var1, false);
    }

}
