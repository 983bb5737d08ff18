/*
 * Adapts an in-process Database to the replicator adapter interface, so it can act as source or
 * target alongside the HTTP adapter. Each method runs its work synchronously on the calling
 * thread. It then returns a future that is already complete, so an exception from the database is
 * thrown by the method itself rather than failing the future.
 */
package net.beltatia.sofa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.dto.DatabaseInfo;
import net.beltatia.sofa.dto.DocRevResponse;
import net.beltatia.sofa.dto.DocSaveResponse;
import net.beltatia.sofa.storage.DocumentNotFoundException;

public class LocalDatabase implements ReplicatorDbAdapter {
    private final Database db;

    public LocalDatabase(Database db) {
        this.db = db;
    }

    /**
     * Completes the future before returning it, so get or join on it never blocks.
     */
    private static <T> CompletableFuture<T> wrap(T v) {
        CompletableFuture<T> cf = new CompletableFuture<>();
        cf.complete(v);
        return cf;
    }

    @Override
    public String identifier() {
        return db.getDatabaseIdentifier();
    }

    @Override
    public CompletableFuture<DatabaseInfo> info() {
        // Answers with a freshly built DatabaseInfo and asks the database for nothing.
        return wrap(new DatabaseInfo());
    }

    @Override
    public CompletableFuture<List<ChangeRecord>> getChanges(String since, int limit) {
        // The database's change stream is cut to at most limit records, kept in the order the
        // stream yields them.
        return wrap(db.getChanges(since).limit(limit).collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<Document> getDocument(String docId, boolean revs) {
        if (revs) {
            throw new RuntimeException("not implemented: fetch revs=true");
        }
        return wrap(db.getDocument(docId));
    }

    @Override
    public CompletableFuture<List<DocRevResponse>> getDocument(String docId, boolean revs, List<String> revisions) {
        // Answers are matched to revisions by index. For revisions ["1-a", "2-b"] where only the
        // first is found, the result is a doc followed by missingRevId "2-b".
        List<Optional<Document>> docs = db.getDocument(docId, revs, revisions);
        List<DocRevResponse> result = new ArrayList<>(docs.size());
        for (int i = 0; i < docs.size(); i++) {
            DocRevResponse r = new DocRevResponse();
            Optional<Document> doc = docs.get(i);
            if (doc.isPresent()) {
                r.doc = doc.orElseThrow();
            } else {
                r.missingRevId = revisions.get(i);
            }
            result.add(r);
        }
        return wrap(result);
    }

    @Override
    public CompletableFuture<List<DocSaveResponse>> bulkSaveDocuments(List<Document> docs, boolean newEdits) {
        ArrayList<DocSaveResponse> response = new ArrayList<>(docs.size());
        for (Document doc : docs) {
            Document saved = db.save(doc, newEdits);
            // An answer, always marked ok, is added only when newEdits is true. With newEdits
            // false the saves still happen, but the returned list is empty.
            if (newEdits) {
                response.add(new DocSaveResponse(saved.getId(), saved.getRevision(), true));
            }
        }
        return wrap(response);
    }

    @Override
    public CompletableFuture<Optional<Document>> getLocalDocument(String docId) {
        try {
            return wrap(Optional.of(db.getLocalDocument(docId)));
        } catch (DocumentNotFoundException e) {
            return wrap(Optional.empty());
        }
    }

    @Override
    public CompletableFuture<Document> saveLocalDocument(Document doc) {
        return wrap(db.saveLocal(doc));
    }

    @Override
    public CompletableFuture<Map<String, Map<String, List<String>>>> getRevisionDiff(Map<String, List<String>> revs) {
        return wrap(db.revsDiff(revs));
    }
}
