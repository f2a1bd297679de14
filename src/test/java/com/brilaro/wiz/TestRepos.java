package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Builds repositories through the store's API and runs programs in child JVMs for the tests.
 */
public final class TestRepos {
    private TestRepos() {
    }

    /**
     * Three commits on master (a small and a large file each), tags v0..v2 and the tag list
     * "releases" holding v0 and v2. Returns the commit hashes, oldest first.
     */
    public static List<Hash> build(File wizFolder) throws IOException {
        Wiz wiz = Wiz.createOrOpen(wizFolder);
        List<Hash> commits = new ArrayList<>();
        try {
            for (int i = 0; i < 3; i++) {
                Head head = wiz.getHead("master");
                Stage stage = wiz.getStages().create();
                UnionStage us = new UnionStage(stage, head == null ? null : wiz.getReader().getCommit(head.getCommit()), NodeCommit.TreeKind.HIERARCHICAL);
                final int n = i;
                us.write(NamePath.of("docs", "note" + i + ".txt"), out -> {
                    out.write(("note " + n).getBytes(StandardCharsets.UTF_8));
                    return null;
                });
                us.write(NamePath.of("photo.bin"), out -> {
                    byte[] b = new byte[150_000];
                    new Random(n).nextBytes(b);
                    out.write(b);
                    return null;
                });
                List<Hash> parents = head == null ? new ArrayList<>() : Arrays.asList(head.getCommit());
                NodeCommit c = stage.commit(1_000_000L * (i + 1), parents, "commit " + i, us.getCurrentTree(), Stage.OnCommitOption.DiscardOnSuccess);
                wiz.setHead("master", c.getHash());
                wiz.setTag(new Tag("v" + i, c.getHash(), "tag " + i));
                commits.add(c.getHash());
            }
            wiz.setTagList(new TagList("releases", Arrays.asList(wiz.getTag("v0"), wiz.getTag("v2"))));
        } finally {
            wiz.destroy();
        }
        return commits;
    }

    /**
     * Flips a byte of the embedded content of the first small blob in the pack that holds the
     * given commit, so that blob's stored hash no longer matches.
     */
    public static File damagePackOf(File wizFolder, Hash commit) throws IOException {
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        for (File pack : new File(wizFolder, "packs").listFiles()) {
            PackFileReader reader = PackFileReader.open(options, pack);
            long offset = -1;
            try {
                if (reader.contains(commit)) {
                    for (NodeIndex.IndexEntry e : reader.getIndex()) {
                        if (e.getType() == NodeType.Blob && ((com.brilaro.wiz.node.NodeBlob) reader.readNode(e.getHash())).getEncoding() == com.brilaro.wiz.node.NodeBlob.Encoding.Embedded) {
                            offset = e.getOffset();
                            break;
                        }
                    }
                }
            } finally {
                reader.close();
            }
            if (offset >= 0) {
                // node header (type, hash, length), then encoding, size, stream hash, flag, length
                long pos = offset + 1 + 32 + 4 + 1 + 8 + 32 + 1 + 4;
                try (RandomAccessFile f = new RandomAccessFile(pack, "rw")) {
                    f.seek(pos);
                    int b = f.read();
                    f.seek(pos);
                    f.write(b ^ 0x5a);
                }
                return pack;
            }
        }
        throw new IOException("no pack holds " + commit);
    }

    /**
     * Runs a main class in a new JVM with this test's class path; returns exit code and output.
     */
    public static String[] runJava(File workDir, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return run(workDir, cmd);
    }

    public static String[] run(File workDir, List<String> cmd) throws Exception {
        return run(workDir, cmd, null);
    }

    /**
     * Like run, with HOME set to home when it is not null.
     */
    public static String[] run(File workDir, List<String> cmd, File home) throws Exception {
        File log = File.createTempFile("wiz-run", ".log");
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
                    .redirectOutput(log);
            if (home != null) {
                pb.environment().put("HOME", home.getAbsolutePath());
            }
            Process p = pb.start();
            // a hung child (e.g. a window waiting for input) must not hang the build
            if (!p.waitFor(5, TimeUnit.MINUTES)) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
                p.waitFor();
            }
            String out = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            return new String[]{String.valueOf(p.exitValue()), out};
        } finally {
            log.delete();
        }
    }
}
