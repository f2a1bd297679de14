package de.brilaro.vfs.foundation;

/**
 * An entry of a foundation data source: a blob (DSBlob) or a container (DSContainer).
 */
public interface DSEntry {
    Path getPath();

    String getDisplayName();
}
