import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The title menu, reached from the start screen as a player does. Tests run in one JVM, in order. */
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.MethodName.class)
class TitleMenuTest {
    @BeforeAll
    static void toTitleMenu() throws Exception {
        Phone.toTitleMenu();
    }

    @Test
    void a_entriesOpenTheirScreensAndBackReturns() throws Exception {
        // Continue does nothing without a save.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Thread.sleep(100);
        assertEquals(0, GameCanvas.state);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.state);

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(MenuScreen.STATE_INFO, MenuScreen.state);
        // The help text is drawn black: across its first line, black glyphs on a backdrop that isn't.
        int y = GameUtil.pageY + GameUtil.fontHeight / 2;
        assertTrue(Phone.waitFor(() -> {
            boolean glyph = false;
            boolean backdrop = false;
            for (int x = 0; x < GameUtil.canvasWidth; x++) {
                int colour = Phone.pixel(x, y);
                glyph |= colour == 0;
                backdrop |= colour != 0;
            }
            return glyph && backdrop;
        }));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.state);

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(MenuScreen.STATE_ABOUT, MenuScreen.state);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.state);

        Phone.key(Phone.RIGHT);
        boolean music = GameUtil.musicEnabled;
        Phone.key(Phone.FIRE);
        assertNotEquals(music, GameUtil.musicEnabled);
    }

    @Test
    void b_moreGamesAsksAndBackReturnsToTheMenu() throws Exception {
        // From Sound (5) back to More games (2), wrapping left past New game.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
        assertEquals(MenuScreen.STATE_MORE_GAMES, MenuScreen.state);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.state);
        assertTrue(GameCanvas.running);
    }

    @Test
    void c_quitAsksTwiceBeforeExiting() throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
        assertEquals(MenuScreen.STATE_HELP, MenuScreen.state);
        Phone.key(Phone.FIRE);
        assertEquals(1, LogoScreen.exitMode);
        assertTrue(GameCanvas.running);
        Phone.key(Phone.FIRE);
        assertFalse(GameCanvas.running);
    }
}
