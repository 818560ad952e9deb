/*
 * Drives the main menu and its screens by key presses on the running canvas. The tests run in name
 * order, and each begins where the one before left off, on the main menu with a given item
 * selected; z sorts last and ends with a level about to start. select scrolls down only, up to ten
 * steps, and relies on the menu wrapping to reach items above the current one.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end's jobs, driven by keys on the MIDlet's canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @BeforeClass
    public static void startToMenu() {
        toMainMenu();
    }

    private static int selectedId() {
        return scene().currentMenu.getSelected().id;
    }

    /** Scrolls the main menu to the item with this id and waits for the rows to settle. */
    private static void select(int id) {
        for (int i = 0; i < 10 && selectedId() != id; i++) {
            press(DOWN);
            frames(6);
        }
        assertEquals(id, selectedId());
    }

    @Test
    public void a_startShowsMainMenuWithItsItems() {
        assertEquals(6, GameLogic.state);
        MenuModel menu = scene().currentMenu;
        // Items in display order; item 1 starts selected, at index 1.
        int[] ids = {0, 1, 2, 18, 5, 4, 6, 7};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).id);
        }
        assertEquals(1, selectedId());
    }

    @Test
    public void b_menuScrollsBothWaysAndWraps() {
        press(DOWN);
        frames(6);
        assertEquals(2, selectedId());
        // Three UPs from id 2 go to 1, then 0, then wrap to the last item, 7.
        press(UP);
        frames(6);
        press(UP);
        frames(6);
        press(UP);
        frames(6);
        assertEquals(7, selectedId());
        select(1);
    }

    @Test
    public void c_submenusOpenAndGoBack() {
        // FIRE on item 1 opens menu 1, which runs from item 9 to item 11; RIGHT_SOFT goes back,
        // with 25 frames for the transition.
        press(FIRE);
        frames(15);
        assertEquals(1, scene().currentMenu.id);
        assertEquals(9, scene().currentMenu.getItem(0).id);
        assertEquals(11, scene().currentMenu.getItem(scene().currentMenu.size() - 1).id);
        press(RIGHT_SOFT);
        frames(25);
        select(2);
        press(FIRE);
        frames(15);
        assertEquals(15, scene().currentMenu.getItem(0).id);
        assertEquals(16, scene().currentMenu.getItem(1).id);
        press(RIGHT_SOFT);
        frames(25);
        // Back on the main menu, whose id is -1.
        assertEquals(-1, scene().currentMenu.id);
    }

    @Test
    public void d_highScoresShowTheTable() {
        select(18);
        press(FIRE);
        assertEquals(8, sceneState());
        assertEquals("a new phone has no scores", 0, HighScores.count);
        press(RIGHT_SOFT);
        frames(25);
        assertEquals(0, sceneState());
        // A score saved straight to the store shows once the screen is opened again, so the table
        // is read when the screen opens.
        new ResourceLoader().saveHighScore(new int[]{1, 2, 0}, 420); // as the campaign's end does
        select(18);
        press(FIRE);
        assertEquals(1, HighScores.count);
        assertEquals("BCA", HighScores.entries[0][0]);
        assertEquals("420", HighScores.entries[0][1]);
        press(RIGHT_SOFT);
        frames(25);
    }

    @Test
    public void e_soundTogglesTheMusic() {
        select(5);
        // Music starts off, and each FIRE flips it.
        assertFalse(MusicPlayer.enabled);
        press(FIRE);
        assertTrue(MusicPlayer.enabled);
        press(FIRE);
        assertFalse(MusicPlayer.enabled);
    }

    @Test
    public void f_helpAndAboutScroll() {
        select(4);
        press(FIRE);
        assertEquals(4, sceneState());
        // Holding DOWN for eight frames moves the help text off the top.
        hold(DOWN, 8);
        TextPanel help = (TextPanel) field(scene(), SceneManager.class, "helpPanel");
        assertTrue(help.scroll > 0);
        assertFalse(help.atTop);
        press(RIGHT_SOFT);
        frames(25);
        select(6);
        press(FIRE);
        assertEquals(5, sceneState());
        press(RIGHT_SOFT);
        frames(25);
        assertEquals(0, sceneState());
    }

    @Test
    public void g_exitAsksFirstAndBackStays() {
        select(7);
        // A question is shown first; RIGHT_SOFT dismisses it and the game stays in state 6.
        press(FIRE);
        assertEquals("MUON THOAT HA?", field(null, MainGameCanvas.class, "messageText"));
        press(RIGHT_SOFT);
        assertNull(field(null, MainGameCanvas.class, "messageText"));
        assertEquals(6, GameLogic.state);
    }

    @Test
    public void h_interruptionWaitsForFive() {
        MainGameCanvas canvas = start();
        // hideNotify moves the game to state 101 within two frames, and one FIRE returns it to
        // state 6.
        canvas.hideNotify();
        frames(2);
        assertEquals(101, GameLogic.state);
        press(FIRE);
        assertEquals(6, GameLogic.state);
    }

    @Test
    public void z_quickPlayScreensLeadToTheLevel() {
        select(0);
        press(FIRE);
        assertEquals(1, sceneState());
        press(RIGHT);
        assertEquals(2, SceneManager.characterChoice);
        // Character 2 is locked, so FIRE keeps scene 1 until LEFT goes back to character 1.
        press(FIRE);
        assertEquals("a locked character is not taken", 1, sceneState());
        press(LEFT);
        press(FIRE);
        assertEquals(2, sceneState());
        // RIGHT_SOFT steps back one screen, and the two FIREs then go forward to scene 3.
        press(RIGHT_SOFT);
        assertEquals(1, sceneState());
        press(FIRE);
        press(FIRE);
        assertEquals(3, sceneState());
        // LEFT on the flags row wraps to 9; DOWN moves to lives, where two RIGHTs reach 3, and
        // DOWN again moves to enemies, where one RIGHT gives 2.
        press(LEFT);
        assertEquals("flags wrap below 1", 9, SceneManager.targetScoreChoice);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, SceneManager.startLivesChoice);
        press(DOWN);
        press(RIGHT);
        assertEquals(2, SceneManager.enemyCountChoice);
        // FIRE copies the choices into the game fields and sets the next state to 97.
        press(FIRE);
        assertEquals(97, GameLogic.nextState);
        assertEquals(9, GameLogic.targetScore);
        assertEquals(3, GameLogic.startLives);
        assertEquals(2, GameLogic.enemyCount);
        assertEquals(1, GameLogic.characterId);
        assertEquals(1, GameLogic.mapId);
    }
}
