import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A monster that lv1 places, entered from stage select as a player does. */
class MonsterTest {
    private static final short PATROLLER = 405;

    @Test
    void aPlacedPatrollerWalksByItsFramesAndTheHerosBlowHurtsIt() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameCanvas.startScreen != null && GameCanvas.startScreen.ready));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> GameCanvas.state == 0 && !GameCanvas.loading));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> MenuScreen.state == MenuScreen.STATE_MENU));
        // A save with nothing collected, then Continue to stage select and its first row, lv1.
        GameCanvas.saveRecord.setRecordBytes(new byte[200], (byte)0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && !GameCanvas.loading));
        for (int i = 0; i < 5 && !GameUtil.midiPrefix.equals("lv1"); i++) {
            Phone.key(Phone.FIRE);
        }
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("lv1") && !GameCanvas.loading));

        MonsterAi monsters = GameCanvas.spriteList;
        int patroller = -1;
        for (int i = 0; i < monsters.getCount() && patroller == -1; i++) {
            if (!monsters.isRemoved(i) && monsters.getType(i) == PATROLLER) {
                patroller = i;
            }
        }
        assertTrue(patroller >= 0);
        final int p = patroller;

        // guaiwu405.ani walks it 1 px an update through the 40 frames of action 0 (MonsterAi
        // turns it at the ends of its walk); it never moves up or down after its first update,
        // which writes its home and lowers it 2 px.
        assertTrue(Phone.waitFor(() -> monsters.getHomeX(p) != 0 && monsters.getY(p) == monsters.getHomeY(p) + 2));
        int y = monsters.getY(p);
        boolean walked = false;
        for (int tries = 0; tries < 5 && !walked; tries++) {
            assertTrue(Phone.waitFor(() -> monsters.getAction(p) == 0 && monsters.getAnimFrame(p) < 10));
            int frame = monsters.getAnimFrame(p);
            int x = monsters.getX(p);
            boolean left = monsters.isFacingLeft(p);
            assertTrue(Phone.waitFor(() -> monsters.getAction(p) != 0 || monsters.getAnimFrame(p) >= frame + 20));
            int frames = monsters.getAnimFrame(p) - frame;
            int moved = (monsters.getX(p) - x) * (left ? -1 : 1);
            if (monsters.getAction(p) == 0 && monsters.isFacingLeft(p) == left) {
                assertTrue(Math.abs(moved - frames) <= 1, moved + " px in " + frames + " frames");
                walked = true;
            }
            assertEquals(y, monsters.getY(p));
        }
        assertTrue(walked);

        // Full HP from goods.dat; the hero, facing it from its left, strikes for 30 (or a bonus
        // of up to twice that).
        assertEquals(60, monsters.getHealth(p));
        Hero hero = GameCanvas.gameScreen;
        hero.moveTo(0, monsters.getX(p) + monsters.getOffsetX(p) - 16, y - 2);
        hero.setFlipped(0, false);
        assertTrue(Phone.waitFor(() -> hero.getState(0) < 5 || hero.getState(0) == 20));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> monsters.isRemoved(p) || monsters.getHealth(p) <= 30));
    }
}
