package net.beltatia.sofa.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of a leaf revision, newest first, as the "_revisions" field holds it: the N of the
 * newest revision and the hashes.
 */
public final class RevPath {
    public final long start;
    public final List<String> ids;

    public RevPath(long start, List<String> ids) {
        this.start = start;
        // List.copyOf makes ids unmodifiable and rejects null entries.
        this.ids = List.copyOf(ids);
    }

    /**
     * Takes full revision ids, newest first.
     */
    public static RevPath fromList(List<String> revs) {
        List<String> ids = new ArrayList<>(revs.size());
        for (String rev : revs) {
            ids.add(Rev.parse(rev).hash);
        }
        // Only the first N is kept; the rest count down by one. An empty list throws here.
        return new RevPath(Rev.parse(revs.get(0)).num, ids);
    }

    /**
     * The full revision ids, newest first.
     */
    public List<String> toList() {
        List<String> revs = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            // Entry i gets N start - i, so start 3 with ids c, b, a gives 3-c, 2-b, 1-a.
            revs.add(new Rev(start - i, ids.get(i)).toString());
        }
        return revs;
    }
}
