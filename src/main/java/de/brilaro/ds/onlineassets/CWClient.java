package de.brilaro.ds.onlineassets;

/**
 * Who asks the online-assets API: client id, client version (major * 1000000 + minor * 1000 +
 * micro), language and key account; plus an optional API address that replaces the discovered
 * one.
 */
public final class CWClient {
    private final int mClientId;
    private final int mVersion;
    private final String mLanguage;
    private final int mKeyaccount;
    private volatile String mAlternateApiLink;

    public CWClient(int clientId, int version, String language, int keyaccount) {
        mClientId = clientId;
        mVersion = version;
        mLanguage = language;
        mKeyaccount = keyaccount;
    }

    public int getClientId() {
        return mClientId;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public int getKeyaccount() {
        return mKeyaccount;
    }

    /**
     * Null unless set; then used instead of the discovered API URL.
     */
    public String getAlternateApiLink() {
        return mAlternateApiLink;
    }

    public void setAlternateAPILink(String link) {
        mAlternateApiLink = link == null || link.isEmpty() ? null : link;
    }
}
