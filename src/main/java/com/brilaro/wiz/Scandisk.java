/*
 * Checks the integrity of one pack file and reports what it holds. fsck reads the header, then
 * parses node after node to the end of the file. For each node it recomputes the hash and counts
 * it by type and by hash. It feeds the stored hashes of all non-index nodes into a pack hash
 * calculator. The index node, expected last, is then checked against what was read: its entry
 * count, each node's offset and the combined entries hash. Finally validateBlobStreams reads every
 * blob stream listed in the index, and all problems, counts and per-blob results are gathered in a
 * Stats object.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;

import io.Base16;
import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Lang;

/**
 * Scandisk implements the fsck equivalent for wiz-pack-files to check the data-integrity.
 */
public final class Scandisk {
    /**
     * Only this pack format version is accepted by fsck.
     */
    private static final int VERSION = 1;
    /**
     * Expected first bytes of every pack file, followed by a 4-byte int version.
     */
    private static final byte[] MAGIC = new byte[]{'p', 'a', 'c', 'k'};

    /**
     * When true, header facts and the final summary are printed.
     */
    private boolean print = true;
    /**
     * When true, one line per node is printed, including checksum failures; the failures are
     * recorded in Stats either way.
     */
    private boolean verbose = true;

    private final RandomAccess file;
    private final Options options;
    /**
     * Parses nodes from the file and recalculates their hashes.
     */
    private final FactoryNodes nodes;

    public Scandisk(Options options, RandomAccess file) {
        this.file = file;
        this.options = options;
        this.nodes = new FactoryNodes(options);
    }

    /**
     * Opens the file read-only and closes it in finally, so the handle is released even when the
     * pack is rejected.
     */
    public static Stats fsck(Options options, File file) throws IOException {
        RandomAccess rand = Streams.openRandomAccessFile(file, Streams.OpenMode.R);
        Scandisk scandisk = null;
        try {
            scandisk = new Scandisk(options, rand);
            return scandisk.fsck();
        } finally {
            rand.close();
        }
    }

    /**
     * Scans from offset 0 whatever the current position. Throws IOException for a wrong magic or
     * version and lets parse and read errors propagate; all other findings are recorded in the
     * returned Stats.
     */
    public Stats fsck() throws IOException {
        long fails = 0;
        //read header
        file.setPosition(0);
        byte[] magic = new byte[MAGIC.length];
        file.readFully(magic);
        if (!Arrays.equals(MAGIC, magic)) {
            throw new IOException("not a Pack-file: " + Base16.encode(magic));
        }

        int version = file.readInt();
        if (version != VERSION) {
            throw new IOException("version not supported: " + version);
        }


        Map<NodeType, Long> nodeTypes = new HashMap<>();
        // Every type starts at zero so the increments below never read a missing value.
        for (NodeType t : NodeType.values()) {
            nodeTypes.put(t, 0L);
        }

        // nodeOccurrences counts each hash to find duplicates. nodeOffsets keeps where each
        // non-index node starts, and the last occurrence wins for a repeated hash.
        Map<Hash, Long> nodeOccurrences = new HashMap<>();
        Map<Hash, Long> nodeOffsets = new HashMap<>();

        if (print) {
            Lang.println("fsck: version {}", version);
        }


        // Seeks to the end only to learn the size, then jumps back past the header.
        file.seek(0, RandomAccess.Origin.SEEK_END);
        long size = file.getPosition();
        if (print) {
            Lang.println("total size: {}", size);
        }
        // 4 bytes of version plus 4 bytes of magic, so the first node begins at offset 8.
        file.setPosition(4 + MAGIC.length);

        long nodesCount = 0;
        long bytesInBlocks = 0;
        long bytesInBlobs = 0;
        long nodesDeleted = 0;
        NodeIndex index = null;

        PackFileWriter.PackFileHashCalculator hashCalculator = PackFileWriter.PackFileHashCalculator.createPack(options);
        Stats stats = new Stats();
        // Each pass parses one node at the current position and leaves the position just after it.
        while (file.getPosition() < size) {
            // a paranoid sanity check
            if (index != null) {
                // Any node parsed after the index produces this error, once per extra node.
                Lang.println(stats.addErr("index node should be the last node, pack is probably corrupted"));
            }

            long offset = file.getPosition();
            Node node = nodes.parse(file);
            nodeTypes.put(node.getType(), nodeTypes.get(node.getType()) + 1);

            if (node.getType() != NodeType.Index) {
                // Uses the hash as stored in the file, since calculateHash below replaces it. The
                // index is left out of the running pack hash because it only describes the other
                // nodes.
                nodeOffsets.put(node.getHash(), offset);
                // special treatment: the index is just an index, the
                // index does not contribute towards the hash
                hashCalculator.add(node.getHash());
            }

            Hash fileHash = node.getHash();

            // recalculate to check for data corruption
            nodes.calculateHash(node);
            Hash calculatedHash = node.getHash();

            if (Lang.memcmp(fileHash, calculatedHash) == 0) {
                if (verbose) {
                    Lang.println("Ok: {} [{}]", node.getHash(), node.getType());
                }
            } else {
                fails++;

                String err = stats.addErr("Fail: checksum mismatch @" + offset + " node[" + node.getType() + "]: " + fileHash + " vs " + calculatedHash);
                if (verbose) {
                    Lang.println(err);
                }
            }

            // Keyed by the recalculated hash.
            if (nodeOccurrences.containsKey(node.getHash())) {
                nodeOccurrences.put(node.getHash(), nodeOccurrences.get(node.getHash()) + 1);
            } else {
                nodeOccurrences.put(node.getHash(), 1L);
            }


            // collect statistics
            nodesCount++;
            switch (node.getType()) {
                case Block:
                    // Only payloads are counted: block buffer sizes and the buffers of blobs with
                    // Embedded encoding; other blob encodings add nothing.
                    bytesInBlocks += ((NodeBlock) node).bufferSize();
                    break;
                case Blob:
                    NodeBlob blob = (NodeBlob) node;
                    switch (blob.getEncoding()) {
                        case Embedded:
                            bytesInBlobs += blob.bufferSize();
                            break;
                        default:
                            break;
                    }
                    break;
                case Tree:
                    break;
                case Commit:
                    break;
                case Index:
                    // The last index parsed wins; it is checked after the loop.
                    index = (NodeIndex) node;
                    break;
            }

        }

        if (index != null) {
            long entries = index.getEntries();
            // The index lists every node except itself: a pack with 10 nodes including the index
            // needs 9 entries.
            if (entries != nodesCount - 1) {
                Lang.println(stats.addErr("Fail: index has " + index.getEntries() + " entries but should be " + (nodesCount - 1)));
            }

            // Each node seen in the file must have an index entry at the same offset; the loop
            // runs from the file's nodes to the index.
            for (Map.Entry<Hash, Long> offsets : nodeOffsets.entrySet()) {
                NodeIndex.IndexEntry ent = index.get(offsets.getKey());
                if (ent == null) {
                    Lang.println(stats.addErr("Fail: the node is missing in index: " + offsets.getKey()));
                } else {
                    // Deleted nodes are counted only from entries that match a node in the file;
                    // they still take part in the offset check.
                    if (ent.isDeleted()){
                        nodesDeleted++;
                    }
                    if (!offsets.getValue().equals(ent.getOffset())) {
                        Lang.println(stats.addErr("Fail: the node offset(" + ent.getOffset() + ") in index is wrong: " + offsets.getKey() + ". Should be " + offsets.getValue()));
                    }
                    //TODO we could check the commit graph and ensure an valid repository
                }
            }

            // The calculator was fed the stored hashes of all non-index nodes in file order, so
            // this matches only if the index was built over the same nodes in the same order.
            if (Lang.memcmp(hashCalculator.getCurrentHash(), index.getEntriesHash()) != 0) {
                Lang.println(stats.addErr("Fail: index checksum mismatch, pack is probably corrupted"));
            } else {
                if (print) {
                    Lang.println("Ok: index entries " + index.getEntries() + " -> " + index.getEntriesHash());
                }
            }
        } else {
            Lang.println(stats.addErr("file has no index node, pack is probably truncated"));
        }

        // A hash seen n times adds n - 1: three copies of one node give 2 collisions.
        long collissions = 0;
        for (Map.Entry<Hash, Long> ent : nodeOccurrences.entrySet()) {
            if (ent.getValue() > 1) {
                Lang.println(stats.addErr("node " + ent.getKey() + " exists " + ent.getValue() + " times"));
                collissions += ent.getValue() - 1;
            }
        }


        stats.setBytesInPack(size);
        stats.setNodesCount(nodesCount);
        stats.setBytesInBlocks(bytesInBlocks);
        stats.setBytesInBlobs(bytesInBlobs);
        stats.setFailsChkSums(fails);
        stats.setNodes(nodeTypes);
        stats.setNodesDeleted(nodesDeleted);
        // Runs even without an index; it then returns an empty list, so the blob failure counts
        // stay zero.
        List<StatsBlob> blobStats = validateBlobStreams(file, index);

        stats.setBlobStats(blobStats);
        

        if (print) {
            Lang.println("=============");
            Lang.println("pack-size: {} bytes", size);
            Lang.println("nodes: {}", nodesCount);
            Lang.println("deleted nodes: {}", nodesDeleted);
            Lang.println("bytes in blocks: {} bytes", bytesInBlocks);
            Lang.println("bytes embedded in blobs: {} bytes", bytesInBlobs);
            // Total checksum failures: node hash mismatches plus blob streams whose data failed
            // verification.
            Lang.println("checksum failures: {}", stats.getFailsBlobStreamsChkSums() + fails);
            Lang.println("failed streams: {}", stats.getFailsBlobStreams());
            Lang.println("collisions: {}", collissions);

            // Printed in HashMap order, not in the declaration order of NodeType.
            for (NodeType t : nodeTypes.keySet()) {
                Lang.println("{}: {}", t, nodeTypes.get(t));
            }
        }


        return stats;

    }

    /**
     * Reads each blob listed in the index through a PackFileReader bound to the open file and
     * index, and records one StatsBlob per blob. A missing node maps to NodeMissing; a checksum
     * error, or a stream length that differs from the declared size, maps to CheckSumFailure.
     * Other I/O errors abort the whole check.
     */
    private List<StatsBlob> validateBlobStreams(RandomAccess file, NodeIndex index) throws IOException {
        List<StatsBlob> out = new ArrayList<>();
        // without an index there are no blob entries to validate
        if (index == null) {
            return out;
        }
        // Copies the options with blob checksum validation switched on for the readers created
        // below.
        Options tmpOpts = new Options.OptionsBuilder(this.options).setValidateBlobChecksums(true).create();
        PackFileReader reader = PackFileReader.create(tmpOpts, file, index);
        BlobReader blobReader = new BlobReader(tmpOpts, reader);
        for (NodeIndex.IndexEntry e : index) {
            if (e.getType() == NodeType.Blob) {
                NodeBlob blob = (NodeBlob) reader.readNode(e.getHash());
                // A blob the index lists but the reader cannot return ends the check with an
                // IOException instead of a status.
                if (blob == null) {
                    throw new IOException("unexpected corruption");
                }

                StatsBlob statsBlob = new StatsBlob();
                statsBlob.setNodeHash(e.getHash());
                statsBlob.setStreamHash(blob.getStreamHash());
                try {
                    // Reads the whole stream into a null sink and keeps only the number of bytes
                    // transferred.
                    long len = blobReader.readStream(e.getHash(), inputStream -> Long.valueOf(Streams.transfer(inputStream, new Streams.NullOutputStream()))).getValue();
                    if (len != blob.getStreamSize()) {
                        // A length mismatch is reported through the same exception and so ends as
                        // CheckSumFailure, with streamSize left at 0.
                        throw new ChecksumMismatchException(blob.getStreamSize(), len);
                    }

                    statsBlob.setStreamSize(len);
                    statsBlob.setStatus(BlobStatus.Ok);
                } catch (NodeNotFoundException ne) {
                    statsBlob.setStatus(BlobStatus.NodeMissing);
                } catch (ChecksumMismatchException cse) {
                    statsBlob.setStatus(BlobStatus.CheckSumFailure);
                }
                out.add(statsBlob);
            }
        }

        return out;
    }

    public static void fsckCommits(Options options, File file) throws IOException {
        // commit graph verification is not implemented
    }

    /**
     * Result of one fsck run: counts, per-type totals, error messages and per-blob outcomes.
     */
    public static class Stats {
        private long nodesDeleted;
        private long nodesCount;
        private long bytesInPack;
        private long bytesInBlocks;
        private long bytesInBlobs;
        private long failsChkSums;
        private long failsBlobStreams;
        private long failsBlobStreamsChkSums;
        /**
         * Node counts per type, replaced by fsck with its own map.
         */
        private Map<NodeType, Long> nodes = new HashMap<>();
        /**
         * Messages recorded through addErr.
         */
        private List<String> errors = new ArrayList<>();
        private List<StatsBlob> blobStats = new ArrayList<>();

        public long getBytesInBlobs() {
            return bytesInBlobs;
        }

        public void setBytesInBlobs(long bytesInBlobs) {
            this.bytesInBlobs = bytesInBlobs;
        }

        public long getBytesInBlocks() {
            return bytesInBlocks;
        }

        public void setBytesInBlocks(long bytesInBlocks) {
            this.bytesInBlocks = bytesInBlocks;
        }

        public long getBytesInPack() {
            return bytesInPack;
        }

        public void setBytesInPack(long bytesInPack) {
            this.bytesInPack = bytesInPack;
        }

        public List<String> getErrors() {
            return errors;
        }

        public void setErrors(List<String> errors) {
            this.errors = errors;
        }

        public long getFailsChkSums() {
            return failsChkSums;
        }

        public void setFailsChkSums(long failsChkSums) {
            this.failsChkSums = failsChkSums;
        }

        public long getNodesDeleted() {
            return nodesDeleted;
        }

        public void setNodesDeleted(long nodesDeleted) {
            this.nodesDeleted = nodesDeleted;
        }

        public Map<NodeType, Long> getNodes() {
            return nodes;
        }

        public void setNodes(Map<NodeType, Long> nodes) {
            this.nodes = nodes;
        }

        public long getNodesCount() {
            return nodesCount;
        }

        public void setNodesCount(long nodesCount) {
            this.nodesCount = nodesCount;
        }

        /**
         * Records the message and returns it, so callers can print and record in one expression.
         */
        String addErr(String msg) {
            errors.add(msg);
            return msg;
        }

        public List<StatsBlob> getBlobStats() {
            return blobStats;
        }

        /**
         * Besides storing the list, recomputes both blob failure counters. Every status other than
         * Ok counts as a failed stream, and only CheckSumFailure also counts as a checksum
         * failure. Example: statuses Ok, NodeMissing and CheckSumFailure give 2 failed streams and
         * 1 checksum failure.
         */
        public void setBlobStats(List<StatsBlob> blobStats) {
            this.blobStats = blobStats;
            this.failsBlobStreams = 0;
            this.failsBlobStreamsChkSums = 0;
            for (StatsBlob b : blobStats) {
                if (b.getStatus() != BlobStatus.Ok) {
                    this.failsBlobStreams++;
                }

                if (b.getStatus() == BlobStatus.CheckSumFailure) {
                    this.failsBlobStreamsChkSums++;
                }
            }
        }

        public long getFailsBlobStreamsChkSums() {
            return failsBlobStreamsChkSums;
        }

        public long getFailsBlobStreams() {
            return failsBlobStreams;
        }

        /**
         * True only with no recorded errors, no node checksum failures and no blob checksum
         * failures; a blob with NodeMissing alone does not make it false.
         */
        public boolean isOk() {
            return errors.size() == 0 && getFailsChkSums() == 0 && getFailsBlobStreamsChkSums() == 0;
        }

        @Override
        public String toString() {
            // Blob details are left out; only their failure counts appear.
            return "Stats{" +
                    "nodesDeleted=" + nodesDeleted +
                    ", nodesCount=" + nodesCount +
                    ", bytesInPack=" + bytesInPack +
                    ", bytesInBlocks=" + bytesInBlocks +
                    ", bytesInBlobs=" + bytesInBlobs +
                    ", failsChkSums=" + failsChkSums +
                    ", failsBlobStreams=" + failsBlobStreams +
                    ", failsBlobStreamsChkSums=" + failsBlobStreamsChkSums +
                    ", nodes=" + nodes +
                    ", errors=" + errors +
                    '}';
        }
    }

    /**
     * Outcome of reading one blob stream, set by validateBlobStreams.
     */
    public enum BlobStatus {
        NodeMissing,
        CheckSumFailure,
        UnkownError,
        Ok;
    }

    /**
     * Per-blob result: node and stream hash, status, and the stream length when the stream was
     * read fully and matched.
     */
    public static class StatsBlob {
        private Hash nodeHash;
        private BlobStatus status;
        private Hash streamHash;
        private long streamSize;

        public Hash getNodeHash() {
            return nodeHash;
        }

        public void setNodeHash(Hash nodeHash) {
            this.nodeHash = nodeHash;
        }

        public BlobStatus getStatus() {
            return status;
        }

        public void setStatus(BlobStatus status) {
            this.status = status;
        }

        public Hash getStreamHash() {
            return streamHash;
        }

        public void setStreamHash(Hash streamHash) {
            this.streamHash = streamHash;
        }

        public long getStreamSize() {
            return streamSize;
        }

        public void setStreamSize(long streamSize) {
            this.streamSize = streamSize;
        }
    }
}
