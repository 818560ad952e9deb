package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Combat: a round fought through the MIDlet (the hero's shot takes an enemy's HP, the capture AI
 * scores and the round is lost), then the rules on the test map res/mapT.txt with the loop parked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static Board level;
    static Unit2 hero;
    static Unit2 ai;

    @Test
    public void a_aShotHurtsAndTheCaptureAiWinsTheRound() {
        toMainMenu();
        for (int i = 0; i < 10 && scene().currentMenu.getSelected().id != 0; i++) {
            press(DOWN);
            frames(6);
        }
        for (int i = 0; i < 4; i++) {
            press(FIRE); // CHOI NHANH, character, map, settings: one flag, one enemy
        }
        waitForState(97);
        frames(35);
        hero = MainGameCanvas.player;
        ai = MainGameCanvas.players[1];
        // The hero cannot die and the enemy's shield is down. So the shot reaches HP, and the
        // round can end only by the AI scoring the one flag.
        hero.invulnerable = true;
        ai.shieldTimer = 0;
        // 60 px to the right on the same row, in line with the hero's level shot.
        ai.sprite.x = hero.sprite.x + 60;
        ai.sprite.y = hero.sprite.y;
        final int hp = ai.hp;
        hold(FIRE, 3);
        assertTrue("the shot takes the enemy's HP", waitFor(new Condition() {
            public boolean holds() {
                return ai.hp < hp;
            }
        }, 3000));
        assertTrue("the capture AI brings the blue flag home", waitFor(new Condition() {
            public boolean holds() {
                return MainGameCanvas.enemyScore == 1;
            }
        }, 60000));
        // A few frames for the loss message to be set.
        frames(3);
        assertEquals("THAT BAI", message());
        press(FIRE);
        waitForState(11);
        // State 11 follows the loss. The left soft key asks before going back, and FIRE confirms.
        press(LEFT_SOFT);
        assertEquals("QUAY TRO LAI MENU CHINH ?", message());
        press(FIRE);
        waitForState(6);
    }

    static Object message() {
        return field(null, MainGameCanvas.class, "messageText");
    }

    /** Parks the loop and builds the test map with the hero and n AI units (the first captures). */
    static void testMap(int n) {
        start();
        // State 5 keeps the loop from driving the round, so the tests move units and bullets by
        // hand. Three frames let the loop see it first.
        GameLogic.state = 5;
        frames(3);
        Assets.load((byte) 97);
        MainGameCanvas.propertyPack = ImageLoader.load("prop", Assets.propImage);
        GameLogic.enemyCount = (byte) n;
        GameLogic.startLives = 1;
        level = MainGameCanvas.level = new Board("T");
        level.initSinglePlayer();
        hero = MainGameCanvas.player;
        ai = n > 0 ? MainGameCanvas.players[1] : null;
        put(hero, 100, 128);
        // Shields start down so the first shot in every test lands on HP. The shield test raises
        // its own.
        for (int i = 0; i < MainGameCanvas.players.length; i++) {
            MainGameCanvas.players[i].shieldTimer = 0;
        }
    }

    static void put(Unit2 u, int x, int y) {
        u.sprite.x = x;
        u.sprite.y = y;
        u.sprite.flipped = false;
        // Angle 90 is level facing right. Walking left mirrors it to 270.
        u.steering.angle = 90;
        u.steering.syncPosition();
        u.updateInRange();
    }

    /** u fires once at angle; the shots fly until they end. Returns the ticks they flew. */
    static int shoot(Unit2 u, int angle) {
        u.steering.angle = (short) angle;
        u.steering.syncPosition();
        u.steering.advance();
        int n = 0;
        // Bullets tick until all slots are free again, so the count is the flight time of the
        // longest shot.
        while (u.steering.freeSlots() < u.steering.slots.length) {
            level.updateBullets();
            n++;
        }
        return n;
    }

    @Test
    public void b_theAimSnapsSweepsAndMirrors() {
        testMap(0);
        Steering s = hero.steering;
        // 106 becomes 120 and 346 becomes 360, through update() and syncPosition() alike.
        s.angle = 106;
        s.update();
        assertEquals(120, s.snappedAngle);
        s.angle = 346;
        s.syncPosition();
        assertEquals(360, s.snappedAngle);
        // fire held: the aim rises 15 a step from level, turns back at the top and at the bottom
        put(hero, 100, 128);
        // From level at 90, six steps of 15 reach 180.
        for (int i = 0; i < 6; i++) {
            s.advance();
        }
        assertEquals(180, s.angle);
        // Thirteen more steps turn at the top and at the bottom and end on 15.
        for (int i = 0; i < 13; i++) {
            s.advance();
        }
        assertEquals(15, s.angle);
        // Let the sweep's shots end so all three slots are free for what follows.
        while (s.freeSlots() < 3) {
            level.updateBullets();
        }
        // walking left mirrors the aim (60 -> 300) and the pose follows it
        s.angle = 60;
        hero.addFlag(2);
        hero.tick();
        assertEquals(300, s.angle);
        assertTrue(hero.sprite.flipped);
        s.syncPosition();
        hero.updateAimPose();
        assertEquals(13, hero.sprite.animation);
        // fire let go: the aim goes back to level on the side faced
        for (int i = 0; i < 5; i++) {
            s.update();
        }
        assertEquals(270, s.angle);
    }

    @Test
    public void bb_aWeaponModeDrainsStaminaThenFallsBackToTheFreeOne() {
        testMap(0);
        // Mode 1 costs stamina each tick. With 8 to spend, nine ticks at most must bring it to
        // mode 0 without stamina going below zero.
        hero.setAiMode((byte) 1);
        hero.stamina = 8;
        for (int i = 0; i < 9 && hero.steering.mode != 0; i++) {
            hero.addFlag(1);
            hero.tick();
            assertTrue(hero.stamina >= 0);
        }
        assertEquals(0, hero.steering.mode);
        assertEquals(0, hero.steering.staminaCost);
        hero.addFlag(1);
        hero.tick(); // mode 0 is free
        assertEquals(120, hero.stamina);
    }

    @Test
    public void c_aShotStopsAtAWallAndShakesABush() {
        testMap(0);
        // 26 * 16 + 8 = 424 is the middle of column 26, 40 px short of column 29 at 464.
        put(hero, 26 * 16 + 8, 128); // the wall is column 29
        assertTrue(shoot(hero, 90) <= 4);
        // All three slots free means the shot ended at the wall.
        assertEquals(3, hero.steering.freeSlots());
        BonusManager bush = level.grasses[0];
        assertEquals(1, bush.state);
        // The shot going left hits the bush and takes it from state 1 to 2.
        shoot(hero, 270);
        assertEquals(2, bush.state);
    }

    @Test
    public void d_theSeventhHitOnADiamondBringsGoldWhichTheHeroTakes() {
        testMap(0);
        BonusManager gem = level.diamonds[0];
        put(hero, gem.sprite.x - 60, 128);
        // Six hits leave the diamond at state 1. The seventh turns it to 2, and effect updates
        // carry it on to 3, the gold.
        for (int i = 0; i < 6; i++) {
            shoot(hero, 90);
        }
        assertEquals(1, gem.state);
        shoot(hero, 90);
        assertEquals(2, gem.state);
        for (int i = 0; i < 10 && gem.state != 3; i++) {
            level.updateEffects();
        }
        assertEquals(3, gem.state);
        GameLogic.showGoldHint = false;
        // Reset so the pickup counts exactly one.
        MainGameCanvas.statHits = 0;
        // Standing on the gold takes it, and the diamond goes back to state 0.
        put(hero, gem.sprite.x, 128);
        level.updateEffects();
        assertEquals(1, MainGameCanvas.statHits);
        assertTrue(hero.visible);
        assertEquals(0, gem.state);
    }

    @Test
    public void e_shotsHurtTheOtherSideOnlyAndTheFifthComboHitStuns() {
        testMap(2);
        Unit2 ai2 = MainGameCanvas.players[2];
        put(ai, 300, 128);
        put(ai2, 330, 128);
        put(hero, 250, 64); // out of the line
        shoot(ai2, 270); // the computer players spare each other
        assertEquals(ai.maxHp, ai.hp);
        put(hero, 250, 128);
        int hp = hero.hp;
        // Each hit costs the hero shotDamage - 2, so five cost 5 * (shotDamage - 2).
        for (int i = 1; i <= 5; i++) {
            shoot(ai, 270);
            assertEquals(i == 5 ? 3 : 0, hero.actionState); // a hit flashes; the fifth stuns
            hero.tick();
        }
        assertEquals(hp - 5 * (Steering.shotDamage - 2), hero.hp);
        for (int i = 0; i < 3; i++) {
            hero.tick(); // the stun's hit cooldown runs out; its invincibility lasts
        }
        assertTrue(hero.isInvincible());
        hp = hero.hp;
        shoot(ai, 270);
        assertEquals(hp, hero.hp);
    }

    @Test
    public void f_theShieldTakesHitsAndAUnitInTheAirIsKnockedDown() {
        testMap(1);
        put(ai, 300, 128);
        put(hero, 250, 128);
        hero.shieldTimer = 200;
        // With the shield up, a hit costs 5 shield (100 to 95) and no HP.
        hero.shield = 100;
        shoot(ai, 270);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(95, hero.shield);
        hero.shieldTimer = 0;
        // A rising unit is in the air. A hit then knocks it down (action 2) and stuns it.
        hero.velocityY = -4;
        shoot(ai, 270);
        assertEquals(2, hero.actionState);
        assertTrue(hero.isStunned());
    }

    /** Ticks every unit as the loop does until the condition holds (at most n times). */
    static void run(Condition c, int n) {
        // Dead units are skipped. The final assert fails the test if n ticks were not enough.
        for (int i = 0; i < n && !c.holds(); i++) {
            for (int j = 0; j < MainGameCanvas.players.length; j++) {
                if (!MainGameCanvas.players[j].dead) {
                    MainGameCanvas.players[j].updatePhase();
                }
            }
            level.updateObjects();
            level.updateEffects();
            level.updateBullets();
        }
        assertTrue(c.holds());
    }

    @Test
    public void g_aKilledHeroLosesALifeAndRespawnsAtItsSpawn() {
        testMap(1);
        put(ai, 300, 128);
        ai.behavior.setMode((byte) 0);
        hero.lives = 2;
        put(hero, 250, 128);
        // One HP, so a single shot kills and the hero enters phase 1.
        hero.hp = 1;
        shoot(ai, 270);
        assertEquals(1, hero.phase);
        ai.dead = true; // nobody shoots while it respawns
        run(new Condition() {
            public boolean holds() {
                return hero.phase == 0;
            }
        }, 300);
        assertEquals(1, hero.lives);
        assertEquals(hero.maxHp, hero.hp);
        // Respawn takes a life, restores full HP and puts the hero at its spawn's x.
        assertEquals(level.spawns[level.heroSpawn].sprite.x, hero.sprite.x);
        assertFalse(hero.dead);
    }

    @Test
    public void h_theCaptureAiScoresAndItsRoleGoesOnWhenItIsOut() {
        testMap(2);
        // Nothing can stop the capture AI, so it must score within 400 ticks.
        hero.invulnerable = true;
        MainGameCanvas.enemyScore = 0;
        run(new Condition() {
            public boolean holds() {
                return MainGameCanvas.enemyScore == 1;
            }
        }, 400);
        Unit2 ai2 = MainGameCanvas.players[2];
        // While the first AI holds the capture role, the second stays in mode 0.
        assertEquals(0, ai2.behavior.mode);
        ai.hp = 1;
        ai.performAction(0, (short) 10);
        run(new Condition() {
            public boolean holds() {
                return ai.dead;
            }
        }, 100);
        // When the capturer dies, the second AI takes mode 2 and the capture team becomes its
        // team.
        assertEquals(2, ai2.behavior.mode);
        assertEquals(ai2.team, GameLogic.captureTeam);
    }

    @Test
    public void i_aHunterFiresAtTheHeroInLineAndJumpsToHimAbove() {
        testMap(2);
        Unit2 hunter = MainGameCanvas.players[2];
        // The hunter is 80 px right of the hero on the same row, facing and aiming left.
        put(hunter, 330, 128);
        put(hero, 250, 128);
        hunter.sprite.flipped = true;
        hunter.steering.angle = 270;
        hunter.steering.syncPosition();
        level.centerCameraOn(250, 128);
        hero.updateInRange(); // the AI shoots only a hero in view
        hunter.behavior.update();
        // Bit 1 of stateFlags is the shot. Bit 8 below is the jump.
        assertEquals(1, hunter.stateFlags & 1);
        hunter.addFlag(0);
        // 17 * 16 = 272 puts the hero above, on the platform. The hunter is on the floor below at
        // 240.
        put(hero, 17 * 16, 64); // on the one-way platform
        put(hunter, 15 * 16, 128);
        hunter.behavior.update();
        assertEquals(8, hunter.stateFlags & 8);
        // the hero just left of its aim tip: the hunter fires at once and faces him
        hunter.addFlag(0);
        put(hero, 250, 128);
        put(hunter, 285, 128);
        hunter.sprite.flipped = true;
        hunter.steering.angle = 270;
        hunter.steering.syncPosition();
        hunter.behavior.update();
        assertEquals(1, hunter.stateFlags & 1);
        assertTrue(hunter.sprite.flipped);
    }

    @Test
    public void j_aHunterTooCloseToAimStepsOffAndHits() {
        testMap(2);
        // With the other AI out, only the hunter can take the hero's HP.
        ai.dead = true;
        Unit2 hunter = MainGameCanvas.players[2];
        put(hero, 250, 128);
        put(hunter, 270, 128);
        hunter.checkProximityTarget(); // within 35 px both units are engaged and cannot aim
        level.centerCameraOn(250, 128);
        final int hp = hero.hp;
        // The hunter must get clear and land a hit within 300 ticks.
        run(new Condition() {
            public boolean holds() {
                return hero.hp < hp;
            }
        }, 300);
    }
}
