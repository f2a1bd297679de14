package de.brilaro.history;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns versions into the bytes of a {@link HistorySlot} and back.
 */
public interface HistoryObjectSerializer {

    void serialize(Object obj, OutputStream out) throws IOException;

    Object deserialize(InputStream in) throws IOException;
}
