package de.brilaro.core.lang;

/**
 * An object that feeds its content into a {@link HashCalculator}.
 */
public interface Hashable {
    void hash(HashCalculator calculator);
}
