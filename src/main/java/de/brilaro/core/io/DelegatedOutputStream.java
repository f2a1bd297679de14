package de.brilaro.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream passing everything to another one, to override single methods.
 */
public class DelegatedOutputStream extends FilterOutputStream {

    public DelegatedOutputStream(OutputStream delegate) {
        super(delegate);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
