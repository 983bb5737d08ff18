package net.beltatia.sofa.storage;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a storage keeps about a document beside its bodies.
 */
public class DocMeta {
    /**
     * Database builds a new meta for each save, and storage.put then fills in seq and the revMap
     * entry.
     */
    public final String id;
    /**
     * Revision to the seq of its stored body.
     */
    public final Map<String, Long> revMap;
    /**
     * Leaf revision to its history, full revision ids newest first.
     */
    public final Map<String, List<String>> revPath;
    /**
     * Set by Database.save to the chosen leaf before the meta is stored.
     */
    public String winningRev;
    /**
     * The document's latest seq.
     */
    public Long seq;
    /**
     * Whether the winning revision is a deletion.
     */
    public boolean deleted;

    public DocMeta(String id, Map<String, Long> revMap, Map<String, List<String>> revPath) {
        this.id = id;
        this.revMap = revMap;
        this.revPath = revPath;
    }

    /**
     * A live view of revPath's keys; copy it before keeping it.
     */
    public Set<String> getLeafRevs() {
        return revPath.keySet();
    }
}
