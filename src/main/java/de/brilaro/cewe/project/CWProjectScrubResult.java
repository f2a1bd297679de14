package de.brilaro.cewe.project;

/**
 * The result of scrubbing a project: one check result.
 */
public class CWProjectScrubResult<T extends CWPrjCheckResult> extends de.brilaro.projectmanager.ProjectScrubResult<T> {

    public CWProjectScrubResult(T result) {
        super(result);
    }

    public boolean isCritical() {
        return getResult().isCritical();
    }

    @Override
    public String toString() {
        return "CWProjectScrubResult(" + getResult() + ")";
    }
}
