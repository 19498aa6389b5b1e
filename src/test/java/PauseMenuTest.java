import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The pause menu in lv1 (row 0 is the shop): 1 resume, 2 help, 3 sound, 4 quit. */
class PauseMenuTest {
    @Test
    void resumeHelpPagesSoundAndQuitToTheTitleMenu() throws Exception {
        Phone.toLevel(0);
        Hero hero = GameCanvas.gameScreen;
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, GameCanvas.state);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(1, GameCanvas.state);

        // Help pages word.dat's text 0: RIGHT turns a page, the right soft key leaves it.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(1, hero.pauseMode);
        assertTrue(GameUtil.pageCount > 1);
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameUtil.pageIndex);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, hero.pauseMode);
        assertEquals(2, GameCanvas.state);

        // Back on row 0, three rows down: sound, off since the start screen, turns on and off.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(GameUtil.musicEnabled);
        Phone.key(Phone.FIRE);
        assertFalse(GameUtil.musicEnabled);

        // Quit asks first: the right soft key goes back, FIRE returns to the title menu.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(2, hero.pauseMode);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, hero.pauseMode);
        assertEquals(2, GameCanvas.state);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.state == 0 && !GameCanvas.loading && MenuScreen.state == MenuScreen.STATE_MENU));
    }
}
