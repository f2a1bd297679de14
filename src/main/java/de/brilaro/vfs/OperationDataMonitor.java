package de.brilaro.vfs;

import de.brilaro.vfs.foundation.DataMonitorCallback;

public interface OperationDataMonitor {
    void registerDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException;

    void unregisterDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException;
}
