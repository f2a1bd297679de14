package de.brilaro.cewe.app;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.core.collections.TypedMap;

/**
 * A typed view of a group of keys in the shared configuration map. The keys a view declares through
 * {@link #getDeclaredFields()} get their defaults in the map when the view is made.
 */
public abstract class AbsCWConfigAbstraction {

    private final TypedMap mTypedMap;

    protected AbsCWConfigAbstraction(TypedMap typedMap) {
        mTypedMap = typedMap;
        for (Field f : getDeclaredFields()) {
            if (f.mDefaultValue != null) {
                typedMap.getEntry(f.mKey).setDefaultValue(f.mDefaultValue);
            }
        }
    }

    /**
     * @return a name of this group of settings
     */
    public abstract String getAbstractionName();

    /**
     * @return the keys of this view with their defaults; none by default
     */
    protected Field[] getDeclaredFields() {
        return new Field[0];
    }

    public TypedMap getTypedMap() {
        return mTypedMap;
    }

    public TypedMap.Entry getEntry(String key) {
        return mTypedMap.getEntry(key);
    }

    /**
     * @return the declared keys
     */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        for (Field f : getDeclaredFields()) {
            keys.add(f.mKey);
        }
        return keys;
    }

    /**
     * A declared key: its default (null for none), its value type and a description.
     */
    public static class Field {
        final String mKey;
        final String mDefaultValue;
        final Class<?> mType;
        final String mDocumentation;

        public Field(String key, String defaultValue, Class<?> type, String documentation) {
            mKey = key;
            mDefaultValue = defaultValue;
            mType = type;
            mDocumentation = documentation;
        }
    }
}
