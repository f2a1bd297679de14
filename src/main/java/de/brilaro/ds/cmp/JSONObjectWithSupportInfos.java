/*
 * Extends JSONObject with a separate map of support key-value pairs that is not part of the JSON
 * content and can be rendered as a suffix string.
 */
package de.brilaro.ds.cmp;

import de.brilaro.core.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class JSONObjectWithSupportInfos extends JSONObject {

    /**
     * Keys are unique, so putting an existing key replaces its value, and HashMap iteration means
     * entries come out in no fixed order.
     */
    Map<String, String> supportInfoMap = new HashMap<>();

    public JSONObjectWithSupportInfos() {
    }

    public JSONObjectWithSupportInfos(String jsonValue) {
        super(jsonValue);
    }

    public void putSupportInfo(String key, String value) {
        supportInfoMap.put(key, value);
    }

    public String getSupportInfo(String key) {
        return supportInfoMap.get(key);
    }

    /**
     * Returns an empty string when there are no entries; otherwise a leading space and the pairs
     * in parentheses, so code=7 and host=a give " (code: 7, host: a)" in either order.
     */
    public String getSupportInfoString() {
        if (supportInfoMap.isEmpty()) {
            return "";
        } else {
            StringBuilder b = new StringBuilder();
            b.append(" (");
            boolean first = true;
            for (String key : supportInfoMap.keySet()) {
                // The separator goes before every entry except the first, so no comma trails the
                // last pair.
                if (!first) {
                    b.append(", ");
                }
                b.append(key);
                b.append(": ");
                b.append(supportInfoMap.get(key));
                if (first) {
                    first = false;
                }
            }
            b.append(")");
            return b.toString();
        }
    }

}
