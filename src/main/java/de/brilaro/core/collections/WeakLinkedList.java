package de.brilaro.core.collections;

/**
 * A list of weakly held elements.
 */
public class WeakLinkedList<T> {
}
