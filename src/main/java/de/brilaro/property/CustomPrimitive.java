package de.brilaro.property;

/**
 * Converts a value class to and from its String form; registered with
 * Properties.registerCustomPrimitive.
 */
public interface CustomPrimitive<T> {
    Class<T> getType();

    T parse(String text) throws Exception;

    String write(T value);
}
