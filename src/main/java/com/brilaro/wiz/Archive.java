package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * An archive (.awiz) is a repository in a single pack: all its nodes plus a WizMeta node with its
 * heads, tag lists and tags.
 */
public final class Archive {
    public enum ConvertOption {
        /**
         * The archive stays where it is; the repository gets a copy.
         */
        Copy,
        /**
         * The archive is moved into the repository, or copied if it cannot be moved.
         */
        MoveOrCopy
    }

    private Archive() {
    }

    /**
     * Writes every node of the repository's packs and its refs into one archive file.
     */
    public static void asArchive(Wiz wiz, File archive) throws IOException {
        PackFileWriter writer = PackFileWriter.create(wiz.getOptions(), archive);
        try {
            for (File pack : wiz.getPacks()) {
                PackFileReader reader = PackFileReader.open(wiz.getOptions(), pack);
                try {
                    reader.forEach(e -> {
                        if (e.getType() != NodeType.Index && e.getType() != NodeType.WizMeta && !writer.contains(e.getHash())) {
                            Node n = reader.readNode(e.getHash());
                            if (n != null) {
                                writer.write(n);
                            }
                        }
                        return VisitResult.Continue;
                    });
                } finally {
                    reader.close();
                }
            }
            List<Head> heads = new ArrayList<>();
            for (String name : wiz.getHeads()) {
                Head h = wiz.getHead(name);
                if (h != null) {
                    heads.add(h);
                }
            }
            List<TagList> lists = new ArrayList<>();
            for (String name : wiz.getTagLists()) {
                TagList l = wiz.getTagList(name);
                if (l != null) {
                    lists.add(l);
                }
            }
            List<Tag> tags = new ArrayList<>();
            for (String name : wiz.getTags()) {
                Tag t = wiz.getTag(name);
                if (t != null) {
                    tags.add(t);
                }
            }
            writer.writeWizMeta(NodeWizMeta.WizMeta.create(heads, lists, tags));
        } finally {
            writer.close();
        }
    }

    /**
     * Turns an archive into a repository in folder: the archive becomes its pack, the archive's
     * refs its refs.
     */
    public static void asWiz(Options options, File archive, File folder, ConvertOption option) throws IOException {
        NodeWizMeta.WizMeta meta;
        PackFileReader reader = PackFileReader.open(options, archive);
        try {
            meta = reader.readWizMeta();
        } finally {
            reader.close();
        }
        Wiz wiz = Wiz.createOrOpen(options, folder);
        try {
            File pack = new File(new File(folder, "packs"), "archive-" + System.currentTimeMillis() + ".pack");
            boolean moved = option == ConvertOption.MoveOrCopy && archive.renameTo(pack);
            if (!moved) {
                java.nio.file.Files.copy(archive.toPath(), pack.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            wiz.addPack(pack);
            if (meta != null) {
                for (Head h : meta.getHeads()) {
                    wiz.setHead(h.getName(), h.getCommit());
                }
                for (TagList l : meta.getTagLists()) {
                    wiz.setTagList(l);
                }
                for (Tag t : meta.getTags()) {
                    wiz.setTag(t);
                }
            }
        } finally {
            wiz.destroy();
        }
    }

    /**
     * Writes the repository in folder as the archive folder/archive.awiz and returns that file.
     */
    public static File asArchiveInPlace(Options options, File folder) throws IOException {
        File archive = new File(folder, "archive.awiz");
        Wiz wiz = Wiz.createOrOpen(options, folder);
        try {
            asArchive(wiz, archive);
        } finally {
            wiz.destroy();
        }
        return archive;
    }
}
