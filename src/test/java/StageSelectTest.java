import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Stage select (gmenu) from a save with page 0's nine collectables taken and all thirty counted. */
class StageSelectTest {
    @Test
    void pagesTurnRowsMoveALockedBossRowSaysSoAndFireEntersTheRow() throws Exception {
        Phone.toTitleMenu();
        byte[] save = new byte[200];
        save[1] = 30;
        for (int i = 0; i < 9; i++) {
            save[7 + i / 3 * 7 + 2 + i % 3 * 2] = 1;
        }
        GameCanvas.saveRecord.setRecordBytes(save, (byte) 0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && GameCanvas.titleScene == null && !GameCanvas.loading));
        Hero hero = GameCanvas.gameScreen;
        // right and left turn the pages round, the final page (3) included
        for (int page : new int[] {1, 2, 3, 0}) {
            Phone.key(Phone.RIGHT);
            assertEquals(page, hero.menuIndex);
        }
        for (int page : new int[] {3, 2, 1}) {
            Phone.key(Phone.LEFT);
            assertEquals(page, hero.menuIndex);
        }
        // page 1 lacks its collectables: its boss row shows the locked message
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.UP);
        assertEquals(2, hero.subIndex);
        Phone.key(Phone.DOWN);
        assertEquals(3, hero.subIndex);
        Phone.key(Phone.FIRE);
        assertEquals(0, hero.messageType);
        assertFalse(GameCanvas.loading);
        Phone.key(Phone.FIRE);
        assertEquals(-1, hero.messageType);
        // back closes the page; page 0's boss row enters b1
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.LEFT);
        assertEquals(0, hero.menuIndex);
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("b1") && GameCanvas.state == 1 && !GameCanvas.loading));
    }
}
