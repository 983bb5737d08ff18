/*
 * Serves HTTP endpoints for a document store, keeping one Database per name in the URL path. getDb
 * creates each Database on first use and keeps it in a shared map for the controller's lifetime.
 * Each handler resolves its Database and turns the request body, query parameters and headers into
 * Document objects. It then calls save, saveLocal, getDocument, getLocalDocument, revsDiff or
 * ensureFullCommit and wraps the result in small maps rendered as JSON. Missing documents become
 * 404 responses through HttpDocumentNotFoundException.
 */
package net.beltatia.sofa.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.beltatia.sofa.ConflictingVersionException;
import net.beltatia.sofa.Database;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.dto.BulkUpdate;
import net.beltatia.sofa.storage.DocumentNotFoundException;
import net.beltatia.sofa.storage.InMemoryStorage;
import net.beltatia.sofa.web.dto.RevDiffResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The database name in the path must start with a lowercase letter, followed by letters, digits,
 * underscores, dots or hyphens.
 */
@RestController
@RequestMapping("/{dbName:[a-z][a-zA-Z0-9_.-]*}")
public class DbController {

	Logger log = LoggerFactory.getLogger(DbController.class);

	/**
	 * A plain HashMap is not thread-safe, so every read and write goes through the synchronized
	 * getDb.
	 */
	private final Map<String, Database> openDbs = new HashMap<>();

	/**
	 * The check and the insert happen under one lock, so two concurrent first requests for the
	 * same name share one Database.
	 */
	private synchronized Database getDb(String dbName) {
		Database db = openDbs.get(dbName);
		if (db != null) return db;

		Database newDb = new Database(new InMemoryStorage());
		openDbs.put(dbName, newDb);
		return newDb;
	}

	/**
	 * Does not call getDb, so asking for info never creates a database; the counts and sequences
	 * returned are fixed constants.
	 */
	@GetMapping("")
	Map<String, Object> getDbInfo(@PathVariable String dbName) {
		return Map.of(
			"db_name", dbName,
			"purge_seq", "0",
			"update_seq", "0",
			"doc_del_count", 0,
			"doc_count", 0,
			"compact_running", false,
			"instance_start_time", "0"
		);
	}

	@PostMapping("_ensure_full_commit")
	@ResponseStatus(HttpStatus.CREATED)
	Map<String, Object> ensureFullCommit(@PathVariable String dbName) {
		Database db = getDb(dbName);
		db.ensureFullCommit();
		return Map.of("ok", true, "instance_start_time", "0");
	}
	
	@GetMapping("_all_docs")
	List<Document> allDocs(@PathVariable String dbName) {
		Database db = getDb(dbName);
		return db.getAllDocuments().collect(Collectors.toList());
	}

	@PostMapping("_bulk_docs")
	@ResponseStatus(HttpStatus.CREATED)
	List<Map<String, Object>> bulkDocs(@PathVariable String dbName, @RequestBody BulkUpdate bulkUpdate) {
		Database db = getDb(dbName);
		ArrayList<Map<String, Object>> result = new ArrayList<>();

		// When new_edits is false, no per-document entries are added and the response is an empty
		// list.
		boolean newEdits = bulkUpdate.getNewEdits();

		for (Document doc : bulkUpdate.getDocs()) {
			try {
				Document saved = db.save(doc, newEdits);
				if (newEdits) {
					result.add(Map.of("ok", true, "id", saved.getId(), "rev", saved.getRevision()));
				}
			} catch (ConflictingVersionException e) {
				if (newEdits) {
					result.add(Map.of("error", "conflict", "reason", e.getMessage()));
				}
			} catch (RuntimeException e) {
				if (newEdits) {
					// Map.of throws on null values, and getMessage may return null, hence
					// String.valueOf.
					result.add(Map.of("error", "unknown", "reason", String.valueOf(e.getMessage())));
				}
			}
		}

		return result;
	}

	@PostMapping("")
	Map<String, Object> createNewDocument(@PathVariable String dbName, @RequestBody Map<String, Object> newDoc) {
		Database db = getDb(dbName);
		
		// _id and _rev are lifted out and every other field becomes the body. The three-argument
		// collect into a HashMap keeps null-valued fields, which Collectors.toMap would reject. A
		// non-string _id or _rev fails the cast.
		Document saved = db.save(new ImmutableDocumentImpl(
			(String) newDoc.get("_id"),
			(String) newDoc.get("_rev"),
			newDoc.entrySet()
				.stream()
				.filter(e -> !e.getKey().equals("_id") && !e.getKey().equals("_rev"))
				.collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll)
		));

		return Map.of(
			"ok", true,
			"id", saved.getId(),
			"rev", saved.getRevision()
		);
	}

	@PostMapping("/_revs_diff")
	Map<String, RevDiffResponse> revsDiff(@PathVariable String dbName, @RequestBody Map<String, List<String>> req) {
		log.info("Revs DIFF: {} : {}", dbName, req);
		// Only each entry's "missing" list is passed on; possible_ancestors is always an empty
		// list.
		return getDb(dbName).revsDiff(req)
			.entrySet()
			.stream()
			.collect(Collectors.toMap(Map.Entry::getKey, e -> new RevDiffResponse(e.getValue().get("missing"), List.of())));
	}

	/**
	 * The pattern rejects ids starting with an underscore, so reserved paths such as _all_docs and
	 * _local are not read as document ids.
	 */
	@GetMapping("/{docId:[^_].*}")
	Document getDocumentById(@PathVariable String dbName, @PathVariable String docId) {
		log.info("DB GET: {} / {}", dbName, docId);

		Database db = getDb(dbName);

		try {
			return db.getDocument(docId);
		} catch (DocumentNotFoundException e) {
			throw new HttpDocumentNotFoundException(docId);
		}
	}

	@PutMapping("/{docId:[^_].*}")
	@ResponseStatus(HttpStatus.CREATED)
	Map<String, Object> putDocumentById(
		@PathVariable String dbName,
		@PathVariable String docId,
		@RequestParam(name = "rev", required = false) String rev,
		@RequestParam(name = "new_edits", defaultValue = "true", required = false) boolean newEdits,
		@RequestHeader(value = "if-match", required = false) String ifMatch,
		@RequestBody Document doc
	) {
		Database db = getDb(dbName);
		
		// The revision is taken from the body _rev first, then ?rev=, then the If-Match header.
		// With no body _rev, ?rev=2-b and If-Match 1-a, the result is 2-b.
		String docRev;
		if (doc.getRevision() != null) {
			docRev = doc.getRevision();
		} else if (rev != null) {
			docRev = rev;
		} else {
			docRev = ifMatch;
		}
		// The id from the path replaces any id in the body.
		ImmutableDocumentImpl docToSave = new ImmutableDocumentImpl(docId, docRev, doc.isDeleted(), doc.copyBody(), null);

		Document savedDoc = db.save(docToSave, newEdits);

		return Map.of(
			"id", savedDoc.getId(),
			"rev", savedDoc.getRevision(),
			"ok", true
		);
	}

	@GetMapping("/_local/{docId}")
	Document getLocalDocument(@PathVariable String dbName, @PathVariable String docId) {
		Database db = getDb(dbName);
		try {
			return db.getLocalDocument(docId);
		} catch (DocumentNotFoundException e) {
			throw new HttpDocumentNotFoundException(docId);
		}
	}

	@PutMapping("/_local/{docId}")
	@ResponseStatus(HttpStatus.CREATED)
	Map<String, Object> putLocalDocument(
		@PathVariable String dbName,
		@PathVariable String docId,
		@RequestParam(name = "rev", required = false) String rev,
		@RequestHeader(value = "if-match", required = false) String ifMatch,
		@RequestBody Document doc
	) {
		Database db = getDb(dbName);
		
		String docRev;
		if (doc.getRevision() != null) {
			docRev = doc.getRevision();
		} else if (rev != null) {
			docRev = rev;
		} else {
			docRev = ifMatch;
		}
		ImmutableDocumentImpl docToSave = new ImmutableDocumentImpl(docId, docRev, doc.isDeleted(), doc.copyBody(), null);

		// Unlike putDocumentById there is no new_edits parameter; local documents always go
		// through saveLocal.
		Document savedDoc = db.saveLocal(docToSave);

		return Map.of(
			"id", savedDoc.getId(),
			"rev", savedDoc.getRevision(),
			"ok", true
		);
	}

	/**
	 * The annotation makes Spring answer 404 when a handler throws this, instead of a server
	 * error.
	 */
	@ResponseStatus(HttpStatus.NOT_FOUND)
	public static class HttpDocumentNotFoundException extends DocumentNotFoundException {
		public HttpDocumentNotFoundException(String docId) {
			super(docId);
		}
	}
}
