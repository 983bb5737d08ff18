package net.beltatia.sofa.storage;

import net.beltatia.sofa.doc.Document;

import org.jetbrains.annotations.Nullable;

/**
 * One write: the document's meta before (null for a new document) and after, and the new body.
 */
public class UpdatePair {
    @Nullable
    public final DocMeta oldMeta;
    /**
     * Its winner is already chosen; put adds its seq and revMap entry.
     */
    public final DocMeta newMeta;
    /**
     * Stored under the new seq, without a history.
     */
    public final Document newDoc;

    public UpdatePair(@Nullable DocMeta oldMeta, DocMeta newMeta, Document newDoc) {
        this.oldMeta = oldMeta;
        this.newMeta = newMeta;
        this.newDoc = newDoc;
    }
}
