package de.brilaro.cewe.cmp.exceptions;

/**
 * The account may only use a restricted session; carries the upselling URL (may be null).
 */
public class SessionRestrictedException extends CMPException {
    private final String mRedirectUrl;

    public SessionRestrictedException(String redirectUrl) {
        super("session restricted, redirect: " + redirectUrl);
        mRedirectUrl = redirectUrl;
    }

    public String getRedirectUri() {
        return mRedirectUrl;
    }
}
