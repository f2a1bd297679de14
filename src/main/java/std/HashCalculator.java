package std;

/**
 * Feeds values into a digest and hands out the digest as lower-case hex.
 */
public interface HashCalculator {

    enum HashAlgorithm {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256");

        private final String mJavaName;

        HashAlgorithm(String javaName) {
            mJavaName = javaName;
        }

        public String getJavaName() {
            return mJavaName;
        }
    }

    HashCalculator update(byte[] bytes);

    HashCalculator update(byte[] bytes, int offset, int len);

    HashCalculator update(String str);

    HashCalculator update(long value);

    HashCalculator update(int value);

    HashCalculator update(boolean value);

    HashCalculator update(Hashable hashable);

    String getHash();

    void reset();
}
