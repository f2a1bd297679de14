package com.brilaro.wiz.remote;

import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A remote repository kept as named files: "packs/&lt;id&gt;" per pack file, "wizmeta" (a pack
 * holding the refs) and "commits/&lt;name&gt;" (packs of commit lists).
 */
public class DefaultRemotePackRepository implements RemotePackRepository {
    private static final String PACKS = "packs/";
    private static final String META = "wizmeta";
    private static final String COMMITS = "commits/";

    private final PathResourceAdapter adapter;
    private final Lockable lockable;

    private DefaultRemotePackRepository(PathResourceAdapter adapter, Lockable lockable) {
        this.adapter = adapter;
        this.lockable = lockable;
    }

    public static <T extends PathResourceAdapter & Lockable> RemotePackRepository createWithPathResources(T adapter) {
        return new DefaultRemotePackRepository(adapter, adapter);
    }

    @Override
    public void lock(boolean force) throws LockException {
        lockable.lock(force);
    }

    @Override
    public void unlock() throws LockException {
        lockable.unlock();
    }

    private List<PathResourceAdapter.Resource> resources() throws IOException {
        return adapter.getResources();
    }

    @Override
    public List<WizPackFile> getPacks() throws PullException {
        try {
            List<WizPackFile> out = new ArrayList<>();
            for (PathResourceAdapter.Resource r : resources()) {
                if (r.getName().startsWith(PACKS)) {
                    out.add(new WizPackFile(r.getName().substring(PACKS.length()), r.getSize()));
                }
            }
            return out;
        } catch (IOException e) {
            throw new PullException("failed to list the remote packs", e);
        }
    }

    private static File tmpFile(WizPackContext context) {
        return new File(context.getWiz().getFolder(), ".remote-" + UUID.randomUUID() + ".tmp");
    }

    @Override
    public NodeWizMeta.WizMeta pullPacks(WizPackContext context) throws PullException {
        Wiz wiz = context.getWiz();
        Set<String> local = new HashSet<>();
        for (WizPackFile f : wiz.getPackFiles()) {
            local.add(f.getId());
        }
        List<WizPackFile> missing = new ArrayList<>();
        for (WizPackFile f : getPacks()) {
            if (!local.contains(f.getId())) {
                missing.add(f);
            }
        }
        try {
            for (int i = 0; i < missing.size(); i++) {
                WizPackFile f = missing.get(i);
                File tmp = tmpFile(context);
                try {
                    adapter.read(PACKS + f.getId(), in -> java.nio.file.Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING));
                    File pack = new File(new File(wiz.getFolder(), "packs"), f.getId());
                    if (!pack.getCanonicalPath().startsWith(new File(wiz.getFolder(), "packs").getCanonicalPath() + File.separator)) {
                        throw new IOException("invalid pack name " + f.getId());
                    }
                    pack.getParentFile().mkdirs();
                    java.nio.file.Files.move(tmp.toPath(), pack.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    wiz.addPack(pack);
                } finally {
                    tmp.delete();
                }
                context.publishProgress((i + 1f) / missing.size());
            }
        } catch (IOException e) {
            throw new PullException("failed to pull packs", e);
        }
        return getWizMeta(context);
    }

    @Override
    public NodeWizMeta.WizMeta pushPacks(WizPackContext context) throws PushException {
        Wiz wiz = context.getWiz();
        try {
            Set<String> remote = new HashSet<>();
            for (WizPackFile f : getPacks()) {
                remote.add(f.getId());
            }
            List<WizPackFile> missing = new ArrayList<>();
            for (WizPackFile f : wiz.getPackFiles()) {
                if (!remote.contains(f.getId())) {
                    missing.add(f);
                }
            }
            for (int i = 0; i < missing.size(); i++) {
                WizPackFile f = missing.get(i);
                File pack = new File(new File(wiz.getFolder(), "packs"), f.getId());
                adapter.write(PACKS + f.getId(), pack.length(), out -> java.nio.file.Files.copy(pack.toPath(), out));
                context.publishProgress((i + 1f) / missing.size());
            }
            return getWizMeta(context);
        } catch (IOException e) {
            throw new PushException("failed to push packs", e);
        }
    }

    private boolean exists(String name) throws IOException {
        for (PathResourceAdapter.Resource r : resources()) {
            if (r.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a remote pack file into a temporary file and hands its reader to fn.
     */
    private <R> R readPack(WizPackContext context, String name, PackFn<R> fn) throws IOException {
        File tmp = tmpFile(context);
        try {
            adapter.read(name, in -> java.nio.file.Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING));
            PackFileReader reader = PackFileReader.open(context.getWiz().getOptions(), tmp);
            try {
                return fn.apply(reader);
            } finally {
                reader.close();
            }
        } finally {
            tmp.delete();
        }
    }

    private interface PackFn<R> {
        R apply(PackFileReader reader) throws IOException;
    }

    private interface PackWrite {
        void write(PackFileWriter writer) throws IOException;
    }

    private void writePack(WizPackContext context, String name, PackWrite fn) throws IOException {
        File tmp = tmpFile(context);
        try {
            PackFileWriter writer = PackFileWriter.create(context.getWiz().getOptions(), tmp);
            try {
                fn.write(writer);
            } finally {
                writer.close();
            }
            adapter.write(name, tmp.length(), out -> java.nio.file.Files.copy(tmp.toPath(), out));
        } finally {
            tmp.delete();
        }
    }

    @Override
    public NodeWizMeta.WizMeta getWizMeta(WizPackContext context) throws PullException {
        try {
            if (!exists(META)) {
                return null;
            }
            return readPack(context, META, PackFileReader::readWizMeta);
        } catch (IOException e) {
            throw new PullException("failed to read the remote refs", e);
        }
    }

    @Override
    public void setWizMeta(WizPackContext context, NodeWizMeta.WizMeta wizMeta) throws PushException {
        try {
            writePack(context, META, writer -> writer.writeWizMeta(wizMeta));
        } catch (IOException e) {
            throw new PushException("failed to write the remote refs", e);
        }
    }

    @Override
    public void setCommits(WizPackContext context, String fileName, List<NodeCommit> commitList) throws PushException {
        try {
            writePack(context, COMMITS + fileName, writer -> {
                for (NodeCommit c : commitList) {
                    writer.write(c);
                }
            });
        } catch (IOException e) {
            throw new PushException("failed to write commits " + fileName, e);
        }
    }

    @Override
    public List<NodeCommit> getCommits(WizPackContext context, String fileName) throws PullException {
        try {
            if (!exists(COMMITS + fileName)) {
                return new ArrayList<>();
            }
            return readPack(context, COMMITS + fileName, reader -> {
                List<NodeCommit> out = new ArrayList<>();
                reader.forEach(e -> {
                    if (e.getType() == NodeType.Commit) {
                        Node n = reader.readNode(e.getHash());
                        if (n != null) {
                            out.add((NodeCommit) n);
                        }
                    }
                    return VisitResult.Continue;
                });
                return out;
            });
        } catch (IOException e) {
            throw new PullException("failed to read commits " + fileName, e);
        }
    }
}
