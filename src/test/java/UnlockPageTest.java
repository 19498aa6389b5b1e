/*
 * Drives the running game through Phone by jumping to a level, then polls hero state until the
 * unlock page is showing and checks that the right soft key leaves it for a fully loaded
 * stage-select menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The unlock check with the paid switch on (Creat.dat) and nothing bought. */
class UnlockPageTest {
    @Test
    void enteringLv2OpensTheUnlockPageAndBackReturnsToStageSelect() throws Exception {
        Phone.toLevel(1);
        Hero hero = GameCanvas.gameScreen;
        assertTrue(Phone.waitFor(() -> hero.shopState == 2));
        // With nothing bought, the page is expected to open at cursor 6 with the shield flag still
        // 0.
        assertEquals(6, hero.itemCursor);
        assertEquals(0, hero.shieldFlag);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && !GameCanvas.loading));
    }
}
