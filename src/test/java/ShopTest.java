/*
 * Enters lv1 once for both tests, which run by method name and share that level's state. Test a
 * opens the pause menu's shop and backs out one screen at a time. Test b tries an unpaid SMS
 * purchase and checks that failure and retry leave powerLevel unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shop from lv1's pause menu, with the SMS billing stand-in (unpaid). Tests run in order. */
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.MethodName.class)
class ShopTest {
    @BeforeAll
    static void toLv1() throws Exception {
        Phone.toLevel(0);
    }

    @Test
    void a_pauseMenuOpensTheShopAndBackReturnsStepByStep() throws Exception {
        Hero hero = GameCanvas.gameScreen;
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, GameCanvas.state);
        // Row 0 of the pause menu is the shop outside jx.
        Phone.key(Phone.FIRE);
        assertEquals(1, GameCanvas.state);
        assertEquals(0, hero.shopState);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Down twice then up leaves the cursor on item 1, so movement is checked both ways.
        Phone.key(Phone.UP);
        assertEquals(1, hero.itemCursor);
        Phone.key(Phone.FIRE);
        assertEquals(1, hero.shopState);
        Phone.key(Phone.FIRE);
        assertEquals(3, hero.shopState);
        assertEquals(GameCanvas.audioPlayer.STATE_READY, GameCanvas.audioPlayer.state);
        // Each right soft key steps back one screen: shopState 3 to 1, 1 to 0, then 0 to -1, which
        // closes the shop with the level still playing (state 1).
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, hero.shopState);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, hero.shopState);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(-1, hero.shopState);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    void b_unpaidPaymentShowsTheFailurePageWithRetryAndBack() throws Exception {
        Hero hero = GameCanvas.gameScreen;
        SmsPaymentScreen sms = GameCanvas.audioPlayer;
        // System.err is captured so failed sends can be counted; the finally block restores it
        // even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Phone.key(Phone.LEFT_SOFT);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            assertEquals(3, hero.shopState);
            Phone.key(Phone.FIRE);
            assertTrue(Phone.waitFor(() -> sms.state == sms.STATE_FAILED));
            // Retry sends again and fails again.
            Phone.key(Phone.FIRE);
            // Splitting on "not paid" with limit -1 gives one more piece than matches, so length 3
            // means two failure messages: the first send and the retry.
            assertTrue(Phone.waitFor(() -> log.toString().split("not paid", -1).length == 3 && sms.state == sms.STATE_FAILED));
        } finally {
            System.setErr(err);
        }
        assertEquals(3, hero.shopState);
        assertEquals(1, hero.powerLevel);
        // Leaving the failure page returns to shopState 1 and resets the payment screen to idle.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, hero.shopState);
        assertEquals(sms.STATE_IDLE, sms.state);
    }
}
