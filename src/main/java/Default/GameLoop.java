package Default;

/**
 * Runs the MIDlet's start on its own thread, so startApp returns at once.
 */
public final class GameLoop implements Runnable {
    private MainMIDlet midlet;

    public GameLoop(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Runs on its own thread and only calls resume; all of the MIDlet's start work happens there.
     */
    public final void run() {
        midlet.resume();
    }
}
