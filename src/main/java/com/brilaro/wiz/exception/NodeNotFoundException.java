package com.brilaro.wiz.exception;

import com.brilaro.wiz.Hash;

import java.io.IOException;

/**
 * A node that another node points to is in none of the packs read.
 */
public class NodeNotFoundException extends IOException {
    private final Hash hash;

    public NodeNotFoundException(Hash hash) {
        super("node not found: " + hash);
        this.hash = hash;
    }

    public Hash getHash() {
        return hash;
    }
}
