/*
 * Thrown by Codec when revision JSON has the wrong shape.
 */
package net.beltatia.sofa.doc;

public class InvalidDocumentException extends RuntimeException {
    public InvalidDocumentException(String message) {
        super(message);
    }
}
