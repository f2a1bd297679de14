package com.brilaro.wiz.relational;

import java.util.Collections;
import java.util.Map;

/**
 * One row of a table: its primary key and its column values.
 */
public class Entry {
    private final String primaryKey;
    private final Map<String, String> values;

    Entry(String primaryKey, Map<String, String> values) {
        this.primaryKey = primaryKey;
        this.values = Collections.unmodifiableMap(values);
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * The column's value, null if the row has none.
     */
    public String getString(String column) {
        return values.get(column);
    }
}
