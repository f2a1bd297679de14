package de.brilaro.property;

import std.Function;

/**
 * The properties of an auto implemented object, including those of its nested contracts.
 */
public final class PropertySet {
    private final Properties.Runtime mRuntime;

    private PropertySet(Properties.Runtime runtime) {
        mRuntime = runtime;
    }

    /**
     * @param instance an object made by Properties.autoImplement or create
     */
    public static PropertySet create(Object instance) {
        if (!Properties.isManaged(instance)) {
            throw new IllegalArgumentException("not an auto implemented object: " + instance);
        }
        return new PropertySet(Properties.runtimeOf(instance));
    }

    /**
     * Calls fn with each property until it returns false.
     */
    public void each(Function<Boolean, PropertyRead> fn) {
        mRuntime.eachProperty(fn, true);
    }
}
