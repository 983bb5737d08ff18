/*
 * Drives a Database over InMemoryStorage through new edits, replicated edits and local documents,
 * and checks revisions, winners, conflicts, the changes feed and revsDiff. JUnit makes a new
 * instance for each test method, so each test gets a fresh database whose seqs count from 1.
 */
package net.beltatia.sofa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.RevPath;
import net.beltatia.sofa.storage.DocumentNotFoundException;
import net.beltatia.sofa.storage.InMemoryStorage;

import org.junit.jupiter.api.Test;

class DatabaseTest {
    private final Database db = new Database(new InMemoryStorage());

    /**
     * A document with no history, as a client sends for a new edit.
     */
    static Document doc(String id, String rev, boolean deleted, Map<String, Object> body) {
        return new ImmutableDocumentImpl(id, rev, deleted, body, null);
    }

    /**
     * history runs newest first. The body holds the newest revision, so each replicated body
     * differs.
     */
    static Document replicated(String id, boolean deleted, String... history) {
        return new ImmutableDocumentImpl(id, history[0], deleted, Map.of("v", history[0]), RevPath.fromList(List.of(history)));
    }

    @Test
    void createReadUpdateDeleteAndTheChangesFeed() {
        Document a1 = db.save(doc("a", null, false, Map.of("n", 1)));
        Document b1 = db.save(doc("b", null, false, Map.of("n", 2)));
        // A new edit's revision is its N, 1 here, a dash, and the 32 hex digits of an MD5 digest.
        assertTrue(a1.getRevision().matches("1-[0-9a-f]{32}"));
        assertEquals("1", db.getDocument("a").getString("n"));

        Document a2 = db.save(doc("a", a1.getRevision(), false, Map.of("n", 3)));
        assertTrue(a2.getRevision().startsWith("2-"));
        assertEquals("3", db.getDocument("a").getString("n"));
        assertThrows(ConflictingVersionException.class, () -> db.save(doc("a", a1.getRevision(), false, Map.of())));

        db.save(doc("b", b1.getRevision(), true, Map.of()));
        assertThrows(DocumentNotFoundException.class, () -> db.getDocument("b"));
        assertEquals(List.of("a"), db.getAllDocuments().map(Document::getId).collect(Collectors.toList()));

        List<ChangeRecord> changes = db.getChanges("0").collect(Collectors.toList());
        // Four writes give seqs 1 to 4: a at 1 and 3, b at 2 and 4. Each document is reported
        // once, at its latest seq.
        assertEquals(List.of("3", "4"), changes.stream().map(c -> c.seq).collect(Collectors.toList()));
        assertEquals(List.of(a2.getRevision()), changes.get(0).leaves);
        // Since "3" excludes seq 3 itself, so only b at seq 4 remains.
        assertEquals(List.of("b"), db.getChanges("3").map(c -> c.id).collect(Collectors.toList()));
    }

    @Test
    void newEditsNeedALeafRevisionUnlessTheWinnerIsDeleted() {
        Document generated = db.save(doc(null, null, false, Map.of()));
        assertNotNull(db.getDocument(generated.getId()));

        Document a1 = db.save(doc("a", null, false, Map.of()));
        // A live document saved again without a revision names no leaf, so the save conflicts.
        assertThrows(ConflictingVersionException.class, () -> db.save(doc("a", null, false, Map.of())));
        assertThrows(ConflictingVersionException.class, () -> db.save(doc("a", "1-unknown", false, Map.of())));
        assertThrows(DocumentNotFoundException.class, () -> db.getDocument("missing"));

        Document a2 = db.save(doc("a", a1.getRevision(), true, Map.of()));
        // The winner a2 is deleted, so the null revision is taken as a2 and the new edit gets N 3.
        Document a3 = db.save(doc("a", null, false, Map.of("back", true)));
        assertTrue(a3.getRevision().startsWith("3-"));
        assertEquals("true", db.getDocument("a").getString("back"));
        // The history of a3 runs through the deletion back to a1, newest first.
        assertEquals(List.of(a3.getRevision(), a2.getRevision(), a1.getRevision()),
                db.getDocument("a", true, List.of(a3.getRevision())).get(0).orElseThrow().getRevPath().toList());
    }

    @Test
    void replicatedEditsKeepTheirRevisionsAndMakeConflicts() {
        db.save(replicated("a", false, "2-b", "1-a"), false);
        db.save(replicated("a", false, "3-c", "2-b", "1-a"), false);
        // 3-c's history contains 2-b, so 2-b stops being a leaf and one leaf remains.
        assertEquals("3-c", db.getDocument("a").getRevision());
        assertEquals(List.of("3-c"), db.getChanges("0").findFirst().orElseThrow().leaves);

        // the same revision again, or an ancestor of a leaf, changes nothing
        db.save(replicated("a", false, "3-c", "2-b", "1-a"), false);
        db.save(replicated("a", false, "2-b", "1-a"), false);
        // Both repeats return before any write, so a is still at seq 2 from the second save.
        assertEquals("2", db.getChanges("0").findFirst().orElseThrow().seq);

        // a branch from 1-a is a second leaf; the higher N wins, then the greater hash
        db.save(replicated("a", false, "2-z", "1-a"), false);
        // 2-z makes a second leaf, and 3-c keeps winning on its higher N.
        assertEquals(Set.of("3-c", "2-z"), Set.copyOf(db.getChanges("0").findFirst().orElseThrow().leaves));
        assertEquals("3-c", db.getDocument("a").getRevision());
        db.save(replicated("a", false, "3-d", "2-z", "1-a"), false);
        // With equal N, 3-d beats 3-c because hash "d" is greater than "c".
        assertEquals("3-d", db.getDocument("a").getRevision());

        // a deleted leaf loses to one that is not deleted, whatever its N
        db.save(replicated("a", true, "4-e", "3-d", "2-z", "1-a"), false);
        // 4-e replaced leaf 3-d and is deleted, so live 3-c wins over it despite 4-e's N of 4.
        assertEquals("3-c", db.getDocument("a").getRevision());
        // 3-d is now only history of 4-e, not a leaf, so naming it conflicts.
        assertThrows(ConflictingVersionException.class, () -> db.save(doc("a", "3-d", false, Map.of())));
        // The new child of 3-c is deleted too, so every leaf is deleted and the winner is deleted
        // whichever leaf it is.
        db.save(doc("a", "3-c", true, Map.of()));
        assertThrows(DocumentNotFoundException.class, () -> db.getDocument("a"));
        assertEquals(0, db.getAllDocuments().count());

        // 1-a and 2-z are held as bodies or history and drop out, while 5-x is unknown. b has no
        // meta, so its whole list is missing.
        assertEquals(Map.of("a", Map.of("missing", List.of("5-x")), "b", Map.of("missing", List.of("1-b"))),
                db.revsDiff(Map.of("a", List.of("1-a", "2-z", "5-x"), "b", List.of("1-b"))));
        // A deleted leaf is still held, so nothing is missing and a is left out.
        assertEquals(Map.of(), db.revsDiff(Map.of("a", List.of("4-e"))));
    }

    @Test
    void localDocumentsCountTheirOwnRevisions() {
        assertThrows(DocumentNotFoundException.class, () -> db.getLocalDocument("_local/cp"));
        // The first save finds no old local document and starts at 0-1.
        assertEquals("0-1", db.saveLocal(doc("_local/cp", null, false, Map.of("seq", "1"))).getRevision());
        // The named 0-9 is ignored; the count goes on from 0-1.
        assertEquals("0-2", db.saveLocal(doc("_local/cp", "0-9", false, Map.of("seq", "2"))).getRevision());
        Document cp = db.getLocalDocument("_local/cp");
        assertEquals("0-2", cp.getRevision());
        assertEquals("2", cp.getString("seq"));
        // Local saves add nothing to the changes feed.
        assertFalse(db.getChanges("0").findAny().isPresent());
    }
}
