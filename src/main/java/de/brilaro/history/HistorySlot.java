package de.brilaro.history;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stored data of one version.
 */
public interface HistorySlot {

    HistoryDescriptor getDescriptor();

    InputStream read();

    OutputStream write();
}
