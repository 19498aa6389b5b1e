import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.microedition.ImplFactory;

/**
 * b1, opened from stage select by a save that holds page 0's nine collectables, and unlocked by a
 * paid purchase (PaidPurchaseTest's sms connection).
 */
class BossTest {
    @Test
    void defeatingB1sBossRecordsItInRow3AndReturnsToStageSelect() throws Exception {
        ImplFactory.registerGCF("sms", new PaidPurchaseTest.PaidSms());
        Phone.toTitleMenu();
        // The save layout of GameUtil.buildSaveData: the count (2 bytes), score (4), page, then
        // stageRecords row by row (7 bytes a row); rows 0-2 hold the flags in columns 2, 4 and 6.
        byte[] save = new byte[200];
        save[1] = 9;
        for (int row = 0; row < 3; row++) {
            for (int column = 2; column <= 6; column += 2) {
                save[7 + row * 7 + column] = 1;
            }
        }
        GameCanvas.saveRecord.setRecordBytes(save, (byte) 0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && !GameCanvas.loading));
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("b1") && !GameCanvas.loading));
        Hero hero = GameCanvas.gameScreen;
        assertTrue(Phone.waitFor(() -> hero.shopState == 2));
        assertTrue(Phone.waitFor(() -> {
            Phone.key(Phone.FIRE);
            return hero.shopState == -1;
        }));
        assertEquals(1, hero.shieldFlag);

        // Walk up to the boss (type 303), face it and strike until it falls.
        MonsterAi monsters = GameCanvas.spriteList;
        int boss = 0;
        while (monsters.getType(boss) != 303) {
            boss++;
        }
        for (int i = 0; i < 400 && !monsters.isRemoved(boss); i++) {
            int dx = monsters.getX(boss) - hero.getX(0);
            if (Math.abs(dx) > 24 || dx < 0 != hero.isFlipped(0)) {
                Phone.key(dx < 0 ? Phone.LEFT : Phone.RIGHT);
            } else {
                Phone.key(Phone.FIRE);
            }
        }
        assertTrue(monsters.isRemoved(boss));
        assertEquals(1, hero.stageRecords[3][2]);
        assertEquals(10, hero.collectedCount);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && !GameCanvas.loading));
        assertEquals(1, GameCanvas.saveRecord.getRecordBytes((byte) 0, (short) 200)[7 + 3 * 7 + 2]);
    }
}
