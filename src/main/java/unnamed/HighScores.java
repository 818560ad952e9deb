package unnamed;

/**
 * The high-score table: entries[i] = {name, score}, best first, read from the record store.
 */
public final class HighScores {
    public static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    public static final int max = 5;
    public static String[][] entries = new String[max][];
    public static int count;

    /**
     * Building an instance rereads the shared static table.
     */
    public HighScores() {
        refresh();
    }

    /** Reads the table from the record store; with nothing saved it is empty. */
    public static final void refresh() {
        String[][] read = new ResourceLoader().loadScores();
        // With nothing saved, entries becomes a zero-length array rather than max empty slots, and
        // count is 0.
        entries = read == null ? new String[0][] : read;
        count = entries.length;
    }
}
