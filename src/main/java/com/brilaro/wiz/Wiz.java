package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.Reader;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Destroyable;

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
        File f = new File(dir("refs/tags"), name);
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

        synchronized void scan() throws IOException {
            for (File f : getPacks()) {
                if (!packs.containsKey(f)) {
                    add(f);
                }
            }
        }

        synchronized void add(File f) throws IOException {
            PackFileReader r;
            try {
                r = PackFileReader.open(options, f);
            } catch (IOException e) {
                LoggerFactory.getLogger(Wiz.class).warn("skipping unreadable pack {}: {}", f, e.getMessage());
                return;
            }
            packs.put(f, r);
            for (NodeIndex.IndexEntry e : r.getIndex()) {
                if (!e.isDeleted()) {
                    byHash.putIfAbsent(e.getHash(), r);
                }
            }
        }

        @Override
        public synchronized Node readNode(Hash hash) throws IOException {
            PackFileReader r = byHash.get(hash);
            return r == null ? null : r.readNode(hash);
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
