package com.brilaro.wiz.tree;

public enum TreeEntryType {
    Blob,
    Tree
}
