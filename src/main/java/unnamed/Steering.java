package unnamed;

// SKELETON: declared so the build compiles; the combat issue fills it in.
public final class Steering {
    public short angle = 90;
    public int snappedAngle = 90;
    public byte mode;
    public short staminaCost;
    public short damageBonus;
    public Pointer pointer = new Pointer();
    public Unit[] slots = new Unit[0];

    public static final class Pointer {
        public int x;
        public int y;

        public final int tipOffsetX() {
            return 0;
        }

        public final int tipOffsetY() {
            return 0;
        }
    }

    public Steering(ImageLoader sheet, Unit2 owner, byte mode) {
        this.mode = mode;
    }

    public final void update() {
    }

    public final void advance() {
    }

    public final void halt() {
    }

    public final int power() {
        return 0;
    }

    public final void drawAim() {
    }

    public final void syncPosition() {
    }

    public final void resetMode() {
    }

    public final void release() {
    }
}
