package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import java.util.List;

/**
 * A remote copy of a repository: its pack files and its refs (a WizMeta).
 */
public interface RemotePackRepository {
    void lock(boolean force) throws LockException;

    void unlock() throws LockException;

    /**
     * Copies the remote packs the local repository lacks into it; returns the remote refs.
     */
    NodeWizMeta.WizMeta pullPacks(WizPackContext context) throws PullException;

    /**
     * Copies the local packs the remote lacks to it; returns the remote refs.
     */
    NodeWizMeta.WizMeta pushPacks(WizPackContext context) throws PushException;

    void setWizMeta(WizPackContext context, NodeWizMeta.WizMeta wizMeta) throws PushException;

    /**
     * The remote refs, null if the remote has none yet.
     */
    NodeWizMeta.WizMeta getWizMeta(WizPackContext context) throws PullException;

    void setCommits(WizPackContext context, String fileName, List<NodeCommit> commitList) throws PushException;

    List<NodeCommit> getCommits(WizPackContext context, String fileName) throws PullException;

    List<WizPackFile> getPacks() throws PullException;
}
