package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Imports every archive lying in the workspace's import folder and removes the archives taken
 * over. Its progress is broadcast under DUMMY_PROJECT_ID.
 */
public class ProjectJobImportAll extends ProjectJob {
    public static final String DUMMY_PROJECT_ID = "importAll";

    ProjectJobImportAll(ServiceProjects parent) {
        super(parent, DUMMY_PROJECT_ID);
    }

    @Override
    public void process() throws ProcessingException {
        List<File> archives = getWorkspace().getImportableArchives();
        for (int i = 0; i < archives.size(); i++) {
            checkCancel();
            File archive = archives.get(i);
            List<String> ids = getWorkspace().importArchive(archive);
            if (ids.isEmpty()) {
                LoggerFactory.getLogger(getClass()).warn("nothing imported from {}", archive);
            } else if (!archive.delete()) {
                LoggerFactory.getLogger(getClass()).warn("cannot remove imported {}", archive);
            }
            notifyProgress((i + 1) / (float) archives.size());
        }
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.IMPORT_ALL;
    }

    @Override
    JSONObject toJson() {
        JSONObject ret = new JSONObject();
        ret.put("type", getKind().name());
        ret.put("id", getJobId());
        return ret;
    }
}
