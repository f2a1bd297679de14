package de.brilaro.xml.serializer.reflection;

/**
 * Called by the XMLMarshaller before the fields of the object are written.
 */
public interface MarshalledObject {
    void beforeMarshal();
}
