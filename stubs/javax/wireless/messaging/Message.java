/*
 * Stub (stubs/): the part of the JSR-120 (Wireless Messaging API) Message interface that
 * SmsPaymentScreen calls. The API is not served by a registry, so it is declared here.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String addr);
}
