/*
 * Stand-in for the card-payment SDK's sign-in result (the SDK is not served by any registry).
 * Only what the app calls.
 */
package ibox.pro.sdk.external.entities;

public class APIAuthResult {
    private final boolean valid;
    private final String errorMessage;

    public APIAuthResult(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
