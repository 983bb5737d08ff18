package net.beltatia.sofa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.Rev;
import net.beltatia.sofa.storage.DocMeta;
import net.beltatia.sofa.storage.DocumentNotFoundException;
import net.beltatia.sofa.storage.Storage;
import net.beltatia.sofa.storage.UpdatePair;

/**
 * A database of revised documents over a Storage. A new edit must name a leaf revision of its
 * document; a replicated edit is kept with the revision and history it brings, and may leave a
 * document with several leaves, of which every database picks the same winner.
 */
public class Database {
    private final Storage storage;

    public Database(Storage storage) {
        this.storage = storage;
    }

    public String getDatabaseIdentifier() {
        return storage.getIdentifier();
    }

    public Document save(Document doc) {
        return save(doc, true);
    }

    /**
     * With newEdits the document gets a new revision after the one it names, which must be a leaf;
     * a document without an id gets a new one, and one whose winner is deleted may be written
     * again without a revision. Without newEdits its revision and history are kept as given.
     */
    public synchronized Document save(Document doc, boolean newEdits) {
        String id = doc.getId() != null ? doc.getId() : UUID.randomUUID().toString();
        DocMeta oldMeta = storage.getMeta(id);
        // A copy, so the stored DocMeta's leaf map stays as it was until storage.put replaces the
        // meta.
        Map<String, List<String>> revPath = oldMeta != null ? new HashMap<>(oldMeta.revPath) : new HashMap<>();
        List<String> history = new ArrayList<>();
        if (newEdits) {
            String parent = doc.getRevision();
            // A write over a deleted winner with no revision goes on from that winner, so N keeps
            // counting: a deleted 2-x leads to 3-y.
            if (oldMeta != null && parent == null && storage.getWithMeta(oldMeta, null).isDeleted()) {
                parent = oldMeta.winningRev;
            }
            // A new document takes any named revision. An existing one needs a current leaf, so a
            // null revision on a live document conflicts.
            if (oldMeta != null && !revPath.containsKey(parent)) {
                throw new ConflictingVersionException("document update conflict: " + id + " at " + parent);
            }
            // Removing the parent lets the new revision replace it as a leaf. The parent's history
            // becomes the tail of the new one.
            List<String> parentHistory = oldMeta != null ? revPath.remove(parent) : List.of();
            // A new document starts at N 1, whatever revision it names.
            long num = oldMeta != null ? Rev.parse(parent).num + 1 : 1;
            // The hash covers parent, deletion flag and body, so the same edit on the same parent
            // gives the same revision id.
            history.add(num + "-" + hash(parent, doc));
            history.addAll(parentHistory);
        } else {
            // With no history, the revision alone is taken as a leaf with no known ancestors.
            history.addAll(doc.getRevPath() != null ? doc.getRevPath().toList() : List.of(doc.getRevision()));
            // A revision that is already stored, or in some leaf's history, changes nothing. There
            // is no new seq, and the given doc is returned as it came.
            if (oldMeta != null && holds(oldMeta, history.get(0))) {
                return doc;
            }
            // Leaves named in the new history are now ancestors and stop being leaves.
            revPath.keySet().removeAll(history);
        }
        String rev = history.get(0);
        revPath.put(rev, history);
        // revMap is copied too, because storage.put adds the new revision's seq to this copy.
        DocMeta newMeta = new DocMeta(id, oldMeta != null ? new HashMap<>(oldMeta.revMap) : new HashMap<>(), revPath);
        Document newDoc = new ImmutableDocumentImpl(id, rev, doc.isDeleted(), doc.copyBody(), null);
        // A live leaf beats a deleted one, then the higher N wins, then the greater hash. This way
        // every database holding the same leaves picks the same winner.
        for (String leaf : revPath.keySet()) {
            // The new body is not stored yet, so its flag comes from doc. Every other leaf is in
            // the old meta.
            boolean deleted = leaf.equals(rev) ? doc.isDeleted() : storage.getWithMeta(oldMeta, Rev.parse(leaf)).isDeleted();
            if (newMeta.winningRev == null || (newMeta.deleted && !deleted)
                    || (newMeta.deleted == deleted && Rev.parse(leaf).compareTo(Rev.parse(newMeta.winningRev)) > 0)) {
                newMeta.winningRev = leaf;
                newMeta.deleted = deleted;
            }
        }
        storage.put(new UpdatePair(oldMeta, newMeta, newDoc));
        return newDoc;
    }

    private static String hash(String parent, Document doc) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null parent enters as the text "null". The body's key order changes the hash.
            String content = parent + "\n" + doc.isDeleted() + "\n" + doc.copyBody();
            return CommonEncoding.hexEncode(md.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new RuntimeException(e);
        }
    }

    /**
     * Whether the revision is stored, or stands in the history of a leaf.
     */
    private static boolean holds(DocMeta meta, String rev) {
        // A revision known only from a history, with no body, counts as held.
        return meta.revMap.containsKey(rev) || meta.revPath.values().stream().anyMatch(h -> h.contains(rev));
    }

    /**
     * The winning revision; throws DocumentNotFoundException for an unknown or deleted document.
     */
    public Document getDocument(String id) {
        // storage.get already throws for an unknown id, so only deletion is checked here.
        Document doc = storage.get(id);
        if (doc.isDeleted()) {
            throw new DocumentNotFoundException(id);
        }
        return doc;
    }

    public List<Optional<Document>> getDocument(String id, boolean revs, List<String> revisions) {
        return storage.getRevs(id, revs, revisions);
    }

    public Stream<ChangeRecord> getChanges(String since) {
        return storage.changes(since);
    }

    public Stream<Document> getAllDocuments() {
        return storage.iterateFrom(null, null);
    }

    /**
     * For each id, the asked revisions that the database does not hold, as {"missing": [...]};
     * ids that lack none are left out.
     */
    public Map<String, Map<String, List<String>>> revsDiff(Map<String, List<String>> revs) {
        Map<String, Map<String, List<String>>> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : revs.entrySet()) {
            DocMeta meta = storage.getMeta(entry.getKey());
            List<String> missing = entry.getValue().stream()
                    .filter(rev -> meta == null || !holds(meta, rev))
                    .collect(Collectors.toList());
            if (!missing.isEmpty()) {
                result.put(entry.getKey(), Map.of("missing", missing));
            }
        }
        return result;
    }

    public Document getLocalDocument(String id) {
        return storage.getLocal(id);
    }

    /**
     * Local documents are not replicated and keep no history: each save takes the next revision
     * 0-1, 0-2, ... whatever revision the document names.
     */
    public synchronized Document saveLocal(Document doc) {
        Document old = null;
        try {
            old = storage.getLocal(doc.getId());
        } catch (DocumentNotFoundException e) {
            // the first save
        }
        // The part after the dash holds the counter: 0-2 gives 2, and the next save gets 0-3.
        long num = old != null ? Long.parseLong(Rev.parse(old.getRevision()).hash) : 0;
        // The revision the caller names is ignored, so local saves never conflict.
        Document saved = new ImmutableDocumentImpl(doc.getId(), "0-" + (num + 1), doc.copyBody());
        storage.storeLocal(saved, old != null);
        return saved;
    }

    /**
     * The storages commit every write, so nothing is left to write.
     */
    public void ensureFullCommit() {
    }
}
