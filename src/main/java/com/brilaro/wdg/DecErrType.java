package com.brilaro.wdg;

/**
 * Kinds of decoding failures.
 */
public enum DecErrType {
   /** The image data can not be read as any known format. */
   UnsupportedFormat,
   /** No memory for the decoded pixels. */
   OutOfMemory,
   /** The data source failed to deliver the data. */
   DataSource,
   /** The task running the decode failed or was interrupted. */
   Executor
}
