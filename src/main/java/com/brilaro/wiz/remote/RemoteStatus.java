package com.brilaro.wiz.remote;

import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import java.util.List;

/**
 * How one local branch stands against the remote: the local head commit, the remote refs and the
 * pack files of both sides, with those only one side has.
 */
public class RemoteStatus {
    private final String branch;
    private final NodeCommit localHead;
    private final List<WizPackFile> packsLocal;
    private final NodeWizMeta.WizMeta remoteWizMeta;
    private final List<WizPackFile> packsRemote;
    private final List<WizPackFile> packsOnlyRemote;
    private final List<WizPackFile> packsOnlyLocal;

    public RemoteStatus(String branch, NodeCommit localHead, List<WizPackFile> packsLocal, NodeWizMeta.WizMeta remoteWizMeta,
                        List<WizPackFile> packsRemote, List<WizPackFile> packsOnlyRemote, List<WizPackFile> packsOnlyLocal) {
        this.branch = branch;
        this.localHead = localHead;
        this.packsLocal = packsLocal;
        this.remoteWizMeta = remoteWizMeta;
        this.packsRemote = packsRemote;
        this.packsOnlyRemote = packsOnlyRemote;
        this.packsOnlyLocal = packsOnlyLocal;
    }

    public String getBranch() {
        return branch;
    }

    /**
     * The local branch's commit, null if the branch has none.
     */
    public NodeCommit getLocalHead() {
        return localHead;
    }

    public List<WizPackFile> getPacksLocal() {
        return packsLocal;
    }

    /**
     * The remote refs, null if the remote has none yet.
     */
    public NodeWizMeta.WizMeta getRemoteWizMeta() {
        return remoteWizMeta;
    }

    public List<WizPackFile> getPacksRemote() {
        return packsRemote;
    }

    public List<WizPackFile> getPacksOnlyRemote() {
        return packsOnlyRemote;
    }

    public List<WizPackFile> getPacksOnlyLocal() {
        return packsOnlyLocal;
    }
}
