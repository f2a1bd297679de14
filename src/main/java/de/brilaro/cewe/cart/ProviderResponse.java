package de.brilaro.cewe.cart;

/**
 * What the payment provider answered to a form based payment: success, and the URL it redirected
 * to (its query carries the provider's result for the order service).
 */
public class ProviderResponse {
    private final boolean mSuccessful;
    private final String mRedirectURL;
    private final String mMessage;

    public ProviderResponse(boolean successful, String redirectURL, String message) {
        mSuccessful = successful;
        mRedirectURL = redirectURL;
        mMessage = message;
    }

    /**
     * The provider's message (why a payment failed).
     */
    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public String getRedirectURL() {
        return mRedirectURL;
    }

    @Override
    public String toString() {
        return "ProviderResponse(" + mSuccessful + ", " + mRedirectURL + ", " + mMessage + ")";
    }
}
