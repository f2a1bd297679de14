package com.brilaro.wiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Path;

/**
 * A path inside a repository tree as its name segments; the empty path is the root.
 */
public final class NamePath {
    private final List<String> names;

    private NamePath(List<String> names) {
        this.names = Collections.unmodifiableList(names);
    }

    public static NamePath of(String... names) {
        return new NamePath(new ArrayList<>(Arrays.asList(names)));
    }

    public static NamePath fromPath(Path path) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < path.getSegmentCount(); i++) {
            l.add(path.getSegment(i));
        }
        return new NamePath(l);
    }

    public int size() {
        return names.size();
    }

    public String get(int i) {
        return names.get(i);
    }

    public boolean isRoot() {
        return names.isEmpty();
    }

    public String getName() {
        return names.isEmpty() ? "" : names.get(names.size() - 1);
    }

    public NamePath getParent() {
        return names.isEmpty() ? null : new NamePath(new ArrayList<>(names.subList(0, names.size() - 1)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamePath && names.equals(((NamePath) o).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return String.join("/", names);
    }
}
