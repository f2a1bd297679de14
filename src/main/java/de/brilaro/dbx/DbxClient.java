package de.brilaro.dbx;

/**
 * The registered app (client id and secret) and how it is authorized.
 */
public final class DbxClient {
    public enum DbxAuthorizationFlow {
        /**
         * the token comes back in the redirect's fragment
         */
        Token,
        /**
         * a code comes back in the redirect's query and is exchanged for a token
         */
        Code
    }

    private final String mId;
    private final String mSecret;
    private final DbxAuthorizationFlow mFlow;
    private final String mRedirectURL;

    public DbxClient(String id, String secret, DbxAuthorizationFlow flow, String redirectURL) {
        mId = id;
        mSecret = secret;
        mFlow = flow;
        mRedirectURL = redirectURL;
    }

    public String getId() {
        return mId;
    }

    public String getSecret() {
        return mSecret;
    }

    public DbxAuthorizationFlow getFlow() {
        return mFlow;
    }

    public String getRedirectURL() {
        return mRedirectURL;
    }
}
