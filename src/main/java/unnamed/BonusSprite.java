package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animated sprite over an ImageLoader sheet. x,y is the anchor the frame offsets are taken
 * from; flipped mirrors the frame about x.
 */
public final class BonusSprite {
    public ImageLoader sheet;
    public int x;
    public int y;
    public boolean flipped;
    /**
     * Starts at -1 so the constructor's setAnimation(0) is not skipped as a repeat of the running
     * animation.
     */
    public int animation = -1;
    public int frame;
    private int savedX, savedY, savedAnimation, savedFrame;
    private boolean savedFlipped;

    public BonusSprite(ImageLoader sheet) {
        this.sheet = sheet;
        setAnimation(0);
    }

    /** Starts animation index from its first frame; the running animation is left as it is. */
    public final void setAnimation(int index) {
        if (index == animation) {
            return;
        }
        animation = index;
        frame = 0;
    }

    /** The level's gold bubble takes the gold count for its animation, which can pass the sheet's last. */
    private final int[] current() {
        // An animation index out of range gives null, so nothing is drawn and the offsets and size
        // read 0.
        return animation >= 0 && animation < sheet.frames.length ? sheet.frames[animation][frame] : null;
    }

    public final int getFrameCount() {
        // An animation index out of range counts as one frame, so frame stays at 0.
        return animation >= 0 && animation < sheet.frames.length ? sheet.frames[animation].length : 1;
    }

    /** Advances one frame, going back to the first after the last. */
    public final void nextFrame() {
        frame++;
        if (frame >= getFrameCount()) {
            frame = 0;
        }
    }

    public final boolean isAtLastFrame() {
        return frame >= getFrameCount() - 1;
    }

    /** Advances one frame unless on the last; true once the last frame is reached. */
    public final boolean isFinished() {
        if (isAtLastFrame()) {
            return true;
        }
        // Steps at most one frame per call, so a caller asks again each tick until it returns
        // true.
        frame++;
        return isAtLastFrame();
    }

    public final void restart() {
        frame = 0;
    }

    public final void moveX(int dx) {
        x += dx;
    }

    public final void moveY(int dy) {
        y += dy;
    }

    public final int getOffsetX() {
        int[] f = current();
        if (f == null) {
            return 0;
        }
        // Mirrors the frame about x. Example: offsetX 3 and width 10 give -13, so the frame covers
        // x-13 to x-3.
        return flipped ? -f[4] - f[2] : f[4];
    }

    public final int getOffsetY() {
        int[] f = current();
        return f == null ? 0 : f[5];
    }

    public final int getWidth() {
        int[] f = current();
        return f == null ? 0 : f[2];
    }

    public final int getHeight() {
        int[] f = current();
        return f == null ? 0 : f[3];
    }

    public final void draw(Graphics g, int camX, int camY) {
        int[] f = current();
        if (f == null) {
            return;
        }
        g.drawRegion(sheet.image, f[0], f[1], f[2], f[3], flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x + getOffsetX() - camX, y + getOffsetY() - camY, Graphics.TOP | Graphics.LEFT);
    }

    public final void saveState() {
        savedX = x;
        savedY = y;
        savedAnimation = animation;
        savedFrame = frame;
        savedFlipped = flipped;
    }

    /**
     * The saved fields are 0 until saveState runs. The restored frame is not checked against the
     * restored animation.
     */
    public final void restoreState() {
        x = savedX;
        y = savedY;
        animation = savedAnimation;
        frame = savedFrame;
        flipped = savedFlipped;
    }
}
