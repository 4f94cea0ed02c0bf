/*
 * Decodes each pixel to a 24-bit colour at its flipped and rotated place, then fills runs of equal
 * colour one pixel high. In the Nokia API, DirectGraphics is an interface; here it is a class that
 * only DirectUtils builds.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI API: draws 16-bit pixel arrays through MIDP's Graphics.
 * Flips are applied first, then the counter-clockwise rotation. Pixels whose alpha is 0 are left
 * undrawn; the others are drawn opaque.
 */
public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format) {
        int color = graphics.getColor();
        int rotation = (manipulation & 0x1ff) % 360;
        boolean quarter = rotation == 90 || rotation == 270;
        int drawWidth = quarter ? height : width;
        int drawHeight = quarter ? width : height;
        int[] rgb = new int[drawWidth * drawHeight];
        boolean[] shown = new boolean[rgb.length];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[offset + row * scanlength + column] & 0xffff;
                int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? pixel >> 12 : 15;
                if (alpha == 0)
                    continue;
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - column : column;
                int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                int dx = sx;
                int dy = sy;
                if (rotation == 90) {
                    dx = sy;
                    dy = width - 1 - sx;
                } else if (rotation == 180) {
                    dx = width - 1 - sx;
                    dy = height - 1 - sy;
                } else if (rotation == 270) {
                    dx = height - 1 - sy;
                    dy = sx;
                }
                int red = (pixel >> 8 & 0xf) * 17;
                int green = (pixel >> 4 & 0xf) * 17;
                int blue = (pixel & 0xf) * 17;
                rgb[dy * drawWidth + dx] = red << 16 | green << 8 | blue;
                shown[dy * drawWidth + dx] = true;
            }
        }
        // Each run of one colour in a row is filled on its own, so hidden pixels stay untouched
        // and the clip is kept.
        for (int row = 0; row < drawHeight; row++) {
            int column = 0;
            while (column < drawWidth) {
                int start = row * drawWidth + column;
                int length = 1;
                while (column + length < drawWidth && shown[start + length] == shown[start] && rgb[start + length] == rgb[start])
                    length++;
                if (shown[start]) {
                    graphics.setColor(rgb[start]);
                    graphics.fillRect(x + column, y + row, length, 1);
                }
                column += length;
            }
        }
        graphics.setColor(color);
    }
}
