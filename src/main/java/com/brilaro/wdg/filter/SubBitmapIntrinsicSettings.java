package com.brilaro.wdg.filter;

import com.brilaro.wdg.SubBitmapIntrinsics;

import de.brilaro.property.PropertyWrite;

/**
 * Settings of filters that work on a part of the image only.
 */
public interface SubBitmapIntrinsicSettings extends Template.Preset {
   /** The part; empty (the preset) means the whole image. */
   PropertyWrite<SubBitmapIntrinsics> subBitmap();

   @Override
   default void applyPreset() {
      subBitmap().set(SubBitmapIntrinsics.EMPTY);
   }
}
