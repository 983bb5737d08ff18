/*
 * Holds one document revision as fixed values. The constructor copies the body's top-level entries
 * into an unmodifiable map, and each copyBody call returns a fresh mutable copy. So later changes
 * to the caller's map, or to a returned copy, never reach the stored top-level entries.
 */
package net.beltatia.sofa.doc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class ImmutableDocumentImpl implements Document {
    private final String id;
    private final String rev;
    private final boolean deleted;
    private final Map<String, Object> body;
    @Nullable
    private final RevPath revPath;

    /**
     * Builds a live revision that carries no history.
     */
    public ImmutableDocumentImpl(String id, String rev, Map<String, Object> body) {
        this(id, rev, false, body, null);
    }

    public ImmutableDocumentImpl(String id, String rev, boolean deleted, Map<String, Object> body, @Nullable RevPath revPath) {
        this.id = id;
        this.rev = rev;
        this.deleted = deleted;
        this.body = Collections.unmodifiableMap(new LinkedHashMap<>(body));
        this.revPath = revPath;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getRevision() {
        return rev;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public Map<String, Object> copyBody() {
        return new LinkedHashMap<>(body);
    }

    @Override
    public String getString(String key) {
        // A non-string value goes through toString, so an integer 1 reads as "1". An absent key
        // and a null value both give null.
        return Objects.toString(body.get(key), null);
    }

    @Override
    public RevPath getRevPath() {
        return revPath;
    }
}
