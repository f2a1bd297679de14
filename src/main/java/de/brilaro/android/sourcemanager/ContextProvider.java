package de.brilaro.android.sourcemanager;

import android.content.Context;

/**
 * Gives the Context (and the authentication cache) the sources work in.
 */
public interface ContextProvider extends AuthCacheProvider {

    Context getContext();
}
