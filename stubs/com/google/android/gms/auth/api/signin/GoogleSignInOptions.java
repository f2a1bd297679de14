/*
 * Stand-in for Google Play services sign-in (com.google.android.gms, not on Maven Central): only
 * the members the app calls. Play services count as missing, so the app signs in through the
 * device's account picker; tokens are one-time codes made from the account name.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>(), false);

    private final List<Scope> mScopes;
    private final boolean mEmail;

    private GoogleSignInOptions(List<Scope> scopes, boolean email) {
        mScopes = scopes;
        mEmail = email;
    }

    public List<Scope> getScopes() {
        return mScopes;
    }

    public static final class Builder {
        private final List<Scope> mScopes;
        private boolean mEmail;

        public Builder(GoogleSignInOptions base) {
            mScopes = new ArrayList<>(base.mScopes);
            mEmail = base.mEmail;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            mScopes.add(scope);
            for (Scope s : more) {
                mScopes.add(s);
            }
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes, mEmail);
        }
    }
}
