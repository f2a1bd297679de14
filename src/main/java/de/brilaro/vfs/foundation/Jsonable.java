package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

/**
 * An object that writes its state into a JSON object and reads it back.
 */
public interface Jsonable {
    void putAsJson(JSONObject object);

    void getFromJson(JSONObject object);
}
