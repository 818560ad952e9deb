/*
 * Plays the campaign through the MIDlet's keys as one story. The tests run in name order, and each
 * starts from the screen, save and unlocks that the test before it left in static fields and in
 * the record store. winRound forces the score to the round's target and confirms the win screen.
 * openCampaignMenu scrolls the main menu to item 1 and opens it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign (CHE DO NHIEM VU): new game, progress and unlocks, continue, the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    @BeforeClass
    public static void startWithASave() {
        // This save is what puts item 10 into the campaign menu in the first test.
        start();
        new ResourceLoader().saveProgress();
        toMainMenu();
    }

    /**
     * Reads the canvas's private message text by reflection; it is null while no message shows.
     */
    private static Object message() {
        return field(null, MainGameCanvas.class, "messageText");
    }

    /** Scores every flag the round needs and takes the win screen. */
    private static void winRound() {
        // Lets the round start before the score is set to the target, so the win comes through the
        // game's own check.
        frames(35);
        MainGameCanvas.playerScore = GameLogic.targetScore;
        waitFor(new Condition() {
            public boolean holds() {
                return "HOAN THANH".equals(message());
            }
        }, 5000);
        press(FIRE);
        waitForState(10);
    }

    private static void openCampaignMenu() {
        // There is no step limit: DOWN is pressed until item 1 is selected, with six frames after
        // each press.
        while (scene().currentMenu.getSelected().id != 1) {
            press(DOWN);
            frames(6);
        }
        press(FIRE);
        frames(15);
    }

    @Test
    public void a_newGameAsksThenStartsMapOneWithThreeFlagsAndLives() {
        openCampaignMenu();
        assertEquals("TIEP TUC is offered while a save exists", 10, scene().currentMenu.getItem(1).id);
        press(FIRE);
        assertEquals("MUON XOA PHAN SAVE TRUOC THAT K0?", message());
        // RIGHT_SOFT declines the question; the two FIREs that follow ask again and agree, which
        // deletes the save.
        press(RIGHT_SOFT);
        assertNull(message());
        press(FIRE);
        press(FIRE);
        assertFalse(new ResourceLoader().exists());
        assertEquals(1, sceneState());
        press(FIRE);
        assertEquals(9, sceneState());
        // One UP on the first letter, RIGHT, then two UPs on the second letter give {1,2,0}, which
        // later shows as BCA in the high scores.
        press(UP);
        press(RIGHT);
        press(UP);
        press(UP);
        press(FIRE);
        assertArrayEquals(new int[]{1, 2, 0}, SceneManager.nameLetters);
        waitForState(97);
        assertEquals(1, GameLogic.mapId);
        assertEquals(3, GameLogic.targetScore);
        assertEquals(3, MainGameCanvas.player.lives);
    }

    @Test
    public void b_winsLeadOnSaveAndUnlock() {
        winRound();
        assertEquals(2, GameLogic.mapId);
        press(LEFT_SOFT);
        waitForState(97);
        ResourceLoader store = new ResourceLoader();
        // With the map put back to 1, only the reload can bring back 2, which proves the win was
        // saved.
        GameLogic.mapId = 1;
        store.loadRecords();
        assertEquals("the next map is saved", 2, GameLogic.mapId);
        winRound();
        press(LEFT_SOFT);
        assertEquals("CHUC MUNG", 95, GameLogic.state);
        assertEquals(2, GameLogic.unlockedCharacters);
        press(LEFT_SOFT);
        waitForState(97);
        assertEquals(3, GameLogic.mapId);
        winRound();
        press(RIGHT_SOFT);
        waitForState(6);
        frames(25);
    }

    @Test
    public void c_continueResumesTheSavedMap() {
        // Set so that the map 3 checked below can only come from the save.
        GameLogic.mapId = 1;
        openCampaignMenu();
        press(DOWN);
        assertEquals(10, scene().currentMenu.getSelected().id);
        press(FIRE);
        waitForState(97);
        assertEquals(3, GameLogic.mapId);
        assertEquals(1, GameLogic.characterId);
        assertEquals(2, GameLogic.unlockedCharacters);
    }

    @Test
    public void d_theEndStoresTheScoreAndShowsTheCredits() {
        // Saves the last map as the next one, then restores map 3, which is still being played.
        GameLogic.mapId = GameLogic.lastMapId; // the save says the last map is next
        new ResourceLoader().saveProgress();
        GameLogic.mapId = 3;
        frames(35);
        press(LEFT_SOFT); // pause menu: MENU CHINH, then TIEP TUC
        assertEquals(9, GameLogic.state);
        // From the pause menu in state 9, four DOWNs and two FIREs lead back to state 6.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        waitForState(6);
        frames(25);
        openCampaignMenu();
        press(DOWN);
        press(FIRE);
        waitForState(97);
        assertEquals(GameLogic.lastMapId, GameLogic.mapId);
        winRound();
        // Read before leaving the win screen; the table must list this total under BCA.
        int total = MainGameCanvas.bonusTotal;
        press(LEFT_SOFT);
        assertEquals(12, GameLogic.state);
        assertTrue(GameLogic.showingCredits);
        press(LEFT_SOFT);
        waitForState(6);
        frames(25);
        while (scene().currentMenu.getSelected().id != 18) {
            press(DOWN);
            frames(6);
        }
        press(FIRE);
        boolean listed = false;
        for (int i = 0; i < HighScores.count; i++) {
            // The |= keeps every row's result, so one match anywhere in the table passes.
            listed |= HighScores.entries[i][0].equals("BCA") && HighScores.entries[i][1].equals("" + total);
        }
        assertTrue(listed);
        press(RIGHT_SOFT);
        frames(25);
    }

    @Test
    public void e_anUnlockedCharacterCanBePlayedInQuickPlay() {
        while (scene().currentMenu.getSelected().id != 0) {
            press(UP);
            frames(6);
        }
        press(FIRE);
        // Taken because the second campaign win unlocked it; FrontEndTest shows the same keys
        // refused while it is locked.
        press(RIGHT);
        assertEquals(2, SceneManager.characterChoice);
        press(FIRE);
        assertEquals(2, sceneState());
    }
}
