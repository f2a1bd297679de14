package de.brilaro.vfs.foundation;

/**
 * An entry holding other entries.
 */
public interface DSContainer extends DSEntry {
}
