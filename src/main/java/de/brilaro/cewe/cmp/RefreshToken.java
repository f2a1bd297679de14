package de.brilaro.cewe.cmp;

/**
 * A refresh token of the account as listed by account/user/refreshToken.
 */
public class RefreshToken {
    private final Session mSession;
    private final String mClientInfo;
    private final long mCreatedAt;
    private final long mValidUntil;
    private final long mListingId;

    RefreshToken(Session session, String clientInfo, long createdAt, long validUntil, long listingId) {
        mSession = session;
        mClientInfo = clientInfo;
        mCreatedAt = createdAt;
        mValidUntil = validUntil;
        mListingId = listingId;
    }

    public String getClientInfo() {
        return mClientInfo;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getValidUntil() {
        return mValidUntil;
    }

    public long getListingId() {
        return mListingId;
    }
}
