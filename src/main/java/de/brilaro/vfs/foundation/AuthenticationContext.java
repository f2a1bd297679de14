package de.brilaro.vfs.foundation;

/**
 * What the VFS is about to do with an entry of a data source, so that the source can ask for the
 * matching credentials.
 */
public final class AuthenticationContext {
    public enum Action {
        READ, WRITE, DELETE
    }

    private final DSEntry mEntry;
    private final Action  mAction;

    public AuthenticationContext(DSEntry entry, Action action) {
        mEntry = entry;
        mAction = action;
    }

    public DSEntry getEntry() {
        return mEntry;
    }

    public Action getAction() {
        return mAction;
    }
}
