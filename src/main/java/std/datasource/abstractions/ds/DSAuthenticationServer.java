package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Signs in to a server with user name and password.
 */
public interface DSAuthenticationServer {

    final class AuthDataServerToken {
        private final String mHost;
        private final String mUserName;
        private final String mPassword;
        private final boolean mAcceptGuestLogin;

        public AuthDataServerToken(String host, String userName, String password, boolean acceptGuestLogin) {
            mHost = host;
            mUserName = userName;
            mPassword = password;
            mAcceptGuestLogin = acceptGuestLogin;
        }

        public String getHost() {
            return mHost;
        }

        public String getUserName() {
            return mUserName;
        }

        public String getPassword() {
            return mPassword;
        }

        public boolean isAcceptGuestLogin() {
            return mAcceptGuestLogin;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("host", mHost);
            json.put("user", mUserName);
            json.put("password", mPassword);
            json.put("guest", mAcceptGuestLogin);
            return json;
        }

        public static AuthDataServerToken fromJson(JSONObject json) {
            return new AuthDataServerToken(json.optString("host", null), json.optString("user", null),
                    json.optString("password", null), json.optBoolean("guest"));
        }
    }

    Result<None, DSErr> updateAuthentication(String host, String userName, String password, boolean acceptGuestLogin);
}
