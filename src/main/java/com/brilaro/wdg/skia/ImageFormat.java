package com.brilaro.wdg.skia;

/**
 * Stand-in for the encoder formats of the maker's Skia binding.
 */
public enum ImageFormat {
   JPEG, PNG, WEBP
}
