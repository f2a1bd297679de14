package de.brilaro.core.lang;

/**
 * A function from an input to a result.
 */
public interface Function<Input, Result> {
    Result apply(Input input);
}
