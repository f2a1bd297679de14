package com.brilaro.wdg.ds;

import com.brilaro.wdg.MetaTags;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * A DTO field holding the typed EXIF values of an image resource.
 */
public class DTTypedExif extends ImmutableDataTransfer<MetaTags.TypedExif> {
   public DTTypedExif(MetaTags.TypedExif value) {
      super(value);
   }

   @Override
   public ImmutableDataTransfer<MetaTags.TypedExif> setValue(MetaTags.TypedExif value) {
      return new DTTypedExif(value);
   }
}
