package de.brilaro.vfs;

import java.io.File;

/**
 * The object's content as a file on the local disk.
 */
public interface OperationLocalFile {
    File getFile();
}
