package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;

/**
 * Writes a local project into an archive file. Without includeUnused only the data sources the
 * project's document uses go into it.
 */
public class ProjectJobExport extends ProjectJob {
    private final File mTarget;
    private final boolean mIncludeUnused;

    ProjectJobExport(ServiceProjects parent, String projectId, File target, boolean includeUnused) {
        super(parent, projectId);
        mTarget = target;
        mIncludeUnused = includeUnused;
    }

    private ProjectJobExport(ServiceProjects parent, String jobId, String projectId, File target, boolean includeUnused) {
        super(parent, jobId, projectId);
        mTarget = target;
        mIncludeUnused = includeUnused;
    }

    static Optional<ProjectJobExport> parse(ServiceProjects parent, JSONObject data) {
        if (data.optString("type", "").equals(QueueJobKind.EXPORT.name())) {
            return Optional.some(new ProjectJobExport(parent, data.getString("id"), data.getString("localId"),
                    new File(data.getString("target")), data.optBoolean("includeUnused", false)));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {
        checkCancel();
        Collection<String> dataSourceIds = null;
        if (!mIncludeUnused) {
            Result<? extends CWProject<?>, DSErr> project = getWorkspace().load(getProjectId());
            if (project.hasErr()) {
                throw new ProcessingException("cannot load project " + getProjectId(), project.getErr().asException());
            }
            dataSourceIds = new ArrayList<>();
            project.get().gatherDataSourceIds(dataSourceIds, null);
            project.get().destroy();
        }
        File parentDir = mTarget.getAbsoluteFile().getParentFile();
        if (parentDir != null && !parentDir.isDirectory() && !parentDir.mkdirs()) {
            throw new ProcessingException("cannot create " + parentDir);
        }
        Result<None, DSErr> none = getWorkspace().exportProject(getProjectId(), mTarget, getProgressContext(), dataSourceIds);
        if (none.hasErr()) {
            throw new ProcessingException("export failed", none.getErr().asException());
        }
    }

    public File getTarget() {
        return mTarget;
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.EXPORT;
    }

    @Override
    JSONObject toJson() {
        JSONObject ret = new JSONObject();
        ret.put("type", getKind().name());
        ret.put("localId", getProjectId());
        ret.put("id", getJobId());
        ret.put("target", mTarget.getAbsolutePath());
        ret.put("includeUnused", mIncludeUnused);
        return ret;
    }
}
