package unnamed;

/**
 * Moves the credits up one pixel a frame; once offset passes start they begin again from 0.
 */
public final class CreditsScroll {
    public int start;
    public int offset;

    public final void scroll() {
        offset--;
        // start must be below 0. At 0 or above, the offset snaps back to 0 every frame.
        if (offset < start) {
            offset = 0;
        }
    }
}
