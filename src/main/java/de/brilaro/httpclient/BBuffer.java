package de.brilaro.httpclient;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose backing array can be read without a copy; valid bytes are 0..size().
 */
public class BBuffer extends ByteArrayOutputStream {

    public byte[] getBackingBuffer() {
        return buf;
    }
}
