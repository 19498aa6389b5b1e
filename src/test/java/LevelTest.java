import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** lv1, entered from stage select, played with the keys. */
class LevelTest {
    @Test
    void theHeroWalksAndJumpsByHisFramesOnTheFloorTakesACollectableAndTheExitLeadsToStageSelect() throws Exception {
        Phone.toLevel(0);
        DisplayAccess keys = MIDletBridge.getMIDletAccess(Phone.start()).getDisplayAccess();
        Hero hero = GameCanvas.gameScreen;
        // The spawn point is above the floor; he lands with his feet on it (row 21 starts at 336).
        assertTrue(Phone.waitFor(() -> hero.getState(0) == 20 && hero.getY(0) == 335));

        // Held right, the walk (action 4) steps 5 px a frame along the floor.
        int x = hero.getX(0);
        keys.keyPressed(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> hero.getX(0) >= 180));
        keys.keyReleased(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> hero.getState(0) == 20));
        assertEquals(0, (hero.getX(0) - x) % 5);
        assertEquals(335, hero.getY(0));
        keys.keyPressed(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> hero.getX(0) >= 236));
        keys.keyReleased(Phone.RIGHT);

        // A jump rises and carries him forward onto the block (top 304), over the collectable
        // with param 0: page 0 row 0 (lv1) marks it in column 2 and the count goes up.
        x = hero.getX(0);
        Phone.key(Phone.UP);
        assertTrue(Phone.waitFor(() -> hero.getY(0) < 300));
        assertTrue(Phone.waitFor(() -> hero.getState(0) == 20 && hero.getY(0) == 303));
        assertTrue(hero.getX(0) > x);
        assertEquals(1, hero.collectedCount);
        assertEquals(1, hero.stageRecords[0][2]);

        // Walking right into the exit (sub-id 1 answers a hero facing right) returns to stage
        // select, which saves the count.
        hero.moveTo(0, 940, 335);
        keys.keyPressed(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu")));
        keys.keyReleased(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> !GameCanvas.loading));
        byte[] save = GameCanvas.saveRecord.getRecordBytes((byte) 0, (short) 200);
        assertEquals(1, save[1]);
        assertEquals(1, save[7 + 2]);
    }
}
