package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: declared so the build compiles; the combat issue fills it in.
public final class AiBehavior {
    public byte mode;

    public final void attach(Unit2 unit) {
    }

    public final void update() {
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void paint(Graphics g, int camX, int camY) {
    }
}
