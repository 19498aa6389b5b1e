/*
 * Stub (stubs/): the part of the JSR-120 (Wireless Messaging API) MessageConnection interface
 * that SmsPaymentScreen calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
