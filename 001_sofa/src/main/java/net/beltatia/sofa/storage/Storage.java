package net.beltatia.sofa.storage;

import java.io.Closeable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.Rev;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a Database keeps its documents: each stored body under a seq counting from 1 upward, the
 * DocMeta of each document, and the local documents.
 */
public interface Storage extends Closeable {
    /**
     * Each document once, at its latest seq after since, in seq order, with its leaves.
     */
    Stream<ChangeRecord> changes(String since);

    /**
     * Stores newDoc under a new seq, which it writes to newMeta.seq and adds to newMeta.revMap.
     */
    void put(UpdatePair update);

    /**
     * The winning revision; throws DocumentNotFoundException for an unknown id.
     */
    Document get(@NotNull String docId);

    /**
     * The given revision of the document, or its winner when rev is null.
     */
    Document getWithMeta(@NotNull DocMeta meta, @Nullable Rev rev);

    /**
     * One entry for each asked revision, empty where it is unknown; a found one carries its
     * history when it is a leaf.
     */
    List<Optional<Document>> getRevs(@NotNull String docId, boolean revs, @NotNull List<String> revIds);

    /**
     * Null for an unknown id.
     */
    @Nullable
    DocMeta getMeta(@NotNull String docId);

    /**
     * With both arguments null, the winner of each document that is not deleted.
     */
    Stream<Document> iterateFrom(@Nullable String startDocId, @Nullable String docRev);

    /**
     * Throws DocumentNotFoundException when there is none.
     */
    Document getLocal(@NotNull String docId);

    /**
     * Database passes true when a local document of this id existed before.
     */
    void storeLocal(@NotNull Document doc, boolean isUpdate);

    /**
     * Database.getDatabaseIdentifier returns this value.
     */
    String getIdentifier();
}
