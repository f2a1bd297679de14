package com.brilaro.wdg.ds;

import com.brilaro.wdg.ImageInfo;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * A DTO field holding the decoded image info of an image resource.
 */
public class DTImageInfo extends ImmutableDataTransfer<ImageInfo> {
   public DTImageInfo(ImageInfo value) {
      super(value);
   }

   @Override
   public ImmutableDataTransfer<ImageInfo> setValue(ImageInfo value) {
      return new DTImageInfo(value);
   }
}
