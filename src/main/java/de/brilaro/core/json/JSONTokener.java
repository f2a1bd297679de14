package de.brilaro.core.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Source text of a JSON value, read from a string, a reader or a UTF-8 stream. The parsing itself is
 * done by org.json.
 */
public class JSONTokener {

    final org.json.JSONTokener mTokener;

    public JSONTokener(String text) {
        mTokener = new org.json.JSONTokener(text);
    }

    public JSONTokener(Reader reader) {
        this(readAll(reader));
    }

    public JSONTokener(InputStream in) {
        this(readAll(in));
    }

    /**
     * @return the next value: a JSONObject, JSONArray, String, Boolean, Number or {@link JSONObject#NULL}
     */
    public Object nextValue() {
        try {
            return JSONObject.wrapValue(mTokener.nextValue());
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    private static String readAll(Reader reader) {
        try {
            StringWriter w = new StringWriter();
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) >= 0) {
                w.write(buf, 0, n);
            }
            return w.toString();
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    private static String readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }
}
