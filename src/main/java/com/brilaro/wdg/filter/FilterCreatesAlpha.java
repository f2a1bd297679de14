package com.brilaro.wdg.filter;

/**
 * Marks filters that make pixels (partly) transparent, so their result needs an alpha channel.
 */
public interface FilterCreatesAlpha {
}
