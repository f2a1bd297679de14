/*
 * Rebuilds a repository from whatever intact nodes its pack files still hold. Each file under
 * srcDir/packs is scanned by ScannedPackFile. It keeps only nodes whose index hash, stored hash
 * and recomputed hash agree. FULL_HISTORY_REBUILD then gathers those nodes by hash and orders the
 * commits by time. It keeps each commit whose trees, blobs and hash lists are all present, as
 * checked by isValidCommit. The kept nodes and the kept commits, re-linked as one linear chain, go
 * into a single new pack in dstDir together with a "master" head and the tags that still map to a
 * kept commit.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Panic;

/**
 * Binds a source and a destination directory and hands both to the chosen RepairMode, which does
 * all the work.
 */
public class Repair {
    /**
     * Repository directory read from; packs are expected under its "packs" subdirectory and tags
     * under "refs/tags".
     */
    private final File srcDir;
    /**
     * Directory in which the rebuilt "archive.awiz" pack is created.
     */
    private final File dstDir;

    public Repair(File srcDir, File dstDir){
        this.srcDir=srcDir;
        this.dstDir=dstDir;
    }

    public void repair(Options options, RepairMode mode) throws IOException {
        mode.repair(options,srcDir,dstDir);
    }

    /**
     * Holds the nodes of one pack file that passed every hash check; parse must run before
     * getNodes returns anything.
     */
    static class ScannedPackFile {
        private final File packFile;
        private final List<Node> nodes;
        private final Options options;

        private ScannedPackFile(Options options, File packFile) {
            this.packFile = packFile;
            this.nodes = new ArrayList<>();
            this.options=options;
        }

        /**
         * Reads every entry of the pack and keeps the node only if the index hash, the hash stored
         * in the node and a freshly calculated hash all match. Failures are logged, never thrown:
         * an I/O error ends the scan, but the nodes collected up to that point stay in the list.
         */
        void parse() {
            try {
                FactoryNodes nodesFactory = new FactoryNodes(options);
                PackFileReader reader = PackFileReader.open(options, packFile);
                try {
                    // Each callback returns Continue, so a bad entry is skipped and the walk goes
                    // on to the next one.
                    reader.forEach(e -> {
                        Node node = reader.readNode(e.getHash());
                        if (node == null) {
                            LoggerFactory.getLogger(getClass()).error("failed to read node {}", e.getHash());
                            return VisitResult.Continue;
                        }

                        Hash want = e.getHash();
                        Hash have = node.getHash();
                        if (Lang.memcmp(want,have)!=0){
                            LoggerFactory.getLogger(getClass()).error("checksum mismatch, node hash != index hash {} vs {}", e.getHash(), node.getHash());
                            return VisitResult.Continue;
                        }

                        want = e.getHash();
                        // calculateHash replaces the node's hash with one computed from its
                        // content, so getHash now yields the recalculated value compared below.
                        nodesFactory.calculateHash(node);
                        have = node.getHash();
                        if (Lang.memcmp(want,have)!=0){
                            LoggerFactory.getLogger(getClass()).error("checksum mismatch, node hash != recalculated hash {} vs {}", e.getHash(), have);
                            return VisitResult.Continue;
                        }

                        nodes.add(node);

                        return VisitResult.Continue;
                    });
                } finally {
                    // Closed in finally so the reader is released even if the visit throws.
                    reader.close();
                }
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("failed to read pack properly {}, reason: {}", packFile, e);
            }
        }

        List<Node> getNodes(){
            return nodes;
        }
    }

    /**
     * Strategies for rebuilding a repository; each constant supplies its own repair and shares
     * isValidCommit.
     */
    public enum RepairMode {
        FULL_HISTORY_REBUILD {
            @Override
            void repair(Options options, File srcDir, File dstDir) throws IOException {
                File packsDir = new File(srcDir, "packs");
                //parse all packs
                List<ScannedPackFile> scannedPackFiles = new ArrayList<>();
                // Every regular file in the tree below packs is treated as a pack; a file that
                // cannot be read still yields a ScannedPackFile, just with no nodes.
                for (File packFile : Files.listRecursive(packsDir)) {
                    if (packFile.isFile()) {

                        ScannedPackFile scannedPackFile = new ScannedPackFile(options, packFile);
                        scannedPackFile.parse();
                        scannedPackFiles.add(scannedPackFile);

                        LoggerFactory.getLogger(getClass()).info("opened {}", packFile);
                    }
                }

                //sort out all valid nodes
                Map<Hash, Node> validNodes = new HashMap<>();
                List<NodeCommit> commits = new ArrayList<>();
                // Nodes with the same hash from different packs collapse into one map entry, and
                // the later one wins. Commit nodes are also kept in a list for ordering.
                for (ScannedPackFile spf : scannedPackFiles) {
                    for (Node n : spf.getNodes()) {
                        if (n instanceof NodeCommit) {
                            commits.add((NodeCommit) n);
                        }
                        validNodes.put(n.getHash(), n);
                    }
                }

                //sort commits by time in ascending order
                Collections.sort(commits, (o1, o2) -> {
                    // Collections.sort is stable, so commits with equal times keep the order in
                    // which packs and nodes were scanned.
                    return Long.compare(o1.getCommit().getTime(), o2.getCommit().getTime());
                });

                List<NodeCommit> completeCommits = new ArrayList<>();

                //search the complete commits, which are not missing any nodes
                Map<Hash, Node> recoveredNodes = new HashMap<>();
                // A commit is kept only if every node reachable from its tree and relational tree
                // exists; its reachable nodes are merged into recoveredNodes. The commit node
                // itself is not among them, since the walk starts at the trees, so old commits are
                // never copied as they are.
                for (NodeCommit commit : commits) {
                    Map<Hash, Node> reachableNodes = new HashMap<>();
                    if (isValidCommit(commit, reachableNodes, validNodes)) {
                        recoveredNodes.putAll(reachableNodes);
                        completeCommits.add(commit);
                        LoggerFactory.getLogger(getClass()).info("found a valid commit at {} -> {}: {}", new Date(commit.getCommit().getTime()), commit.getHash(), commit.getCommit().getMessage());
                    }
                }

                LoggerFactory.getLogger(getClass()).error("found {} commits to recover", completeCommits.size());
                LoggerFactory.getLogger(getClass()).error("found {} nodes to recover", recoveredNodes.size());

                PackFileWriter writer = PackFileWriter.create(options, new File(dstDir, "archive.awiz"));
                try {
                    //write the recovered nodes
                    for (Node n : recoveredNodes.values()) {
                        // Content nodes are written first, before any rewritten commit refers to
                        // them.
                        writer.write(n);
                    }

                    //insert commits as a linear history and remember the old to new mapping
                    Map<Hash, NodeCommit> remappedCommits = new HashMap<>();
                    NodeCommit lastParent = null;
                    NodeCommit headCommit = null;
                    // Example: complete commits A, B and C in time order are rewritten as A' with
                    // no parent, B' with parent A' and C' with parent B'. Original parent links
                    // are dropped, and a damaged commit between them simply disappears from the
                    // chain.
                    for (NodeCommit recoveredCommit : completeCommits) {
                        List<Hash> newParents = new ArrayList<>();
                        if (lastParent != null) {
                            newParents.add(lastParent.getHash());
                        }
                        NodeCommit.Commit recoveredCommitData = recoveredCommit.getCommit();
                        lastParent = writer.writeCommit(NodeCommit.Commit.create(recoveredCommitData.getTime(), newParents, recoveredCommitData.getTree(), recoveredCommitData.getRelationalTree(), recoveredCommitData.getMessage()));
                        // Keyed by the old commit hash so tags can be redirected to the rewritten
                        // commit.
                        remappedCommits.put(recoveredCommit.getHash(), lastParent);
                        headCommit = lastParent;
                    }

                    // Null only when no commit passed isValidCommit; the writer is still closed by
                    // the finally block.
                    if (headCommit == null) {
                        throw new IOException("found no complete commit");
                    }

                    //make them accessible as current branches
                    Head head = new Head("master", headCommit.getHash());
                    List<Head> heads = new ArrayList<>();
                    heads.add(head);

                    //recover tags pointing to the remapped commits
                    List<Tag> tags = new ArrayList<>();
                    File tagsDir = new File(srcDir, "refs/tags");
                    // Each tag is re-pointed to the rewritten copy of its commit. A tag that
                    // cannot be read, or whose commit was not kept, is logged and left out.
                    for (String name : Tag.getTags(tagsDir)) {
                        Tag oldTag = Tag.read(tagsDir, name);
                        if (oldTag != null) {
                            NodeCommit remappedCommit = remappedCommits.get(oldTag.getCommit());
                            if (remappedCommit != null) {
                                tags.add(new Tag(oldTag.getName(), remappedCommit.getHash(), oldTag.getMessage()));
                            } else {
                                LoggerFactory.getLogger(getClass()).error("unable to map old tag {} to a new commit", oldTag.getCommit());
                            }
                        } else {
                            LoggerFactory.getLogger(getClass()).error("unable to load tag {}", name);
                        }
                    }

                    LoggerFactory.getLogger(getClass()).error("successfully recovered {} tags", tags.size());

                    //write the meta with heads and tags
                    NodeWizMeta.WizMeta meta = NodeWizMeta.WizMeta.create(heads, new ArrayList<>(), tags);
                    writer.writeWizMeta(meta);
                } finally {
                    writer.close();
                }
            }
        };

        /**
         * Breadth-first walk from the commit's tree and optional relational tree over validNodes,
         * copying each found node into out keyed by hash. Returns false on the first hash with no
         * valid node, leaving out partly filled, so the caller passes a fresh map per commit. Tree
         * entries add their attributes, forks and object hashes, blobs add their root node, and
         * hash lists add each non-null entry.
         */
        boolean isValidCommit(NodeCommit commit, Map<Hash, Node> out, Map<Hash, Node> validNodes) {
            List<Hash> hlist = new LinkedList<>();
            hlist.add(commit.getCommit().getTree());
            Hash relationalTree = commit.getCommit().getRelationalTree();
            if (relationalTree != null) {
                hlist.add(relationalTree);
            }
            while (!hlist.isEmpty()) {
                Hash h = hlist.remove(0);
                if (h== null){
                    // A null hash in the queue is treated as an internal error rather than as a
                    // damaged commit.
                    throw new Panic("key is null");
                }
                Node node = validNodes.get(h);
                if (node == null) {
                    LoggerFactory.getLogger(getClass()).error("commit {} is damaged, node {} not reachable", commit.getHash(), h);
                    return false;
                }

                out.put(h, node);

                switch (node.getType()) {
                    case Commit:
                        // A commit found below a tree is treated as an impossible state and aborts
                        // the repair.
                        throw new Panic();
                    case Tree:
                        NodeTree nodeTree = (NodeTree) node;
                        nodeTree.getTree().visit(e -> {
                            if (e.getAttributes() != null) {
                                hlist.add(e.getAttributes());
                            }

                            if (e.getForks() != null) {
                                hlist.add(e.getForks());
                            }

                            if (e.getObject() != null) {
                                hlist.add(e.getObject());
                            }

                            return true;
                        });
                        break;
                    case Blob:
                        NodeBlob nodeBlob = (NodeBlob) node;
                        Hash root = nodeBlob.getRootNode();
                        if (root != null) {
                            hlist.add(root);
                        }
                        break;
                    case HashList:
                        NodeHashList hl = (NodeHashList) node;
                        for (Hash vhash : hl) {
                            if (vhash ==null){
                                // A null entry is logged and skipped; it does not make the commit
                                // invalid.
                                LoggerFactory.getLogger(getClass()).error("a hashlist entry of {} points to a null node", node.getHash());
                            }else {
                                hlist.add(vhash);
                            }
                        }
                        break;
                    // Other node types have no children to follow.
                    default:
                }
            }

            return true;
        }


        /**
         * Rebuilds from srcDir into dstDir; implemented by each constant.
         */
        abstract void repair(Options options, File srcDir, File dstDir) throws IOException;



    }
}
