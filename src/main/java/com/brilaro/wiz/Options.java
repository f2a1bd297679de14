package com.brilaro.wiz;

/**
 * Settings of a repository: how blobs are cut into blocks, whether they are compressed and whether
 * reading a blob verifies its stream checksum.
 */
public final class Options {
    private final boolean validateBlobChecksums;
    private final boolean compress;
    private final int embedLimit;
    private final int blockSize;

    private Options(OptionsBuilder b) {
        this.validateBlobChecksums = b.validateBlobChecksums;
        this.compress = b.compress;
        this.embedLimit = b.embedLimit;
        this.blockSize = b.blockSize;
    }

    public boolean isValidateBlobChecksums() {
        return validateBlobChecksums;
    }

    public boolean isCompress() {
        return compress;
    }

    /**
     * Streams up to this size are kept inside the blob node itself.
     */
    public int getEmbedLimit() {
        return embedLimit;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public static class OptionsBuilder {
        private boolean validateBlobChecksums;
        private boolean compress;
        private int embedLimit;
        private int blockSize;

        private OptionsBuilder() {
        }

        public OptionsBuilder(Options options) {
            this.validateBlobChecksums = options.validateBlobChecksums;
            this.compress = options.compress;
            this.embedLimit = options.embedLimit;
            this.blockSize = options.blockSize;
        }

        /**
         * Version 1 layout: SHA-256 node hashes, 4 KiB embedded, 64 KiB snappy blocks.
         */
        public static OptionsBuilder createDefaultV1() {
            OptionsBuilder b = new OptionsBuilder();
            b.validateBlobChecksums = false;
            b.compress = true;
            b.embedLimit = 4 * 1024;
            b.blockSize = 64 * 1024;
            return b;
        }

        public OptionsBuilder setValidateBlobChecksums(boolean validate) {
            this.validateBlobChecksums = validate;
            return this;
        }

        public Options create() {
            return new Options(this);
        }
    }
}
