package com.brilaro.wiz.relational;

import com.brilaro.wiz.pack.UnionStage;

import java.io.IOException;

/**
 * The relational view of a transaction.
 */
public class WizDBTransaction {
    private final UnionStage stage;

    private WizDBTransaction(UnionStage stage) {
        this.stage = stage;
    }

    public static WizDBTransaction create(UnionStage stage) throws IOException {
        return new WizDBTransaction(stage);
    }
}
