package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The refs of a repository stored inside a pack, so that a single pack (an archive) carries its
 * heads, tag lists and tags.
 */
public class NodeWizMeta extends Node {
    public static class WizMeta {
        private final List<Head> heads;
        private final List<TagList> tagLists;
        private final List<Tag> tags;

        private WizMeta(List<Head> heads, List<TagList> tagLists, List<Tag> tags) {
            this.heads = Collections.unmodifiableList(new ArrayList<>(heads));
            this.tagLists = Collections.unmodifiableList(new ArrayList<>(tagLists));
            this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        }

        public static WizMeta create(List<Head> heads, List<TagList> tagLists, List<Tag> tags) {
            return new WizMeta(heads, tagLists, tags);
        }

        public List<Head> getHeads() {
            return heads;
        }

        public List<TagList> getTagLists() {
            return tagLists;
        }

        public List<Tag> getTags() {
            return tags;
        }
    }

    private final WizMeta meta;

    public NodeWizMeta(WizMeta meta) {
        this.meta = meta;
    }

    public WizMeta getWizMeta() {
        return meta;
    }

    private static void writeTags(DataOutputStream out, List<Tag> tags) throws IOException {
        out.writeInt(tags.size());
        for (Tag t : tags) {
            Codec.writeString(out, t.getName());
            Codec.writeHash(out, t.getCommit());
            Codec.writeString(out, t.getMessage());
        }
    }

    private static List<Tag> readTags(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("invalid tag count " + n);
        }
        List<Tag> tags = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String name = Codec.readString(in);
            Hash h = Codec.readHash(in);
            tags.add(new Tag(name, h, Codec.readString(in)));
        }
        return tags;
    }

    static NodeWizMeta read(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("invalid head count " + n);
        }
        List<Head> heads = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String name = Codec.readString(in);
            heads.add(new Head(name, Codec.readHash(in)));
        }
        int l = in.readInt();
        if (l < 0) {
            throw new IOException("invalid list count " + l);
        }
        List<TagList> lists = new ArrayList<>();
        for (int i = 0; i < l; i++) {
            String name = Codec.readString(in);
            lists.add(new TagList(name, readTags(in)));
        }
        return new NodeWizMeta(WizMeta.create(heads, lists, readTags(in)));
    }

    @Override
    public NodeType getType() {
        return NodeType.WizMeta;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        out.writeInt(meta.heads.size());
        for (Head h : meta.heads) {
            Codec.writeString(out, h.getName());
            Codec.writeHash(out, h.getCommit());
        }
        out.writeInt(meta.tagLists.size());
        for (TagList l : meta.tagLists) {
            Codec.writeString(out, l.getName());
            writeTags(out, l.getTags());
        }
        writeTags(out, meta.tags);
    }
}
