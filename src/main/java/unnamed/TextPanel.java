/*
 * Wraps a string to the box width with a BitmapFont and draws the part of it that scroll reveals,
 * moving 4 px per update. setBounds and then layout must run before paint or update, because both
 * use the lines that layout builds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text in a box that scrolls with the up and down keys.
 */
public final class TextPanel {
    private static final int step = 4;
    public int scroll;
    public boolean atTop = true;
    public boolean atBottom;
    public int footerY;
    private String text;
    private BitmapFont font;
    private String[] lines;
    private int x, y, width, height;

    public TextPanel(String text, BitmapFont font) {
        this.text = text;
        this.font = font;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void layout() {
        // After a change of width or text, layout has to run again. atBottom starts out true when
        // all the text fits.
        lines = font.splitLines(text, width);
        atBottom = maxScroll() == 0;
    }

    private final int lineStep() {
        return font.height + 4;
    }

    private final int maxScroll() {
        // Example: a font height of 10 gives a 14 px line step, so 20 lines take 280 px and a 200
        // px box scrolls from 0 to 80.
        return Math.max(0, lines.length * lineStep() - height);
    }

    /** Draws the visible lines; anchor 3 centres each line in the box. */
    public final void paint(Graphics g, int anchor) {
        g.setClip(x, y, width, height);
        font.setClipArea(true, x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * lineStep() - scroll;
            // Skips lines that lie wholly above or wholly below the box.
            if (ly + lineStep() < y || ly > y + height) {
                continue;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                font.drawString(g, lines[i], x + width / 2, ly, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawString(g, lines[i], x, ly, Graphics.TOP | Graphics.LEFT);
            }
        }
        font.setClipArea(false, 0, 0, 0, 0);
        // Sets the clip back to a fixed 240 by 320 area, not to whatever clip was set before.
        g.setClip(0, 0, 240, 320);
    }

    /** Up (2) scrolls back, down (8) scrolls on, while held. */
    public final void update() {
        // Key 1 scrolls back 4 px and key 2 scrolls on, clamped to 0 and maxScroll; when both are
        // down, key 1 wins.
        if (InputHandler.isHeld(1) || InputHandler.isPressed(1)) {
            scroll = Math.max(0, scroll - step);
        } else if (InputHandler.isHeld(2) || InputHandler.isPressed(2)) {
            scroll = Math.min(maxScroll(), scroll + step);
        }
        atTop = scroll == 0;
        atBottom = scroll >= maxScroll();
    }
}
