package de.brilaro.property;

/**
 * A property that knows the declared class of its value.
 */
public interface PropertyWithType {
    Class<?> getDeclaredClass();
}
