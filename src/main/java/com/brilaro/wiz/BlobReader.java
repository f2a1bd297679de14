package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.pack.Reader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import std.ExceptionalFunction;

/**
 * Reads blob streams back from their nodes. With Options.isValidateBlobChecksums the whole stream
 * is hashed and compared with the blob's stream hash.
 */
public class BlobReader {
    private final Options options;
    private final Reader reader;

    public BlobReader(Options options, Reader reader) {
        this.options = options;
        this.reader = reader;
    }

    public <T> BlobWriter.StreamInfo<T> readStream(Hash blobHash, ExceptionalFunction<T, InputStream, IOException> fn) throws IOException {
        Node node = reader.readNode(blobHash);
        if (!(node instanceof NodeBlob)) {
            throw new NodeNotFoundException(blobHash);
        }
        NodeBlob blob = (NodeBlob) node;
        BlobInputStream in = new BlobInputStream(blob);
        T value = fn.apply(in);
        if (options.isValidateBlobChecksums()) {
            byte[] skip = new byte[8192];
            while (in.read(skip) >= 0) {
                // drain the rest so the whole stream is hashed
            }
            if (in.count != blob.getStreamSize()) {
                throw new ChecksumMismatchException(blob.getStreamSize(), in.count);
            }
            Hash have = new Hash(in.digest.digest());
            if (!have.equals(blob.getStreamHash())) {
                throw new ChecksumMismatchException(blob.getStreamHash(), have);
            }
        }
        return new BlobWriter.StreamInfo<>(value, blobHash, blob.getStreamSize());
    }

    private class BlobInputStream extends InputStream {
        private final MessageDigest digest = FactoryNodes.newDigest();
        private final Iterator<Hash> blocks;
        private byte[] current;
        private int pos;
        private long count;

        BlobInputStream(NodeBlob blob) throws IOException {
            if (blob.getEncoding() == NodeBlob.Encoding.Embedded) {
                current = decode(blob::getEmbeddedData);
                blocks = new ArrayList<Hash>().iterator();
            } else {
                Node list = reader.readNode(blob.getRootNode());
                if (!(list instanceof NodeHashList)) {
                    throw new NodeNotFoundException(blob.getRootNode());
                }
                List<Hash> l = new ArrayList<>();
                for (Hash h : (NodeHashList) list) {
                    l.add(h);
                }
                blocks = l.iterator();
                current = new byte[0];
            }
        }

        private boolean fill() throws IOException {
            while (pos >= current.length) {
                if (!blocks.hasNext()) {
                    return false;
                }
                Hash h = blocks.next();
                Node n = reader.readNode(h);
                if (!(n instanceof NodeBlock)) {
                    throw new NodeNotFoundException(h);
                }
                current = decode(((NodeBlock) n)::getData);
                pos = 0;
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            return n < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            digest.update(current, pos, n);
            pos += n;
            count += n;
            return n;
        }
    }

    private interface Decoder {
        byte[] decode() throws IOException;
    }

    /**
     * Bytes that do not uncompress are damaged data, reported like a checksum failure.
     */
    private static byte[] decode(Decoder d) throws IOException {
        try {
            return d.decode();
        } catch (IOException | RuntimeException e) {
            throw new ChecksumMismatchException("damaged stream data", e);
        }
    }
}
