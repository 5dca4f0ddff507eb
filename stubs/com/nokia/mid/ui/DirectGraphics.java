// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only drawPixels in
// format 444 (12-bit 0x0RGB) is called: it converts the pixels and draws them through
// Graphics.drawRGB, clipped to the Graphics clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_444_RGB) {
            throw new IllegalArgumentException("format " + format);
        }
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int h = bottom - top;
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            int source = offset + (top - y + row) * scanlength + (left - x);
            for (int column = 0; column < w; column++) {
                int pixel = pixels[source + column];
                int r = (pixel >> 8) & 15;
                int g = (pixel >> 4) & 15;
                int b = pixel & 15;
                rgb[row * w + column] = 0xFF000000 | (r * 17) << 16 | (g * 17) << 8 | b * 17;
            }
        }
        graphics.drawRGB(rgb, 0, w, left, top, w, h, false);
    }
}
