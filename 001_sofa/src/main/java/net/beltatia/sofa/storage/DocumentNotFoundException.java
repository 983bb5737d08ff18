/*
 * Thrown for unknown ids and, by Database.getDocument, for deleted winners.
 */
package net.beltatia.sofa.storage;

public class DocumentNotFoundException extends RuntimeException {
    public DocumentNotFoundException(String docId) {
        super("document not found: " + docId);
    }
}
