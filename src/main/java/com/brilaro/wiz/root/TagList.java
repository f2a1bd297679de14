package com.brilaro.wiz.root;

import com.brilaro.wiz.Hash;

import io.Base16;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tags. Stored as refs/lists/&lt;Base64 name&gt; (Refs.file), one tag a line: hex commit id, name and
 * message separated by tabs.
 */
public class TagList {
    private final String name;
    private final List<Tag> tags;

    public TagList(String name, List<Tag> tags) {
        this.name = name;
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
    }

    public String getName() {
        return name;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public static TagList read(File listsDir, String name) throws IOException {
        String s = Refs.read(listsDir, name);
        if (s == null) {
            return null;
        }
        List<Tag> tags = new ArrayList<>();
        for (String line : s.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\t", 3);
            if (parts.length < 2) {
                throw new IOException("invalid tag list " + name);
            }
            try {
                tags.add(new Tag(Refs.unescape(parts[1]), new Hash(Base16.decode(parts[0])), parts.length > 2 ? Refs.unescape(parts[2]) : ""));
            } catch (RuntimeException e) {
                throw new IOException("invalid tag list " + name, e);
            }
        }
        return new TagList(name, tags);
    }

    public void write(File listsDir) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Tag t : tags) {
            b.append(t.getCommit()).append('\t').append(Refs.escape(t.getName())).append('\t').append(Refs.escape(t.getMessage())).append('\n');
        }
        Refs.write(listsDir, name, b.toString());
    }

    public static List<String> getTagLists(File listsDir) {
        return Refs.list(listsDir);
    }
}
