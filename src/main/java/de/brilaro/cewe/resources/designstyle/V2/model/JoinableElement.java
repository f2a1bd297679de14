package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;

/**
 * A rule-set part that can be combined with another of its kind; join returns null when the two
 * do not go together (e.g. different area types).
 */
public interface JoinableElement<T> {
    T join(T other) throws CustomUnmarshalling.UnmarshallingException;
}
