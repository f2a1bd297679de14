/*
 * Wraps a java.net.URL built once by parse and exposes its parts, plus its query string and
 * fragment read as decoded key-value maps. Each map is built by a private static splitter on first
 * request and kept in a cache field, so later calls return the same read-only map. The typed
 * getQueryValue overloads read from the query map and fall back to the caller's default when a key
 * is missing or its value does not parse. The CharSequence methods work on the URL's string form.
 */
package de.brilaro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import std.Panic;
import std.Result;

/**
 * Represents an URL. An URL contains methods to get parts of the URL
 * such as the query parameters expressed as a map.
 */
public class URL implements CharSequence {
    private final java.net.URL mURL;
    /**
     * Null until getQueryParameters is first called; after that it holds the read-only decoded
     * query map.
     */
    private Map<String, String> mParamCache;
    private Map<String, String> mFragmentCache;

    private URL(java.net.URL url) {
        mURL = url;
    }

    /**
     * Creates a new URl from the given spec.
     * 
     * @param spec
     *            a valid HTTP URL
     * @return ok if the specification is valid, otherwise an error
     */
    public static Result<URL, HTTPErr> parse(String spec) {
        try {
            // Any exception from the java.net.URL constructor, such as MalformedURLException for
            // an unknown scheme, becomes an InvalidUri error instead of propagating.
            return Result.ok(new URL(new java.net.URL(spec)));
        } catch (Exception e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.InvalidUri, e));
        }
    }

    /**
     * Returns an unmodifiable map of all query parameters in the URL.
     * 
     * @return a read-only map
     */
    public Map<String, String> getQueryParameters() {
        if (mParamCache == null) {
            mParamCache = Collections.unmodifiableMap(getQueryParameters(mURL));
        }
        return mParamCache;
    }

    /**
     * Returns an unmodifiable map of all fragment parameters in the URL.
     * 
     * @return a read-only map
     */
    public Map<String, String> getFragmentParameters() {
        if (mFragmentCache == null) {
            mFragmentCache = Collections.unmodifiableMap(getFragmentParameters(mURL));
        }
        return mFragmentCache;
    }

    public int getQueryValue(String key, int or) {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException, so an
            // absent key and a bad value such as "12a" both yield or.
            return Integer.parseInt(getQueryParameters().get(key));
        } catch (NumberFormatException e) {
            return or;
        }
    }

    public long getQueryValue(String key, long or) {
        try {
            return Long.parseLong(getQueryParameters().get(key));
        } catch (NumberFormatException e) {
            return or;
        }
    }

    public double getQueryValue(String key, double or) {
        try {
            // Unlike parseInt, Double.parseDouble throws NullPointerException on null, so that
            // exception is caught here as well.
            return Double.parseDouble(getQueryParameters().get(key));
        } catch (NumberFormatException | NullPointerException e) {
            return or;
        }
    }

    public boolean getQueryValue(String key, boolean or) {
        try {
            String value = getQueryParameters().get(key);
            if (value == null) {
                return or;
            }
            // Only "true" in any letter case gives true. Any other present value, including "yes"
            // or the "" stored for a bare key, gives false rather than or.
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return or;
        }
    }

    public String getQuery() {
        return mURL.getQuery();
    }

    public String getPath() {
        return mURL.getPath();
    }

    public int getPort() {
        // Returns -1 when the URL names no port; the scheme's default port is not filled in.
        return mURL.getPort();
    }

    public String getDomain() {
        return mURL.getHost();
    }

    public String getFragment() {
        return mURL.getRef();
    }

    public String getScheme() {
        return mURL.getProtocol();
    }

    private static Map<String, String> getQueryParameters(java.net.URL url) {
        try {
            Map<String, String> dict = new LinkedHashMap<>();
            String query = url.getQuery();
            if (query == null) {
                return dict;
            }
            // The query is split on & and each piece at its first =, so "a=1&b&a=2&c=x=y" yields
            // a="2", b="", c="x=y". A later duplicate overwrites the earlier value but keeps the
            // key's first position.
            for (String p : query.split("&")) {
                int i = p.indexOf("=");
                // Names and values are decoded only after splitting, so an encoded %26 or %3D
                // stays inside its part, and + becomes a space.
                dict.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), URLDecoder.decode(i < 0 ? "" : p.substring(i + 1), "UTF-8"));
            }
            return dict;
        } catch (UnsupportedEncodingException e) {
            // unreachable
            throw new Panic(e);
        }
    }

    private static Map<String, String> getFragmentParameters(java.net.URL url) {
        try {
            Map<String, String> dict = new LinkedHashMap<>();
            // The parsing is the same as for the query, applied to the text after #.
            String query = url.getRef();
            if (query == null) {
                return dict;
            }
            for (String p : query.split("&")) {
                int i = p.indexOf("=");
                dict.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), URLDecoder.decode(i < 0 ? "" : p.substring(i + 1), "UTF-8"));
            }
            return dict;
        } catch (UnsupportedEncodingException e) {
            // unreachable
            throw new Panic(e);
        }
    }

    @Override
    public int length() {
        // Each call renders the URL to a string anew; nothing is cached.
        return mURL.toString().length();
    }

    @Override
    public char charAt(int index) {
        return mURL.toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return mURL.toString().subSequence(start, end);
    }
}
