package de.brilaro.xml.serializer.reflection;

/**
 * An object that fills itself from its element instead of the annotated fields being filled.
 */
public interface CustomUnmarshalling {
    void unmarshal(org.w3c.dom.Element element) throws UnmarshallingException;

    class UnmarshallingException extends Exception {
        public UnmarshallingException(String message) {
            super(message);
        }

        public UnmarshallingException(Throwable cause) {
            super(cause);
        }
    }
}
