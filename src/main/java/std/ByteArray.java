package std;

/**
 * Read access to a sequence of bytes.
 */
public interface ByteArray {
    byte get(long i);

    long size();
}
