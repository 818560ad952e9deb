package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A computer player's input. Each tick it sets the unit's flags the way the keys set the hero's:
 * mode 2 takes the enemy (blue) flag to the enemy goal, every other mode hunts the hero.
 */
public final class AiBehavior {
    /**
     * 2 goes for the enemy flag, or for the enemy goal while carrying it; any other value hunts
     * the hero.
     */
    public byte mode;
    private Unit2 unit;
    private int targetX;
    private int targetY;
    private int lastX;
    /** Ticks the unit has wanted to walk without moving. */
    private int stuck;
    /** True while the jump under way wants its second stage. */
    private boolean doubleJump;

    public final void attach(Unit2 unit) {
        this.unit = unit;
    }

    public final void update() {
        // Like the hero's keys, nothing is taken while stunned.
        if (unit.isStunned()) {
            return;
        }
        Board level = MainGameCanvas.level;
        Unit2 hero = MainGameCanvas.player;
        if (mode == 2) {
            // controlled marks the unit as the flag carrier, so its target moves from the flag to
            // the goal.
            Player target = unit.controlled ? level.getEnemyGoal() : level.getEnemyFlag();
            targetX = target.sprite.x;
            targetY = target.sprite.y;
        } else {
            targetX = hero.sprite.x;
            targetY = hero.sprite.y;
        }

        // In the air: hold the jump for height, and give the second stage near the top.
        if (unit.velocityY != 0 && !unit.grabbing) {
            unit.addFlag(32);
            // velocityY between -8 and 0 means still rising but slowing near the top, where the
            // second stage adds the most height.
            if (doubleJump && unit.velocityY < 0 && unit.velocityY > -8) {
                unit.addFlag(8);
                doubleJump = false;
            }
            steer();
            return;
        }

        // Within 35 by 20 px of the hero, Unit2 marks both units engaged and neither can aim.
        int heroDx = hero.sprite.x - unit.sprite.x;
        int heroDy = hero.sprite.y - unit.sprite.y;
        boolean engaged = heroDx < 35 && heroDx > -35 && heroDy < 20 && heroDy > -20;
        // A flag carrier cannot shoot, so it keeps walking. Walking on the ground skips aiming,
        // so the unit stands while it fires.
        if (!unit.controlled && !engaged && unit.seekTarget() != null) {
            unit.addFlag(1);
            return;
        }

        int dx = targetX - unit.sprite.x;
        // Positive when the target is above, since screen y grows downward.
        int dy = unit.sprite.y - targetY;
        // With no line of fire, hunters walk in, and step off the hero when too close to aim;
        // the taker walks to the flag.
        if (engaged && mode != 2) {
            // Walks away from the hero: a hero on the left gives 4, which steer uses for right.
            unit.addFlag(heroDx < 0 ? 4 : 2);
            // Counts ticks the x has not changed while walking; above 2 a jump is tried below.
            stuck = unit.sprite.x == lastX ? stuck + 1 : 0;
        } else if (mode != 2 || dx > 4 || dx < -4) {
            steer();
            stuck = unit.sprite.x == lastX ? stuck + 1 : 0;
        } else {
            stuck = 0;
            // Turn to face the target: a single push against the facing only turns.
            if (dx < 0 != unit.sprite.flipped) {
                unit.addFlag(dx < 0 ? 2 : 4);
            }
        }
        lastX = unit.sprite.x;

        // dy below -tileHeight means the target is more than a tile lower and within two tiles
        // sideways.
        if (dy < -level.tileHeight && dx < 2 * level.tileWidth && dx > -2 * level.tileWidth
                && level.isClimbable(unit.sprite.x, unit.sprite.y)) {
            // Target below: drop through the one-way platform.
            unit.addFlag(16);
        } else if ((stuck > 2 || (dy > level.tileHeight && dx < 4 * level.tileWidth && dx > -4 * level.tileWidth))
                && level.canMoveUp(unit.sprite.x, unit.sprite.y, unit.bodyWidth, unit.bodyHeight)) {
            // A wall ahead or the target above: one press, and a second near the top when a
            // single jump does not reach.
            unit.addFlag(8);
            unit.addFlag(32);
            unit.grabbing = false;
            // A second stage is wanted when a wall stopped the unit or the target is higher than
            // measureJump(1).
            doubleJump = stuck > 2 || dy > unit.measureJump(1);
            stuck = 0;
        }
    }

    private final void steer() {
        // The 2 px dead zone stops the unit from turning back and forth while on the target's x.
        if (targetX < unit.sprite.x - 2) {
            unit.addFlag(2);
        } else if (targetX > unit.sprite.x + 2) {
            unit.addFlag(4);
        }
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /** With the debug view on, a line from the unit to where it is heading. */
    public final void paint(Graphics g, int camX, int camY) {
        if (GameLogic.showDebugInfo) {
            g.setColor(mode == 2 ? 0x0000FF : 0xFF0000);
            g.drawLine(unit.sprite.x - camX, unit.sprite.y - camY, targetX - camX, targetY - camY);
        }
    }
}
