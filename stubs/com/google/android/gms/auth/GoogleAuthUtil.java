/*
 * Stand-in for Google Play services sign-in (com.google.android.gms, not on Maven Central): only
 * the members the app calls. Play services count as missing, so the app signs in through the
 * device's account picker; tokens are one-time codes made from the account name.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * A one-time code for the account, to be exchanged at the token endpoint.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (account == null || account.name == null || account.name.isEmpty()) {
            throw new GoogleAuthException("no account");
        }
        return "code-" + Integer.toHexString((account.name + "|" + scope).hashCode());
    }

    public static void clearToken(Context context, String token) {
    }
}
