package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI DirectUtils. fillPolygon fills the polygon with the ARGB colour
 * blended over what is drawn: the shape is painted into an ARGB image over its bounding box and
 * that image is drawn, since drawRGB does not blend here.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    /**
     * Only getDirectGraphics is given; the Nokia DirectUtils also has createImage methods.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    minX = Math.min(minX, xs[xOff + i]);
                    maxX = Math.max(maxX, xs[xOff + i]);
                    minY = Math.min(minY, ys[yOff + i]);
                    maxY = Math.max(maxY, ys[yOff + i]);
                }
                int w = maxX - minX, h = maxY - minY;
                if (n < 3 || w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (inside(xs, xOff, ys, yOff, n, minX + x + 0.5, minY + y + 0.5)) {
                            rgb[y * w + x] = argb;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    // Even-odd rule: a point is inside when a ray to the right crosses the outline an odd number of times.
    private static boolean inside(int[] xs, int xOff, int[] ys, int yOff, int n, double px, double py) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
