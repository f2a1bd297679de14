package com.brilaro.wiz;

import com.brilaro.wiz.remote.WizPackFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What Wiz.repack does: join the pack files into one new pack, leaving the listed packs as they are.
 */
public final class Repack {
    private final List<WizPackFile> keep;

    private Repack(List<WizPackFile> keep) {
        this.keep = Collections.unmodifiableList(new ArrayList<>(keep));
    }

    public static Repack toSingleFile() {
        return new Repack(Collections.emptyList());
    }

    public static Repack toSingleFile(List<WizPackFile> keep) {
        return new Repack(keep);
    }

    public List<WizPackFile> getKeep() {
        return keep;
    }
}
