package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI DirectGraphics: only the call the game makes.
 */
public interface DirectGraphics {
    /**
     * Only fillPolygon is declared, unlike the Nokia interface, which has many more methods and
     * constants.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
