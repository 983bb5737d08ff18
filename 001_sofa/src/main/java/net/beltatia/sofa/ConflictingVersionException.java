package net.beltatia.sofa;

/**
 * A new edit that names no leaf revision of its document.
 */
public class ConflictingVersionException extends RuntimeException {
    /**
     * Database.save throws this before anything is written, so storage is left unchanged.
     */
    public ConflictingVersionException(String message) {
        super(message);
    }
}
