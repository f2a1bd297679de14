package std.datasource.implementations;

import java.io.File;
import java.util.List;

/**
 * Tells which folders a {@link VFSUnix} shows at its root.
 */
public interface ProviderLocalChildren {
    /**
     * @return the folders shown as children of the root path
     */
    List<File> getRootChildren();
}
