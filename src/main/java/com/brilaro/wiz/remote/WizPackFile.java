package com.brilaro.wiz.remote;

import java.util.Objects;

/**
 * A pack file as known locally or remotely: its name and size.
 */
public class WizPackFile {
    private final String id;
    private final long size;

    public WizPackFile(String id, long size) {
        this.id = id;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WizPackFile && ((WizPackFile) o).id.equals(id) && ((WizPackFile) o).size == size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, size);
    }

    @Override
    public String toString() {
        return id + " (" + size + " bytes)";
    }
}
