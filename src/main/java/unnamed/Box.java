package unnamed;

/**
 * A rectangle: top-left corner and size.
 */
public final class Box {
    /**
     * GameLogic.overlaps treats sides as half-open, so boxes that only touch edges do not
     * intersect.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}
