package io;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Positioned reading of a file.
 */
public class RandomAccess implements Closeable {

    public enum Origin {
        SEEK_SET,
        SEEK_CUR,
        SEEK_END
    }

    private final RandomAccessFile mFile;

    RandomAccess(RandomAccessFile file) {
        mFile = file;
    }

    public long getPosition() throws IOException {
        return mFile.getFilePointer();
    }

    public void setPosition(long pos) throws IOException {
        mFile.seek(pos);
    }

    public void seek(long offset, Origin origin) throws IOException {
        switch (origin) {
            case SEEK_CUR:
                mFile.seek(mFile.getFilePointer() + offset);
                break;
            case SEEK_END:
                mFile.seek(mFile.length() + offset);
                break;
            default:
                mFile.seek(offset);
        }
    }

    public void readFully(byte[] buffer) throws IOException {
        mFile.readFully(buffer);
    }

    /**
     * Reads a big-endian int.
     */
    public int readInt() throws IOException {
        return mFile.readInt();
    }

    @Override
    public void close() throws IOException {
        mFile.close();
    }
}
