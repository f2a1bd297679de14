package de.brilaro.vfs.foundation;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;

/**
 * The backend of a VFSFoundation: resolves paths to entries; optional features (delete, delta)
 * are extensions.
 */
public interface DataSource {
    DSEntry resolve(Path path) throws DataSourceEntryNotFoundException, DataSourceConnectionException,
            DataSourceAccessDeniedException, DataSourceServiceException;

    /**
     * @return the extension, or null if the source does not offer it
     */
    <T> T getExtension(Class<T> extension);

    void authenticate(AuthenticationContext context) throws DataSourceAccessDeniedException;
}
