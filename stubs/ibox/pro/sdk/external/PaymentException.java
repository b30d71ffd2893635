/*
 * Stand-in for the card-payment SDK's exception (the SDK is not served by any registry).
 */
package ibox.pro.sdk.external;

public class PaymentException extends Exception {
    public PaymentException(String message) {
        super(message);
    }
}
