package de.brilaro.cewe.applib.core.project;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which projects passed their check, so an unchanged project is not checked again before ordering.
 */
public final class ProjectCheckLog {

    private static final ProjectCheckLog INSTANCE = new ProjectCheckLog();

    private final Map<String, Boolean> mChecked = new HashMap<>();

    private ProjectCheckLog() {
    }

    public static ProjectCheckLog getInstance() {
        return INSTANCE;
    }

    public synchronized void setOk(String projectId) {
        mChecked.put(projectId, Boolean.TRUE);
    }

    public synchronized void setNotOk(String projectId) {
        mChecked.put(projectId, Boolean.FALSE);
    }

    /**
     * @return true if the project's last check passed and the log was not cleared since
     */
    public synchronized boolean isStillOk(String projectId) {
        return Boolean.TRUE.equals(mChecked.get(projectId));
    }

    /**
     * Forgets all checks.
     */
    public synchronized void clear() {
        mChecked.clear();
    }
}
