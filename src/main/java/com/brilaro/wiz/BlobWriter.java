package com.brilaro.wiz;

import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.StreamData;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.ExceptionalFunction;

/**
 * Turns a written stream into nodes: up to the embed limit one blob node holding the bytes,
 * otherwise blocks of the block size, a hash list of them and a blob node pointing to that list.
 */
public class BlobWriter {
    /**
     * Where the nodes of a written blob go.
     */
    public interface Sink {
        void put(Node node) throws IOException;
    }

    /**
     * The outcome of a stream read or write: the callback's value and the blob it concerned.
     */
    public static class StreamInfo<T> {
        private final T value;
        private final Hash hash;
        private final long size;

        public StreamInfo(T value, Hash hash, long size) {
            this.value = value;
            this.hash = hash;
            this.size = size;
        }

        public T getValue() {
            return value;
        }

        /**
         * The blob node's hash.
         */
        public Hash getHash() {
            return hash;
        }

        public long getSize() {
            return size;
        }
    }

    private final Options options;
    private final Sink sink;
    private final FactoryNodes nodes;

    public BlobWriter(Options options, Sink sink) {
        this.options = options;
        this.sink = sink;
        this.nodes = new FactoryNodes(options);
    }

    /**
     * Hands fn a stream; what it writes becomes a blob once fn returns. Nothing is stored when fn
     * throws.
     */
    public <T> StreamInfo<T> write(ExceptionalFunction<T, OutputStream, IOException> fn) throws IOException {
        BlobOutputStream out = new BlobOutputStream();
        T value = fn.apply(out);
        NodeBlob blob = out.finish();
        return new StreamInfo<>(value, blob.getHash(), blob.getStreamSize());
    }

    private Node put(Node node) throws IOException {
        nodes.calculateHash(node);
        sink.put(node);
        return node;
    }

    private class BlobOutputStream extends OutputStream {
        private final MessageDigest digest = FactoryNodes.newDigest();
        private final byte[] buffer = new byte[options.getBlockSize()];
        private final List<Node> blocks = new ArrayList<>();
        private int fill;
        private long total;
        private NodeBlob result;

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (result != null) {
                throw new IOException("stream closed");
            }
            digest.update(b, off, len);
            total += len;
            while (len > 0) {
                int n = Math.min(len, buffer.length - fill);
                System.arraycopy(b, off, buffer, fill, n);
                fill += n;
                off += n;
                len -= n;
                if (fill == buffer.length) {
                    flushBlock();
                }
            }
        }

        private void flushBlock() throws IOException {
            byte[] compressed = options.isCompress() ? compress(buffer, fill) : null;
            NodeBlock block = compressed != null ? new NodeBlock(true, fill, compressed) : new NodeBlock(false, fill, Arrays.copyOf(buffer, fill));
            blocks.add(put(block));
            fill = 0;
        }

        private byte[] compress(byte[] raw, int len) throws IOException {
            return StreamData.tryCompress(raw, len);
        }

        @Override
        public void close() throws IOException {
            finish();
        }

        NodeBlob finish() throws IOException {
            if (result != null) {
                return result;
            }
            Hash streamHash = new Hash(digest.digest());
            NodeBlob blob;
            if (blocks.isEmpty() && total <= options.getEmbedLimit()) {
                byte[] compressed = options.isCompress() && fill > 0 ? compress(buffer, fill) : null;
                blob = compressed != null ? NodeBlob.createEmbedded(total, streamHash, true, compressed)
                        : NodeBlob.createEmbedded(total, streamHash, false, Arrays.copyOf(buffer, fill));
            } else {
                if (fill > 0) {
                    flushBlock();
                }
                List<Hash> hashes = new ArrayList<>();
                for (Node n : blocks) {
                    hashes.add(n.getHash());
                }
                Node list = put(new NodeHashList(hashes));
                blob = NodeBlob.createWithRoot(total, streamHash, list.getHash());
            }
            put(blob);
            result = blob;
            return blob;
        }
    }
}
