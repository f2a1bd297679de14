package com.brilaro.wiz.root;

import com.brilaro.wiz.Hash;

import io.Base16;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A branch: a name pointing to a commit. Stored as refs/heads/&lt;Base64 name&gt; (Refs.file) holding the commit's
 * hex id.
 */
public class Head {
    private final String name;
    private final Hash commit;

    public Head(String name, Hash commit) {
        this.name = name;
        this.commit = commit;
    }

    public String getName() {
        return name;
    }

    public Hash getCommit() {
        return commit;
    }

    /**
     * Returns null if the head does not exist.
     */
    public static Head read(File headsDir, String name) throws IOException {
        String s = Refs.read(headsDir, name);
        if (s == null) {
            return null;
        }
        try {
            return new Head(name, new Hash(Base16.decode(s.trim())));
        } catch (RuntimeException e) {
            throw new IOException("invalid head " + name, e);
        }
    }

    public void write(File headsDir) throws IOException {
        Refs.write(headsDir, name, commit + "\n");
    }

    public static List<String> getHeads(File headsDir) {
        return Refs.list(headsDir);
    }

    @Override
    public String toString() {
        return name + " -> " + commit;
    }
}
