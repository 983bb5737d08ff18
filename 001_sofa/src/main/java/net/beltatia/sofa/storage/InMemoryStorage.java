/*
 * Keeps every stored body in a seq-ordered map and each document's latest DocMeta in an id-ordered
 * map. Every method that touches these maps synchronizes on the instance. put assigns the next seq
 * and replaces the document's meta, while older seqs of that document stay in seqStore. changes
 * reports only the entry whose seq equals the meta's current seq, which yields each document once.
 * A revision is found through revMap to a seq, then through seqStore to its body.
 */
package net.beltatia.sofa.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.Rev;
import net.beltatia.sofa.doc.RevPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Storage held in memory, gone with the instance.
 */
public class InMemoryStorage implements Storage {
    /**
     * A fresh random UUID for each instance.
     */
    private final String identifier = UUID.randomUUID().toString();
    private final TreeMap<Long, Document> seqStore = new TreeMap<>();
    private final TreeMap<String, DocMeta> idIndex = new TreeMap<>();
    private final Map<String, Document> localDocs = new HashMap<>();
    /**
     * The last seq handed out; the pre-increment in put makes the first seq 1.
     */
    private long lastSeq = 0;

    @Override
    public synchronized Stream<ChangeRecord> changes(String since) {
        // A null since starts from 0, and a non-numeric one throws NumberFormatException. The tail
        // map excludes since itself, so "3" yields seq 4 and up.
        long sinceSeq = Long.parseLong(Objects.requireNonNullElse(since, "0"));
        List<ChangeRecord> result = new ArrayList<>();
        for (Map.Entry<Long, Document> entry : seqStore.tailMap(sinceSeq, false).entrySet()) {
            DocMeta meta = idIndex.get(entry.getValue().getId());
            // Skips an older seq of a document that was written again: for a document stored at
            // seqs 1 and 3, only 3 is reported.
            if (meta.seq.equals(entry.getKey())) {
                // The leaves are copied, so the record does not follow later writes to the meta.
                result.add(new ChangeRecord(meta.id, Long.toString(meta.seq), List.copyOf(meta.getLeafRevs()), meta.deleted));
            }
        }
        return result.stream();
    }

    @Override
    public synchronized void put(UpdatePair update) {
        long seq = ++lastSeq;
        seqStore.put(seq, update.newDoc);
        update.newMeta.seq = seq;
        // Writes into newMeta.revMap in place; Database passes a map copied from the old meta, so
        // the old meta's map is left as it was.
        update.newMeta.revMap.put(update.newDoc.getRevision(), seq);
        // Replacing the meta is what makes the new winner and leaves visible to get and changes.
        idIndex.put(update.newMeta.id, update.newMeta);
    }

    @Override
    public synchronized Document get(@NotNull String docId) {
        DocMeta meta = idIndex.get(docId);
        if (meta == null) {
            throw new DocumentNotFoundException(docId);
        }
        return getWithMeta(meta, null);
    }

    @Override
    public synchronized Document getWithMeta(@NotNull DocMeta meta, @Nullable Rev rev) {
        // revMap leads from a revision to the seq of its body; with rev null the meta's winning
        // revision is looked up.
        return seqStore.get(meta.revMap.get(rev != null ? rev.toString() : meta.winningRev));
    }

    @Override
    public synchronized List<Optional<Document>> getRevs(@NotNull String docId, boolean revs, @NotNull List<String> revIds) {
        DocMeta meta = idIndex.get(docId);
        if (meta == null) {
            throw new DocumentNotFoundException(docId);
        }
        List<Optional<Document>> result = new ArrayList<>(revIds.size());
        for (String revId : revIds) {
            // Only revisions with a stored body are found. A revision known only from a leaf's
            // history gives an empty entry.
            Long seq = meta.revMap.get(revId);
            if (seq == null) {
                result.add(Optional.empty());
            } else {
                Document doc = seqStore.get(seq);
                List<String> history = meta.revPath.get(revId);
                RevPath revPath = history != null ? RevPath.fromList(history) : null;
                // Rewraps the stored body under the asked revision so the history can be attached
                // to a copy.
                result.add(Optional.of(new ImmutableDocumentImpl(docId, revId, doc.isDeleted(), doc.copyBody(), revPath)));
            }
        }
        return result;
    }

    @Override
    public synchronized DocMeta getMeta(@NotNull String docId) {
        return idIndex.get(docId);
    }

    /**
     * Only the whole iteration, in id order, is offered: both arguments must be null.
     */
    @Override
    public synchronized Stream<Document> iterateFrom(@Nullable String startDocId, @Nullable String docRev) {
        // Deleted winners are filtered out by the meta's flag before any body is read. Collecting
        // to a list builds the result while the lock is held, so the returned stream does not read
        // the maps later.
        return idIndex.values().stream()
                .filter(meta -> !meta.deleted)
                .map(meta -> getWithMeta(meta, null))
                .collect(Collectors.toList())
                .stream();
    }

    @Override
    public synchronized Document getLocal(@NotNull String docId) {
        Document doc = localDocs.get(docId);
        if (doc == null) {
            throw new DocumentNotFoundException(docId);
        }
        return doc;
    }

    @Override
    public synchronized void storeLocal(@NotNull Document doc, boolean isUpdate) {
        localDocs.put(doc.getId(), doc);
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public void close() {
    }
}
