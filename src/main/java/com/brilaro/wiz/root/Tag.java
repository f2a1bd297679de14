package com.brilaro.wiz.root;

import com.brilaro.wiz.Hash;

import io.Base16;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A named commit with a message. Stored as refs/tags/&lt;Base64 name&gt; (Refs.file): the commit's hex id on the first
 * line, the message after it.
 */
public class Tag {
    private final String name;
    private final Hash commit;
    private final String message;

    public Tag(String name, Hash commit, String message) {
        this.name = name;
        this.commit = commit;
        this.message = message == null ? "" : message;
    }

    public String getName() {
        return name;
    }

    public Hash getCommit() {
        return commit;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null if the tag does not exist.
     */
    public static Tag read(File tagsDir, String name) throws IOException {
        String s = Refs.read(tagsDir, name);
        if (s == null) {
            return null;
        }
        int nl = s.indexOf('\n');
        String id = nl < 0 ? s.trim() : s.substring(0, nl).trim();
        String msg = nl < 0 ? "" : s.substring(nl + 1);
        try {
            return new Tag(name, new Hash(Base16.decode(id)), msg);
        } catch (RuntimeException e) {
            throw new IOException("invalid tag " + name, e);
        }
    }

    public void write(File tagsDir) throws IOException {
        Refs.write(tagsDir, name, commit + "\n" + message);
    }

    /**
     * The file of the tag name in tagsDir.
     */
    public static File file(File tagsDir, String name) {
        return Refs.file(tagsDir, name);
    }

    public static List<String> getTags(File tagsDir) {
        return Refs.list(tagsDir);
    }

    @Override
    public String toString() {
        return name + " -> " + commit;
    }
}
