package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;

/**
 * Sets a local project back to one of its snapshots.
 */
public class ProjectJobRestore extends ProjectJob {
    private final Snapshot mSnapshot;

    ProjectJobRestore(ServiceProjects parent, String projectId, Snapshot snapshot) {
        super(parent, projectId);
        mSnapshot = snapshot;
    }

    private ProjectJobRestore(ServiceProjects parent, String jobId, String projectId, Snapshot snapshot) {
        super(parent, jobId, projectId);
        mSnapshot = snapshot;
    }

    static Optional<ProjectJobRestore> parse(ServiceProjects parent, JSONObject data) {
        if (data.optString("type", "").equals(QueueJobKind.RESTORE.name())) {
            JSONObject s = data.getJSONObject("snapshot");
            Snapshot snapshot = Snapshot.create(s.getString("id"), s.optString("name", null), s.optString("message", null),
                    s.optLong("timestamp", 0), Snapshot.SnapshotKind.valueOf(s.getString("kind")));
            return Optional.some(new ProjectJobRestore(parent, data.getString("id"), data.getString("localId"), snapshot));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {
        checkCancel();
        Result<DataSource, DSErr> data = getWorkspace().loadProjectDataSource(getProjectId(), false);
        if (data.hasErr()) {
            throw new ProcessingException("cannot open project " + getProjectId(), data.getErr().asException());
        }
        Result<None, DSErr> none = DS.executeTransaction(data.get(), DataSource.IsolationLevel.Default,
                tx -> tx.getAbstraction(DSTransactionReverseCommit.class).ifOk(rc -> rc.reverseCommit(mSnapshot)));
        if (none.hasErr()) {
            throw new ProcessingException(none.getErr().asException());
        }
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.RESTORE;
    }

    @Override
    JSONObject toJson() {
        JSONObject s = new JSONObject();
        s.put("id", mSnapshot.getId());
        s.put("name", mSnapshot.getName());
        s.put("message", mSnapshot.getMessage());
        s.put("timestamp", mSnapshot.getTimestamp());
        s.put("kind", mSnapshot.getKind().name());
        JSONObject ret = new JSONObject();
        ret.put("type", getKind().name());
        ret.put("localId", getProjectId());
        ret.put("id", getJobId());
        ret.put("snapshot", s);
        return ret;
    }
}
