/*
 * Operations the replicator needs from either end of a replication, implemented in-process by
 * LocalDatabase and over HTTP by RemoteHttpDatabase. Every operation except identifier returns a
 * future, which the replicator waits on with get or join.
 */
package net.beltatia.sofa;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.dto.DatabaseInfo;
import net.beltatia.sofa.dto.DocRevResponse;
import net.beltatia.sofa.dto.DocSaveResponse;

public interface ReplicatorDbAdapter {
    String identifier();
    CompletableFuture<DatabaseInfo> info();
    CompletableFuture<List<ChangeRecord>> getChanges(String since, int limit);
    CompletableFuture<Document> getDocument(String docId, boolean revs);
    CompletableFuture<List<DocRevResponse>> getDocument(String docId, boolean revs, List<String> missingRevisions);
    CompletableFuture<List<DocSaveResponse>> bulkSaveDocuments(List<Document> docs, boolean newEdits);
    /**
     * Both implementations complete this with an empty Optional when the local document does not
     * exist.
     */
    CompletableFuture<Optional<Document>> getLocalDocument(String localDocId);
    CompletableFuture<Document> saveLocalDocument(Document changedLocal);
    CompletableFuture<Map<String, Map<String, List<String>>>> getRevisionDiff(Map<String, List<String>> revs);
}
