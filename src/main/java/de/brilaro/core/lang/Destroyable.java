package de.brilaro.core.lang;

/**
 * Something that holds resources until it is destroyed.
 */
public interface Destroyable {
    void destroy();

    boolean isDestroyed();
}
