/*
 * Stand-in (stubs/) for the SMS billing service. MicroEmulator's Connector.open("sms://...")
 * looks up org.microemu.cldc.<protocol>.Connection and reaches this class. It sends nothing and
 * answers unpaid: send always throws an IOException, so a purchase ends in SmsPaymentScreen's
 * failed state.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String addr) {
            }

            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("no SMS billing service: " + address + " not paid");
    }

    public void close() {
    }
}
