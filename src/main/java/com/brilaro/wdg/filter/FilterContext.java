package com.brilaro.wdg.filter;

import com.brilaro.wdg.Dimension;

import javax.annotation.Nullable;

import std.datasource.AccessId;
import std.datasource.DTO;

/**
 * What a filter run sees: its settings and the origin of the bitmap it works on.
 */
public class FilterContext<S extends FilterSettings> {
   private final S mSettings;
   private final Origin mOrigin;

   /**
    * @param originSize the (shown) size of the original image the bitmap was made from
    * @param source the data object of the original, if known
    * @param access where the original can be read, if known
    */
   public FilterContext(S settings, Dimension originSize, @Nullable DTO source, @Nullable AccessId access) {
      mSettings = settings;
      mOrigin = new Origin(originSize, source, access);
   }

   public S getSettings() {
      return mSettings;
   }

   public Origin getOrigin() {
      return mOrigin;
   }

   /** The original image a filtered bitmap comes from. */
   public class Origin {
      private final Dimension mDimension;
      @Nullable
      private final DTO mSource;
      @Nullable
      private final AccessId mAccess;

      Origin(Dimension dimension, @Nullable DTO source, @Nullable AccessId access) {
         mDimension = dimension;
         mSource = source;
         mAccess = access;
      }

      public Dimension getDimension() {
         return mDimension;
      }

      @Nullable
      public DTO getSourceDataObject() {
         return mSource;
      }

      @Nullable
      public AccessId getSourceAccess() {
         return mAccess;
      }
   }
}
