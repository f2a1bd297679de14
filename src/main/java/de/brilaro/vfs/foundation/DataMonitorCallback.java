package de.brilaro.vfs.foundation;

/**
 * Listener registered on an object through OperationDataMonitor to hear of changes of its data.
 */
public interface DataMonitorCallback {
}
