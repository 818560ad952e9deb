/*
 * Saves and restores the game's persistent state in MIDP record stores, one store per part, each
 * holding one record of DataOutputStream bytes. The save methods write static fields of GameLogic,
 * MainGameCanvas, SceneManager, MusicPlayer and HighScores into a buffer and pass it to write. The
 * load methods go through read, which returns null when a store is missing or empty, and read the
 * fields back in the order they were written. A change to any layout has to be made on both the
 * save and the load side, or records already stored will be read out of step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The saved game in the record store, one store a part, each with a single record: "settings"
 * (music on), "progress" (the campaign: map, highest map, character, bonus total, name),
 * "unlocks" (unlocked characters) and "scores" (the high-score table).
 */
public final class ResourceLoader {
    /**
     * The store names; each store keeps a single record.
     */
    private static final String settings = "settings";
    private static final String progress = "progress";
    private static final String unlocks = "unlocks";
    private static final String scores = "scores";

    /** True while a campaign is saved. */
    public final boolean exists() {
        // Opens the progress store and builds a stream over it only to test for null.
        return read(progress) != null;
    }

    /** Puts the campaign and the unlocks back into the game; music stays as the start's prompt set it. */
    public final void loadRecords() {
        try {
            DataInputStream in = read(progress);
            if (in != null) {
                // Reads in the same order saveProgress writes: three bytes, one int, then three
                // name bytes, ten bytes in all.
                GameLogic.mapId = in.readByte();
                GameLogic.highestMapId = in.readByte();
                GameLogic.characterId = in.readByte();
                MainGameCanvas.bonusTotal = in.readInt();
                // A new array replaces any name the scene already held.
                SceneManager.nameLetters = new int[3];
                for (int i = 0; i < 3; i++) {
                    SceneManager.nameLetters[i] = in.readByte();
                }
            }
            in = read(unlocks);
            if (in != null) {
                // The unlocks store is read even when no progress was found, so unlocks outlive
                // clearRecords.
                GameLogic.unlockedCharacters = in.readByte();
            }
        } catch (IOException e) {
            LogScreen.logError("cannot read the save", e);
        }
    }

    /** Deletes the saved campaign. */
    public final void clearRecords() {
        try {
            // Deletes only the progress store; settings, unlocks and scores stay.
            RecordStore.deleteRecordStore(progress);
        } catch (RecordStoreNotFoundException e) {
            // nothing was saved
        } catch (RecordStoreException e) {
            LogScreen.logError("cannot clear the save", e);
        }
    }

    public final void saveSettings() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            // Stored as a single boolean byte.
            out.writeBoolean(MusicPlayer.enabled);
        } catch (IOException e) {
            LogScreen.logError("cannot save settings", e);
        }
        write(settings, buf.toByteArray());
    }

    public final void saveProgress() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.writeByte(GameLogic.mapId);
            out.writeByte(GameLogic.highestMapId);
            out.writeByte(GameLogic.characterId);
            out.writeInt(MainGameCanvas.bonusTotal);
            for (int i = 0; i < 3; i++) {
                // When no name has been chosen yet, letter index 0 is written three times.
                out.writeByte(SceneManager.nameLetters == null ? 0 : SceneManager.nameLetters[i]);
            }
        } catch (IOException e) {
            LogScreen.logError("cannot save progress", e);
        }
        write(progress, buf.toByteArray());
    }

    public final void saveUnlocks() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.writeByte(GameLogic.unlockedCharacters);
        } catch (IOException e) {
            LogScreen.logError("cannot save unlocks", e);
        }
        write(unlocks, buf.toByteArray());
    }

    /** Puts the name (letter indexes) and score into the table, best first, and saves it. */
    public final void saveHighScore(int[] nameLetters, int score) {
        HighScores.refresh();
        String name = "";
        for (int i = 0; i < 3; i++) {
            // Each index picks one entry of HighScores.letters; a null array gives letter 0 three
            // times.
            name += HighScores.letters[nameLetters == null ? 0 : nameLetters[i]];
        }
        String[][] old = HighScores.entries;
        // The table grows by one entry per call until it reaches HighScores.max.
        int n = Math.min(old.length + 1, HighScores.max);
        String[][] table = new String[n][];
        int j = 0;
        boolean placed = false;
        for (int i = 0; i < n; i++) {
            // The new entry goes before the first old score it strictly beats, so a tie ranks
            // below the older entry; once old is used up, it goes last. Example with max 3 and old
            // scores 90, 50, 20: a score of 60 gives 90, 60, 50, and 20 drops off. A score of 10
            // beats none, j never passes the end of old, so the table stays the same and 10 is not
            // kept.
            if (!placed && (j >= old.length || score > Integer.parseInt(old[j][1]))) {
                table[i] = new String[]{name, "" + score};
                placed = true;
            } else {
                table[i] = old[j++];
            }
        }
        HighScores.entries = table;
        HighScores.count = n;
        saveScores();
    }

    /** Writes the high-score table as it stands. */
    public final void saveScores() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            // One count byte, then each name as UTF and its score as an int parsed from the stored
            // string; loadScores reads this same layout.
            out.writeByte(HighScores.count);
            for (int i = 0; i < HighScores.count; i++) {
                out.writeUTF(HighScores.entries[i][0]);
                out.writeInt(Integer.parseInt(HighScores.entries[i][1]));
            }
        } catch (IOException e) {
            LogScreen.logError("cannot save scores", e);
        }
        write(scores, buf.toByteArray());
    }

    /** The saved high-score table, or null when none was saved. */
    final String[][] loadScores() {
        DataInputStream in = read(scores);
        if (in == null) {
            return null;
        }
        try {
            // The count byte sizes the table, and scores are turned back into strings because the
            // table keeps them that way.
            String[][] table = new String[in.readByte()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new String[]{in.readUTF(), "" + in.readInt()};
            }
            return table;
        } catch (IOException e) {
            LogScreen.logError("cannot read scores", e);
            return null;
        }
    }

    private final void write(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // An empty store gets its first record. After that, the record with the highest id,
            // getNextRecordID() - 1, is overwritten in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            LogScreen.logError("cannot write " + name, e);
        } finally {
            // Closing in finally releases the store whether or not the write failed.
            close(rs);
        }
    }

    private final DataInputStream read(String name) {
        RecordStore rs = null;
        try {
            // With false, a missing store throws RecordStoreNotFoundException instead of being
            // created, and that becomes null below.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            // getRecord returns a new array, so the stream stays readable after finally has closed
            // the store.
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.getNextRecordID() - 1)));
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            LogScreen.logError("cannot read " + name, e);
            return null;
        } finally {
            close(rs);
        }
    }

    /**
     * rs is null when opening the store itself failed.
     */
    private final void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                LogScreen.logError("cannot close a record store", e);
            }
        }
    }
}
