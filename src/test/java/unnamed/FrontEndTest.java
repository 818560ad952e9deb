package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest {
    @Test
    public void startReachesMainMenu() {
        GameHarness.toMainMenu();
        assertEquals(6, GameLogic.state);
    }
}
