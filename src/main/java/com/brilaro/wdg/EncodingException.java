package com.brilaro.wdg;

/**
 * An image could not be encoded.
 */
public class EncodingException extends Exception {
   public EncodingException(String msg) {
      super(msg);
   }

   public EncodingException(Throwable cause) {
      super(cause);
   }
}
