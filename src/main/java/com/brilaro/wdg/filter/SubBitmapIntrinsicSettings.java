package com.brilaro.wdg.filter;

import com.brilaro.wdg.SubBitmapIntrinsics;

import de.brilaro.property.PropertyWrite;

/**
 * Settings of filters that work on a part of the image only.
 */
public interface SubBitmapIntrinsicSettings {
   /** The part; empty (the default) means the whole image. */
   PropertyWrite<SubBitmapIntrinsics> subBitmap();
}
