import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The death screen in lv1: retry reloads the level, the second choice leads to the title menu. */
class GameOverTest {
    @Test
    void aFatalFallShowsTheDeathScreenRetryRestartsTheLevelAndTheOtherChoiceLeadsToTheTitleMenu() throws Exception {
        Phone.toLevel(0);
        DisplayAccess keys = MIDletBridge.getMIDletAccess(Phone.start()).getDisplayAccess();
        Hero hero = GameCanvas.gameScreen;
        for (int choice = 0; choice < 2; choice++) {
            assertEquals("lv1", GameUtil.midiPrefix);
            assertTrue(Phone.waitFor(() -> hero.getState(0) == 20 && hero.getY(0) == 335 && hero.getX(0) < 100));
            // A fall of more than 200 px kills: from y 100 to the floor at 335.
            hero.moveTo(0, 120, 100);
            assertTrue(Phone.waitFor(() -> hero.getState(0) == 27));
            // Keys count once the black disc covers the screen; held, they wait for it. Down picks
            // the second line, '5' confirms.
            if (choice == 1) {
                keys.keyPressed(Phone.DOWN);
            }
            keys.keyPressed('5');
            assertTrue(Phone.waitFor(() -> GameCanvas.loading));
            keys.keyReleased('5');
            keys.keyReleased(Phone.DOWN);
            assertTrue(Phone.waitFor(() -> !GameCanvas.loading));
        }
        assertEquals(0, GameCanvas.state);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.state);
    }
}
