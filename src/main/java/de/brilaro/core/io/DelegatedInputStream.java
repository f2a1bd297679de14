package de.brilaro.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream passing everything to another one, to override single methods.
 */
public class DelegatedInputStream extends FilterInputStream {

    public DelegatedInputStream(InputStream delegate) {
        super(delegate);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }
}
