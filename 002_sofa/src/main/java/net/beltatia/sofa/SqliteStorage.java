/*
 * Stores documents in SQLite over JDBC, and each operation opens its own connection from the
 * stored URL. Every written revision is appended as a JSON blob to seq_store, whose autoincrement
 * key serves as the change sequence. id_index maps each document id to a JSON metadata blob and a
 * deleted flag; the blob holds the winning revision, a revision-to-seq map, revision paths and the
 * latest seq. local_docs holds documents kept outside that sequence, and sofa_meta holds key/value
 * settings such as the database id and schema version. Reads look up a seq in id_index and then
 * fetch the blob from seq_store, and SQLExceptions are rethrown wrapped in RuntimeException.
 */
package net.beltatia.sofa;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.InvalidDocumentException;
import net.beltatia.sofa.doc.Rev;
import net.beltatia.sofa.doc.RevPath;
import net.beltatia.sofa.json.Codec;
import net.beltatia.sofa.storage.DocMeta;
import net.beltatia.sofa.storage.DocumentNotFoundException;
import net.beltatia.sofa.storage.Storage;
import net.beltatia.sofa.storage.UpdatePair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class SqliteStorage implements Storage {
    /**
     * One shared factory creates the generators and parsers for both document blobs and metadata
     * blobs.
     */
    private final static JsonFactory jsonFactory = JsonFactory.builder().build();
    private final ObjectMapper om = new ObjectMapper();

    /**
     * A random UUID string kept in sofa_meta under "db_id", so every instance opened on the same
     * database reports the same value.
     */
    private final String dbIdentifier;
    private final String jdbcUrl;

    /**
     * Key in sofa_meta whose value is the migration level as a decimal string; a missing row
     * counts as level 0.
     */
    private static final String META_DB_SCHEMA_VERSION = "db_schema_version";

    /**
     * jdbcUrl is assigned before anything else because getConnection reads it. CREATE TABLE IF NOT
     * EXISTS lets construction run again on an existing database without error.
     */
    public SqliteStorage(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
        try (Connection connection = getConnection();
                Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS sofa_meta (meta_key TEXT PRIMARY KEY, meta_val TEXT)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS seq_store (seq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, doc BLOB)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS id_index (doc_id TEXT PRIMARY KEY, doc_meta BLOB)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS local_docs (doc_id TEXT PRIMARY KEY, doc BLOB)");

            this.dbIdentifier = getOrCreateMetaId(connection); // creates and stores a new db id on first use
            // Migrations run only after the tables exist because they alter id_index and read
            // sofa_meta; they open their own connections while this one is still open.
            runMigrations();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each migration step is guarded by the level it upgrades from. On a fresh database the
     * property is null, which becomes 0, so migrate_0_to_1 runs; once it writes "1", later
     * constructions skip it. A non-numeric stored value makes Long.parseLong throw
     * NumberFormatException.
     */
    private void runMigrations() throws SQLException {
        String schemaVersionString = getMetaProperty(META_DB_SCHEMA_VERSION);
        long schemaVersion = schemaVersionString != null ? Long.parseLong(schemaVersionString) : 0;

        if (schemaVersion < 1) {
            migrate_0_to_1();
        }
    }

    /**
     * The column must exist before the backfill can query it, and the partial index covers the
     * deleted = 0 predicate used by iterateFrom. The version is written only after the backfill
     * finishes.
     */
    private void migrate_0_to_1() throws SQLException {
        try (Connection connection = getConnection();
                Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("ALTER TABLE id_index ADD COLUMN deleted BOOLEAN");
            stmt.executeUpdate("CREATE INDEX id_index_not_deleted ON id_index (doc_id) WHERE deleted = 0");
        }
        fixIdIndexDeletedColumn();
        setMetaProperty(META_DB_SCHEMA_VERSION,"1");
    }

    /**
     * Right after the ALTER TABLE every existing row has a NULL deleted value, so this visits all
     * of them. For each one it decodes the metadata, finds the seq of the winning revision and
     * copies that stored revision's deleted flag. A winning revision with no seq in revMap is
     * marked deleted.
     */
    private void fixIdIndexDeletedColumn() throws SQLException {
        try (Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement("SELECT doc_id, doc_meta FROM id_index WHERE deleted IS NULL");
                PreparedStatement ustmt = connection.prepareStatement("UPDATE id_index SET deleted = ? WHERE doc_id = ?");
                ResultSet metaRs = stmt.executeQuery()) {

            while (metaRs.next()) {
                String docId = metaRs.getString(1);
                DocMeta meta = docMetaFromBytes(metaRs.getBytes(2));
                String rev = meta.winningRev;
                Long seq = meta.revMap.get(rev);
                boolean deleted;
                if (seq != null) {
                    Document doc = getDocBySeq(connection, seq);
                    deleted = doc.isDeleted();
                } else {
                    deleted = true;
                }

                // Parameter 1 is deleted and 2 is doc_id, following the placeholder order in the
                // UPDATE, so the setter order here has no effect.
                ustmt.setString(2, docId);
                ustmt.setBoolean(1, deleted);
                final int changes = ustmt.executeUpdate();
                // This check runs only when the JVM has assertions enabled with -ea.
                assert changes == 1;
            }
        }
    }

    /**
     * Returns a new connection on every call, and the caller owns and closes it. An SQLException
     * here is wrapped in RuntimeException, so it never reaches the callers' SQLException handlers.
     */
    protected final Connection getConnection() throws SQLException {
        try {
            return DriverManager.getConnection(jdbcUrl);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works on the caller's connection, so the id is read and, on first use, written within the
     * constructor's open connection.
     */
    @NotNull
    private String getOrCreateMetaId(Connection connection) {
        String dbId = getMetaProperty("db_id", connection);
        if (dbId == null) {
            dbId = UUID.randomUUID().toString();
            setMetaProperty("db_id", dbId, connection);
        }
        return dbId;
    }

    @Nullable
    @VisibleForTesting
    String getMetaProperty(@NotNull String propertyName) {
        try (Connection connection = getConnection()) {
            return getMetaProperty(propertyName, connection);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * setMetaProperty deletes the row instead of storing a null value, so null here means the key
     * is absent.
     */
    @Nullable
    private String getMetaProperty(@NotNull String propertyName, Connection connection) {
        try (PreparedStatement stmt = connection.prepareStatement("SELECT meta_val FROM sofa_meta WHERE meta_key = ?")) {
            stmt.setString(1, propertyName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @VisibleForTesting
    void setMetaProperty(@NotNull String propertyName, @Nullable String value) {
        try (Connection connection = getConnection()) {
            setMetaProperty(propertyName, value, connection);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null value deletes the key, so a later get returns null. Otherwise INSERT OR REPLACE on
     * the primary key meta_key overwrites any earlier value.
     */
    @VisibleForTesting
    void setMetaProperty(@NotNull String propertyName, @Nullable String value, Connection connection) {
        try {
            if (value != null) {
                try (PreparedStatement stmt = connection.prepareStatement("INSERT OR REPLACE INTO sofa_meta (meta_key, meta_val) VALUES (?, ?)")) {
                    stmt.setString(1, propertyName);
                    stmt.setString(2, value);
                    stmt.executeUpdate();
                }
            } else {
                try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM sofa_meta WHERE meta_key = ?")) {
                    stmt.setString(1, propertyName);
                    stmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * since is a decimal seq string, and null is read as "0", which selects every row. Each row is
     * kept only if it is its document's latest write. Example: doc A written at seq 3 and 7 with
     * since "2" matches both rows, but meta.seq is 7, so only the record for 7 is emitted. Results
     * are collected into a list before the connection closes, so the returned stream holds no
     * database resources.
     */
    @Override
    public Stream<ChangeRecord> changes(String since) {
        ArrayList<ChangeRecord> result = new ArrayList<>();
        try (Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement("SELECT seq, doc FROM seq_store WHERE seq > ?")) {
            stmt.setLong(1, Long.parseLong(Objects.requireNonNullElse(since, "0")));
            ResultSet seqRs = stmt.executeQuery();
            while (seqRs.next()) {
                long seq = seqRs.getLong(1);
                byte[] docBytes = seqRs.getBytes(2);
                Document doc = docFromBytes(docBytes);
                // getMeta opens a separate connection for each row scanned.
                DocMeta meta = getMeta(doc.getId());
                // meta.seq is unboxed for this comparison against the row's seq.
                if (meta.seq == seq) {
                    result.add(new ChangeRecord(doc.getId(), Long.toString(seq), List.copyOf(meta.getLeafRevs()), false));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return result.stream();
    }

    /**
     * Codec.writeDocument writes the JSON, and close flushes the generator into the buffer before
     * toByteArray reads it.
     */
    private byte[] docToBytes(Document doc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        try {
            final JsonGenerator jsonOut = jsonFactory.createGenerator(out);
            jsonOut.setCodec(new ObjectMapper());
            Codec.writeDocument(jsonOut, doc);
            jsonOut.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The loop advances one token at a time, and both the field-name token and its number token
     * report the same currentName. On the name token getValueAsLong yields Jackson's default 0,
     * and the number token then overwrites that entry with the real value. The loop stops at the
     * END_OBJECT that closes the map.
     */
    private static Map<String, Long> readRevMap(JsonParser parser) throws IOException {
        Map<String, Long> revMap = new HashMap<>(1);
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            revMap.put(parser.currentName(), parser.getValueAsLong());
        }
        return Collections.unmodifiableMap(revMap);
    }

    /**
     * The explicit nextToken moves from the field name onto its value for Codec.parseRevPath. The
     * loop's next nextToken must then land on the following field name or on the closing
     * END_OBJECT.
     */
    private static Map<String, List<String>> readRevPaths(JsonParser parser) throws IOException {
        Map<String, List<String>> revMap = new HashMap<>(1);
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            final String rev = parser.currentName();
            parser.nextToken();
            revMap.put(rev, Codec.parseRevPath(parser));
        }
        return Collections.unmodifiableMap(revMap);
    }

    /**
     * Reads the object written by docMetaToBytes, with keys in any order. Keys that are absent
     * leave their locals null, including seq, which is a Long. Unknown keys are passed to
     * skipChildren, and a top level that is not an object is rejected.
     */
    private static DocMeta docMetaFromBytes(byte[] bytes) {
        String docId = null;
        String winningRev = null;
        Map<String, Long> revMap = null;
        Map<String, List<String>> revPath = null;
        Long seq = null;
        try (JsonParser parser = jsonFactory.createParser(bytes)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new RuntimeException("invalid JSON");
            }
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                switch (parser.currentName()) {
                    case "id":
                        parser.nextToken();
                        docId = parser.getValueAsString();
                        break;
                    case "seq":
                        parser.nextToken();
                        seq = parser.getLongValue();
                        break;
                    case "revMap":
                        parser.nextToken();
                        if (!parser.isExpectedStartObjectToken()) {
                            throw new RuntimeException("invalid JSON");
                        }
                        revMap = readRevMap(parser);
                        break;
                    case "revPath":
                        parser.nextToken();
                        if (!parser.isExpectedStartObjectToken()) {
                            throw new RuntimeException("invalid JSON");
                        }
                        revPath = readRevPaths(parser);
                        break;
                    case "winningRev":
                        parser.nextToken();
                        winningRev = parser.getValueAsString();
                        break;
                    default:
                        parser.skipChildren();
                        break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The constructor takes id, revMap and revPath; winningRev and seq are assigned as fields
        // afterwards.
        final DocMeta meta = new DocMeta(docId, revMap, revPath);
        meta.winningRev = winningRev;
        meta.seq = seq;
        return meta;
    }

    /**
     * The two maps are written through writeObjectField, which serializes them with the codec set
     * on the generator. flush pushes all output into the buffer before it is copied.
     */
    private static byte[] docMetaToBytes(DocMeta meta) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            JsonGenerator jsonOut = jsonFactory.createGenerator(out);
            jsonOut.setCodec(new ObjectMapper());
            jsonOut.writeStartObject();
            jsonOut.writeStringField("id", meta.id);
            jsonOut.writeNumberField("seq", meta.seq);
            jsonOut.writeStringField("winningRev", meta.winningRev);
            jsonOut.writeObjectField("revMap", meta.revMap);
            jsonOut.writeObjectField("revPath", meta.revPath);
            jsonOut.writeEndObject();
            jsonOut.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the opening START_OBJECT is checked here, and Codec.parseDocument receives the parser
     * positioned on it. Other input throws InvalidDocumentException, and I/O errors are wrapped.
     */
    private static Document docFromBytes(byte[] bytes) {
        try (JsonParser parser = jsonFactory.createParser(bytes)) {
            if(parser.nextToken() != JsonToken.START_OBJECT) {
                throw new InvalidDocumentException("invalid JSON");
            }
            return Codec.parseDocument(parser);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserting NULL as seq lets AUTOINCREMENT assign the next number, which is read back from the
     * generated keys. The new number becomes newMeta.seq and is mapped from the document's
     * revision in newMeta.revMap, so that map must accept put. Example: the first write of doc X
     * gets seq 1, giving seq 1 and revMap {rev: 1}. Under JDBC's default autocommit, the seq_store
     * insert and the id_index write commit as separate statements.
     */
    @Override
    public void put(UpdatePair update) {
        final Document doc = update.newDoc;
        byte[] bytes = docToBytes(doc);
        try (Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement("INSERT INTO seq_store (seq, doc) VALUES (NULL, ?)", Statement.RETURN_GENERATED_KEYS)) {
            stmt.setBytes(1, bytes);
            int changes = stmt.executeUpdate();
            assert changes == 1;
            ResultSet newSeqRs = stmt.getGeneratedKeys();
            if (newSeqRs.next()) {
                long newSeq = newSeqRs.getLong(1);
                newSeqRs.close();

                update.newMeta.seq = newSeq;
                update.newMeta.revMap.put(doc.getRevision(), newSeq);

                byte[] metaBytes = docMetaToBytes(update.newMeta);

                // With no old metadata a new index row is inserted and takes its flag from the
                // document. An existing row is updated and takes its flag from newMeta.deleted.
                if (update.oldMeta == null) {
                    try (PreparedStatement docStmt = connection.prepareStatement("INSERT INTO id_index (doc_id, doc_meta, deleted) VALUES (?, ?, ?)")) {
                        docStmt.setString(1, doc.getId());
                        docStmt.setBytes(2, metaBytes);
                        docStmt.setBoolean(3, doc.isDeleted());
                        if (1 != docStmt.executeUpdate()) {
                            throw new RuntimeException("insert doc meta failed");
                        }
                    }
                } else {
                    try (PreparedStatement docStmt = connection.prepareStatement("UPDATE id_index SET doc_meta = ?, deleted = ? WHERE doc_id = ?")) {
                        docStmt.setBytes(1, metaBytes);
                        docStmt.setBoolean(2, update.newMeta.deleted);
                        docStmt.setString(3, doc.getId());
                        // Zero matched rows, for example oldMeta given but no index row for this
                        // id, raises this error.
                        if (1 != docStmt.executeUpdate()) {
                            throw new RuntimeException("insert doc meta failed");
                        }
                    }
                }
            } else {
                throw new AssertionError();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves the winning revision to its seq and loads that blob, so a deleted winning revision
     * is still returned. A missing index row becomes DocumentNotFoundException. getMeta uses its
     * own connection; this one serves only getDocBySeq.
     */
    @Override
    public Document get(@NotNull String docId) {
        try (Connection connection = getConnection()) {
            final DocMeta docMeta = getMeta(docId);
            if (docMeta == null) {
                throw new DocumentNotFoundException(docId);
            }
            final Long docSeq = docMeta.revMap.get(docMeta.winningRev);
            return getDocBySeq(connection, docSeq);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the caller's metadata without reading id_index, and a null rev selects the winning
     * revision. A revision absent from revMap gives null, and unboxing that into long throws
     * NullPointerException.
     */
    @Override
    public Document getWithMeta(@NotNull DocMeta meta, @Nullable Rev rev) {
        try (Connection connection = getConnection()) {
            String docRev = rev != null ? rev.toString() : meta.winningRev;
            long docSeq = meta.revMap.get(docRev);
            return getDocBySeq(connection, docSeq);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A seq with no stored row throws AssertionError, which does not depend on -ea.
     */
    private Document getDocBySeq(Connection connection, long docSeq) throws SQLException {
        try (PreparedStatement docStmt = connection.prepareStatement("SELECT doc FROM seq_store WHERE seq = ?")) {
            docStmt.setLong(1, docSeq);
            final ResultSet docRs = docStmt.executeQuery();
            if (docRs.next()) {
                byte[] docBytes = docRs.getBytes(1);
                return docFromBytes(docBytes);
            }
        }
        throw new AssertionError();
    }

    /**
     * Returns one slot per requested id in the same order, with Optional.empty for ids unknown to
     * revMap. Example: revIds [a, zz] with revMap {a: 4} gives [the document at seq 4, empty].
     * Each found revision is rebuilt with the requested rev id, its deleted flag, a copy of its
     * body and, when the metadata has one, its revision path.
     */
    @Override
    public List<Optional<Document>> getRevs(@NotNull String docId, boolean revs, @NotNull List<String> revIds) {
        ArrayList<Optional<Document>> result = new ArrayList<>(revIds.size());
        try (Connection connection = getConnection()) {
            final DocMeta docMeta = getMeta(docId);
            if (docMeta == null) {
                throw new DocumentNotFoundException(docId);
            }
            for (String revId : revIds) {
                final Long docSeq = docMeta.revMap.get(revId);
                if (docSeq == null) {
                    result.add(Optional.empty());
                } else {
                    try (PreparedStatement docStmt = connection.prepareStatement("SELECT doc FROM seq_store WHERE seq = ?")) {
                        docStmt.setLong(1, docSeq);
                        final ResultSet docRs = docStmt.executeQuery();
                        if (docRs.next()) {
                            byte[] docBytes = docRs.getBytes(1);
                            Document doc = docFromBytes(docBytes);
                            RevPath revPath = null;
                            final List<String> docRevLog = docMeta.revPath.get(revId);
                            if (docRevLog != null) {
                                revPath = RevPath.fromList(docRevLog);
                            }
                            final ImmutableDocumentImpl docWithRevlog = new ImmutableDocumentImpl(
                                docId, revId, doc.isDeleted(), doc.copyBody(), revPath
                            );
                            result.add(Optional.of(docWithRevlog));
                        } else {
                            throw new AssertionError();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Returns null for an unknown id; get and getRevs turn that into DocumentNotFoundException.
     * Deleted documents still have an index row.
     */
    @Override
    public DocMeta getMeta(@NotNull String docId) {
        try (Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement("SELECT doc_meta FROM id_index WHERE doc_id = ?")) {
            stmt.setString(1, docId);
            ResultSet metaRs = stmt.executeQuery();
            if (metaRs.next()) {
                byte[] metaBytes = metaRs.getBytes(1);
                return docMetaFromBytes(metaBytes);
            } else {
                return null;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With a null start, streams the winning revision of every document not flagged deleted,
     * loading each one lazily as the stream is consumed. The connection, statement and result set
     * stay open until the stream is closed, so callers must close it, for example with
     * try-with-resources.
     */
    @Override
    public Stream<Document> iterateFrom(@Nullable String startDocId, @Nullable String docRev) {
        if (startDocId == null) {
            try {
                final Connection connection = getConnection();
                // Rows whose deleted value is NULL do not satisfy deleted = 0 and are left out.
                final PreparedStatement stmt = connection.prepareStatement("SELECT doc_id, doc_meta FROM id_index WHERE deleted = 0");
                final ResultSet metaRs = stmt.executeQuery();

                return StreamSupport.stream(new DocumentResultSetSpliterator(metaRs, connection), false)
                    .onClose(() -> {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            if (!metaRs.isClosed()) {
                                metaRs.close();
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            if (!stmt.isClosed()) {
                                stmt.close();
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    });
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        } else {
            // TODO: startDocId != null
            return null;
        }
    }

    /**
     * Local documents are read directly by id, bypassing seq_store and id_index metadata.
     */
    @Override
    public Document getLocal(@NotNull String docId) {
        try (Connection connection = getConnection();
                PreparedStatement docStmt = connection.prepareStatement("SELECT doc FROM local_docs WHERE doc_id = ?")) {
            docStmt.setString(1, docId);
            final ResultSet docRs = docStmt.executeQuery();
            if (docRs.next()) {
                byte[] docBytes = docRs.getBytes(1);
                return docFromBytes(docBytes);
            } else {
                throw new DocumentNotFoundException(docId);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The SQL is chosen by isUpdate, but both forms take the blob as parameter 1 and the id as
     * parameter 2, so the same setters serve both. An insert on an existing id violates the
     * primary key and is rethrown wrapped. An update on an absent id changes no rows, and the
     * count is not checked.
     */
    @Override
    public void storeLocal(@NotNull Document doc, boolean isUpdate) {
        final String docStmtSQL;
        if (isUpdate) {
            docStmtSQL = "UPDATE local_docs SET doc = ? WHERE doc_id = ?";
        } else {
            docStmtSQL = "INSERT INTO local_docs (doc, doc_id) VALUES (?, ?)";
        }
        try (Connection connection = getConnection();
                PreparedStatement docStmt = connection.prepareStatement(docStmtSQL)) {
            byte[] docBytes = docToBytes(doc);
            docStmt.setBytes(1, docBytes);
            docStmt.setString(2, doc.getId());
            docStmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fixed at construction from sofa_meta.
     */
    @Override
    public String getIdentifier() {
        return this.dbIdentifier;
    }

    /**
     * No instance-level connection exists, since each call opens and closes its own; streams from
     * iterateFrom release theirs through their onClose handler.
     */
    @Override
    public void close() throws IOException {

    }

    /**
     * Walks the id_index result set one row per step and loads that row's winning revision from
     * seq_store. The stream runs on the connection iterateFrom opened.
     */
    static class DocumentResultSetSpliterator implements Spliterator<Document> {
        private final ResultSet resultSet;
        private final PreparedStatement docStmt;

        /**
         * The lookup statement is prepared once on the stream's connection and re-executed for
         * every row with a new seq.
         */
        public DocumentResultSetSpliterator(ResultSet resultSet, Connection connection) {
            this.resultSet = resultSet;

            try {
                this.docStmt = connection.prepareStatement("SELECT doc FROM seq_store WHERE seq = ?");
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean tryAdvance(Consumer<? super Document> action) {
            try {
                if (resultSet.next()) {
                    final String docId = resultSet.getString(1);
                    final byte[] metaBytes = resultSet.getBytes(2);
                    DocMeta docMeta = docMetaFromBytes(metaBytes);
                    final Long docSeq = docMeta.revMap.get(docMeta.winningRev);
                    docStmt.setLong(1, docSeq);
                    try (ResultSet docRs = docStmt.executeQuery()) {
                        if (docRs.next()) {
                            byte[] docBytes = docRs.getBytes(1);
                            Document doc = docFromBytes(docBytes);
                            // Checked only with -ea; it confirms the stored blob belongs to the
                            // indexed id.
                            assert(docId.equals(doc.getId()));
                            action.accept(doc);
                            return true;
                        } else {
                            throw new AssertionError();
                        }
                    }
                }
                return false;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Spliterator<Document> trySplit() {
            return null; // Spliterator doesn't support partitioning
        }

        @Override
        public long estimateSize() {
            return 0; // Estimate not available
        }

        @Override
        public int characteristics() {
            return Spliterator.NONNULL; // Elements are non-null
        }
    }
}
