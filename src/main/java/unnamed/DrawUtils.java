package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers on the canvas graphics.
 */
public final class DrawUtils {
    private DrawUtils() {
    }

    public static final void resetClip() {
        // The screen size is fixed at 240 by 320.
        MainGameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    public static final void fillRect(int x, int y, int w, int h, int color) {
        Graphics g = MainGameCanvas.graphics;
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2, int color) {
        Graphics g = MainGameCanvas.graphics;
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /** Draws part of an image; transform is a Sprite transform such as 2, the mirror. */
    public static final void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /** A result screen's frame: the panel, its title at titleY and the soft key labels. */
    public static final void drawScreenFrame(String title, String okLabel, String backLabel, int titleY, int screen) {
        Graphics g = MainGameCanvas.graphics;
        // The panel runs from 6 pixels above the title down to y 314, whatever titleY is.
        MainGameCanvas.drawPanel(g, 4, titleY - 6, 232, 320 - titleY, 0x40001);
        resetClip();
        MainGameCanvas.yellowFont.drawString(g, title, 120, titleY, Graphics.TOP | Graphics.HCENTER);
        SceneManager.drawSoftKeys(g, okLabel, backLabel);
    }

    /** Rain: count streaks at random places each frame. */
    public static final void drawRain(int count) {
        Graphics g = MainGameCanvas.graphics;
        g.setColor(0xA0C0FF);
        for (int i = 0; i < count; i++) {
            // Both ends are included, so a streak may start at x 240 or y 320.
            int x = GameLogic.random(0, 240);
            int y = GameLogic.random(0, 320);
            g.drawLine(x, y, x - 3, y + 9);
        }
    }

    /** Snow: flakes fixed in the world on a grid, drifting down with time. */
    public static final void drawSnow(Graphics g, int camX, int camY, int w, int h) {
        g.setColor(0xFFFFFF);
        // Flakes fall 2 pixels a frame.
        int fall = MainGameCanvas.frameCounter * 2;
        for (int i = 0; i < 40; i++) {
            // Java's % keeps the sign of the left side, so a negative result gets w or h added to
            // wrap it onto the screen. Example: i 2 gives x 110 before the camera. w and h must be
            // above 0.
            int x = ((i * 53 + (i * i) % 37) - camX) % w;
            int y = ((i * 97 + fall) - camY) % h;
            g.fillRect(x < 0 ? x + w : x, y < 0 ? y + h : y, 2, 2);
        }
    }
}
