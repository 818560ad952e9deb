package unnamed;

import java.util.Vector;

/**
 * A rideable unit: it paces its track between minX and maxX and carries the units standing on it.
 * sprite.y is its top, where a rider's feet rest one pixel above (Unit2.checkGrab).
 */
public final class Unit {
    public boolean active = true;
    public BonusSprite sprite;
    public int minX;
    public int maxX;
    /** Pixels a tick; the sign is the direction. */
    private int speed = 2;
    private Vector riders = new Vector();

    public Unit(ImageLoader sheet) {
        sprite = new BonusSprite(sheet);
    }

    /** The top 12 px above the body count too, so a rider standing on it overlaps the box. */
    public final Box getBounds() {
        Box box = new Box();
        box.x = sprite.x - 16;
        box.y = sprite.y - 12;
        box.width = 32;
        box.height = 24;
        return box;
    }

    /** A rider gets on (on true) or off; team is the rider's team. */
    public final void setRider(Unit2 rider, boolean on, byte team) {
        // Removing first keeps a rider in the list only once, however often it gets on.
        riders.removeElement(rider);
        if (on) {
            riders.addElement(rider);
        }
    }

    /** One step along the track, turning at its ends; riders still holding on move along. */
    public final void update() {
        // Turns before a step would leave minX..maxX, so a unit that starts inside its track stays
        // inside.
        if (sprite.x + speed < minX || sprite.x + speed > maxX) {
            speed = -speed;
        }
        sprite.x += speed;
        sprite.flipped = speed < 0;
        sprite.nextFrame();
        for (int i = 0; i < riders.size(); i++) {
            Unit2 rider = (Unit2) riders.elementAt(i);
            // Only riders still holding this very unit move; one that let go or grabbed another
            // stays listed but is left alone.
            if (rider.grabbing && MainGameCanvas.level.units[rider.grabIndex] == this) {
                rider.sprite.x += speed;
                rider.sprite.y = sprite.y - 1;
            }
        }
    }
}
