package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: declared so the build compiles; the level issue fills it in.
public final class Board {
    public Player[] actors;
    public Player[] spawns;
    public Unit[] units;
    public BonusManager[] grasses;
    public int[][] tileMap;
    public int[] tileFlags;
    public int columns;
    public int rows;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int cameraX;
    public int cameraY;
    public int heroSpawn;
    public int enemySpawn;
    public boolean heroRespawnLocked;
    public boolean busy;

    public Board(String id) {
    }

    public final void initSinglePlayer() {
    }

    public final void initMultiplayer() {
    }

    public final void update() {
        busy = false;
    }

    public final void updateObjects() {
    }

    public final void updateEffects() {
    }

    public final void updateBushes() {
    }

    public final void updateBullets() {
    }

    public final void drawBackground(Graphics g) {
    }

    public final void drawObjects() {
    }

    public final void drawBullets() {
    }

    public final void drawItems() {
    }

    public final void drawEffects() {
    }

    public final void centerCameraOn(int x, int y) {
    }

    public final Box getViewRect() {
        Box box = new Box();
        box.x = cameraX;
        box.y = cameraY;
        box.width = 240;
        box.height = 320;
        return box;
    }

    public final int getSlopeType(Unit2 unit) {
        return 0;
    }

    public final int getGroundContact(Unit2 unit) {
        return 0;
    }

    public final short getGroundBelow(Player item) {
        return 0;
    }

    public final int collideLeft(int x, int y, int w, int h) {
        return 0;
    }

    public final int collideRight(int x, int y, int w, int h) {
        return 0;
    }

    public final boolean canMoveUp(int x, int y, int w, int h) {
        return true;
    }

    public final int getSolid(int x, int y) {
        return 0;
    }

    public final boolean isClimbable(int x, int y) {
        return false;
    }

    public final Player getPlayerFlag() {
        return actors[0];
    }

    public final Player getEnemyFlag() {
        return actors[1];
    }

    public final Player getPlayerGoal() {
        return actors[2];
    }

    public final Player getEnemyGoal() {
        return actors[3];
    }

    public final BonusManager getHeroSpawnMarker() {
        return null;
    }

    public final BonusManager getEnemySpawnMarker() {
        return null;
    }

    public final void onUnitRespawned() {
    }

    public final void release() {
    }
}
