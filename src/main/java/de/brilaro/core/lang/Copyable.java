package de.brilaro.core.lang;

public interface Copyable<T> {
    T copy();
}
