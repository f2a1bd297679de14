package com.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.pack.Reader;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizPackContext;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;
import com.brilaro.wiz.tree.MergeTree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.concurrent.Progress;

/**
 * A repository folder: packs/ holds the pack files, refs/heads, refs/tags and refs/lists the
 * refs.
 */
public class Wiz implements Destroyable {
    private final Options options;
    private final File folder;
    private final RepositoryReader reader = new RepositoryReader();
    private final Stages stages = new Stages();

    private Wiz(Options options, File folder) {
        this.options = options;
        this.folder = folder;
    }

    public static Wiz createOrOpen(File folder) throws IOException {
        return createOrOpen(Options.OptionsBuilder.createDefaultV1().create(), folder);
    }

    /**
     * Opens the repository in folder, creating its folders where missing.
     */
    public static Wiz createOrOpen(Options options, File folder) throws IOException {
        for (String sub : new String[]{"packs", "refs/heads", "refs/tags", "refs/lists"}) {
            File d = new File(folder, sub);
            if (!d.isDirectory() && !d.mkdirs()) {
                throw new IOException("cannot create " + d);
            }
        }
        Wiz wiz = new Wiz(options, folder);
        wiz.reader.scan();
        return wiz;
    }

    public File getFolder() {
        return folder;
    }

    public Options getOptions() {
        return options;
    }

    public Reader getReader() {
        return reader;
    }

    public Stages getStages() {
        return stages;
    }

    private File dir(String sub) {
        return new File(folder, sub);
    }

    public List<String> getHeads() {
        return Head.getHeads(dir("refs/heads"));
    }

    /**
     * Returns null if there is no such head.
     */
    public Head getHead(String name) throws IOException {
        return Head.read(dir("refs/heads"), name);
    }

    public synchronized void setHead(String name, Hash commit) throws IOException {
        new Head(name, commit).write(dir("refs/heads"));
    }

    public List<String> getTags() {
        return Tag.getTags(dir("refs/tags"));
    }

    public Tag getTag(String name) throws IOException {
        return Tag.read(dir("refs/tags"), name);
    }

    public synchronized void setTag(Tag tag) throws IOException {
        tag.write(dir("refs/tags"));
    }

    public synchronized void removeTag(String name) throws IOException {
        File f = Tag.file(dir("refs/tags"), name);
        if (f.exists() && !f.delete()) {
            throw new IOException("cannot remove tag " + name);
        }
    }

    public List<String> getTagLists() {
        return TagList.getTagLists(dir("refs/lists"));
    }

    public TagList getTagList(String name) throws IOException {
        return TagList.read(dir("refs/lists"), name);
    }

    public synchronized void setTagList(TagList list) throws IOException {
        list.write(dir("refs/lists"));
    }

    /**
     * The pack files of the repository.
     */
    public List<File> getPacks() {
        List<File> out = new ArrayList<>();
        collectPacks(dir("packs"), out);
        return out;
    }

    private static void collectPacks(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                collectPacks(f, out);
            } else {
                out.add(f);
            }
        }
    }

    /**
     * The bytes of all packs.
     */
    public long getSize() {
        long sum = 0;
        for (File f : getPacks()) {
            sum += f.length();
        }
        return sum;
    }

    /**
     * The pack files, named by their path below packs/.
     */
    public List<WizPackFile> getPackFiles() {
        File packs = dir("packs");
        List<WizPackFile> out = new ArrayList<>();
        for (File f : getPacks()) {
            out.add(new WizPackFile(packs.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), f.length()));
        }
        return out;
    }

    /**
     * Joins the pack files, except those the repack keeps, into one new pack and deletes them.
     */
    public synchronized void repack(Repack repack) throws IOException {
        Set<String> keep = new HashSet<>();
        for (WizPackFile f : repack.getKeep()) {
            keep.add(f.getId());
        }
        List<File> join = new ArrayList<>();
        for (WizPackFile f : getPackFiles()) {
            if (!keep.contains(f.getId())) {
                join.add(new File(dir("packs"), f.getId()));
            }
        }
        if (join.size() < 2) {
            return;
        }
        String name = "pack-" + UUID.randomUUID().toString().replace("-", "") + ".pack";
        File tmp = new File(dir("packs"), "." + name + ".tmp");
        PackFileWriter writer = PackFileWriter.create(options, tmp);
        try {
            for (File f : join) {
                PackFileReader r = PackFileReader.open(options, f);
                try {
                    r.forEach(e -> {
                        if (e.getType() != NodeType.Index && e.getType() != NodeType.WizMeta && !writer.contains(e.getHash())) {
                            Node n = r.readNode(e.getHash());
                            if (n != null) {
                                writer.write(n);
                            }
                        }
                        return VisitResult.Continue;
                    });
                } finally {
                    r.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            writer.close();
            tmp.delete();
            throw e;
        }
        writer.close();
        File pack = new File(dir("packs"), name);
        if (!tmp.renameTo(pack)) {
            tmp.delete();
            throw new IOException("cannot create " + pack);
        }
        reader.replace(join, pack);
        for (File f : join) {
            if (!f.delete()) {
                LoggerFactory.getLogger(Wiz.class).warn("failed to delete joined pack {}", f);
            }
        }
    }

    /**
     * The hashes of every node the heads, tags and tag lists reach.
     */
    private Set<Hash> reachable() throws IOException {
        Deque<Hash> todo = new ArrayDeque<>();
        for (String name : getHeads()) {
            todo.add(getHead(name).getCommit());
        }
        for (String name : getTags()) {
            todo.add(getTag(name).getCommit());
        }
        for (String name : getTagLists()) {
            for (Tag t : getTagList(name).getTags()) {
                todo.add(t.getCommit());
            }
        }
        Set<Hash> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Hash h = todo.poll();
            if (!seen.add(h)) {
                continue;
            }
            Node n = reader.readNode(h);
            if (n instanceof NodeCommit) {
                NodeCommit.Commit c = ((NodeCommit) n).getCommit();
                todo.addAll(c.getParents());
                if (c.getTree() != null) {
                    todo.add(c.getTree());
                }
                if (c.getRelationalTree() != null) {
                    todo.add(c.getRelationalTree());
                }
            } else if (n instanceof com.brilaro.wiz.node.NodeTree) {
                ((com.brilaro.wiz.node.NodeTree) n).getTree().visit(e -> {
                    todo.add(e.getObject());
                    if (e.getAttributes() != null) {
                        todo.add(e.getAttributes());
                    }
                    if (e.getForks() != null) {
                        todo.add(e.getForks());
                    }
                    return true;
                });
            } else if (n instanceof com.brilaro.wiz.node.NodeBlob && ((com.brilaro.wiz.node.NodeBlob) n).getRootNode() != null) {
                todo.add(((com.brilaro.wiz.node.NodeBlob) n).getRootNode());
            } else if (n instanceof com.brilaro.wiz.node.NodeHashList) {
                for (Hash b : (com.brilaro.wiz.node.NodeHashList) n) {
                    todo.add(b);
                }
            }
        }
        return seen;
    }

    public Fragmentation getFragmentation() throws IOException {
        Set<Hash> live = reachable();
        long reachableBytes = 0;
        long unreachableBytes = 0;
        List<File> packs = getPacks();
        for (File f : packs) {
            PackFileReader r = PackFileReader.open(options, f);
            try {
                List<NodeIndex.IndexEntry> entries = new ArrayList<>();
                r.getIndex().forEach(entries::add);
                for (int i = 0; i < entries.size(); i++) {
                    NodeIndex.IndexEntry e = entries.get(i);
                    long end = i + 1 < entries.size() ? entries.get(i + 1).getOffset() : f.length();
                    if (e.getType() == NodeType.WizMeta || live.contains(e.getHash())) {
                        reachableBytes += end - e.getOffset();
                    } else {
                        unreachableBytes += end - e.getOffset();
                    }
                }
            } finally {
                r.close();
            }
        }
        return new Fragmentation(reachableBytes, unreachableBytes);
    }

    public void truncpack() throws IOException {
        truncpack(null);
    }

    /**
     * Rewrites the repository into one pack holding only the nodes its refs reach.
     */
    public synchronized void truncpack(Progress<Float> progress) throws IOException {
        Set<Hash> live = reachable();
        List<File> packs = getPacks();
        String name = "pack-" + UUID.randomUUID().toString().replace("-", "") + ".pack";
        File tmp = new File(dir("packs"), "." + name + ".tmp");
        PackFileWriter writer = PackFileWriter.create(options, tmp);
        try {
            for (int i = 0; i < packs.size(); i++) {
                PackFileReader r = PackFileReader.open(options, packs.get(i));
                try {
                    r.forEach(e -> {
                        if (live.contains(e.getHash()) && !writer.contains(e.getHash())) {
                            Node n = r.readNode(e.getHash());
                            if (n != null) {
                                writer.write(n);
                            }
                        }
                        return VisitResult.Continue;
                    });
                } finally {
                    r.close();
                }
                if (progress != null) {
                    progress.publishProgress((i + 1f) / packs.size());
                }
            }
        } catch (IOException | RuntimeException e) {
            writer.close();
            tmp.delete();
            throw e;
        }
        writer.close();
        File pack = new File(dir("packs"), name);
        if (!tmp.renameTo(pack)) {
            tmp.delete();
            throw new IOException("cannot create " + pack);
        }
        reader.replace(packs, pack);
        for (File f : packs) {
            if (!f.delete()) {
                LoggerFactory.getLogger(Wiz.class).warn("failed to delete pack {}", f);
            }
        }
    }

    /**
     * Whether ancestor is descendant or one of its (transitive) parents.
     */
    private boolean isAncestor(Hash ancestor, Hash descendant) throws IOException {
        Deque<Hash> todo = new ArrayDeque<>();
        Set<Hash> seen = new HashSet<>();
        todo.add(descendant);
        while (!todo.isEmpty()) {
            Hash h = todo.poll();
            if (h.equals(ancestor)) {
                return true;
            }
            if (seen.add(h)) {
                NodeCommit.Commit c = reader.getCommit(h);
                if (c != null) {
                    todo.addAll(c.getParents());
                }
            }
        }
        return false;
    }

    private static Head findHead(NodeWizMeta.WizMeta meta, String branch) {
        if (meta != null) {
            for (Head h : meta.getHeads()) {
                if (h.getName().equals(branch)) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Commits the merge of two heads on branch, with the tree of treeFrom, and moves the branch.
     */
    private Hash merge(String branch, Hash local, Hash remote, Hash treeFrom, MergeStrategy strategy) throws IOException {
        if (strategy != MergeStrategy.AUTO_MERGE_OVERWRITE) {
            throw new IOException("unsupported merge strategy " + strategy);
        }
        NodeCommit.Commit source = reader.getCommit(treeFrom);
        if (source == null) {
            throw new IOException("commit " + treeFrom + " not found");
        }
        NodeCommit merged = stages.create().commit(System.currentTimeMillis(), new ArrayList<>(Arrays.asList(local, remote)),
                "merge " + branch, MergeTree.load(reader, source), Stage.OnCommitOption.DiscardOnSuccess);
        setHead(branch, merged.getHash());
        return merged.getHash();
    }

    /**
     * One status per local branch, "master" first; a repository without branches gets one for
     * "master".
     */
    public List<RemoteStatus> getRemoteStatus(RemotePackRepository remote, boolean forceLock) throws PullException, LockException {
        WizPackContext context = new WizPackContext(this, null);
        remote.lock(forceLock);
        try {
            NodeWizMeta.WizMeta meta = remote.getWizMeta(context);
            List<WizPackFile> remotePacks = remote.getPacks();
            List<WizPackFile> localPacks = getPackFiles();
            List<WizPackFile> onlyRemote = new ArrayList<>(remotePacks);
            onlyRemote.removeAll(localPacks);
            List<WizPackFile> onlyLocal = new ArrayList<>(localPacks);
            onlyLocal.removeAll(remotePacks);
            List<String> branches = new ArrayList<>(getHeads());
            if (branches.remove("master") || branches.isEmpty()) {
                branches.add(0, "master");
            }
            List<RemoteStatus> out = new ArrayList<>();
            for (String branch : branches) {
                Head head = getHead(branch);
                Node node = head == null ? null : reader.readNode(head.getCommit());
                out.add(new RemoteStatus(branch, node instanceof NodeCommit ? (NodeCommit) node : null, localPacks, meta, remotePacks, onlyRemote, onlyLocal));
            }
            return out;
        } catch (PullException e) {
            throw e;
        } catch (IOException e) {
            throw new PullException("failed to read the local repository", e);
        } finally {
            remote.unlock();
        }
    }

    /**
     * Sends branch to the remote: a remote head that is not part of the local history is merged
     * first (the local tree wins), then the missing packs and the refs are written.
     */
    public void push(String branch, RemotePackRepository remote, boolean force, MergeStrategy strategy, Progress<Float> progress) throws LockException, PushException {
        WizPackContext context = new WizPackContext(this, progress);
        remote.lock(force);
        try {
            Head local = getHead(branch);
            if (local == null) {
                throw new PushException("branch " + branch + " has no commit");
            }
            NodeWizMeta.WizMeta meta = remote.getWizMeta(context);
            Head remoteHead = findHead(meta, branch);
            Hash head = local.getCommit();
            if (remoteHead != null && !isAncestor(remoteHead.getCommit(), head)) {
                remote.pullPacks(context);
                head = merge(branch, head, remoteHead.getCommit(), head, strategy);
            }
            remote.pushPacks(context);

            Map<String, Head> heads = new LinkedHashMap<>();
            Map<String, TagList> lists = new LinkedHashMap<>();
            Map<String, Tag> tags = new LinkedHashMap<>();
            if (meta != null) {
                meta.getHeads().forEach(h -> heads.put(h.getName(), h));
                meta.getTagLists().forEach(l -> lists.put(l.getName(), l));
                meta.getTags().forEach(t -> tags.put(t.getName(), t));
            }
            heads.put(branch, new Head(branch, head));
            for (String name : getTagLists()) {
                lists.put(name, getTagList(name));
            }
            for (String name : getTags()) {
                tags.put(name, getTag(name));
            }
            remote.setWizMeta(context, NodeWizMeta.WizMeta.create(new ArrayList<>(heads.values()), new ArrayList<>(lists.values()), new ArrayList<>(tags.values())));
        } catch (PushException | LockException e) {
            throw e;
        } catch (IOException e) {
            throw new PushException("failed to push " + branch, e);
        } finally {
            remote.unlock();
        }
    }

    /**
     * Fetches the remote's packs and refs: the branch moves forward to the remote head, or, when
     * both sides have new commits, to a merge (the remote tree wins). Remote tags and tag lists
     * the repository lacks are added.
     */
    public void pull(String branch, RemotePackRepository remote, MergeStrategy strategy, boolean force, Progress<Float> progress) throws LockException, PullException {
        WizPackContext context = new WizPackContext(this, progress);
        remote.lock(force);
        try {
            NodeWizMeta.WizMeta meta = remote.pullPacks(context);
            Head remoteHead = findHead(meta, branch);
            if (remoteHead != null) {
                Head local = getHead(branch);
                if (local == null || isAncestor(local.getCommit(), remoteHead.getCommit())) {
                    setHead(branch, remoteHead.getCommit());
                } else if (!isAncestor(remoteHead.getCommit(), local.getCommit())) {
                    merge(branch, local.getCommit(), remoteHead.getCommit(), remoteHead.getCommit(), strategy);
                }
            }
            if (meta != null) {
                for (Tag t : meta.getTags()) {
                    if (getTag(t.getName()) == null) {
                        setTag(t);
                    }
                }
                for (TagList l : meta.getTagLists()) {
                    if (getTagList(l.getName()) == null) {
                        setTagList(l);
                    }
                }
            }
        } catch (PullException | LockException e) {
            throw e;
        } catch (IOException e) {
            throw new PullException("failed to pull " + branch, e);
        } finally {
            remote.unlock();
        }
    }

    /**
     * Makes the nodes of a newly written pack readable.
     */
    public void addPack(File pack) throws IOException {
        reader.add(pack);
    }

    public void close() {
        destroy();
    }

    @Override
    public void destroy() {
        reader.closeAll();
    }

    /**
     * Creates stages, the places where a transaction's changes wait for their commit.
     */
    public class Stages {
        public Stage create() {
            return new Stage(Wiz.this);
        }
    }

    /**
     * Reads nodes from every pack of the repository; a hash found in several packs is read from
     * the first.
     */
    private class RepositoryReader extends Reader {
        private final Map<File, PackFileReader> packs = new HashMap<>();
        private final Map<Hash, PackFileReader> byHash = new HashMap<>();
        private final Map<File, Long> unreadable = new HashMap<>();

        synchronized void scan() throws IOException {
            for (File f : getPacks()) {
                Long failedAt = unreadable.get(f);
                if (!packs.containsKey(f) && (failedAt == null || failedAt != f.lastModified())) {
                    add(f);
                }
            }
        }

        synchronized void add(File f) throws IOException {
            if (packs.containsKey(f)) {
                return;
            }
            PackFileReader r;
            try {
                r = PackFileReader.open(options, f);
            } catch (IOException e) {
                LoggerFactory.getLogger(Wiz.class).warn("skipping unreadable pack {}: {}", f, e.getMessage());
                unreadable.put(f, f.lastModified());
                return;
            }
            packs.put(f, r);
            for (NodeIndex.IndexEntry e : r.getIndex()) {
                if (!e.isDeleted()) {
                    byHash.putIfAbsent(e.getHash(), r);
                }
            }
        }

        /**
         * An unknown hash makes the reader look for packs written since it last looked, for
         * example by another program working on the same folder.
         */
        @Override
        public synchronized Node readNode(Hash hash) throws IOException {
            PackFileReader r = byHash.get(hash);
            if (r == null) {
                scan();
                r = byHash.get(hash);
            }
            return r == null ? null : r.readNode(hash);
        }

        /**
         * Reads from added instead of the removed packs.
         */
        synchronized void replace(List<File> removed, File added) throws IOException {
            add(added);
            for (File f : removed) {
                PackFileReader r = packs.remove(f);
                if (r != null) {
                    r.close();
                }
            }
            byHash.clear();
            for (PackFileReader r : packs.values()) {
                for (NodeIndex.IndexEntry e : r.getIndex()) {
                    if (!e.isDeleted()) {
                        byHash.putIfAbsent(e.getHash(), r);
                    }
                }
            }
        }

        synchronized void closeAll() {
            for (PackFileReader r : packs.values()) {
                try {
                    r.close();
                } catch (IOException e) {
                    LoggerFactory.getLogger(Wiz.class).warn("failed to close pack", e);
                }
            }
            packs.clear();
            byHash.clear();
        }
    }
}
