package de.brilaro.picasa;

import std.Err;

public class PicasaErr extends Err<PicasaErrorType> {
    public PicasaErr(PicasaErrorType type) {
        super(type);
    }

    public PicasaErr(PicasaErrorType type, String msg) {
        super(type, msg);
    }

    public PicasaErr(PicasaErrorType type, Err<?> cause) {
        super(type, cause);
    }

    public PicasaErr(PicasaErrorType type, Throwable cause) {
        super(type, cause);
    }
}
