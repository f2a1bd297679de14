package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scrapers;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * Gives a local project a new title.
 */
public class ProjectJobRename extends ProjectJob {
    private final String mNewTitle;

    ProjectJobRename(ServiceProjects parent, String projectId, String newTitle) {
        super(parent, projectId);
        mNewTitle = newTitle;
    }

    private ProjectJobRename(ServiceProjects parent, String jobId, String projectId, String newTitle) {
        super(parent, jobId, projectId);
        mNewTitle = newTitle;
    }

    static Optional<ProjectJobRename> parse(ServiceProjects parent, JSONObject data) {
        if (data.optString("type", "").equals(QueueJobKind.RENAME.name())) {
            return Optional.some(new ProjectJobRename(parent, data.getString("id"), data.getString("localId"), data.getString("title")));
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
                tx -> Scrapers.writeProjectName(tx, mNewTitle));
        if (none.hasErr()) {
            throw new ProcessingException(none.getErr().asException());
        }
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.RENAME;
    }

    @Override
    JSONObject toJson() {
        JSONObject ret = new JSONObject();
        ret.put("type", getKind().name());
        ret.put("localId", getProjectId());
        ret.put("id", getJobId());
        ret.put("title", mNewTitle);
        return ret;
    }
}
