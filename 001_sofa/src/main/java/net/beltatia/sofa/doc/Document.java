package net.beltatia.sofa.doc;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A document at one revision: its id, revision, deletion flag and body, whose keys never start
 * with "_".
 */
public interface Document {
    /**
     * Null when a parsed document had no _id; Database.save then assigns one.
     */
    String getId();

    /**
     * Null for a document that was never saved.
     */
    String getRevision();

    boolean isDeleted();

    /**
     * A copy of the body, without the "_" fields.
     */
    Map<String, Object> copyBody();

    /**
     * A body value as a String, or null when the key is absent.
     */
    @Nullable
    String getString(String key);

    /**
     * The revision history, newest first; null when the document carries none.
     */
    @Nullable
    RevPath getRevPath();
}
