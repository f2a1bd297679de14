package de.brilaro.cewe.cart;

/**
 * A payment the user completes in the payment provider's web form: the form's URL and the URLs
 * the provider redirects to on success and on failure.
 */
public class FormBasedPaymentData {
    private final String mPaymentURL;
    private final String mSuccessURL;
    private final String mFailureURL;

    public FormBasedPaymentData(String paymentURL, String successURL, String failureURL) {
        mPaymentURL = paymentURL;
        mSuccessURL = successURL;
        mFailureURL = failureURL;
    }

    public String getPaymentURL() {
        return mPaymentURL;
    }

    public String getSuccessURL() {
        return mSuccessURL;
    }

    public String getFailureURL() {
        return mFailureURL;
    }
}
