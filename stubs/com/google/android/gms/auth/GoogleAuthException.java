/*
 * Stand-in for Google Play services sign-in (com.google.android.gms, not on Maven Central): only
 * the members the app calls. Play services count as missing, so the app signs in through the
 * device's account picker; tokens are one-time codes made from the account name.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
