package de.brilaro.cewe.applib.core.service.projects;

/**
 * Where the photos of a synchronized project live: only in the cloud, or also on the device.
 */
public enum OnlineResourceMode {
    CLOUD_STYLE,
    LOCAL_STYLE
}
