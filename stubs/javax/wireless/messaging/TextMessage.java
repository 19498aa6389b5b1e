/*
 * Stub (stubs/): the part of the JSR-120 (Wireless Messaging API) TextMessage interface that
 * SmsPaymentScreen calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
