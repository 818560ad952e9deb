package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI FullCanvas, which no registry serves: a Canvas in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Nokia's FullCanvas also defines soft-key and call-key constants, which are absent here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
