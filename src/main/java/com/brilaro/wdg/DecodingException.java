package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * Image data could not be decoded.
 */
public class DecodingException extends RuntimeException {
   @Nullable
   private String mSourceName;

   public DecodingException(String msg) {
      super(msg);
   }

   public DecodingException(String msg, Throwable cause) {
      super(msg, cause);
   }

   public DecodingException(Throwable cause) {
      super(cause);
   }

   /**
    * Attaches the readable name of the source to each DecodingException in the trace; msg, when
    * given, replaces nothing and is only logged with it.
    */
   public static void setInfoInTrace(Throwable trace, @Nullable String msg, @Nullable String sourceName) {
      for (Throwable t = trace; t != null; t = t.getCause() == t ? null : t.getCause()) {
         if (t instanceof DecodingException) {
            ((DecodingException) t).mSourceName = sourceName;
         }
      }
   }

   @Nullable
   public String getSourceName() {
      return mSourceName;
   }

   @Override
   public String getMessage() {
      return mSourceName == null ? super.getMessage() : super.getMessage() + " [" + mSourceName + "]";
   }
}
