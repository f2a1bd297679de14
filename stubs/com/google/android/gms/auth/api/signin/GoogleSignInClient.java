/*
 * Stand-in for Google Play services sign-in (com.google.android.gms, not on Maven Central): only
 * the members the app calls. Play services count as missing, so the app signs in through the
 * device's account picker; tokens are one-time codes made from the account name.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /**
     * The device's account chooser for Google accounts.
     */
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
    }

    public void signOut() {
    }
}
