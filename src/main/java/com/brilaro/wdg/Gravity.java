package com.brilaro.wdg;

/**
 * Where a content is placed inside a frame. Combined in EnumSets.
 */
public enum Gravity {
   LEFT, TOP, RIGHT, BOTTOM, CENTER_HORIZONTAL, CENTER_VERTICAL
}
