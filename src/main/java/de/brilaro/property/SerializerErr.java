package de.brilaro.property;

import std.Err;

public class SerializerErr extends Err<SerializerErr.SerializerErrType> {
    public enum SerializerErrType {
        AutoImplementationErr,
        IncompleteSupport,
        Unkown
    }

    public SerializerErr(SerializerErrType type, Throwable cause) {
        super(type, cause);
    }
}
