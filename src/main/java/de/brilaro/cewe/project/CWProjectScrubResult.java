package de.brilaro.cewe.project;

/**
 * The result of scrubbing a project: one check result.
 */
public class CWProjectScrubResult<T extends CWPrjCheckResult> {
    private final T mResult;

    public CWProjectScrubResult(T result) {
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }

    public boolean isCritical() {
        return mResult.isCritical();
    }

    @Override
    public String toString() {
        return "CWProjectScrubResult(" + mResult + ")";
    }
}
