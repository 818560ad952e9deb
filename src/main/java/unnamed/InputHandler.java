package unnamed;

/**
 * Key state as bits: 1 up, 2 down, 4 left, 8 right, 16 << n for number key n, 16384 star, 32768
 * pound, 65536 left soft, 131072 right soft, 262144 fire. Key events are collected as they come
 * and update() turns them into this frame's presses and releases.
 */
public final class InputHandler {
    /** Up plus left and up plus right: jumps to the side. */
    public static final int[] comboKeys = {1 | 4, 1 | 8};
    /** Frames within which a second press counts as a double press. */
    private static final int doublePressFrames = 8;

    private static int held;
    private static int pressedPending;
    private static int releasedPending;
    private static int pressed;
    private static int released;
    private static int frame;
    private static int[] lastPressFrame = new int[20];
    private static int doublePressed;

    private InputHandler() {
    }

    /** The bits one key code sets. */
    private static final int bitsOf(int keyCode) {
        // Codes 48 to 57 are the keys 0 to 9. Keys 2, 4, 6 and 8 also act as up, left, right and
        // down, and 5 also acts as fire.
        if (keyCode >= 48 && keyCode <= 57) {
            int n = keyCode - 48;
            int bits = 16 << n;
            switch (n) {
                case 2: return bits | 1;
                case 4: return bits | 4;
                case 5: return bits | 262144;
                case 6: return bits | 8;
                case 8: return bits | 2;
            }
            return bits;
        }
        // Star and pound come first, then the negative codes for the arrows, fire and the soft
        // keys. Any other code sets no bits.
        switch (keyCode) {
            case 42: return 16384;
            case 35: return 32768;
            case -1: return 1;
            case -2: return 2;
            case -3: return 4;
            case -4: return 8;
            case -5: return 262144;
            case -6: return 65536;
            case -7: return 131072;
        }
        return 0;
    }

    /**
     * Synchronized because key events and update() may run on different threads.
     */
    public static final synchronized void keyPressed(int keyCode) {
        int bits = bitsOf(keyCode);
        held |= bits;
        pressedPending |= bits;
    }

    public static final synchronized void keyReleased(int keyCode) {
        int bits = bitsOf(keyCode);
        held &= ~bits;
        // held loses the bit at once, but the press stays pending, so a tap shorter than a frame
        // still reads as pressed.
        releasedPending |= bits;
    }

    /** Once per frame, before the keys are read. */
    public static final synchronized void update() {
        frame++;
        pressed = pressedPending;
        released = releasedPending;
        pressedPending = 0;
        releasedPending = 0;
        doublePressed = 0;
        // There is one slot per key bit; 20 slots reach bit 18, which is fire.
        for (int i = 0; i < lastPressFrame.length; i++) {
            if ((pressed & (1 << i)) != 0) {
                if (frame - lastPressFrame[i] <= doublePressFrames) {
                    doublePressed |= 1 << i;
                    // Pushed back so that a third quick press starts a new pair instead of
                    // counting as a double press again.
                    lastPressFrame[i] = -doublePressFrames;
                } else {
                    lastPressFrame[i] = frame;
                }
            }
        }
    }

    public static final synchronized void clearKeys() {
        held = 0;
        pressed = 0;
        released = 0;
        pressedPending = 0;
        releasedPending = 0;
        doublePressed = 0;
    }

    /** True in the frame the keys went down; for several bits, all are down and one went down now. */
    public static final synchronized boolean isPressed(int bits) {
        // held | pressed keeps a key that was released in this same frame. Example: comboKeys[0]
        // is true when up goes down with left held, or left goes down with up held.
        return (pressed & bits) != 0 && ((held | pressed) & bits) == bits;
    }

    public static final synchronized boolean isHeld(int bits) {
        return (held & bits) == bits;
    }

    public static final synchronized boolean isReleased(int bits) {
        // True if any of the given bits was released this frame.
        return (released & bits) != 0;
    }

    /** True in the frame of the second of two quick presses. */
    public static final synchronized boolean isDoublePressed(int bits) {
        return (doublePressed & bits) != 0;
    }
}
