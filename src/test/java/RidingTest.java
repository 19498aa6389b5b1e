import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.microedition.ImplFactory;

/**
 * A 305 ridden in lv4's pool (the level opened by a paid purchase). MonsterAi does not step a
 * carried 305; GameCanvas's spriteList.remove(carried) gives it its frame's step every frame.
 */
class RidingTest {
    @Test
    void aRidden305SwimsByItsFramesAndItsBiteOpensTheChest() throws Exception {
        ImplFactory.registerGCF("sms", new PaidPurchaseTest.PaidSms());
        // A save with one 305, stage select's page 2, row 0 (lv4), and its unlock page paid in two
        // messages.
        Phone.toTitleMenu();
        GameCanvas.gameScreen.itemCounts[2] = 1;
        GameCanvas.saveRecord.setRecordBytes(GameUtil.buildSaveData(), (byte) 0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && GameCanvas.titleScene == null && !GameCanvas.loading));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("lv4") && GameCanvas.gameScreen.shopState == 2));
        Hero hero = GameCanvas.gameScreen;
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.audioPlayer.state == GameCanvas.audioPlayer.STATE_READY));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> hero.shieldFlag == 1));
        Phone.key(Phone.FIRE);
        assertEquals(-1, hero.shopState);

        // The hero walks into the pool, where '7' summons and mounts a 305.
        for (int i = 0; i < 100 && (hero.getState(0) < 21 || hero.getState(0) > 24); i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key('7');
        assertTrue(Phone.waitFor(() -> hero.carriedSprite != -1));
        MonsterAi creatures = GameCanvas.spriteList;
        int mount = hero.carriedSprite;
        assertEquals(305, creatures.getType(mount));

        // It swims down and right by its frames (3 px each) to the pool's floor and the chest.
        for (int i = 0; i < 20 && creatures.getY(mount) < 568; i++) {
            Phone.key(Phone.DOWN);
        }
        for (int i = 0; i < 60 && creatures.getX(mount) < 516; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertFalse(creatures.isRemoved(mount));
        assertTrue(creatures.getX(mount) >= 516 && creatures.getY(mount) >= 568);

        // Its bite opens the chest, which drops a bag.
        int chest = -1;
        for (int i = 0; i < GameCanvas.backSpriteList.getCount(); i++) {
            if (!GameCanvas.backSpriteList.isRemoved(i) && GameCanvas.backSpriteList.getType(i) == 22) {
                chest = i;
            }
        }
        Phone.key(Phone.FIRE);
        assertEquals(1, GameCanvas.backSpriteList.getAction(chest));
        boolean bag = false;
        for (int i = 0; i < GameCanvas.effectList.getCount(); i++) {
            bag |= !GameCanvas.effectList.isRemoved(i) && GameCanvas.effectList.getType(i) == 50;
        }
        assertTrue(bag);
    }
}
