package de.brilaro.vfs;

/**
 * An object was asked for an abstraction (an Operation* interface) it does not offer.
 */
public class UnkownAbstractionException extends FileSystemException {
    public UnkownAbstractionException(Object owner, Class<?> abstraction) {
        super(owner + " does not offer " + (abstraction == null ? null : abstraction.getName()));
    }
}
