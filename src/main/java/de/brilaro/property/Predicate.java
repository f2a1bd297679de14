package de.brilaro.property;

/**
 * A postcondition: gets the context, the object owning the property and the property.
 */
public interface Predicate<P, V> {
    boolean apply(PropertiesContext context, P parent, V property);
}
