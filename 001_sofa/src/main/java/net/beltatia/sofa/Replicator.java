/*
 * Drives one-way replication from a source adapter to a target adapter in batches. Call preflight
 * first to choose the start sequence from matching checkpoints on both sides, then call step until
 * it returns false, and call storeCheckpoint to persist progress. syncSeq advances with each
 * batch, startSeq marks the last stored checkpoint, and the replDoc fields hold the checkpoint
 * documents whose revisions are needed to overwrite them. Every call blocks on the adapters'
 * futures.
 */
package net.beltatia.sofa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.dto.DocRevResponse;
import net.beltatia.sofa.dto.DocSaveResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Replicator {
    private static final Logger LOGGER = LoggerFactory.getLogger(Replicator.class);
    private static final String VERSION = "1";
    private final ReplicatorDbAdapter source;
    private final ReplicatorDbAdapter target;
    private final int batchSize;
    /**
     * Id of the checkpoint document kept on both sides. Because it starts with _local/, it goes
     * through the local-document calls.
     */
    private final String replicationDocId;
    private int replicatedDocumentCount;
    private String startSeq;
    /**
     * Position up to which changes have been copied; each successful step moves it to the last
     * sequence of its batch.
     */
    private String syncSeq;
    /**
     * Checkpoint documents as last read or written. They are null until preflight runs and empty
     * when no checkpoint exists.
     */
    private Optional<Document> replDocSource;
    private Optional<Document> replDocTarget;

    public Replicator(ReplicatorDbAdapter source, ReplicatorDbAdapter target) {
        this.source = source;
        this.target = target;
        // "0" starts from the beginning of the source's change feed.
        this.startSeq = "0";
        this.syncSeq = "0";
        this.batchSize = 100;
        this.replicationDocId = "_local/sofa.replication_status:" + replicationId();
        this.replicatedDocumentCount = 0;
    }

    /**
     * Joins the two identifiers as source->target, hashes the result with SHA-1 and hex-encodes
     * the 20-byte digest into 40 characters, so each source, target and direction gets its own id.
     * Any ">" in the source id is doubled first, so "a>" and "b" give "a>>->b".
     */
    private String replicationId() {
        String sourceId = source.identifier();
        String targetId = target.identifier();
        String full = sourceId.replace(">", ">>") + "->" + targetId;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] digest = md.digest(full.getBytes(StandardCharsets.UTF_8));
        return CommonEncoding.hexEncode(digest);
    }

    /**
     * Check replication checkpoints on source and target to determine what to replicate.
     */
    public void preflight() throws ExecutionException, InterruptedException {
        replDocSource = source.getLocalDocument(replicationDocId).get();
        replDocTarget = target.getLocalDocument(replicationDocId).get();

        LOGGER.debug("begin repl preflight from {} to {}", source.identifier(), target.identifier());

        // The stored sequence is reused only when both checkpoints exist, hold the same non-null
        // source_last_seq and both carry version "1". Otherwise startSeq keeps its value, which is
        // "0" on a new instance.
        if (replDocSource.isPresent() && replDocTarget.isPresent()) {
            String versionFromSource = replDocSource.map(d -> d.getString("sofa_replication_id_version")).orElse("-");
            String versionFromTarget = replDocTarget.map(d -> d.getString("sofa_replication_id_version")).orElse("-");
            String sourceLastSeqFromSource = replDocSource.map(d -> d.getString("source_last_seq")).orElse(null);
            String sourceLastSeqFromTarget = replDocTarget.map(d -> d.getString("source_last_seq")).orElse(null);


            if (sourceLastSeqFromSource != null && Objects.equals(sourceLastSeqFromSource, sourceLastSeqFromTarget)) {
                if (VERSION.equals(versionFromSource) && VERSION.equals(versionFromTarget)) {
                    this.startSeq = sourceLastSeqFromSource;
                    LOGGER.debug("start seq for replication set to: {}", startSeq);
                }
            }
        }

        // Copying begins at the chosen start, so storeCheckpoint writes nothing until a step
        // advances syncSeq.
        syncSeq = startSeq;
    }

    /**
     * Copies one batch of up to batchSize changes and returns whether there were any. If a call or
     * a save fails, it throws before syncSeq moves, so calling again repeats the same batch.
     */
    public boolean step() throws ExecutionException, InterruptedException {
        // get changes since sync seq
        List<ChangeRecord> changes = source.getChanges(syncSeq, batchSize).get();
        HashMap<String, HashSet<String>> idsToReplicate = new HashMap<>();
        // Leaf revisions are merged per document id, so a document that appears twice in the batch
        // is queried once with the union of its revisions.
        for (ChangeRecord change : changes) {
            HashSet<String> revSet = idsToReplicate.get(change.id);
            List<String> currentRevs = change.leaves;
            if (revSet == null) {
                revSet = new HashSet<>(currentRevs);
                idsToReplicate.put(change.id, revSet);
            } else {
                revSet.addAll(currentRevs);
            }
        }

        if (changes.isEmpty()) {
            return false;
        }

        String lastSeqInBatch = changes.get(changes.size() - 1).seq;

        // revsdiff the revisions on the target side
        HashMap<String, List<String>> revisionList = new HashMap<>(idsToReplicate.size());
        for (var entry : idsToReplicate.entrySet()) {
            revisionList.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        Map<String, Map<String, List<String>>> diffIds = target.getRevisionDiff(revisionList).get();

        // fetch revisions that target doesn't have and push them
        List<Document> toUpload = new ArrayList<>(idsToReplicate.size());
        for (Map.Entry<String, Map<String, List<String>>> taskEntry : diffIds.entrySet()) {
            // Ids with no "missing" entry, or an empty one, are already up to date on the target.
            List<String> missing = taskEntry.getValue().get("missing");
            if (missing != null && !missing.isEmpty()) {
                String docId = taskEntry.getKey();
                // A revision the source cannot return comes back with a null doc and is dropped.
                List<DocRevResponse> missingRevs = source.getDocument(docId, true, missing).get();
                missingRevs.stream()
                        .filter(drr -> drr.doc != null)
                        .map(drr -> drr.doc)
                        .forEach(toUpload::add);
            }
        }
        // newEdits false stores the revisions as given, without the target assigning new ones; an
        // answer that is not ok names a document the target did not save, and fails the batch.
        List<DocSaveResponse> results = target.bulkSaveDocuments(toUpload, false).get();
        for (DocSaveResponse result : results) {
            if (!result.ok) {
                throw new RuntimeException("document not saved: " + result.id);
            }
        }
        // Counts uploaded revisions, not distinct documents.
        replicatedDocumentCount += toUpload.size();
        syncSeq = lastSeqInBatch;
        return true;
    }

    /**
     * Writes the current sequence into both checkpoint documents; does nothing when there has been
     * no progress since the last store. Call preflight first, since the first stored revisions come
     * from it.
     */
    public void storeCheckpoint() {
        if (syncSeq.equals(startSeq)) {
            return;
        }
        // A null revision means no checkpoint was found, so the save creates the document. The
        // target copy gets the same body, so a later preflight sees matching sequences and
        // versions.
        Document newReplDocSource = new ImmutableDocumentImpl(replicationDocId, replDocSource.map(Document::getRevision).orElse(null), Map.of("sofa_replication_id_version", VERSION, "source_last_seq", syncSeq));
        Document newReplDocTarget = new ImmutableDocumentImpl(replicationDocId, replDocTarget.map(Document::getRevision).orElse(null), newReplDocSource.copyBody());
        // Both saves are awaited so that the next store names their new revisions; a failed save
        // throws and startSeq stays.
        replDocSource = Optional.of(source.saveLocalDocument(newReplDocSource).join());
        replDocTarget = Optional.of(target.saveLocalDocument(newReplDocTarget).join());
        this.startSeq = syncSeq;
    }

    public int getReplicatedDocumentCount() {
        return replicatedDocumentCount;
    }
}
