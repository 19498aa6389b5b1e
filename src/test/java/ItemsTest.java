import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Items in lv1, with the stocks of a save the game wrote: '1' heals, '3' mounts a 301, '0' leaves it. */
class ItemsTest {
    @Test
    void healSummonRideAndDismount() throws Exception {
        Phone.toTitleMenu();
        GameCanvas.gameScreen.itemCounts[0] = 2;
        GameCanvas.gameScreen.itemCounts[1] = 1;
        GameCanvas.saveRecord.setRecordBytes(GameUtil.buildSaveData(), (byte) 0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && GameCanvas.titleScene == null && !GameCanvas.loading));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("lv1") && GameCanvas.state == 1 && !GameCanvas.loading));
        Hero hero = GameCanvas.gameScreen;
        MonsterAi creatures = GameCanvas.spriteList;
        // The items wait until he has landed on the floor below the spawn point.
        assertTrue(Phone.waitFor(() -> hero.getState(0) == hero.stateIdleAlt && hero.getY(0) == 335));

        // At full HP the heal item is kept.
        Phone.key('1');
        assertEquals(2, hero.itemCounts[0]);

        // '3' spends the stock on a 301 and mounts it; it walks right by its frames, the hero 54 px
        // above it.
        Phone.key('3');
        assertEquals(0, hero.itemCounts[1]);
        assertTrue(Phone.waitFor(() -> hero.carriedSprite != -1));
        int mount = hero.carriedSprite;
        assertEquals(301, creatures.getType(mount));
        assertEquals(hero.stateRide, hero.getState(0));
        int x = creatures.getX(mount);
        Phone.key(Phone.RIGHT);
        assertTrue(creatures.getX(mount) > x);
        assertEquals(creatures.getY(mount) - 54, hero.getY(0));

        // The mount takes the blow, and a heal item heals it up to its full HP (130).
        hero.damageHero(60);
        assertEquals(70, creatures.getHp(mount));
        assertEquals(300, hero.heroHp);
        Phone.key('1');
        assertEquals(130, creatures.getHp(mount));
        assertEquals(1, hero.itemCounts[0]);

        // '0' leaves it, and it goes.
        Phone.key('0');
        assertEquals(-1, hero.carriedSprite);
        assertTrue(creatures.isRemoved(mount));

        // Once the blow's cooldown is over the hero takes one; the last heal item gives back 100.
        assertTrue(Phone.waitFor(() -> {
            hero.damageHero(150);
            return hero.heroHp < 300;
        }));
        Phone.key('1');
        assertEquals(250, hero.heroHp);
        assertEquals(0, hero.itemCounts[0]);
    }
}
