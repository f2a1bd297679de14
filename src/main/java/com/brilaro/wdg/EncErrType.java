package com.brilaro.wdg;

/**
 * Kinds of encoding failures.
 */
public enum EncErrType {
   UnsupportedFormat, OutOfMemory, Io, DataSource
}
