package unnamed;

import Default.MainMIDlet;

/**
 * Starts the MIDlet the way MicroEmulator does, headless in this JVM, and drives its canvas with
 * key presses. The game keeps its state in statics, so a JVM holds one MIDlet.
 */
public final class GameHarness {
    /**
     * Key codes as MicroEmulator reports them: arrows -1 to -4, FIRE -5, soft keys -6 and -7.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static MainGameCanvas canvas;

    private GameHarness() {
    }

    /** Starts the MIDlet once and waits for the music prompt. */
    public static MainGameCanvas start() {
        // The game keeps its state in statics, so the MIDlet is launched only on the first call
        // and later calls return the same canvas.
        if (canvas == null) {
            // The system class loader makes the MIDlet's classes the same ones these tests read
            // and write.
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "Default.MainMIDlet"});
            // The MIDlet comes up on the emulator's threads, so this polls for up to 10 s until
            // its canvas exists.
            waitFor(new Condition() {
                public boolean holds() {
                    return MainMIDlet.instance != null && MainMIDlet.instance.gamecanvas != null;
                }
            }, 10000);
            canvas = MainMIDlet.instance.gamecanvas;
            waitForState(1);
        }
        return canvas;
    }

    /** From the music prompt (music off) through the title screen to the main menu, rows shown. */
    public static void toMainMenu() {
        start();
        press(RIGHT_SOFT);
        waitForState(0);
        press(FIRE);
        waitForState(6);
        frames(25);
    }

    /** Presses and releases a key, letting the game see each for a few frames. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    public static void hold(int keyCode, int frameCount) {
        canvas.keyPressed(keyCode);
        frames(frameCount);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** The canvas's menu driver and its screen (private fields, read for the tests). */
    public static SceneManager scene() {
        return (SceneManager) field(canvas, MainGameCanvas.class, "sceneManager");
    }

    public static int sceneState() {
        return ((Byte) field(scene(), SceneManager.class, "state")).intValue();
    }

    /**
     * owner is null for a static field. Reflection errors become unchecked so that tests need not
     * declare them.
     */
    public static Object field(Object owner, Class type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void frames(int n) {
        // Each frame is frameDelay plus 10 ms of slack. With a frameDelay of 50, frames(2) sleeps
        // 120 ms.
        sleep(n * (MainGameCanvas.frameDelay + 10));
    }

    public static void waitForState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return GameLogic.state == state;
            }
        }, 15000);
        // waitFor only returns false on timeout; this turns a timeout into a failure that shows
        // the state reached.
        if (GameLogic.state != state) {
            throw new AssertionError("state " + GameLogic.state + ", expected " + state);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static boolean waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds() && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // Checked once more after the deadline, so a condition that became true during the last
        // sleep still counts.
        return c.holds();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
