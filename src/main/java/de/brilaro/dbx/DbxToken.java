package de.brilaro.dbx;

/**
 * An OAuth2 bearer token of a Dropbox user.
 */
public final class DbxToken {
    private final String mAccessToken;
    private final String mTokenType;
    private final String mUid;

    public DbxToken(String accessToken, String tokenType, String uid) {
        mAccessToken = accessToken;
        mTokenType = tokenType;
        mUid = uid;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getUid() {
        return mUid;
    }
}
