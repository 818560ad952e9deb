package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** LUYEN TAP: each help text's step moves on to the next, and scoring the flag ends the course. */
public class TrainingTest {
    /**
     * 48 is the MIDP key code for the digit 0.
     */
    private static final int KEY0 = 48;

    private static void waitForStep(final int step) {
        waitFor(new Condition() {
            public boolean holds() {
                return MainGameCanvas.missionIndex == step;
            }
        }, 8000);
        assertEquals(step, MainGameCanvas.missionIndex);
        // Step n shows helpTexts[n - 1]. messageText is a private static, so it is read with a
        // null owner.
        assertEquals(Texts.helpTexts[step - 1], field(null, MainGameCanvas.class, "messageText"));
    }

    private static void putHero(int x, int y) {
        MainGameCanvas.player.sprite.x = x;
        MainGameCanvas.player.sprite.y = y;
    }

    @Test
    public void theCourseRunsThroughEveryStep() {
        toMainMenu();
        // There is no cap here; the loop relies on the menu holding an item with id 1.
        while (scene().currentMenu.getSelected().id != 1) {
            press(DOWN);
            frames(6);
        }
        press(FIRE);
        frames(15);
        // Up from the first item wraps to the last one, which has id 11.
        press(UP); // LUYEN TAP is the last item
        assertEquals(11, scene().currentMenu.getSelected().id);
        press(FIRE);
        waitForState(97);
        assertEquals(2, MainGameCanvas.gameMode);
        assertEquals(1, MainGameCanvas.players.length);
        waitForStep(1);
        Board level = MainGameCanvas.level;
        Unit2 hero = MainGameCanvas.player;

        press(KEY0); // the map
        // The first 0 opens the map in state 96; the second closes it.
        assertEquals(96, GameLogic.state);
        press(KEY0);
        waitForStep(2);
        hold(RIGHT, 14); // walking
        waitForStep(3);
        press(UP); // jumping
        frames(10);
        press(UP);
        waitForStep(4);
        hold(RIGHT, 40); // to the stamina item
        waitForStep(5);
        assertEquals(120, hero.stamina);
        press(FIRE); // shooting
        waitForStep(6);

        BonusManager diamond = level.diamonds[0]; // gold: the seventh hit drops it
        for (int i = 0; i < 7; i++) {
            diamond.tick();
        }
        frames(20);
        putHero(diamond.sprite.x, diamond.sprite.y);
        waitForStep(7);

        putHero(14 * 16 + 4, 10 * 16); // on the one-way platform, clear of its item: 8 twice drops through
        frames(3);
        press(DOWN);
        press(DOWN);
        waitForStep(8);
        // Waits for the landing, so that the next jump starts from the floor.
        waitFor(new Condition() { // landed on the floor below the platform
            public boolean holds() {
                return hero.sprite.y == 13 * 16 && hero.velocityY == 0;
            }
        }, 3000);
        // The canvas is already running, so start() only returns it.
        MainGameCanvas canvas = start();
        canvas.keyPressed(UP);
        // UP stays down until the hero rises, then it is released and pressed again for the second
        // jump.
        waitFor(new Condition() { // the second jump comes while the first still rises
            public boolean holds() {
                return hero.velocityY < 0;
            }
        }, 3000);
        canvas.keyReleased(UP);
        press(UP);
        waitForStep(9);

        Player item = level.actors[4]; // the item taken with 8 held, on the platform
        assertEquals(7, item.action);
        frames(15);
        // DOWN is held while the hero is placed on the item, which step 10 waits for.
        canvas.keyPressed(DOWN);
        frames(2);
        putHero(item.sprite.x, item.sprite.y);
        waitForStep(10);
        canvas.keyReleased(DOWN);

        Player flag = level.getPlayerFlag(); // taking the flag, then scoring it
        putHero(flag.sprite.x, flag.sprite.y);
        waitForStep(11);
        assertTrue(hero.controlled);
        Player goal = level.getPlayerGoal();
        putHero(goal.sprite.x, goal.sprite.y);
        waitFor(new Condition() {
            public boolean holds() {
                return "HOAN THANH".equals(field(null, MainGameCanvas.class, "messageText"));
            }
        }, 5000);
        press(FIRE);
        // Confirming the completion message leads to state 10.
        waitForState(10);
    }
}
