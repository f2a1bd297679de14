package com.brilaro.wiz.relational;

/**
 * Maps a query's entries to results.
 */
public interface Function<R, A> {
    R apply(A a);
}
