/*
 * Declares a single operation turning one object into another.
 */
package com.garsavio.util;

public interface Converter {
    public Object convert(Object input);
}
