package de.brilaro.picasa;

/**
 * The registered OAuth2 client of the app and what it asks for.
 */
public final class PicasaClient {
    public enum Scope {
        PICASA_READ("https://picasaweb.google.com/data/");

        private final String mId;

        Scope(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public enum ResponseType {
        CODE("code"),
        TOKEN("token");

        private final String mId;

        ResponseType(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    private final String mId;
    private final String mSecret;
    private final String mRedirectURI;
    private final Scope mScope;
    private final ResponseType mResponseType;

    public PicasaClient(String id, String secret, String redirectURI, Scope scope, ResponseType responseType) {
        mId = id;
        mSecret = secret;
        mRedirectURI = redirectURI;
        mScope = scope;
        mResponseType = responseType;
    }

    public String getId() {
        return mId;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getRedirectURI() {
        return mRedirectURI;
    }

    public Scope getScope() {
        return mScope;
    }

    public ResponseType getResponseType() {
        return mResponseType;
    }
}
