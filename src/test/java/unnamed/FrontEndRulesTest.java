/*
 * Checks the rules under the front-end screens by calling the menu, input, log, record store, high
 * score and font code directly instead of pressing keys. The MIDlet is started once first, so the
 * canvas, its fonts and its display exist for these calls.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the front-end screens rest on. */
public class FrontEndRulesTest {
    @BeforeClass
    public static void startMidlet() {
        GameHarness.start();
    }

    @Test
    public void menuStopsAtItsEndsWhenNotWrapping() {
        MenuModel menu = new MenuModel(null, -1);
        menu.setItems(new int[]{0, 3, 5});
        // With wrapping off, previous on the first item and next on the last item leave the
        // selection where it is.
        menu.previous(false);
        assertEquals(0, menu.getSelected().id);
        menu.setIndex(2);
        menu.next(false);
        assertEquals(5, menu.getSelected().id);
    }

    @Test
    public void keysBecomePressesForOneFrameAndDoublePressesAreSeen() {
        // Cleared first so that no key left down by earlier tests counts; this one key code sets
        // both bit 2 and bit 4096.
        InputHandler.clearKeys();
        InputHandler.keyPressed(56);
        InputHandler.update();
        assertTrue(InputHandler.isPressed(2));
        assertTrue(InputHandler.isPressed(4096));
        assertFalse(InputHandler.isDoublePressed(2));
        InputHandler.keyReleased(56);
        InputHandler.update();
        assertFalse(InputHandler.isPressed(2));
        assertTrue(InputHandler.isReleased(2));
        // A second press soon after the first is reported as a double press, which the first press
        // was not.
        InputHandler.keyPressed(56);
        InputHandler.update();
        assertTrue("8 twice quickly", InputHandler.isDoublePressed(2));
        // Key -1 goes down while the first key is still held, so both bits read as held.
        InputHandler.keyPressed(-1);
        InputHandler.update();
        assertTrue(InputHandler.isHeld(2 | 1));
        assertFalse("only up went down now, left is not held", InputHandler.isPressed(InputHandler.comboKeys[0]));
        // the touch strip under the screen is keys 0..9 from left to right
        MainGameCanvas canvas = GameHarness.start();
        // A touch at (230, 330) falls on the strip and sets bit 8192.
        canvas.pointerPressed(230, 330);
        InputHandler.update();
        assertTrue(InputHandler.isPressed(8192));
        canvas.pointerReleased(230, 330);
        InputHandler.update();
        assertTrue(InputHandler.isReleased(8192));
        // Cleared again so that no key stays down for later tests.
        InputHandler.clearKeys();
    }

    @Test
    public void theLogPagesReachAPartialLastPageAndGoNoFurther() {
        LogScreen.show(Default.MainMIDlet.instance);
        GameHarness.frames(3);
        LogScreen log = (LogScreen) GameHarness.field(null, LogScreen.class, "instance");
        LogScreen.lines.removeAllElements();
        for (int i = 0; i < 12; i++) {
            LogScreen.lines.addElement("line " + i);
        }
        log.commandAction((Command) GameHarness.field(log, LogScreen.class, "lastCommand"), log);
        String last = "Trang (2/3):\nline 10\nline 11\n";
        assertEquals(last, ((StringItem) log.get(0)).getText());
        log.commandAction((Command) GameHarness.field(log, LogScreen.class, "nextCommand"), log);
        assertEquals(last, ((StringItem) log.get(0)).getText());
        // an error without a message is logged as null
        LogScreen.logError("cannot read the save", new java.io.IOException());
        assertEquals(last + "cannot read the save\nnull\n", ((StringItem) log.get(0)).getText());
        log.commandAction((Command) GameHarness.field(log, LogScreen.class, "backCommand"), log);
        GameHarness.frames(3);
    }

    @Test
    public void progressAndScoresSurviveTheRecordStore() {
        ResourceLoader store = new ResourceLoader();
        // Saves, overwrites the fields in memory, then reloads, so the asserts pass only if the
        // values came back from the store.
        GameLogic.highestMapId = 5;
        GameLogic.characterId = 2;
        GameLogic.unlockedCharacters = 3;
        MainGameCanvas.bonusTotal = 420;
        store.saveProgress();
        store.saveUnlocks();
        GameLogic.highestMapId = 1;
        GameLogic.characterId = 1;
        GameLogic.unlockedCharacters = 1;
        MainGameCanvas.bonusTotal = 0;
        store.loadRecords();
        assertEquals(5, GameLogic.highestMapId);
        assertEquals(2, GameLogic.characterId);
        assertEquals(3, GameLogic.unlockedCharacters);
        assertEquals(420, MainGameCanvas.bonusTotal);

        int[] scores = {200, 500, 10, 350, 400, 300};
        for (int i = 0; i < scores.length; i++) {
            // Names {i,0,0} read as letter i followed by AA, so i=3 is DAA. Sorted, the scores are
            // 500, 400, 350, 300, 200, 10, so DAA's 350 is third and 10 drops out of the five-row
            // table.
            store.saveHighScore(new int[]{i, 0, 0}, scores[i]);
        }
        HighScores.refresh();
        assertEquals(5, HighScores.count);
        assertEquals("DAA", HighScores.entries[2][0]);
        assertEquals("350", HighScores.entries[2][1]);
        assertEquals("the lowest falls out of the table", "200", HighScores.entries[4][1]);
    }

    @Test
    public void textWrapsAtSpacesAndCarets() {
        BitmapFont font = MainGameCanvas.blueFont;
        // The box is exactly as wide as two words, so the third word wraps to its own line and the
        // caret forces a break before BB; a single word wider than the box is not split.
        int width = font.stringWidth("AAAA AAAA".toCharArray());
        String[] lines = font.splitLines("AAAA AAAA AAAA^BB", width);
        assertArrayEquals(new String[]{"AAAA AAAA", "AAAA", "BB"}, lines);
        assertEquals("a word wider than the box keeps its own line", 1, font.splitLines("AAAAAAAAAAAAAAAA", 10).length);
    }
}
