package de.brilaro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL from a base, path segments and query parameters. Each path segment is followed by
 * a "/" separator; removeSeparator() drops the one after the last segment. Query parameters
 * follow in the order added; parameters with a null value are left out.
 */
public class URLBuilder implements CharSequence {
    private final String mBase;
    private final StringBuilder mPath = new StringBuilder();
    private final StringBuilder mQuery = new StringBuilder();
    private boolean mRemoveSeparator;

    /**
     * @param base a URL; a query it holds is kept and continued by addQuery
     */
    public URLBuilder(CharSequence base) {
        String url = base.toString();
        int q = url.indexOf('?');
        if (q < 0) {
            mBase = url;
        } else {
            mBase = url.substring(0, q);
            mQuery.append(url.substring(q + 1));
        }
    }

    /**
     * Adds the segments, each URL encoded.
     */
    public URLBuilder addPath(String... segments) {
        return addPath(true, segments);
    }

    /**
     * @param encode false adds the segments as given (already encoded)
     */
    public URLBuilder addPath(boolean encode, String... segments) {
        for (String segment : segments) {
            mPath.append(encode ? encodePath(segment) : segment).append('/');
        }
        return this;
    }

    /**
     * Adds key=value, both URL encoded; a null value adds nothing.
     */
    public URLBuilder addQuery(String key, Object value) {
        if (value != null) {
            appendQuery(encode(key) + "=" + encode(value.toString()));
        }
        return this;
    }

    /**
     * Replaces every parameter named key by key=value.
     */
    public URLBuilder setQuery(String key, Object value) {
        String prefix = encode(key) + "=";
        StringBuilder kept = new StringBuilder();
        for (String param : mQuery.toString().split("&")) {
            if (!param.isEmpty() && !param.startsWith(prefix) && !param.equals(encode(key))) {
                if (kept.length() > 0) {
                    kept.append('&');
                }
                kept.append(param);
            }
        }
        mQuery.setLength(0);
        mQuery.append(kept);
        return addQuery(key, value);
    }

    /**
     * Adds a "key=value" parameter.
     *
     * @param encode true encodes key and value, false adds the text as given
     */
    public URLBuilder addQuery(boolean encode, String keyValue) {
        if (encode) {
            int i = keyValue.indexOf('=');
            appendQuery(i < 0 ? encode(keyValue) : encode(keyValue.substring(0, i)) + "=" + encode(keyValue.substring(i + 1)));
        } else {
            appendQuery(keyValue);
        }
        return this;
    }

    /**
     * Leaves out the separator after the last path segment.
     */
    public URLBuilder removeSeparator() {
        mRemoveSeparator = true;
        return this;
    }

    private void appendQuery(String param) {
        if (mQuery.length() > 0) {
            mQuery.append('&');
        }
        mQuery.append(param);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encodePath(String s) {
        return encode(s).replace("+", "%20").replace("%7E", "~");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mBase);
        if (mPath.length() > 0) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            sb.append(mPath);
        }
        if (mRemoveSeparator && sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
            sb.setLength(sb.length() - 1);
        }
        if (mQuery.length() > 0) {
            sb.append('?').append(mQuery);
        }
        return sb.toString();
    }

    @Override
    public int length() {
        return toString().length();
    }

    @Override
    public char charAt(int index) {
        return toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }
}
