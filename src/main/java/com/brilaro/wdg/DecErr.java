package com.brilaro.wdg;

import de.brilaro.core.lang.OutOfMemoryRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Err;
import std.Function;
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
              Lang.unmatched(MapUnmatched.create(t)),
              Lang.is(OutOfMemoryError.class, MapOutOfMemoryError.create(t)),
              Lang.is(OutOfMemoryRuntimeException.class, MapOutOfMemoryRuntimeException.create(t)),
              Lang.is(IOException.class, MapIOException.create(t)),
              Lang.is(DecodingException.class, MapDecodingException.create(t)));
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

   // Binds a throwable to DecErr.nullForUnmatched
   private static final class MapUnmatched implements Function {
      /**
       * Captured at creation and handed unchanged to DecErr on every apply call.
       */
      private final Throwable throwable;

      private MapUnmatched(Throwable throwable) {
         this.throwable = throwable;
      }

      private static Function lambda(Throwable throwable) {
         return new MapUnmatched(throwable);
      }

      public static Function create(Throwable throwable) {
         return new MapUnmatched(throwable);
      }

      @Override
      public Object apply(Object value) {
         // The value is passed through uncast, so an argument of any type reaches DecErr.
         return DecErr.nullForUnmatched(this.throwable, value);
      }
   }

   // Binds a throwable to DecErr.fromOutOfMemoryError
   private static final class MapOutOfMemoryError implements Function {
      /**
       * Captured at creation and handed unchanged to DecErr on every apply call.
       */
      private final Throwable throwable;

      private MapOutOfMemoryError(Throwable throwable) {
         this.throwable = throwable;
      }

      private static Function lambda(Throwable throwable) {
         return new MapOutOfMemoryError(throwable);
      }

      public static Function create(Throwable throwable) {
         return new MapOutOfMemoryError(throwable);
      }

      @Override
      public Object apply(Object value) {
         // The value must be an OutOfMemoryError or null; any other type fails here with
         // ClassCastException.
         return DecErr.fromOutOfMemoryError(this.throwable, (OutOfMemoryError) value);
      }
   }

   // Binds a throwable to DecErr.fromOutOfMemoryRuntimeException
   private static final class MapOutOfMemoryRuntimeException implements Function {
      /**
       * Captured at creation and handed unchanged to DecErr on every apply call.
       */
      private final Throwable throwable;

      private MapOutOfMemoryRuntimeException(Throwable throwable) {
         this.throwable = throwable;
      }

      private static Function lambda(Throwable throwable) {
         return new MapOutOfMemoryRuntimeException(throwable);
      }

      public static Function create(Throwable throwable) {
         return new MapOutOfMemoryRuntimeException(throwable);
      }

      @Override
      public Object apply(Object value) {
         // The value must be an OutOfMemoryRuntimeException or null; any other type fails here with
         // ClassCastException.
         return DecErr.fromOutOfMemoryRuntimeException(this.throwable, (OutOfMemoryRuntimeException) value);
      }
   }

   // Binds a throwable to DecErr.fromIOException
   private static final class MapIOException implements Function {
      /**
       * Captured at creation and handed unchanged to DecErr on every apply call.
       */
      private final Throwable throwable;

      private MapIOException(Throwable throwable) {
         this.throwable = throwable;
      }

      private static Function lambda(Throwable throwable) {
         return new MapIOException(throwable);
      }

      public static Function create(Throwable throwable) {
         return new MapIOException(throwable);
      }

      @Override
      public Object apply(Object value) {
         // The value must be an IOException or null; any other type fails here with
         // ClassCastException.
         return DecErr.fromIOException(this.throwable, (IOException) value);
      }
   }

   // Binds a throwable to DecErr.fromDecodingException
   private static final class MapDecodingException implements Function {
      /**
       * Captured at creation and handed unchanged to DecErr on every apply call.
       */
      private final Throwable throwable;

      private MapDecodingException(Throwable throwable) {
         this.throwable = throwable;
      }

      private static Function lambda(Throwable throwable) {
         return new MapDecodingException(throwable);
      }

      public static Function create(Throwable throwable) {
         return new MapDecodingException(throwable);
      }

      @Override
      public Object apply(Object value) {
         // The value must be a DecodingException or null; any other type fails here with
         // ClassCastException.
         return DecErr.fromDecodingException(this.throwable, (DecodingException) value);
      }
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
