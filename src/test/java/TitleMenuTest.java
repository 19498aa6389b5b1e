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
    void a2_textPagesKeepTheWordThatOpensThemAndTheDefaultColour() {
        // Text boxes as MenuScreen's, two lines a page and one word a line, painted black on white.
        PagedTextRenderer box = new PagedTextRenderer(null, 0, 0);
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
        int line = font.getHeight();
        int width = font.stringWidth("cccc") + 2;
        box.setText("cccc cccc cccc #ncccc", 0, 0, width, 2 * line, false, 0);
        box.skipToEnd();
        box.nextPage();
        // Page 2 opens with the wrapped word, so both its lines hold ink, and the reset code on
        // it keeps the recorded page start.
        assertTrue(inkedLines(box, width, line)[1]);

        // A highlight switched off with no colour code before it goes back to the default colour.
        box.setText("#bcccc #b#rcccc", 0, 0, width, 2 * line, false, 0);
        assertTrue(inkedLines(box, width, line)[1]);
    }

    private static boolean[] inkedLines(PagedTextRenderer box, int width, int line) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, 2 * line);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, 2 * line);
        box.paintPage(g, 0x000000);
        int[] rgb = new int[width * 2 * line];
        image.getRGB(rgb, 0, width, 0, 0, width, 2 * line);
        boolean[] inked = new boolean[2];
        for (int i = 0; i < rgb.length; i++) {
            inked[i / width / line] |= (rgb[i] & 0xffffff) == 0;
        }
        return inked;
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
        assertEquals(MenuScreen.STATE_EXIT, MenuScreen.state);
        Phone.key(Phone.FIRE);
        assertEquals(1, LogoScreen.exitMode);
        assertTrue(GameCanvas.running);
        Phone.key(Phone.FIRE);
        assertFalse(GameCanvas.running);
    }
}
