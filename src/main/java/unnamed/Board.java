package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level: the tile map of /res/mapN.txt, the camera, the collision queries the units and items
 * ask, and the things on the map. A map file holds, after # comment lines, the tile size, the flag
 * of each tile (1, 2, 4, 8 slopes, 16 one-way platform, 64 and 128 solid), the columns and rows,
 * then one line a row: '.' no tile, a digit the tile index, a letter a thing standing on the bottom
 * of its cell: R red flag, B blue flag, r red goal, b blue goal, i item, H hero spawn, E enemy
 * spawn, h and e their markers, D diamond, g bush, U rideable unit, '-' the rest of its track,
 * s and w training spawners that start with the stamina item and the item taken with 8 held.
 */
public final class Board {
    /** Pixels ahead of a body's side that collideLeft/Right look at. */
    private static final int lookAhead = 4;
    /** A solid tile whose top is at most this far above the feet does not stop walking. */
    private static final int stepUp = 8;

    /**
     * [0] red flag, [1] blue flag, [2] red goal, [3] blue goal, then the items in map order.
     */
    public Player[] actors;
    /**
     * spawns[0] comes from H, spawns[1] from E.
     */
    public Player[] spawns;
    public Unit[] units;
    public BonusManager[] grasses;
    public BonusManager[] diamonds;
    /** markers[i] shows at spawns[i] when a unit respawns there. */
    public BonusManager[] markers;
    /**
     * tileMap[row][column] holds a tile index, or -1 for no tile.
     */
    public int[][] tileMap;
    public int[] tileFlags;
    public int columns;
    public int rows;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int cameraX;
    public int cameraY;
    /**
     * Indexes into spawns and markers.
     */
    public int heroSpawn = 0;
    public int enemySpawn = 1;
    public boolean heroRespawnLocked;
    public boolean busy;

    public Board(String id) {
        String[] lines;
        try {
            lines = ImageLoader.readLines("/res/map" + id + ".txt");
        } catch (IOException e) {
            throw new RuntimeException("no map " + id);
        }
        int[] size = ImageLoader.numbers(lines[0]);
        tileWidth = size[0];
        tileHeight = size[1];
        tileFlags = ImageLoader.numbers(lines[1]);
        size = ImageLoader.numbers(lines[2]);
        columns = size[0];
        rows = size[1];
        tileMap = new int[rows][columns];

        // Set here because the rideable units and bushes read below take their sheets from it: [0]
        // the animal sheet, [1] the grass sheet.
        MainGameCanvas.spritesC = new ImageLoader[]{ImageLoader.load("animal", Assets.animalImage),
                ImageLoader.load("grass", Assets.grassImage)};
        Player[] goals = new Player[4];
        spawns = new Player[2];
        markers = new BonusManager[2];
        Vector items = new Vector();
        Vector gems = new Vector();
        Vector bushes = new Vector();
        Vector rides = new Vector();
        for (int r = 0; r < rows; r++) {
            String line = lines[3 + r];
            for (int c = 0; c < columns; c++) {
                char ch = line.charAt(c);
                // Only digits are tiles, so a map uses at most ten tile kinds, and a cell holding
                // a thing has no tile.
                tileMap[r][c] = ch >= '0' && ch <= '9' ? ch - '0' : -1;
                // Things stand at the middle of the cell's bottom edge: column 2, row 0 with 16 px
                // tiles gives 40, 16.
                int x = c * tileWidth + tileWidth / 2;
                int y = (r + 1) * tileHeight;
                int goal = "RBrb".indexOf(ch);
                if (goal >= 0) {
                    // Each of R, B, r and b fills a fixed index; a letter repeated in the map
                    // replaces the earlier one.
                    goals[goal] = newActor(goal, x, y);
                    goals[goal].setPhase((byte) 1);
                    goals[goal].act();
                } else if (ch == 'i') {
                    items.addElement(newActor(4, x, y));
                } else if (ch == 's' || ch == 'w') {
                    // Training spawners start out holding the stamina item or the one taken with 8.
                    Player item = newActor(ch == 's' ? 4 : 7, x, y);
                    item.act();
                    items.addElement(item);
                } else if (ch == 'H' || ch == 'E') {
                    spawns[ch == 'H' ? 0 : 1] = newActor(0, x, y);
                } else if (ch == 'h' || ch == 'e') {
                    // h fills markers[0] and e fills markers[1].
                    markers[ch == 'h' ? 0 : 1] = newBonus(x, y, null);
                } else if (ch == 'D') {
                    BonusManager gem = newBonus(x, y, null);
                    gem.setState((byte) 1);
                    gems.addElement(gem);
                } else if (ch == 'g') {
                    BonusManager bush = newBonus(x, y, MainGameCanvas.spritesC[1]);
                    bush.state = 1;
                    bushes.addElement(bush);
                } else if (ch == 'U') {
                    Unit unit = new Unit(MainGameCanvas.spritesC[0]);
                    unit.sprite.x = x;
                    unit.sprite.y = y;
                    int left = c;
                    // The track spreads over the '-' cells next to the U on its row: a U at column
                    // 5 with '-' at 3, 4 and 6 runs from x 56 to 104 with 16 px tiles.
                    while (left > 0 && line.charAt(left - 1) == '-') {
                        left--;
                    }
                    int right = c;
                    while (right < columns - 1 && line.charAt(right + 1) == '-') {
                        right++;
                    }
                    unit.minX = left * tileWidth + tileWidth / 2;
                    unit.maxX = right * tileWidth + tileWidth / 2;
                    rides.addElement(unit);
                }
            }
        }
        // The four goals come first so the flag and goal getters use fixed indexes; updateObjects
        // passes each actor this index.
        actors = new Player[4 + items.size()];
        System.arraycopy(goals, 0, actors, 0, 4);
        for (int i = 0; i < items.size(); i++) {
            actors[4 + i] = (Player) items.elementAt(i);
        }
        diamonds = new BonusManager[gems.size()];
        gems.copyInto(diamonds);
        grasses = new BonusManager[bushes.size()];
        bushes.copyInto(grasses);
        units = new Unit[rides.size()];
        rides.copyInto(units);
    }

    /** A flag, goal, item spawner or spawn point of the prop sheet, standing at x,y. */
    private static final Player newActor(int action, int x, int y) {
        Player p = new Player(MainGameCanvas.propertyPack);
        p.action = (byte) action;
        p.setTargetX(x);
        p.setTargetY(y);
        p.sprite.x = x;
        p.sprite.y = y;
        return p;
    }

    /** A diamond or spawn marker (bonus sheet), or a bush when a sheet is given. */
    private static final BonusManager newBonus(int x, int y, ImageLoader sheet) {
        BonusManager b = new BonusManager();
        if (sheet != null) {
            b.sprite = new BonusSprite(sheet);
        }
        b.sprite.x = x;
        b.sprite.y = y;
        return b;
    }

    /**
     * The hero (the character chosen in the menu, team 0) at the hero spawn and the AI units at the
     * enemy spawn, each on a team of its own, so that captureTeam names the one that goes for the
     * flag (see Unit2.updatePhase); the first AI starts in capture mode.
     */
    public final void initSinglePlayer() {
        loadUnitSheets();
        Unit2[] players = new Unit2[1 + GameLogic.enemyCount];
        players[0] = newUnit(GameLogic.characterId, GameLogic.hostTeam, MainGameCanvas.spritesA[0], spawns[heroSpawn]);
        players[0].isHuman = true;
        for (int i = 1; i < players.length; i++) {
            // AI characters follow the hero's in turn and wrap within 1 to characterLimit:
            // characterId 3 with limit 4 gives 4, 1, 2.
            int type = (GameLogic.characterId + i - 1) % GameLogic.characterLimit + 1;
            players[i] = newUnit(type, i, MainGameCanvas.spritesA[1], spawns[enemySpawn]);
            // Each further AI starts two tiles more to the left of the enemy spawn: i = 3 is 64 px
            // left with 16 px tiles.
            players[i].sprite.x -= (i - 1) * 2 * tileWidth;
            players[i].setBehavior(new AiBehavior());
        }
        // With no AI, captureTeam keeps the value it already had.
        if (players.length > 1) {
            players[1].behavior.setMode((byte) 2);
            GameLogic.captureTeam = players[1].team;
        }
        MainGameCanvas.players = players;
        MainGameCanvas.player = players[0];
        GameLogic.playerIndex = 0;
    }

    /**
     * players[0] is the host's unit (team 0, spawns[0]), players[1] the joiner's (team 1,
     * spawns[1]); the other phone's character came in its setup packet (MainGameCanvas.currentWorld).
     * Both are steered by keys or packets, so both are human. On the joiner the hero spawn is
     * spawns[1].
     */
    public final void initMultiplayer() {
        loadUnitSheets();
        boolean host = MainGameCanvas.getBtMode() == 0;
        byte mine = GameLogic.characterId;
        byte other = MainGameCanvas.currentWorld;
        Unit2[] players = new Unit2[2];
        players[0] = newUnit(host ? mine : other, GameLogic.hostTeam, MainGameCanvas.spritesA[host ? 0 : 1], spawns[0]);
        players[1] = newUnit(host ? other : mine, GameLogic.clientTeam, MainGameCanvas.spritesA[host ? 1 : 0], spawns[1]);
        players[0].isHuman = true;
        players[1].isHuman = true;
        heroSpawn = host ? 0 : 1;
        enemySpawn = host ? 1 : 0;
        MainGameCanvas.players = players;
        // playerIndex has to be set before this call, as it picks which unit is this phone's.
        MainGameCanvas.player = players[GameLogic.playerIndex];
    }

    /** Body sheets: [0] the hero's side, [1] the others; one weapon sheet for every unit. */
    private final void loadUnitSheets() {
        MainGameCanvas.spritesA = new ImageLoader[]{ImageLoader.load("unit", Assets.playerImage),
                ImageLoader.load("unit", Assets.enemyImage)};
        MainGameCanvas.spritesB = new ImageLoader[]{ImageLoader.load("weapon", Assets.bulletImage)};
    }

    private final Unit2 newUnit(int type, int team, ImageLoader body, Player spawn) {
        Unit2 u = new Unit2(type, body, MainGameCanvas.spritesB[0]);
        u.team = (byte) team;
        u.sprite.x = spawn.sprite.x;
        u.sprite.y = spawn.sprite.y;
        // Units spawning in the right half of the map start flipped, facing the middle.
        u.sprite.flipped = u.sprite.x > columns * tileWidth / 2;
        return u;
    }

    /** Moves the rideable units with their riders. */
    public final void update() {
        for (int i = 0; i < units.length; i++) {
            units[i].update();
        }
        busy = false;
    }

    /** Flags, goals and items; each item is told its index in actors. */
    public final void updateObjects() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(i);
        }
    }

    /** Diamonds and spawn markers. */
    public final void updateEffects() {
        for (int i = 0; i < diamonds.length; i++) {
            diamonds[i].update();
        }
        for (int i = 0; i < markers.length; i++) {
            markers[i].update();
        }
    }

    /** A bush in state 2 (hit) shakes once, then stands again in state 1. */
    public final void updateBushes() {
        for (int i = 0; i < grasses.length; i++) {
            BonusSprite s = grasses[i].sprite;
            if (grasses[i].state == 2) {
                s.setAnimation(1);
                if (s.isFinished()) {
                    grasses[i].state = 1;
                    s.setAnimation(0);
                }
            } else {
                // A bush in any state but 2 just steps through its current animation.
                s.nextFrame();
            }
        }
    }

    /**
     * Moves every unit's shots. A shot ends at a solid tile, the map's edge or the end of its range,
     * or on the first thing it hits: a unit of another team (the computer players spare each
     * other), a diamond (the seventh hit brings out the gold) or a bush, which shakes.
     */
    public final void updateBullets() {
        Unit2[] players = MainGameCanvas.players;
        for (int i = 0; i < players.length; i++) {
            Steering.Shot[] slots = players[i].steering.slots;
            for (int j = 0; j < slots.length; j++) {
                Steering.Shot s = slots[j];
                if (!s.active) {
                    continue;
                }
                s.x += s.dx;
                s.y += s.dy;
                s.range -= Steering.shotSpeed;
                // Off the map flagAt gives 0, so only the edge checks end a shot that leaves the
                // map.
                if (s.range <= 0 || s.x < 0 || s.y < 0 || s.x >= columns * tileWidth || s.y >= rows * tileHeight
                        || getSolid(s.x, s.y) != 0) {
                    s.active = false;
                    continue;
                }
                for (int k = 0; k < players.length && s.active; k++) {
                    Unit2 t = players[k];
                    // A hit needs a human target or a shot fired by a human, and the target in
                    // phase 0 and alive; any other unit lets the shot fly on.
                    if (t.team != s.team && (t.isHuman || s.human) && t.phase == 0 && !t.dead && shotHits(s, t.getHitRect())) {
                        s.active = false;
                        // The speed boots' shield takes the hit; else a unit in the air is knocked
                        // down and one on the ground takes a hit of the five-hit combo.
                        if (t.shieldTimer > 0) {
                            t.takeDamage(Steering.shotDamage * 10);
                        } else {
                            t.performAction(t.velocityY != 0 ? 1 : 2, Steering.shotDamage);
                        }
                    }
                }
                // A diamond counts hits while it stands or while its gold is gone.
                for (int k = 0; k < diamonds.length && s.active; k++) {
                    if (diamonds[k].state < 2 && shotHits(s, diamonds[k].getBounds())) {
                        s.active = false;
                        diamonds[k].tick();
                    }
                }
                for (int k = 0; k < grasses.length && s.active; k++) {
                    if (shotHits(s, grasses[k].getBounds())) {
                        s.active = false;
                        // A bush already shaking still stops the shot, but it is not hit again or
                        // sent again.
                        if (grasses[k].state != 2) {
                            grasses[k].state = 2;
                            if (GameLogic.multiplayer) {
                                NetworkSender.sendBushHit(k);
                            }
                        }
                    }
                }
            }
        }
    }

    /** The shot as a 5 by 5 box around its point, against box b. */
    private static final boolean shotHits(Steering.Shot s, Box b) {
        // The box runs from s.x-2 to s.x+2, five pixels centred on the shot.
        return GameLogic.overlaps(s.x - 2, s.y - 2, 5, 5, b.x, b.y, b.width, b.height);
    }

    /** The backdrop, then the tiles in view. */
    public final void drawBackground(Graphics g) {
        // The screen is taken as 240 by 320 px.
        g.setClip(0, 0, 240, 320);
        g.drawImage(Assets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Last column in view, kept inside the map: cameraX 100 with 16 px tiles gives (100 + 239)
        // / 16 = 21.
        int c1 = Math.min(columns - 1, (cameraX + 239) / tileWidth);
        int r1 = Math.min(rows - 1, (cameraY + 319) / tileHeight);
        // centerCameraOn never puts the camera below 0, so the first row and column are inside the
        // map.
        for (int r = cameraY / tileHeight; r <= r1; r++) {
            for (int c = cameraX / tileWidth; c <= c1; c++) {
                int t = tileMap[r][c];
                if (t >= 0) {
                    // Tile t is cell t of a single row of tiles in tilesImage.
                    g.drawRegion(Assets.tilesImage, t * tileWidth, 0, tileWidth, tileHeight, 0,
                            c * tileWidth - cameraX, r * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Bushes and rideable units. */
    public final void drawObjects() {
        for (int i = 0; i < grasses.length; i++) {
            grasses[i].draw();
        }
        for (int i = 0; i < units.length; i++) {
            units[i].sprite.draw(MainGameCanvas.graphics, cameraX, cameraY);
        }
    }

    /** The shots in flight. */
    public final void drawBullets() {
        Unit2[] players = MainGameCanvas.players;
        for (int i = 0; i < players.length; i++) {
            Steering.Shot[] slots = players[i].steering.slots;
            for (int j = 0; j < slots.length; j++) {
                if (slots[j].active) {
                    slots[j].sprite.x = slots[j].x;
                    slots[j].sprite.y = slots[j].y;
                    slots[j].sprite.draw(MainGameCanvas.graphics, cameraX, cameraY);
                }
            }
        }
    }

    /** Flags, goals and items. */
    public final void drawItems() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].draw();
        }
    }

    /** Diamonds and spawn markers. */
    public final void drawEffects() {
        for (int i = 0; i < diamonds.length; i++) {
            diamonds[i].draw();
        }
        for (int i = 0; i < markers.length; i++) {
            markers[i].draw();
        }
    }

    /** Puts x,y in the middle of the screen as far as the map's edges allow. */
    public final void centerCameraOn(int x, int y) {
        // A map 960 px wide with x 900 gives min(720, 780) = 720; a map narrower than the screen
        // keeps the camera at 0.
        cameraX = Math.max(0, Math.min(columns * tileWidth - 240, x - 120));
        cameraY = Math.max(0, Math.min(rows * tileHeight - 320, y - 160));
    }

    public final Box getViewRect() {
        Box box = new Box();
        box.x = cameraX;
        box.y = cameraY;
        box.width = 240;
        box.height = 320;
        return box;
    }

    /** The flag of the tile at pixel x,y; 0 for no tile and outside the map. */
    private final int flagAt(int x, int y) {
        // Outside the map counts as empty, so the edges stop nothing here; callers check them
        // where they need to.
        if (x < 0 || y < 0 || x >= columns * tileWidth || y >= rows * tileHeight) {
            return 0;
        }
        int t = tileMap[y / tileHeight][x / tileWidth];
        return t < 0 ? 0 : tileFlags[t];
    }

    /** The flag of the tile the unit's feet are in (0 in the air). */
    public final int getSlopeType(Unit2 unit) {
        return flagAt(unit.sprite.x, unit.sprite.y);
    }

    /** The flag the feet stand on: a one-way platform holds only feet right on its top. */
    public final int getGroundContact(Unit2 unit) {
        return groundAt(unit.sprite.x, unit.sprite.y);
    }

    public final short getGroundBelow(Player item) {
        return (short) groundAt(item.sprite.x, item.sprite.y);
    }

    private final int groundAt(int x, int y) {
        int flag = flagAt(x, y);
        // A one-way platform holds only when y is right on the tile's top edge: with 16 px tiles y
        // 32 stands on it and y 33 falls through.
        if (flag == 16 && y % tileHeight != 0) {
            return 0;
        }
        return flag;
    }

    /** What is left of a body with its feet at x,y: see side(). */
    public final int collideLeft(int x, int y, int w, int h) {
        // Looks lookAhead px beyond the body's left side: x 50, w 10 looks at x 41.
        return side(x - w / 2 - lookAhead, y, h);
    }

    public final int collideRight(int x, int y, int w, int h) {
        return side(x + w / 2 + lookAhead, y, h);
    }

    /**
     * The slope at the feet in column x, which the unit walks onto, else the flag of a solid tile
     * beside the body higher than stepUp above the feet, else 0.
     */
    private final int side(int x, int y, int h) {
        // One pixel above the feet, so a unit standing on a tile's top looks into the row it walks
        // in.
        int flag = flagAt(x, y - 1);
        if (flag >= 1 && flag <= 8) {
            return flag;
        }
        // Tests once per tile height from the head down to stepUp above the feet, then the pixel
        // just above stepUp, so no tile beside the body is skipped: y 100, h 32 tests 68, 84, then
        // 91.
        for (int py = y - h; py < y - stepUp; py += tileHeight) {
            flag = getSolid(x, py);
            if (flag != 0) {
                return flag;
            }
        }
        return getSolid(x, y - stepUp - 1);
    }

    /** False when a solid tile or the top of the map is right above the head. */
    public final boolean canMoveUp(int x, int y, int w, int h) {
        int top = y - h - 1;
        // Both top corners are tested, and the -1 keeps the right one inside the body: x 50, w 10
        // tests 45 and 54.
        return top >= 0 && getSolid(x - w / 2, top) == 0 && getSolid(x + w / 2 - 1, top) == 0;
    }

    /** The flag of a solid tile (64, 128) at x,y, else 0. */
    public final int getSolid(int x, int y) {
        int flag = flagAt(x, y);
        return flag == 64 || flag == 128 ? flag : 0;
    }

    /** True on a one-way platform, which a unit can drop through. */
    public final boolean isClimbable(int x, int y) {
        return flagAt(x, y) == 16;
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
        return markers[heroSpawn];
    }

    public final BonusManager getEnemySpawnMarker() {
        return markers[enemySpawn];
    }

    /**
     * A taken flag whose carrier is gone goes home: the red flag is carried by team 0, the blue
     * one by the others.
     */
    public final void onUnitRespawned() {
        Unit2[] players = MainGameCanvas.players;
        for (int f = 0; f < 2; f++) {
            boolean carried = false;
            for (int i = 0; i < players.length; i++) {
                if (players[i].controlled && !players[i].dead && (players[i].team == GameLogic.hostTeam) == (f == 0)) {
                    carried = true;
                }
            }
            // A flag in phase 0 with no living carrier is set to phase 2, which sends it home.
            if (actors[f].phase == 0 && !carried) {
                actors[f].setPhase((byte) 2);
            }
        }
    }

    public final void release() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].release();
        }
        // players is null until initSinglePlayer or initMultiplayer has run.
        if (MainGameCanvas.players != null) {
            for (int i = 0; i < MainGameCanvas.players.length; i++) {
                MainGameCanvas.players[i].release();
            }
        }
        // The static references are cleared too, so the level's units can be collected.
        MainGameCanvas.players = null;
        MainGameCanvas.player = null;
        actors = null;
        spawns = null;
        units = null;
        grasses = null;
        diamonds = null;
        markers = null;
        tileMap = null;
    }
}
