package com.brilaro.wiz;

/**
 * How push and pull join a local and a remote branch that both have commits the other lacks.
 */
public enum MergeStrategy {
    /**
     * A merge commit with both heads as parents; its tree is the one of the side doing the
     * operation's writing: the local tree on push, the remote tree on pull.
     */
    AUTO_MERGE_OVERWRITE
}
