package de.brilaro.picasa;

import de.brilaro.core.json.JSONObject;

/**
 * An OAuth2 token answer: access token, type, lifetime and (for offline access) the refresh token.
 */
public final class PicasaToken {
    private final String mAccessToken;
    private final String mTokenType;
    private final String mRefreshToken;
    private final long mExpiresAt;

    public PicasaToken(JSONObject json) {
        this(json, json.optString("refresh_token", null));
    }

    /**
     * For refresh answers, which carry no refresh token: the known one is kept.
     */
    public PicasaToken(JSONObject json, String refreshToken) {
        mAccessToken = json.getString("access_token");
        mTokenType = json.optString("token_type", "Bearer");
        mRefreshToken = refreshToken;
        mExpiresAt = System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000L;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public long getExpiresAt() {
        return mExpiresAt;
    }
}
