package de.brilaro.core.lang;

public interface Predicate<T> {
    boolean apply(T input);
}
