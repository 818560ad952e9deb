package unnamed;

/**
 * The high-score table: entries[i] = {name, score}, best first, read from the record store.
 */
public final class HighScores {
    public static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    public static final int MAX = 5;
    public static String[][] entries = new String[MAX][];
    public static int count;

    public HighScores() {
        refresh();
    }

    /** Reads the table from the record store, or its defaults when nothing was saved. */
    public static final void refresh() {
        String[][] read = new ResourceLoader().loadScores();
        if (read == null) {
            read = new String[][]{{"AAA", "500"}, {"BBB", "400"}, {"CCC", "300"}, {"DDD", "200"}, {"EEE", "100"}};
        }
        entries = read;
        count = read.length;
    }
}
