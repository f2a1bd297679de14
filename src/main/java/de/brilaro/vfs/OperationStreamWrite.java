package de.brilaro.vfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content is replaced by what is written; it is complete once the stream is closed.
 */
public interface OperationStreamWrite {
    OutputStream writeStream() throws IOException;
}
