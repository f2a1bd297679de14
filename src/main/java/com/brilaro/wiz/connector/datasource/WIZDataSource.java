package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Destroyable;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSTransactionCommitHook;
import std.datasource.abstractions.dao.Snapshot;

/**
 * A repository as a DataSource. Each transaction works on the head commit of one branch plus its
 * own stage; when it ends with an ok result and has changes, the stage becomes a commit on that
 * branch. Transactions run one after the other.
 */
public class WIZDataSource implements DataSource, Destroyable {
    private final String id;
    private final Wiz wiz;
    private final String headName;
    private final boolean ownsWiz;
    private final List<DSTransactionCommitHook.CommitHook> hooks = new CopyOnWriteArrayList<>();
    private final List<Snapshot> pending = new ArrayList<>();

    private WIZDataSource(String id, Wiz wiz, String headName, boolean ownsWiz) {
        this.id = id;
        this.wiz = wiz;
        this.headName = headName;
        this.ownsWiz = ownsWiz;
    }

    public static Result<WIZDataSource, DSErr> createOrOpen(String id, Options options, File folder, String headName) {
        try {
            return Result.ok(new WIZDataSource(id, Wiz.createOrOpen(options, folder), headName, true));
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    /**
     * Opens the repository in folder with the default options on the branch "master".
     */
    public static Result<WIZDataSource, DSErr> createOrOpen(String id, File folder) {
        return createOrOpen(id, Options.OptionsBuilder.createDefaultV1().create(), folder, "master");
    }

    /**
     * A data source over an already open repository; destroying it leaves the repository open.
     */
    public static WIZDataSource wrap(String id, Wiz wiz, String headName) {
        return new WIZDataSource(id, wiz, headName, false);
    }

    @Override
    public String getId() {
        return id;
    }

    public Wiz getWiz() {
        return wiz;
    }

    public String getHeadName() {
        return headName;
    }

    void addCommitHook(DSTransactionCommitHook.CommitHook hook) {
        hooks.add(hook);
    }

    void remCommitHook(DSTransactionCommitHook.CommitHook hook) {
        hooks.remove(hook);
    }

    /**
     * Called inside a transaction; the hooks get the snapshot once the transaction has left the lock.
     */
    void notifyCommit(String commitId, String name, long timestamp, String message, Snapshot.SnapshotKind kind) {
        pending.add(Snapshot.create(commitId, name, message, timestamp, kind));
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        Result<T, DSErr> res;
        List<Snapshot> done;
        synchronized (this) {
            pending.clear();
            res = executeLocked(fn);
            done = new ArrayList<>(pending);
        }
        for (Snapshot snapshot : done) {
            for (DSTransactionCommitHook.CommitHook hook : hooks) {
                hook.onCommit(snapshot);
            }
        }
        return res;
    }

    private <T> Result<T, DSErr> executeLocked(Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        Stage stage = wiz.getStages().create();
        try {
            Head head = wiz.getHead(headName);
            NodeCommit.Commit base = head == null ? null : wiz.getReader().getCommit(head.getCommit());
            if (head != null && base == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "commit '" + head.getCommit() + "' of head '" + headName + "' not found"));
            }
            WIZTransaction tx = new WIZTransaction(this, stage, base);
            Result<T, DSErr> res = fn.apply(tx);
            if (res == null || !res.isOk()) {
                return res;
            }
            boolean tagged = !tx.getTransactionTagName().isEmpty();
            if (!tx.hasModifications() && !tagged) {
                return res;
            }
            long time = tx.getTransactionTime() != null ? tx.getTransactionTime() : System.currentTimeMillis();
            NodeCommit commit;
            if (tx.hasModifications() || head == null) {
                List<com.brilaro.wiz.Hash> parents = head == null ? Collections.emptyList() : Collections.singletonList(head.getCommit());
                commit = stage.commit(time, new ArrayList<>(parents), tx.getTransactionMessage(), tx.getTree(), Stage.OnCommitOption.DiscardOnSuccess);
                wiz.setHead(headName, commit.getHash());
                notifyCommit(commit.getHash().toString(), headName, time, tx.getTransactionMessage(), Snapshot.SnapshotKind.Transaction);
            } else {
                commit = new NodeCommit(base);
                commit.setHash(head.getCommit());
            }
            if (tagged) {
                wiz.setTag(new Tag(tx.getTransactionTagName(), commit.getHash(), tx.getTransactionTagMessage()));
                notifyCommit(commit.getHash().toString(), tx.getTransactionTagName(), time, tx.getTransactionTagMessage(), Snapshot.SnapshotKind.Tag);
            }
            return res;
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        } finally {
            stage.discard();
        }
    }

    @Override
    public void destroy() {
        if (ownsWiz) {
            wiz.destroy();
        }
    }

    @Override
    public String toString() {
        return "WIZDataSource{" + id + ", " + wiz.getFolder() + ", " + headName + "}";
    }
}
