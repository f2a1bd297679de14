package io;

import std.Err;

/**
 * A network socket error.
 */
public class SocketErr extends Err<SocketErr.SocketErrType> {

    public enum SocketErrType {
        UnknownHost,
        ConnectionRefused,
        Other
    }

    public SocketErr(SocketErrType type, Throwable cause) {
        super(type, cause);
    }
}
