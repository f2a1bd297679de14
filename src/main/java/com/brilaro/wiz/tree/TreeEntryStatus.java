package com.brilaro.wiz.tree;

/**
 * How an entry of one tree differs from the same entry in another.
 */
public enum TreeEntryStatus {
    Added,
    Removed,
    Modified,
    Unchanged
}
