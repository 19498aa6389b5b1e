/*
 * Starts a new game from the title menu, skips the intro comic and checks that the tutorial level
 * ("jx") opens with its first text, value 0, shown as a panel over the level. Fire then closes the
 * text, and the tutorial step moves from the first text to 1 with no level load running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DialogueTest {
    @Test
    void newGameOpensTheTutorialWithItsFirstTextAndClosingItAdvancesTheStep() throws Exception {
        Phone.toTitleMenu();
        Phone.key(Phone.FIRE);
        assertEquals(MenuScreen.STATE_INTRO, MenuScreen.state);
        // Fire skips the comic.
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.state == 1 && !GameCanvas.loading && GameCanvas.stageScreen.textShown));
        assertEquals("jx", GameUtil.midiPrefix);
        // The script thread sets the text's value just after textShown.
        assertTrue(Phone.waitFor(() -> GameCanvas.stageScreen.dialogValue == 0));
        // The text panel is drawn over the level.
        int x = (240 - GameCanvas.stageScreen.packImage.getWidth()) / 2 + 3;
        int y = (320 - GameCanvas.stageScreen.packImage.getHeight()) / 2 + 3;
        assertTrue(Phone.waitFor(() -> Phone.pixel(x, y) == 0xd2c4a0));

        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> !GameCanvas.stageScreen.textShown));
        // Read only after textShown has gone false, so the step is checked once the close has
        // taken effect.
        assertEquals(1, GameCanvas.gameScreen.teacherStep);
        assertFalse(GameCanvas.loading);
    }
}
