package de.brilaro.vfs.foundation.extension;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.DSEntry;
import de.brilaro.vfs.foundation.Path;

import java.util.List;

/**
 * A data source that reports the changes made since a delta token.
 */
public interface DataSourceExtensionDelta {
    enum Event {
        REMOVED, UPDATED
    }

    interface DeltaEntry {
        Event getEvent();

        Path getPath();

        /**
         * @throws DataSourceEntryNotFoundException for a REMOVED event
         */
        DSEntry getEntry() throws DataSourceEntryNotFoundException;
    }

    interface Delta {
        List<DeltaEntry> getEntries();
    }

    /**
     * @return the token standing for the source's current state
     */
    String getCurrentDeltaToken() throws DataSourceConnectionException, DataSourceAccessDeniedException,
            DataSourceServiceException;

    Delta getDelta(String deltaTokenBefore) throws DataSourceConnectionException, DataSourceAccessDeniedException,
            DataSourceServiceException;
}
