package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The entries of one directory level, sorted by name.
 */
public class Tree {
    public interface Visitor {
        /**
         * Returns false to stop the visit.
         */
        boolean visit(Entry entry);
    }

    public static class Entry {
        private final TreeEntryType type;
        private final String name;
        private final Hash object;
        private final Hash attributes;
        private final Hash forks;

        public Entry(TreeEntryType type, String name, Hash object, Hash attributes, Hash forks) {
            this.type = type;
            this.name = name;
            this.object = object;
            this.attributes = attributes;
            this.forks = forks;
        }

        public TreeEntryType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public Hash getObject() {
            return object;
        }

        public Hash getAttributes() {
            return attributes;
        }

        public Hash getForks() {
            return forks;
        }
    }

    private final List<Entry> entries;

    public Tree(List<Entry> entries) {
        List<Entry> l = new ArrayList<>(entries);
        l.sort((a, b) -> a.getName().compareTo(b.getName()));
        this.entries = Collections.unmodifiableList(l);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void visit(Visitor visitor) {
        for (Entry e : entries) {
            if (!visitor.visit(e)) {
                return;
            }
        }
    }
}
