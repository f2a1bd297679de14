package de.brilaro.xml.serializer.reflection;

/**
 * Called by the XMLUnmarshaller once all fields of the object are filled.
 */
public interface UnmarshalledObject {
    void unmarshalComplete();
}
