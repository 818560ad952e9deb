package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * The level: quick play opens it and the hero walks (through the MIDlet), then the level's rules
 * on the test map res/mapT.txt with the game loop parked in state 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * These are static because the tests run in name order on one game, and later tests build on
     * the previous map state.
     */
    static Board level;
    static Unit2 hero;

    @Test
    public void a_quickPlayOpensTheLevelAndTheHeroWalks() {
        toMainMenu();
        // Moves up to the item with id 0, giving up after 10 presses.
        for (int i = 0; i < 10 && scene().currentMenu.getSelected().id != 0; i++) {
            press(UP);
            frames(6);
        }
        for (int i = 0; i < 4; i++) {
            press(FIRE); // CHOI NHANH, character, map, settings
            frames(5);
        }
        assertEquals(0, MainGameCanvas.gameMode);
        // 97 is the state the level runs in once it opens.
        waitForState(97);
        assertTrue(MainGameCanvas.player.isHuman);
        frames(35); // "NHA MAY 1 ! BAT DAU NHIEM VU" goes by itself
        int x = MainGameCanvas.player.sprite.x;
        hold(RIGHT, 10);
        assertTrue(MainGameCanvas.player.sprite.x > x + 20);
    }

    /** Parks the game loop and puts the hero alone on a fresh test map at column col, on the floor. */
    static void testMap(int col) {
        // Parks the loop first and waits 3 frames, so no frame ticks the old level while it is
        // being replaced.
        GameLogic.state = 5;
        frames(3);
        // With no enemies, the hero is the only unit that moves.
        GameLogic.enemyCount = 0;
        level = MainGameCanvas.level = new Board("T");
        level.initSinglePlayer();
        hero = MainGameCanvas.player;
        // col * 16 + 8 is the tile's centre, so column 5 gives x 88. y 128 is the top of the floor
        // below row 8.
        put(col * 16 + 8, 128);
    }

    static void put(int x, int y) {
        hero.sprite.x = x;
        hero.sprite.y = y;
    }

    /** Ticks the hero n times with input flag held. */
    static void tick(int flag, int n) {
        for (int i = 0; i < n; i++) {
            // 4 walks right and 2 walks left, as the ramp test shows.
            hero.addFlag(flag);
            hero.tick();
        }
    }

    @Test
    public void b_tileTypesCollideByTheirFlag() {
        testMap(1);
        // hard wall (128) at column 29, floor (64) below row 8, one-way platform (16) in row 4
        assertEquals(128, level.collideRight(29 * 16 - 12, 128, 16, 16));
        assertEquals(0, level.collideRight(29 * 16 - 20, 128, 16, 16));
        assertEquals(128, level.getSolid(29 * 16, 100));
        assertEquals(64, level.getSolid(10, 130));
        assertEquals(0, level.getSolid(17 * 16, 70));
        assertEquals(0, level.collideRight(15 * 16 + 4, 80, 16, 16)); // walks through the platform's side
        // the ramps are walked onto, not bumped into
        assertEquals(4, level.collideRight(8 * 16 - 12, 128, 16, 16));
        assertEquals(8, level.collideLeft(15 * 16 + 8, 128, 16, 16));
        // heads stop under solid tiles and the map's top, not under a one-way platform
        assertFalse(level.canMoveUp(40, 144 + 16, 16, 16));
        assertTrue(level.canMoveUp(17 * 16, 96, 16, 16));
        assertFalse(level.canMoveUp(40, 16, 16, 16));
        // a one-way platform holds feet only on its top, and can be dropped through
        put(17 * 16, 64);
        // Row 4's top is y 64. At y 70 the feet are 6 px inside the platform: there is no ground
        // contact, but the slope type still reads 16.
        assertEquals(16, level.getGroundContact(hero));
        assertTrue(level.isClimbable(17 * 16, 64));
        put(17 * 16, 70);
        assertEquals(0, level.getGroundContact(hero));
        assertEquals(16, level.getSlopeType(hero));
        put(40, 100);
        assertEquals(0, level.getSlopeType(hero));
    }

    @Test
    public void c_theHeroWalksUpAndDownBothRamps() {
        testMap(5);
        // top tracks the smallest y reached. The plateau is one tile above the floor, at 112.
        int top = 128;
        while (hero.sprite.x < 17 * 16) {
            tick(4, 1);
            assertTrue(hero.sprite.y <= 128 && hero.sprite.y >= 112);
            top = Math.min(top, hero.sprite.y);
            if (hero.sprite.x > 10 * 16 && hero.sprite.x < 13 * 16) {
                assertEquals(112, hero.sprite.y); // on the plateau
            }
        }
        assertEquals(112, top);
        assertEquals(128, hero.sprite.y);
        tick(2, 1); // turns round
        while (hero.sprite.x > 5 * 16) {
            tick(2, 1);
            assertTrue(hero.sprite.y <= 128 && hero.sprite.y >= 112);
            if (hero.sprite.x > 10 * 16 && hero.sprite.x < 13 * 16) {
                assertEquals(112, hero.sprite.y);
            }
        }
        tick(0, 3);
        assertEquals(128, hero.sprite.y);
        // standing (jump not spent), a unit put just above either ramp is set onto its surface
        put(8 * 16 + 4, 123);
        tick(0, 1);
        assertEquals(126, hero.sprite.y);
        put(14 * 16 + 4, 119);
        tick(0, 1);
        assertEquals(122, hero.sprite.y);
    }

    @Test
    public void d_aOneWayPlatformHoldsFromAboveAndTwiceDownDropsThrough() {
        testMap(17);
        put(17 * 16, 30);
        // Twenty ticks are enough to fall from y 30 onto the platform at 64.
        tick(0, 20);
        assertEquals(64, hero.sprite.y); // landed on the platform
        tick(16, 1);
        tick(0, 20);
        assertEquals(128, hero.sprite.y); // dropped to the floor
        tick(8, 1); // jumps up through the platform's underside
        tick(8 | 32, 1);
        tick(32, 3);
        assertTrue(hero.sprite.y < 64);
        tick(0, 20);
        assertEquals(64, hero.sprite.y);
    }

    @Test
    public void e_theCameraStaysInsideTheMap() {
        testMap(1);
        // Map 1 is 60 by 24 tiles and the view is 240 by 320. The camera is the point minus half
        // the view, clamped to 0 and to 960-240 = 720 across and 384-320 = 64 down. Centring on
        // (400, 200) therefore gives 280 and 40.
        Board map = new Board("1");
        map.centerCameraOn(0, 0);
        assertEquals(0, map.cameraX);
        assertEquals(0, map.cameraY);
        map.centerCameraOn(5000, 5000);
        assertEquals(60 * 16 - 240, map.cameraX);
        assertEquals(24 * 16 - 320, map.cameraY);
        map.centerCameraOn(400, 200);
        assertEquals(280, map.cameraX);
        assertEquals(40, map.cameraY);
    }

    @Test
    public void f_theRedFlagIsTakenScoredAndGoesHomeWhenItsCarrierFalls() {
        testMap(5);
        MainGameCanvas.playerScore = 0;
        GameLogic.showFlagHint = false;
        // testMap(5) starts the hero at x 88, the flag's home, so one update picks the flag up.
        level.updateObjects();
        assertTrue(hero.controlled);
        assertEquals(0, level.getPlayerFlag().phase);
        hero.setControlled(false); // what respawn() does to a carrier that fell
        level.onUnitRespawned();
        assertEquals(2, level.getPlayerFlag().phase);
        level.updateObjects();
        assertTrue(hero.controlled);
        level.onUnitRespawned(); // someone else respawned: the carrier keeps the flag
        assertEquals(0, level.getPlayerFlag().phase);
        // 20 * 16 + 8 = 328 is the goal, where the carried flag scores.
        put(20 * 16 + 8, 128);
        level.updateObjects();
        assertEquals(1, MainGameCanvas.playerScore);
        assertFalse(hero.controlled);
        assertEquals(2, level.getPlayerFlag().phase);
        assertEquals(5 * 16 + 8, level.getPlayerFlag().sprite.x);
    }

    @Test
    public void g_anItemAppearsIsTakenVanishesAndComesBack() {
        testMap(1);
        // Slots 0 to 3 hold fixed actors, so slot 4 is the first item.
        Player item = level.actors[4];
        for (int i = 0; i < 50; i++) {
            level.updateObjects();
        }
        assertEquals(1, item.phase);
        item.action = 4; // stamina
        for (int i = 0; i < 10 && item.phase != 2; i++) {
            level.updateObjects();
        }
        assertEquals(2, item.phase);
        hero.stamina = 0;
        put(item.sprite.x, item.sprite.y);
        level.updateObjects();
        assertEquals(120, hero.stamina);
        // while it vanishes under the hero it is not taken again
        hero.stamina = 0;
        level.updateObjects();
        assertEquals(0, hero.stamina);
        for (int i = 0; i < 10 && item.phase != 0; i++) {
            level.updateObjects();
        }
        assertEquals(0, item.phase);
        put(40, 128);
        for (int i = 0; i < 60 && item.phase == 0; i++) {
            level.updateObjects();
        }
        assertEquals(1, item.phase);
        // in a two-phone game the host's roll brings the speed boots (8) too
        GameLogic.multiplayer = true;
        // Host mode with a controller that has no link, so rolls take the two-phone path without a
        // peer.
        MainGameCanvas.setBtMode((byte) 0);
        NetworkSender.controller = new BluetoothController(null); // no link: the packets are dropped
        boolean boots = false;
        // The roll is random, so the test allows up to 100 fresh appearances to bring the boots.
        for (int n = 0; n < 100 && !boots; n++) {
            item.setPhase((byte) 0);
            for (int i = 0; i < 50; i++) {
                level.updateObjects();
            }
            boots = item.action == 8;
        }
        // Reset before the assertion, so a failure still leaves the game in single-player for
        // later tests.
        GameLogic.multiplayer = false;
        MainGameCanvas.setBtMode((byte) -1);
        assertTrue(boots);
    }

    @Test
    public void h_aRideableUnitCarriesTheUnitThatLandsOnIt() {
        testMap(1);
        Unit unit = level.units[0];
        put(unit.sprite.x, 20);
        // grabbing is set once the hero lands on the rideable unit.
        for (int i = 0; i < 20 && !hero.grabbing; i++) {
            tick(0, 1);
            level.update();
        }
        assertTrue(hero.grabbing);
        int dx = hero.sprite.x - unit.sprite.x;
        for (int i = 0; i < 5; i++) {
            level.update();
            tick(0, 1);
        }
        // The rider stands 1 px above the unit's y and keeps its horizontal offset while carried.
        assertEquals(unit.sprite.y - 1, hero.sprite.y);
        assertEquals(dx, hero.sprite.x - unit.sprite.x);
    }

    @Test
    public void i_everyMapLoadsWithAllItsParts() {
        testMap(1);
        // lastMapId is inclusive.
        for (int id = 1; id <= GameLogic.lastMapId; id++) {
            Board map = new Board("" + id);
            String tiles = "";
            for (int r = 0; r < map.rows; r++) {
                for (int c = 0; c < map.columns; c++) {
                    // Each tile adds "." when empty or ",flags" otherwise, in row order. contains
                    // therefore checks tiles that are next to each other in that order.
                    tiles += map.tileMap[r][c] < 0 ? "." : "," + map.tileFlags[map.tileMap[r][c]];
                }
            }
            for (int i = 0; i < 4; i++) {
                assertNotNull(map.actors[i]);
            }
            assertTrue(map.actors.length > 4);
            assertNotNull(map.spawns[1]);
            assertNotNull(map.getEnemySpawnMarker());
            assertTrue(map.diamonds.length > 0 && map.grasses.length > 0 && map.units.length > 0);
            // The message carries the map id and its tile string, to show which map failed.
            assertTrue(id + tiles, tiles.contains(",4,1") && tiles.contains(",2,8") && tiles.contains(",16")
                    && tiles.contains(",64") && tiles.contains(",128"));
        }
    }
}
