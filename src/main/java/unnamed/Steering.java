package unnamed;

/**
 * A unit's weapon. While fire is held, each advance() shoots from the muzzle along the aim angle
 * and then sweeps the aim 15 degrees up, turning back down at the top and up again at the bottom.
 * Once fire is let go the aim returns to level. Angles: 0 down, 90 right, 180 up, 270 left.
 */
public final class Steering {
    /** Frames of the weapon sheet: the sight drawn along the aim, and the shot. */
    private static final int sightAnim = 0;
    private static final int shotAnim = 1;
    private static final int step = 15;
    private static final int muzzle = 12;
    public static final int shotSpeed = 12;
    private static final int shotRange = 192;
    public static final short shotDamage = 8;

    public short angle = 90;
    public int snappedAngle = 90;
    public byte mode;
    public short staminaCost;
    public short damageBonus;
    public Pointer pointer = new Pointer();
    public Shot[] slots = new Shot[3];
    private Unit2 owner;
    private BonusSprite sight;
    /** Signed sweep step in degrees of elevation: positive raises the aim. */
    private int sweep = step;
    /** Ticks since the last advance. */
    private int idle;

    /** The shoulder the aim turns about; the muzzle lies muzzle px from it along the angle. */
    public final class Pointer {
        public int x;
        public int y;

        public final int tipOffsetX() {
            // GameLogic.cos and sin carry a factor of 10000, which the division takes out; integer
            // division truncates toward zero.
            return muzzle * GameLogic.cos(angle) / 10000;
        }

        public final int tipOffsetY() {
            return muzzle * GameLogic.sin(angle) / 10000;
        }
    }

    /** One projectile. x,y is its centre; it moves dx,dy a tick until range runs out. */
    public static final class Shot {
        public boolean active;
        public int x;
        public int y;
        public int dx;
        public int dy;
        public int range;
        public byte team;
        public boolean human;
        public BonusSprite sprite;
    }

    public Steering(ImageLoader sheet, Unit2 owner, byte mode) {
        this.owner = owner;
        this.mode = mode;
        sight = new BonusSprite(sheet);
        sight.setAnimation(sightAnim);
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Shot();
            slots[i].sprite = new BonusSprite(sheet);
            slots[i].sprite.setAnimation(shotAnim);
        }
        resetMode();
    }

    /** Each tick: the aim goes back to level once fire has not been held for a few ticks. */
    public final void update() {
        // After the fifth update without an advance, the aim goes back to level and the sweep
        // starts upward again.
        if (++idle > 4) {
            sweep = step;
            angle = (short) (facesLeft() ? 270 : 90);
        }
        snap();
    }

    /** Fires a shot when a slot is free, then sweeps the aim one step. */
    public final void advance() {
        // fire() runs before the sweep step, so each shot leaves along the aim of the previous
        // step; the first shot after a rest goes level.
        idle = 0;
        fire();
        boolean left = facesLeft();
        // Elevation counts from straight down on either side: facing left at 270 and facing right
        // at 90 both give 90.
        int elevation = left ? 360 - angle : angle;
        elevation += sweep;
        // The aim is clamped at straight up or straight down and the sweep reverses: 165 plus 15
        // reaches 180 and turns down.
        if (elevation >= 180) {
            elevation = 180;
            sweep = -step;
        } else if (elevation <= 0) {
            elevation = 0;
            sweep = step;
        }
        // Mirrored back for the left side: elevation 105 facing left gives angle 255.
        angle = (short) (left ? 360 - elevation : elevation);
        snap();
    }

    /** Stops the sweep; the next advance starts raising the aim again. */
    public final void halt() {
        sweep = step;
    }

    /** Free shot slots: 0 while every shot is still flying, which makes the unit stow its weapon. */
    public final int freeSlots() {
        int free = 0;
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].active) {
                free++;
            }
        }
        return free;
    }

    /** Draws the sight three muzzle lengths out along the aim, only in the aiming poses 9 to 22. */
    public final void drawAim() {
        if (owner.sprite.animation < 9 || owner.sprite.animation > 22) {
            return;
        }
        Board level = MainGameCanvas.level;
        sight.x = pointer.x + 3 * pointer.tipOffsetX();
        sight.y = pointer.y + 3 * pointer.tipOffsetY();
        sight.draw(MainGameCanvas.graphics, level.cameraX, level.cameraY);
    }

    /** Puts the shoulder at the middle of the unit's body. */
    public final void syncPosition() {
        pointer.x = owner.sprite.x;
        pointer.y = owner.sprite.y - owner.bodyHeight / 2;
        snap();
    }

    /** Weapon mode 0 is free; each other mode costs more stamina a step and adds damage. */
    public final void resetMode() {
        // Mode 2, for example, costs 8 stamina a step and adds 2 damage.
        staminaCost = (short) (4 * mode);
        damageBonus = mode;
    }

    public final void release() {
        owner = null;
        sight = null;
        slots = null;
    }

    private final boolean facesLeft() {
        // At exactly 180, straight up, the angle cannot tell the side, so the sprite's flip
        // decides.
        return angle > 180 || (angle == 180 && owner.sprite.flipped);
    }

    /** The nearest multiple of 30, 0 to 360. */
    private final void snap() {
        // Halves round up: 44 gives 30, 45 gives 60, 350 gives 360.
        snappedAngle = (angle + step) / 30 * 30;
    }

    private final void fire() {
        for (int i = 0; i < slots.length; i++) {
            Shot s = slots[i];
            // Takes the first free slot; with all three shots flying none is fired, though the aim
            // still sweeps.
            if (!s.active) {
                s.active = true;
                s.x = pointer.x + pointer.tipOffsetX();
                s.y = pointer.y + pointer.tipOffsetY();
                // Velocity in px a tick, truncated toward zero on each axis.
                s.dx = shotSpeed * GameLogic.cos(angle) / 10000;
                s.dy = shotSpeed * GameLogic.sin(angle) / 10000;
                s.range = shotRange;
                s.team = owner.team;
                s.human = owner.isHuman;
                s.sprite.flipped = facesLeft();
                return;
            }
        }
    }
}
