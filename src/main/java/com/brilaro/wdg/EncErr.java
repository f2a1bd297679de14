package com.brilaro.wdg;

import std.Err;

/**
 * A failure to encode an image.
 */
public class EncErr extends Err<EncErrType> {
   public EncErr(EncErrType type, Throwable cause) {
      super(type, cause);
   }

   public EncErr(EncErrType type, Err<?> cause) {
      super(type, cause);
   }

   public EncErr(EncErrType type, String msg) {
      super(type, msg);
   }
}
