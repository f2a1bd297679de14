package de.brilaro.projectmanager;

/**
 * The result of scrubbing (checking) a project: one check result.
 */
public class ProjectScrubResult<T> {
    private final T mResult;

    public ProjectScrubResult(T result) {
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }
}
