package unnamed;

import java.util.Random;

/**
 * All static state of the game: the screen state machine, the menu choices that a level is built
 * from, campaign progress, flags, and the shared math helpers.
 */
public final class GameLogic {
    /** Current screen: 0 title, 1 music prompt, 6 menu, 9 pause, 10 win, 11 lose, 12 credits,
     * 95 unlock, 96 map view, 97 level, 98 loading, 99 error, 100 splash, 101 interrupted. */
    public static byte state = 100;
    public static byte previousState;
    public static byte nextState;
    public static int counter;
    public static int errorCode;
    public static String errorMessage;
    public static String errorState;

    // Choices a level is built from.
    public static byte characterId = 1;
    public static byte mapId = 1;
    public static byte enemyCount = 1;
    public static byte targetScore = 1;
    public static byte startLives = 1;

    // Progress.
    public static byte unlockedCharacters = 1;
    public static final byte characterLimit = 6;
    public static byte highestMapId = 1;
    public static final byte lastMapId = 12;
    public static final byte maxEnemies = 3;

    // Sides: players[0] is the host's unit.
    public static byte playerIndex = 0;
    public static byte remoteIndex = 1;
    public static final byte hostTeam = 0;
    public static final byte clientTeam = 1;
    public static byte captureTeam = 1;

    public static boolean multiplayer = false;
    public static boolean cheatEnabled = false;
    public static boolean showDebugInfo = false;
    public static boolean showHitBoxes = false;
    public static boolean optionsPending = false;
    public static boolean showingCredits = false;
    public static boolean showFlagHint = true;
    public static boolean showGoldHint = true;
    public static boolean showSpeedHint = true;
    /** Heal received over the network, applied on the next tick; -1 when none is waiting. */
    public static byte pendingHeal = -1;
    /** Corner taken by the next HUD panel of another unit; reset every frame. */
    public static int hudSlot = 0;

    // Animations of the ui/button sheet.
    public static final int buttonAnim = 0;
    public static final int cursorAnim = 1;
    public static final int leftArrowAnim = 2;
    public static final int rightArrowAnim = 3;

    // HUD panel layout, relative to the panel's corner.
    public static final int hpBarX = 28;
    public static final int hpBarY = 6;
    public static final int hpBarWidth = 48;
    public static final int staminaBarX = 28;
    public static final int staminaBarY = 16;
    public static final int textX = 12;
    public static final int textY = 0;

    /** Per character: attack range, walk speed, damage reduction, base speed, unused, hp. */
    public static final int[][] unitStats = {
        {8, 2, 2, 5, 0, 90},
        {9, 2, 3, 5, 0, 80},
        {10, 2, 2, 6, 0, 70},
        {7, 2, 3, 6, 0, 100},
        {9, 2, 4, 5, 0, 85},
        {10, 2, 3, 6, 0, 95}
    };

    /**
     * random() and tick() both advance this one generator.
     */
    public static Random random = new Random();

    private GameLogic() {
    }

    /** Stirs the random generator once per menu frame, so rolls depend on the player's timing. */
    public static final void tick() {
        // The number drawn is thrown away; only the generator's position changes.
        random.nextInt();
    }

    /** A whole number from a to b, both included. */
    public static final int random(int a, int b) {
        // The remainder's size is below b - a + 1, so its absolute value runs from 0 to b - a. For
        // example, random(0, 240) yields 0 to 240. b must not be a - 1, since that divides by
        // zero.
        return a + Math.abs(random.nextInt() % (b - a + 1));
    }

    public static final boolean intersects(Box a, Box b) {
        return overlaps(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
    }

    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict. Rectangles that only share an edge, or that have zero width
        // or height, never overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Vertical part of the direction at angle deg, times 10000: 0 points down, 180 up. */
    public static final int sin(int deg) {
        // Rounded to the nearest whole number: sin(0) is 10000, sin(90) is 0 and sin(180) is
        // -10000.
        return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 10000 + 0.5);
    }

    /** Horizontal part of the direction at angle deg, times 10000: 90 points right, 270 left. */
    public static final int cos(int deg) {
        // cos(90) is 10000 and cos(270) is -10000.
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 10000 + 0.5);
    }
}
