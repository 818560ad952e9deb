package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI files through MMAPI, one at a time. Where the device has no MIDI
 * synthesizer, playing fails quietly and nothing is heard.
 */
public final class MusicPlayer {
    /** Music and sounds on; the menu's AM THANH toggles it. */
    public static boolean enabled = true;
    private String[] files;
    private int[][] table;
    private boolean[] loops;
    private Player[] players;
    private Player current;

    public MusicPlayer(String[] files, int[][] table, boolean[] loops, boolean preload) {
        this.files = files;
        this.table = table;
        this.loops = loops;
        players = new Player[files.length];
        if (preload) {
            for (int i = 0; i < files.length; i++) {
                create(i);
            }
        }
    }

    /**
     * Builds the player for an index on first use and keeps it; a failed load leaves the slot
     * null, so a later call tries again.
     */
    private final Player create(int index) {
        if (players[index] == null) {
            try {
                // table[index][0] picks the file, so several indexes may name one file, each with
                // a player of its own.
                InputStream in = getClass().getResourceAsStream(files[table[index][0]]);
                players[index] = Manager.createPlayer(in, "audio/midi");
                // Realizing now acquires the player's resources, so the first start() does not
                // wait for them.
                players[index].realize();
            } catch (Exception e) {
                LogScreen.log("no sound " + files[index] + ": " + e);
                players[index] = null;
            }
        }
        return players[index];
    }

    /** Plays sound index loopCount times, -1 for ever; stops whatever played before. */
    public final void play(byte index, int loopCount) {
        if (!enabled) {
            return;
        }
        // Only one sound plays at a time: the previous one stops even when the new one then fails
        // to load.
        stop();
        current = create(index);
        if (current == null) {
            return;
        }
        try {
            // A sound not marked as looping plays once, whatever loopCount asks.
            current.setLoopCount(loops[index] ? loopCount : 1);
            current.start();
        } catch (Exception e) {
            LogScreen.log("cannot play " + files[index] + ": " + e);
        }
    }

    /**
     * A stopped player keeps its position and stays current, which lets resume() go on from there.
     */
    public final void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
                LogScreen.log("cannot stop: " + e);
            }
        }
    }

    /** Starts the last sound again where it stopped. */
    public final void resume() {
        if (current != null && enabled) {
            try {
                current.start();
            } catch (Exception e) {
                LogScreen.log("cannot resume: " + e);
            }
        }
    }

    /** The MMAPI state of the last sound (400 while it plays), 0 when there is none. */
    public final int getState() {
        return current == null ? 0 : current.getState();
    }
}
