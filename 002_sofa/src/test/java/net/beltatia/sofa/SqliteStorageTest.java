/*
 * Runs the Database rules on a SqliteStorage file in a temporary folder, then opens the same file
 * again to check that documents, sequences, local documents and the identifier persist. It also
 * rolls the schema back by hand to test the migration on open, and replicates conflicts and
 * histories between SQLite and in-memory storage in both directions.
 */
package net.beltatia.sofa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.RevPath;
import net.beltatia.sofa.storage.DocumentNotFoundException;
import net.beltatia.sofa.storage.InMemoryStorage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteStorageTest {
    @TempDir
    Path dir;

    private String url() {
        // Each test gets a fresh temporary folder, and calling this again gives the same file,
        // which is how tests reopen a database.
        return "jdbc:sqlite:" + dir.resolve("db.sqlite");
    }

    private static Document doc(String id, String rev, boolean deleted, Map<String, Object> body) {
        return new ImmutableDocumentImpl(id, rev, deleted, body, null);
    }

    private static List<String> ids(Database db) {
        return db.getAllDocuments().map(Document::getId).sorted().collect(Collectors.toList());
    }

    /**
     * Each document's seq and leaves, deleted documents included.
     */
    private static Map<String, String> changes(Database db) {
        // Joins the seq and the set of leaves, so a reopened database can be compared by a single
        // map equality.
        return db.getChanges("0").collect(Collectors.toMap(c -> c.id, c -> c.seq + " " + Set.copyOf(c.leaves)));
    }

    @Test
    void theDatabaseRulesHoldOnAFileAndSurviveAReopen() {
        SqliteStorage storage = new SqliteStorage(url());
        Database db = new Database(storage);
        Document a1 = db.save(doc("a", null, false, Map.of("n", 1)));
        Document a2 = db.save(doc("a", a1.getRevision(), false, Map.of("n", 2)));
        // a1 is no longer the current revision after a2, so saving on it conflicts.
        assertThrows(ConflictingVersionException.class, () -> db.save(doc("a", a1.getRevision(), false, Map.of())));
        Document b1 = db.save(doc("b", null, false, Map.of()));
        db.save(doc("b", b1.getRevision(), true, Map.of()));
        db.save(doc("c", null, false, Map.of()));
        // Local documents get no change sequence: the numbering below counts only the five
        // ordinary saves.
        db.saveLocal(doc("_local/cp", null, false, Map.of("seq", "5")));
        assertThrows(DocumentNotFoundException.class, () -> db.getDocument("b"));
        assertEquals(List.of("a", "c"), ids(db));
        // a's last save was update 2, and only its newest revision is a leaf.
        assertEquals("2 [" + a2.getRevision() + "]", changes(db).get("a"));
        // Changes after seq 2 are b (deleted at 4) and c (5), in sequence order.
        assertEquals(List.of("b", "c"), db.getChanges("2").map(c -> c.id).collect(Collectors.toList()));

        Database reopened = new Database(new SqliteStorage(url()));
        assertEquals(storage.getIdentifier(), reopened.getDatabaseIdentifier());
        assertEquals(changes(db), changes(reopened));
        assertEquals(List.of("a", "c"), ids(reopened));
        assertEquals("2", reopened.getDocument("a").getString("n"));
        assertEquals("0-1", reopened.getLocalDocument("_local/cp").getRevision());
        // Local revisions count "0-N", and the counter survives the reopen, so a save with no
        // revision gives 0-2.
        assertEquals("0-2", reopened.saveLocal(doc("_local/cp", null, false, Map.of())).getRevision());
        // Generations continue from the stored tree: a2 is generation 2, so the next save is 3.
        assertTrue(reopened.save(doc("a", a2.getRevision(), false, Map.of())).getRevision().startsWith("3-"));
    }

    @Test
    void aFileFromBeforeMigrationOneIsMigrated() throws Exception {
        SqliteStorage old = new SqliteStorage(url());
        Database db = new Database(old);
        db.save(doc("a", null, false, Map.of()));
        Document b1 = db.save(doc("b", null, false, Map.of()));
        db.save(doc("b", b1.getRevision(), true, Map.of()));
        // Reverts the file by hand to its shape before migration one: the deleted flag column and
        // its index go away.
        try (Connection connection = DriverManager.getConnection(url()); Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("DROP INDEX id_index_not_deleted");
            stmt.executeUpdate("ALTER TABLE id_index DROP COLUMN deleted");
        }
        // With no schema version recorded, the next open runs the migration.
        old.setMetaProperty("db_schema_version", null);

        SqliteStorage migrated = new SqliteStorage(url());
        assertEquals("1", migrated.getMetaProperty("db_schema_version"));
        // The migration restores deleted tracking, so b is hidden again.
        assertEquals(List.of("a"), ids(new Database(migrated)));
    }

    @Test
    void replicationCarriesConflictsAndHistoriesOutOfAndIntoSqlite() throws Exception {
        Database sqlite = new Database(new SqliteStorage(url()));
        Document a = sqlite.save(doc("a", null, false, Map.of("n", 1)));
        sqlite.save(doc("a", a.getRevision(), false, Map.of("n", 2)));
        // Two branches of unequal length under 1-c, one ending at 2-x and one at 3-y.
        sqlite.save(new ImmutableDocumentImpl("c", "2-x", false, Map.of(), RevPath.fromList(List.of("2-x", "1-c"))), false);
        sqlite.save(new ImmutableDocumentImpl("c", "3-y", false, Map.of(), RevPath.fromList(List.of("3-y", "2-y", "1-c"))), false);
        Database memory = new Database(new InMemoryStorage());
        Document d = memory.save(doc("d", null, false, Map.of()));
        memory.save(doc("d", d.getRevision(), true, Map.of()));

        // Replicates SQLite into memory first, then memory back into SQLite, so each side ends
        // with the other's documents.
        for (Database[] pair : new Database[][] {{sqlite, memory}, {memory, sqlite}}) {
            Replicator replicator = new Replicator(new LocalDatabase(pair[0]), new LocalDatabase(pair[1]));
            replicator.preflight();
            while (replicator.step()) {
                replicator.storeCheckpoint();
            }
        }

        for (Database db : List.of(sqlite, memory)) {
            assertEquals(Set.of("2-x", "3-y"), Set.copyOf(db.getChanges("0").filter(c -> c.id.equals("c")).findFirst().orElseThrow().leaves));
            assertEquals("3-y", db.getDocument("c").getRevision());
            assertEquals(List.of("3-y", "2-y", "1-c"), db.getDocument("c", true, List.of("3-y")).get(0).orElseThrow().getRevPath().toList());
            // a's path runs from its current revision back to its first, the one saved at the
            // start of the test.
            assertEquals(List.of(sqlite.getDocument("a").getRevision(), a.getRevision()),
                    db.getDocument("a", true, List.of(sqlite.getDocument("a").getRevision())).get(0).orElseThrow().getRevPath().toList());
            assertEquals(List.of("a", "c"), ids(db));
            // d was deleted in memory, and after replication it is deleted in SQLite as well.
            assertThrows(DocumentNotFoundException.class, () -> db.getDocument("d"));
        }
    }
}
