package std.datasource.abstractions.ds;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.brilaro.core.json.JSONObject;
import std.Result;
import std.datasource.DSErr;

/**
 * Signs in with a token, or with user data that gives one.
 */
public interface DSAuthenticationToken {

    /**
     * The token data of a sign-in, as text values.
     */
    final class AuthDataToken {
        private final Map<String, String> mValues;

        public AuthDataToken(Map<String, String> values) {
            mValues = Collections.unmodifiableMap(new HashMap<>(values));
        }

        public Map<String, String> getValues() {
            return mValues;
        }

        public String get(String key) {
            return mValues.get(key);
        }

        public JSONObject toJson() {
            return new JSONObject(mValues);
        }

        public static AuthDataToken fromJson(JSONObject json) {
            Map<String, String> values = new HashMap<>();
            for (String key : json.keySet()) {
                values.put(key, json.getString(key));
            }
            return new AuthDataToken(values);
        }
    }

    /**
     * Signs in with a token of an earlier sign-in.
     *
     * @param check whether to ask the server if the token still holds
     */
    Result<AuthDataToken, DSErr> updateAuthentication(AuthDataToken token, boolean check);

    Result<AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> config);

    Result<AuthDataToken, DSErr> updateRootAuthentication(JSONObject tokens, Map<String, String> config);
}
