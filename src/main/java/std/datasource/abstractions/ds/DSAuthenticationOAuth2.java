package std.datasource.abstractions.ds;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.brilaro.core.json.JSONObject;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Signs in through OAuth 2.
 */
public interface DSAuthenticationOAuth2 {

    enum AuthorizationFlow {
        Token,
        Code
    }

    /**
     * The registered client app.
     */
    final class Client {
        private final AuthorizationFlow mFlow;
        private final String mId;
        private final String mSecret;
        private final URL mRedirectURL;
        private final Map<String, String> mAdditionalParameters;

        public Client(AuthorizationFlow flow, String id, String secret, URL redirectURL, Map<String, String> additionalParameters) {
            mFlow = flow;
            mId = id;
            mSecret = secret;
            mRedirectURL = redirectURL;
            mAdditionalParameters = additionalParameters;
        }

        public AuthorizationFlow getFlow() {
            return mFlow;
        }

        public String getId() {
            return mId;
        }

        public String getSecret() {
            return mSecret;
        }

        public URL getRedirectURL() {
            return mRedirectURL;
        }

        public Map<String, String> getAdditionalParameters() {
            return mAdditionalParameters;
        }
    }

    final class Token {
        private final String mAccessToken;
        private final String mTokenType;
        private final Map<String, String> mExtra;

        public Token(String accessToken, String tokenType, Map<String, String> extra) {
            mAccessToken = accessToken;
            mTokenType = tokenType;
            mExtra = Collections.unmodifiableMap(new HashMap<>(extra));
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getTokenType() {
            return mTokenType;
        }

        public Map<String, String> getExtra() {
            return mExtra;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("access_token", mAccessToken);
            json.put("token_type", mTokenType);
            json.put("extra", new JSONObject(mExtra));
            return json;
        }

        /**
         * Reads a token in the form of an OAuth 2 token response (access_token, token_type, the
         * other keys as extras) or of {@link #toJson()}.
         */
        public static Token fromJson(JSONObject json) {
            Map<String, String> extra = new HashMap<>();
            JSONObject ex = json.optJSONObject("extra");
            JSONObject src = ex != null ? ex : json;
            for (String key : src.keySet()) {
                if (!key.equals("access_token") && !key.equals("token_type") && !key.equals("extra")) {
                    extra.put(key, String.valueOf(src.get(key)));
                }
            }
            return new Token(json.getString("access_token"), json.optString("token_type", null), extra);
        }
    }

    URL oauthStart(Client client);

    Result<Token, DSErr> oauthFinish(Client client, URL callbackUrl);

    Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean check);
}
