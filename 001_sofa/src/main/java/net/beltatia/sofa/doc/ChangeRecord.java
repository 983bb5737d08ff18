package net.beltatia.sofa.doc;

import java.util.List;

/**
 * One entry of a changes feed: a document at its latest seq, with its leaf revisions.
 */
public class ChangeRecord {
    public final String id;
    public final String seq;
    /**
     * All current leaves, not only the winner; deleted tells whether the winner is a deletion.
     */
    public final List<String> leaves;
    public final boolean deleted;

    public ChangeRecord(String id, String seq, List<String> leaves, boolean deleted) {
        this.id = id;
        this.seq = seq;
        this.leaves = leaves;
        this.deleted = deleted;
    }
}
