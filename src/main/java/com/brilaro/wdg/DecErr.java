package com.brilaro.wdg;

import de.brilaro.core.lang.OutOfMemoryRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Err;
import std.Lang;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * A failure to decode an image.
 */
public class DecErr extends Err<DecErrType> {
   @Nullable
   private Id mFailedId;

   public DecErr(DecErrType type) {
      super(type);
   }

   public DecErr(DecErrType type, String msg) {
      super(type, msg);
   }

   public DecErr(DecErrType type, Throwable cause) {
      super(type, cause);
   }

   public DecErr(DecErrType type, Err<?> cause) {
      super(type, cause);
   }

   public static DecErr fromDataSource(DSErr err) {
      return new DecErr(DecErrType.DataSource, err);
   }

   public static List<DecErr> fromDataSource(List<DSErr> errs) {
      List<DecErr> res = new ArrayList<>();
      for (DSErr e : errs) {
         res.add(fromDataSource(e));
      }
      return res;
   }

   /**
    * Maps a throwable found anywhere in the trace to a DecErr, or returns null if the trace holds
    * nothing decoding related.
    */
   @Nullable
   @SuppressWarnings("unchecked")
   public static DecErr mapThrowable(Throwable t) {
      return (DecErr) Lang.matchTrace(t,
              Lang.unmatched(DecErrMapThrowable0.create(t)),
              Lang.is(OutOfMemoryError.class, DecErrMapThrowable1.create(t)),
              Lang.is(OutOfMemoryRuntimeException.class, DecErrMapThrowable2.create(t)),
              Lang.is(IOException.class, DecErrMapThrowable3.create(t)),
              Lang.is(DecodingException.class, DecErrMapThrowable4.create(t)));
   }

   static Object nullForUnmatched(Throwable t, Object unmatched) {
      return null;
   }

   static Object fromOutOfMemoryError(Throwable t, OutOfMemoryError oom) {
      return new DecErr(DecErrType.OutOfMemory, t);
   }

   static Object fromOutOfMemoryRuntimeException(Throwable t, OutOfMemoryRuntimeException oom) {
      return new DecErr(DecErrType.OutOfMemory, t);
   }

   static Object fromIOException(Throwable t, IOException io) {
      return new DecErr(DecErrType.DataSource, DSErr.auto(io));
   }

   static Object fromDecodingException(Throwable t, DecodingException dec) {
      return new DecErr(DecErrType.UnsupportedFormat, t);
   }

   /** Records the id whose data failed; returns this. */
   public DecErr enrichErr(@Nullable Id id) {
      if (id != null) {
         mFailedId = id;
      }
      return this;
   }

   @Override
   public String toString() {
      return mFailedId == null ? super.toString() : super.toString() + " (" + mFailedId + ")";
   }
}
