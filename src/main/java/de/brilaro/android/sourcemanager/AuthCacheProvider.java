package de.brilaro.android.sourcemanager;

import java.util.HashMap;
import java.util.Map;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * Gives the cache of authentication tokens of the data sources.
 */
public interface AuthCacheProvider {

    /** Authentication tokens of data sources, by data source id. */
    class AuthCache {
        private final Map<String, DSAuthenticationToken.AuthDataToken> mTokens = new HashMap<>();

        public synchronized DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource ds) {
            return mTokens.get(ds.getId());
        }

        /** Stores the token; null forgets it. */
        public synchronized void putAuthenticationAuthDataToken(DataSource ds, DSAuthenticationToken.AuthDataToken token) {
            if (token == null) {
                mTokens.remove(ds.getId());
            } else {
                mTokens.put(ds.getId(), token);
            }
        }
    }

    AuthCache getAuthCache();
}
