/*
 * Registers an "sms" connection that counts each message sent and answers paid, opens lv2's unlock
 * page and buys item 6 with fire. The shield flag is checked after each of the two messages it
 * costs, then the saved settings record is read back. After the page closes, no third message goes
 * out and lv2 stays loaded.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.jupiter.api.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * A paid purchase, in this test only: an "sms" connection registered here answers paid, in place
 * of the unpaid stand-in in stubs/.
 */
class PaidPurchaseTest {
    /**
     * Counts send calls over every PaidSms instance; it is static and never reset, so the asserts
     * read it as 1, then 2.
     */
    static int sent;

    /**
     * Serves as both connector delegate and connection: each open variant returns this same
     * object, so the game's messages reach send. The stream openers return null.
     */
    static class PaidSms implements ConnectorDelegate, MessageConnection {
        public Connection open(String name) {
            return this;
        }

        public Connection open(String name, int mode) {
            return this;
        }

        public Connection open(String name, int mode, boolean timeouts) {
            return this;
        }

        public DataInputStream openDataInputStream(String name) {
            return null;
        }

        public DataOutputStream openDataOutputStream(String name) {
            return null;
        }

        public InputStream openInputStream(String name) {
            return null;
        }

        public OutputStream openOutputStream(String name) {
            return null;
        }

        /**
         * The message ignores its address and text, so only the number of sends is checked.
         */
        public Message newMessage(String type) {
            return new TextMessage() {
                public void setAddress(String addr) {
                }

                public void setPayloadText(String data) {
                }
            };
        }

        /**
         * Returns normally and so counts as a paid send.
         */
        public void send(Message msg) {
            sent++;
        }

        public void close() {
        }
    }

    @Test
    void buyingTheUnlockSetsItOnceSavesItAndLv2StaysOpen() throws Exception {
        ImplFactory.registerGCF("sms", new PaidSms());
        Phone.toLevel(1);
        Hero hero = GameCanvas.gameScreen;
        SmsPaymentScreen sms = GameCanvas.audioPlayer;
        // The unlock page shows with shopState 2, and fire moves it to 4, the payment step.
        assertTrue(Phone.waitFor(() -> hero.shopState == 2));
        Phone.key(Phone.FIRE);
        assertEquals(4, hero.shopState);
        // Item 6 costs two messages: after the first the payment page asks again.
        Phone.key(Phone.FIRE);
        // After one message the page is ready again and the shield is still 0; it is only set
        // after the second.
        assertTrue(Phone.waitFor(() -> sent == 1 && sms.state == sms.STATE_READY));
        assertEquals(0, hero.shieldFlag);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> sms.state == sms.STATE_OVER_LIMIT));
        assertEquals(2, sent);
        assertEquals(1, hero.shieldFlag);
        // The first three bytes of the settings record are all 1 after the purchase.
        assertArrayEquals(new byte[] {1, 1, 1}, GameCanvas.settingsRecord.getRecordBytes((byte) 0, (short) 3));
        Phone.key(Phone.FIRE);
        assertEquals(-1, hero.shopState);
        // Waits a few frames to confirm the closed page does not reopen, lv2 stays loaded and no
        // further message is sent.
        Thread.sleep(200);
        assertEquals(-1, hero.shopState);
        assertEquals("lv2", GameUtil.midiPrefix);
        assertEquals(2, sent);
    }
}
