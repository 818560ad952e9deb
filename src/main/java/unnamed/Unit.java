package unnamed;

// SKELETON: declared so the build compiles; the level issue fills it in.
public final class Unit {
    public boolean active;
    public BonusSprite sprite;

    public final Box getBounds() {
        return new Box();
    }

    public final void setRider(Unit2 rider, boolean on, byte team) {
    }
}
