/*
 * Gathers the names and current values of a class's public fields, including inherited ones, as
 * name-value pairs appended to one list that grows across calls. Reading a field with a null
 * instance succeeds only for static fields. Others throw, and those failures are counted, with
 * only the count and the last error logged after the loop.
 */
package com.garsavio.util;

import android.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class ClassCollector {
    ArrayList values = new ArrayList();

    public ArrayList getValues() {
        return values;
    }

    public void collectStaticFields(Class type) {
        if (type == null) return;
        Field[] fields = type.getFields();
        int errorCount = 0;
        Exception lastError = null;
        
        for (Field field : fields) {
            try {
                Object value = field.get(null);
                String name = field.getName();
                Pair pair = new Pair(name, value);
                values.add(pair);
            } catch (Exception ex) {
                ++errorCount;
                lastError = ex;
            }
        }
        
        if (lastError != null) {
            ErrorLog.logError("StaticClassValueIterator encountered " 
                    + errorCount + "errors. Last Error: ", lastError);
        }
    }
}
