/*
 * Stand-in for Google Play services sign-in (com.google.android.gms, not on Maven Central): only
 * the members the app calls. Play services count as missing, so the app signs in through the
 * device's account picker; tokens are one-time codes made from the account name.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The account the chooser returned, or a failed task when it returned none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "no account chosen"));
        }
        return new Task<>(new GoogleSignInAccount(name), null);
    }
}
