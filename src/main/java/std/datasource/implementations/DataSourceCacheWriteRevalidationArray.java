package std.datasource.implementations;

import de.brilaro.core.json.JSONArray;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Runs DataSourceCache.writeRevalidationArray inside a transaction. The JSONArray is held by
 * reference, so changes made to it before the call are seen.
 */
final class DataSourceCacheWriteRevalidationArray implements Function {
    private final JSONArray array;

    private DataSourceCacheWriteRevalidationArray(JSONArray jSONArray) {
        this.array = jSONArray;
    }

    private static Function create(JSONArray jSONArray) {
        return new DataSourceCacheWriteRevalidationArray(jSONArray);
    }

    public static Function of(JSONArray jSONArray) {
        return new DataSourceCacheWriteRevalidationArray(jSONArray);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.writeRevalidationArray(this.array, (DataSourceTransaction) obj);
    }
}
