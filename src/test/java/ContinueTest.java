import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Continue restores the save stage select wrote, after going back to the title menu. */
class ContinueTest {
    @Test
    void continueRestoresStageRecordsStocksAndCountIntoStageSelect() throws Exception {
        Phone.toLevel(1);
        // progress to keep: item stocks, a collectable of lv1 and the count
        Hero played = GameCanvas.gameScreen;
        played.itemCounts[0] = 4;
        played.itemCounts[3] = 2;
        played.stageRecords[0][4] = 1;
        played.collectedCount = 1;
        // back from lv2's unlock page: stage select saves
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && !GameCanvas.loading && played.messageType == 0));
        assertTrue(Phone.waitFor(() -> played.messageType == -1));
        // lv1, then quit from its pause menu to the title menu
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("lv1") && GameCanvas.state == 1 && !GameCanvas.loading));
        Phone.key(Phone.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.state == 0 && !GameCanvas.loading && MenuScreen.state == MenuScreen.STATE_MENU));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && GameCanvas.titleScene == null && !GameCanvas.loading));
        Hero restored = GameCanvas.gameScreen;
        assertNotSame(played, restored);
        assertArrayEquals(new byte[] {4, 0, 0, 2}, restored.itemCounts);
        assertEquals(1, restored.stageRecords[0][4]);
        assertEquals(1, restored.collectedCount);
    }
}
