package de.brilaro.vfs;

/**
 * Base of stream based file objects; holds the hash kinds used to check local copies.
 */
public abstract class AbsDataObjectStreamFile {
    public enum HashType {
        MD5,
        SHA256
    }
}
