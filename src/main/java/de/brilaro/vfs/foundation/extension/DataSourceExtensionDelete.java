package de.brilaro.vfs.foundation.extension;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.Path;

/**
 * A data source that can delete entries.
 */
public interface DataSourceExtensionDelete {
    void delete(Path path) throws DataSourceEntryNotFoundException, DataSourceConnectionException,
            DataSourceAccessDeniedException, DataSourceServiceException;
}
