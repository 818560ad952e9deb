/*
 * Runs one collectable gold piece. tick counts calls and on the seventh starts state 2, whose
 * animation plays to its last frame before state 3 begins. In state 3 each update tests the
 * player's hit rectangle against the piece's box; a hit adds to statHits, makes the player
 * visible, returns to state 0 and may set a mission choice or show a one-time hint. State 1 only
 * loops its animation, draw skips state 0, and visible is recomputed on every update from the
 * level's view rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BonusManager {
    public BonusSprite sprite;
    public static ImageLoader bonusImage;
    public byte state;
    public boolean visible;
    private int tickCounter;

    public BonusManager() {
        sprite = null;
        // bonusImage is static, so each new BonusManager reloads it and every instance then shares
        // the latest image.
        bonusImage = null;
        state = 0;
        visible = true;
        tickCounter = 0;
        bonusImage = ImageLoader.load("bonus", Assets.bonusData);
        sprite = new BonusSprite(bonusImage);
        sprite.moveY(10);
    }

    public final void update() {
        Unit2 player = MainGameCanvas.player;
        switch (state) {
            case 1:
                sprite.nextFrame();
                break;
            case 2:
                if (sprite.isAtLastFrame()) {
                    setState((byte) 3);
                } else {
                    sprite.nextFrame();
                }
                break;
            case 3:
                // Only state 3 can be collected; states 1 and 2 just animate.
                if (GameLogic.intersects(player.getHitRect(), getBounds())) {
                    MainGameCanvas.statHits++;
                    player.visible = true;
                    setState((byte) 0);
                    if (MainGameCanvas.missionIndex == 6 && MainGameCanvas.gameMode == 2) {
                        MainGameCanvas.setPendingChoice((byte) 7);
                    }
                    if (GameLogic.showGoldHint) {
                        MainGameCanvas.showMessage("BAN VUA NHAT DUOC 1 MIENG VANG. TIM DU {5} MIENG DE NHAN DC 1 DIEU THU VI.", -1, (byte) 3);
                        GameLogic.showGoldHint = false;
                    }
                } else {
                    sprite.nextFrame();
                }
                break;
        }
        updateVisible();
    }

    public final void setState(byte newState) {
        switch (newState) {
            case 1:
                sprite.setAnimation(6);
                break;
            case 2:
                sprite.setAnimation(7);
                break;
            case 3:
                sprite.setAnimation(8);
                break;
        }
        state = newState;
    }

    public final Box getBounds() {
        Box box = new Box();
        // With width 25 and height 13 this box spans sprite.x-12 to sprite.x+12 and the 13 px
        // above sprite.y, the same box getCollisionBox builds, since 25 / 2 is 12.
        box.x = sprite.x - 12;
        box.y = sprite.y - 13;
        box.width = 25;
        box.height = 13;
        return box;
    }

    public final void tick() {
        tickCounter++;
        // The counter passes 6 on the seventh call, which starts state 2 whatever the current
        // state is and restarts the count.
        if (tickCounter > 6) {
            setState((byte) 2);
            tickCounter = 0;
        }
    }

    public final void draw() {
        // State 0 is not drawn, but update still recomputes visible in that state.
        if (state != 0) {
            Graphics g = MainGameCanvas.graphics;
            Board level = MainGameCanvas.level;
            sprite.draw(g, level.cameraX, level.cameraY);
        }
    }

    public final void updateVisible() {
        Board level = MainGameCanvas.level;
        Box cameraRect = level.getViewRect();
        visible = GameLogic.intersects(getCollisionBox(), cameraRect);
    }

    public final Box getCollisionBox() {
        Box box = new Box();
        box.width = 25;
        box.height = 13;
        box.x = sprite.x - box.width / 2;
        box.y = sprite.y - box.height;
        return box;
    }
}
