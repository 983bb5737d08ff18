/*
 * Tests the Replicator between two in-memory Databases wrapped as LocalDatabase adapters, and
 * gives other test classes the replicate helper. Tests compare state snapshots of source and
 * target, and override adapter methods to record checkpoint positions or to refuse writes.
 */
package net.beltatia.sofa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.dto.DocSaveResponse;
import net.beltatia.sofa.storage.InMemoryStorage;

import org.junit.jupiter.api.Test;

class ReplicatorTest {

    /**
     * Runs preflight, then calls step until it returns false, storing a checkpoint after each step
     * that did work. It returns the number of documents the replicator reports copied.
     */
    static int replicate(ReplicatorDbAdapter source, ReplicatorDbAdapter target) throws Exception {
        Replicator replicator = new Replicator(source, target);
        replicator.preflight();
        while (replicator.step()) {
            replicator.storeCheckpoint();
        }
        return replicator.getReplicatedDocumentCount();
    }

    /**
     * Each document's leaves and winner, null where the winner is deleted.
     */
    static Map<String, String> state(Database db) {
        Map<String, String> winners = db.getAllDocuments().collect(Collectors.toMap(Document::getId, Document::getRevision));
        // Leaves and winner are joined into one string, so a single map comparison checks both.
        // Sets make leaf order irrelevant.
        return db.getChanges("0").collect(Collectors.toMap(c -> c.id, c -> Set.copyOf(c.leaves) + " " + winners.get(c.id)));
    }

    @Test
    void replicationCopiesLeavesAndWinnersAndResumesFromItsCheckpoint() throws Exception {
        Database source = new Database(new InMemoryStorage());
        Database target = new Database(new InMemoryStorage());
        Document a = source.save(DatabaseTest.doc("a", null, false, Map.of("n", 1)));
        source.save(DatabaseTest.doc("a", a.getRevision(), false, Map.of("n", 2)));
        Document b = source.save(DatabaseTest.doc("b", null, false, Map.of()));
        source.save(DatabaseTest.doc("b", b.getRevision(), true, Map.of()));
        // With newEdits false, c gets two conflicting branches 2-x and 2-y under 1-c.
        source.save(DatabaseTest.replicated("c", false, "2-x", "1-c"), false);
        source.save(DatabaseTest.replicated("c", false, "2-y", "1-c"), false);

        assertEquals(4, replicate(new LocalDatabase(source), new LocalDatabase(target)));
        assertEquals(state(source), state(target));
        assertEquals(source.getDocument("a").copyBody(), target.getDocument("a").copyBody());
        // Of the two generation-2 leaves, the target picks 2-y as winner, as the source does.
        assertEquals("2-y", target.getDocument("c").getRevision());
        // The losing leaf keeps its full history on the target.
        assertEquals(List.of("2-x", "1-c"), target.getDocument("c", true, List.of("2-x")).get(0).orElseThrow().getRevPath().toList());

        source.save(DatabaseTest.doc("d", null, false, Map.of()));
        List<String> asked = new ArrayList<>();
        LocalDatabase resumingSource = new LocalDatabase(source) {
            @Override
            public CompletableFuture<List<ChangeRecord>> getChanges(String since, int limit) {
                asked.add(since);
                return super.getChanges(since, limit);
            }
        };
        assertEquals(1, replicate(resumingSource, new LocalDatabase(target)));
        // The source saw six updates (two each for a, b and c), so the run resumes at "6". It
        // copies d, update 7, then asks from "7", gets nothing and stops.
        assertEquals(List.of("6", "7"), asked);
        assertEquals(state(source), state(target));
    }

    @Test
    void aDocumentTheTargetRefusesFailsTheStepAndIsCopiedOnResume() throws Exception {
        Database source = new Database(new InMemoryStorage());
        Database target = new Database(new InMemoryStorage());
        source.save(DatabaseTest.doc("a", null, false, Map.of()));
        LocalDatabase refusing = new LocalDatabase(target) {
            @Override
            public CompletableFuture<List<DocSaveResponse>> bulkSaveDocuments(List<Document> docs, boolean newEdits) {
                // Answering with a null revision for "a" counts as a refusal. The step throws, and
                // no checkpoint is stored for it.
                return CompletableFuture.completedFuture(List.of(new DocSaveResponse("a", null, false)));
            }
        };
        assertThrows(RuntimeException.class, () -> replicate(new LocalDatabase(source), refusing));
        // With no checkpoint from the failed run, a fresh run starts over and copies a.
        assertEquals(1, replicate(new LocalDatabase(source), new LocalDatabase(target)));
    }
}
