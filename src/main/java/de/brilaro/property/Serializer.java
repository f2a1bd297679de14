package de.brilaro.property;

import std.None;
import std.Result;

/**
 * Writes and reads the properties of an auto implemented instance to and from a format J.
 */
interface Serializer<J> {
    <T, E extends T> Result<J, SerializerErr> writeProperties(Properties.AutoPropertyImplementor implementor, Class<T> type, E instance);

    <T, E extends T> Result<None, SerializerErr> readProperties(Properties.AutoPropertyImplementor implementor, Class<T> type, E instance, J json);

    class SerializerException extends Exception {
        public SerializerException(String message) {
            super(message);
        }

        public SerializerException(Throwable cause) {
            super(cause);
        }
    }
}
