package de.brilaro.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class JSONTest {

    @Test
    public void parseAndWriteRoundTrip() {
        JSONObject o = new JSONObject();
        o.put("name", "Fotobuch");
        o.put("pages", 26);
        o.put("size", 12345678901L);
        o.put("price", 19.99);
        o.put("hidden", false);
        o.put("tags", Arrays.asList("a", "b"));
        JSONObject inner = new JSONObject();
        inner.put("x", 1);
        o.put("inner", inner);
        JSONArray list = new JSONArray();
        list.put(new JSONObject().put("id", 7));
        o.put("list", list);

        JSONObject back = JSONObject.read(new ByteArrayInputStream(o.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals("Fotobuch", back.getString("name"));
        assertEquals(26, back.getInt("pages"));
        assertEquals(12345678901L, back.getLong("size"));
        assertEquals(19.99, back.getDouble("price"), 0);
        assertFalse(back.getBoolean("hidden"));
        assertEquals("b", back.getJSONArray("tags").getString(1));
        assertEquals(1, back.getJSONObject("inner").getInt("x"));
        assertEquals(7, back.getJSONArray("list").getJSONObject(0).getInt("id"));
        assertEquals(new JSONObject(o.toString()).keySet(), back.keySet());
        assertEquals(new JSONTokener(back.toString(2)).nextValue().toString(), back.toString());
    }

    @Test
    public void nestedObjectsShareTheirContent() {
        JSONObject o = new JSONObject("{\"inner\":{}}");
        o.getJSONObject("inner").put("added", "yes");
        assertEquals("yes", o.getJSONObject("inner").getString("added"));
        assertTrue(o.get("inner") instanceof JSONObject);
    }

    @Test
    public void optionalGettersFallBackAndStrictOnesThrowUnchecked() {
        JSONObject o = new JSONObject("{\"n\":\"text\"}");
        assertEquals("fallback", o.optString("missing", "fallback"));
        assertEquals(3, o.optInt("missing", 3));
        assertNull(o.optJSONObject("n"));
        assertFalse(o.has("missing"));
        try {
            o.getInt("n");
            throw new AssertionError("no failure");
        } catch (JSONException expected) {
            // a string is no int
        }
        try {
            new JSONArray("[1, ");
            throw new AssertionError("no failure");
        } catch (JSONException expected) {
            // broken text
        }
    }
}
