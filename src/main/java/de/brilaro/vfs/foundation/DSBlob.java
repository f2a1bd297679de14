package de.brilaro.vfs.foundation;

/**
 * A leaf entry holding data.
 */
public interface DSBlob extends DSEntry {
}
