package de.brilaro.property;

import std.Function;

/**
 * Iterates the properties of an auto implemented object in declaration order, until the function
 * returns false.
 */
public interface PropertiesAccessor {
    void forEach(Function<Boolean, Property> fn);
}
