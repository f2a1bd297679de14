package de.brilaro.vfs;

import java.io.IOException;
import java.io.InputStream;

public interface OperationStreamRead {
    InputStream readStream() throws IOException;
}
