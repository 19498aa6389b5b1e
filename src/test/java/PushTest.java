/*
 * Reaches lv5 from a zeroed save through stage select and closes its opening shop by paying
 * through PaidSms. It then sets the hero left of the first type-55 back sprite and holds RIGHT
 * until the hero pushes it over 20 px, then releases and waits for idle.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;

/** lv5's block (type 55), opened by a paid purchase as in PaidPurchaseTest. */
class PushTest {
    @Test
    void walkingIntoABlockPushesItAlong() throws Exception {
        ImplFactory.registerGCF("sms", new PaidPurchaseTest.PaidSms());
        Phone.toTitleMenu();
        GameCanvas.saveRecord.setRecordBytes(new byte[200], (byte) 0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && !GameCanvas.loading));
        // page 2, row 1: lv5
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("lv5") && !GameCanvas.loading));
        Hero hero = GameCanvas.gameScreen;
        assertTrue(Phone.waitFor(() -> hero.shopState == 2));
        // FIRE is pressed on each poll, as often as ten seconds allow, until shopState reaches -1.
        assertTrue(Phone.waitFor(() -> {
            Phone.key(Phone.FIRE);
            return hero.shopState == -1;
        }));
        MonsterAi objects = GameCanvas.backSpriteList;
        int block = 0;
        while (objects.getType(block) != 55) {
            block++;
        }
        int start = objects.getX(block);
        // On the floor left of the block, past the spike pits.
        hero.setPosition(0, start - 60, objects.getY(block));
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        // Pressed without a release, unlike Phone.key, so the hero keeps walking while the
        // conditions are polled.
        display.keyPressed(Phone.RIGHT);
        // The lambda needs an effectively final copy of block, which the search loop changed.
        final int b = block;
        assertTrue(Phone.waitFor(() -> hero.getState(0) == hero.statePush && objects.getX(b) > start + 20));
        display.keyReleased(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> hero.getState(0) == hero.stateIdleAlt));
    }
}
