/*
 * Maps between Android key codes and text names by reflection over KeyEvent and EditorInfo
 * constants. A static block builds three tables once per class load: the KeyEvent fields whose
 * names contain KEYCODE, a fixed list of codes treated as non-text keys, and IME action values
 * keyed by braced names such as "{IME_ACTION_DONE}". Multi-character key names use the same braced
 * form, so getKeycode and getKeycodeName convert in both directions.
 */
package com.garsavio.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KeyCodes {

    static final ArrayList keycodeFields = new ArrayList();

    static final ArrayList nonTextKeycodes = new ArrayList();

    static final HashMap imeActionCodes = new HashMap();

    static {
        // An exception anywhere here is logged and skips the rest of the block, leaving later
        // tables partly filled.
        try {
            nonTextKeycodes.add(KeyEvent.KEYCODE_MENU);
            nonTextKeycodes.add(KeyEvent.KEYCODE_BACK);
            nonTextKeycodes.add(KeyEvent.KEYCODE_HOME);
            nonTextKeycodes.add(KeyEvent.KEYCODE_ENTER);
            nonTextKeycodes.add(KeyEvent.KEYCODE_DEL);
            nonTextKeycodes.add(KeyEvent.KEYCODE_SEARCH);

            Field[] fields = KeyEvent.class.getFields();

            for (int i = 0; i < fields.length; i++) {
                // Matches any public field whose name merely contains KEYCODE, not only names
                // starting with KEYCODE_.
                if (fields[i].getName().contains("KEYCODE")) {
                    keycodeFields.add(fields[i]);
                }
            }

            Field[] imeFields = EditorInfo.class.getFields();

            for (int i = 0; i < imeFields.length; i++) {
                Field f1 = imeFields[i];
                if (f1.getName().startsWith("IME_ACTION_")) {
                    int ime_action_value = f1.getInt(null);
                    imeActionCodes.put("{" + f1.getName() + "}", ime_action_value);
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    public static boolean containsImeAction(String currentVal) {
        return imeActionCodes.containsKey(currentVal);
    }

    public static int getImeActionCode(String currentVal) {
        // Unknown names give 0 rather than failing.
        return containsImeAction(currentVal) ? (Integer) imeActionCodes.get(currentVal) : 0;
    }

    public static String toKeycodeFieldName(String value) {
        if (value == null) {
            return "null";
        }
        // E.g. "{enter}" becomes "KEYCODE_ENTER"; null yields the literal string "null", which
        // matches no field.
        String upperCase = value.replace("{", "").replace("}", "").toUpperCase();
        String result = "KEYCODE_" + upperCase;
        return result;
    }

    public static int getKeycode(String keycodeName) {
        String preparedName = KeyCodes.toKeycodeFieldName(keycodeName);
        int keycodeValue = 0;
        Iterator<Field> iter = keycodeFields.iterator();
        while (iter.hasNext()) {
            Field keyField = iter.next();
            try {
                keyField.setAccessible(true);

                // Compares case-insensitively and stops at the first match; no match leaves 0.
                if (keyField.getName().equalsIgnoreCase(preparedName)) {
                    keycodeValue = keyField.getInt(null);
                    break;
                }

            } catch (Exception e) {
            }
        }
        return keycodeValue;
    }

    public static boolean isNonTextKeycode(int code) {
        return nonTextKeycodes.contains(code);
    }

    public static String getKeycodeName(int code) {
        Iterator<Field> iter = keycodeFields.iterator();
        while (iter.hasNext()) {
            Field keyField = iter.next();
            try {
                keyField.setAccessible(true);
                int fieldValue = keyField.getInt(null);
                // Returns the first field in getFields order with this value, with KEYCODE_
                // removed. Names longer than one character are braced, e.g. ENTER gives "{ENTER}"
                // while A gives "A", and an unknown code gives the empty string.
                if (fieldValue == code) {
                    String name = keyField.getName();
                    name = name.replace("KEYCODE_", "");

                    if (name.length() > 1) {
                        return "{" + name + "}";
                    } else {
                        return name;
                    }
                }
            } catch (Exception e) {
                ErrorLog.logError("Could not convert keycode " + code, e);
            }
        }
        return "";
    }
}
