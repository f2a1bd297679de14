package de.brilaro.android.sourcemanager;

/**
 * How errors of data sources are handled when an entry is made sure of (see SM.ensureDTO).
 */
public class ErrHandlerSettings {

    private boolean mSearchForAlternativePath = true;
    private boolean mDTOCache = true;

    public ErrHandlerSettings disableSearchForAlternativePath() {
        mSearchForAlternativePath = false;
        return this;
    }

    public ErrHandlerSettings disableDTOCache() {
        mDTOCache = false;
        return this;
    }
}
