/*
 * Starts the Spring Boot web application on a random local port and checks its CouchDB-style HTTP
 * API with raw JSON requests. The first path segment names the database, and each test uses its
 * own name, so tests sharing one application context don't see each other's documents. The last
 * test replicates through RemoteHttpDatabase into this server and inspects the result over HTTP.
 */
package net.beltatia.sofa.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.beltatia.sofa.Database;
import net.beltatia.sofa.LocalDatabase;
import net.beltatia.sofa.RemoteHttpDatabase;
import net.beltatia.sofa.Replicator;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.RevPath;
import net.beltatia.sofa.storage.InMemoryStorage;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.address=127.0.0.1")
class DbControllerTest {
	/**
	 * A plain JDK client sends the requests, and Jackson encodes the bodies and parses the answers
	 * into maps, lists and numbers.
	 */
	private final HttpClient http = HttpClient.newHttpClient();
	private final ObjectMapper om = new ObjectMapper();

	@LocalServerPort
	int port;

	/**
	 * Sends a request, with a JSON body unless body is null, and returns the status and the
	 * parsed answer.
	 */
	private Map.Entry<Integer, Object> call(String method, String path, Object body, String... headers) throws Exception {
		// The JSON content type is sent even when there is no body.
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(om.writeValueAsString(body)))
			.header("content-type", "application/json");
		// Extra headers come as name, value pairs, so an odd count runs past the end of the array.
		for (int i = 0; i < headers.length; i += 2) {
			req.header(headers[i], headers[i + 1]);
		}
		HttpResponse<String> res = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
		return Map.entry(res.statusCode(), om.readValue(res.body(), Object.class));
	}

	private Object rev(String path) throws Exception {
		// Reads the current winning revision from a GET, for the next update or for a comparison.
		return ((Map<?, ?>) call("GET", path, null).getValue()).get("_rev");
	}

	@Test
	void databaseInfoAndFullCommit() throws Exception {
		assertEquals("info", ((Map<?, ?>) call("GET", "/info", null).getValue()).get("db_name"));
		// The database name resolves the same with or without a trailing slash.
		assertEquals("info", ((Map<?, ?>) call("GET", "/info/", null).getValue()).get("db_name"));
		assertEquals(Map.entry(201, Map.of("ok", true, "instance_start_time", "0")), call("POST", "/info/_ensure_full_commit", null));
	}

	@Test
	void documentsArePostedPutDeletedAndMissing() throws Exception {
		// A POST with _id saves under that id; without one, the server generates an id and returns
		// it.
		assertEquals("a", ((Map<?, ?>) call("POST", "/docs", Map.of("_id", "a")).getValue()).get("id"));
		Map<?, ?> generated = (Map<?, ?>) call("POST", "/docs", Map.of("n", 1)).getValue();
		assertEquals(1, ((Map<?, ?>) call("GET", "/docs/" + generated.get("id"), null).getValue()).get("n"));
		// HashMap is used because Map.of rejects null values, and this checks that a key holding
		// null is stored.
		Map<String, Object> withNull = new HashMap<>(Map.of("_id", "nil"));
		withNull.put("x", null);
		assertEquals(200, call("POST", "/docs", withNull).getKey());
		assertTrue(((Map<?, ?>) call("GET", "/docs/nil", null).getValue()).containsKey("x"));

		assertEquals(201, call("PUT", "/docs/b", Map.of("n", 1)).getKey());
		// The current revision is given three ways in turn: in the body, as the rev query
		// parameter, and as an If-Match header. After four writes the generation is 4.
		call("PUT", "/docs/b", Map.of("_rev", rev("/docs/b"), "n", 2));
		call("PUT", "/docs/b?rev=" + rev("/docs/b"), Map.of("n", 3));
		call("PUT", "/docs/b", Map.of("n", 4), "If-Match", (String) rev("/docs/b"));
		Map<?, ?> b = (Map<?, ?>) call("GET", "/docs/b", null).getValue();
		assertEquals(4, b.get("n"));
		assertTrue(((String) b.get("_rev")).startsWith("4-"));

		// A PUT with _deleted deletes the document, and afterwards it reads as 404 like an id that
		// never existed.
		call("PUT", "/docs/b", Map.of("_rev", b.get("_rev"), "_deleted", true));
		assertEquals(404, call("GET", "/docs/b", null).getKey());
		assertEquals(404, call("GET", "/docs/never", null).getKey());

		// new_edits=false stores the given revision 7-x as is, with no prior revision needed.
		assertEquals(Map.of("id", "r", "rev", "7-x", "ok", true), call("PUT", "/docs/r?new_edits=false", Map.of("_rev", "7-x")).getValue());
		assertEquals("7-x", rev("/docs/r"));
	}

	@Test
	void bulkDocsAndAllDocs() throws Exception {
		List<?> saved = (List<?>) call("POST", "/bulk/_bulk_docs", Map.of("docs", List.of(Map.of("_id", "a"), Map.of("_id", "b")))).getValue();
		assertEquals(true, ((Map<?, ?>) saved.get(0)).get("ok"));
		List<?> second = (List<?>) call("POST", "/bulk/_bulk_docs", Map.of("docs", List.of(
			Map.of("_id", "a", "_rev", ((Map<?, ?>) saved.get(0)).get("rev"), "n", 2), Map.of("_id", "b", "_rev", "1-stale")))).getValue();
		assertEquals(true, ((Map<?, ?>) second.get(0)).get("ok"));
		assertEquals("conflict", ((Map<?, ?>) second.get(1)).get("error"));

		assertEquals(List.of(), call("POST", "/bulk/_bulk_docs", Map.of("new_edits", false,
			"docs", List.of(Map.of("_id", "c", "_rev", "2-y", "_revisions", Map.of("start", 2, "ids", List.of("y", "x")))))).getValue());
		List<?> all = (List<?>) call("GET", "/bulk/_all_docs", null).getValue();
		// Documents come back in id order with their bodies inline, so a shows its updated n of 2.
		assertEquals(List.of("a", "b", "c"), all.stream().map(d -> ((Map<?, ?>) d).get("_id")).collect(Collectors.toList()));
		assertEquals(2, ((Map<?, ?>) all.get(0)).get("n"));
	}

	@Test
	void localDocuments() throws Exception {
		assertEquals(404, call("GET", "/local/_local/cp", null).getKey());
		// The returned id drops the _local/ prefix, and the first local revision is 0-1.
		assertEquals(Map.entry(201, Map.of("id", "cp", "rev", "0-1", "ok", true)), call("PUT", "/local/_local/cp", Map.of("seq", "3")));
		assertEquals(Map.of("_id", "cp", "_rev", "0-1", "seq", "3"), call("GET", "/local/_local/cp", null).getValue());
	}

	private int replicate(Database source, String target) throws Exception {
		// The target is this server's database, reached through RemoteHttpDatabase on the random
		// port.
		Replicator replicator = new Replicator(new LocalDatabase(source), new RemoteHttpDatabase("http://127.0.0.1:" + port + "/" + target, null));
		replicator.preflight();
		while (replicator.step()) {
			replicator.storeCheckpoint();
		}
		return replicator.getReplicatedDocumentCount();
	}

	@Test
	void replicationThroughRemoteHttpDatabase() throws Exception {
		Database source = new Database(new InMemoryStorage());
		Document a = source.save(new ImmutableDocumentImpl("a", null, Map.of("n", 1)));
		source.save(new ImmutableDocumentImpl("a", a.getRevision(), Map.of("n", 2)));
		Document b = source.save(new ImmutableDocumentImpl("b", null, Map.of()));
		source.save(new ImmutableDocumentImpl("b", b.getRevision(), true, Map.of(), null));
		source.save(new ImmutableDocumentImpl("c", "2-x", false, Map.of("side", "x"), RevPath.fromList(List.of("2-x", "1-c"))), false);
		source.save(new ImmutableDocumentImpl("c", "2-y", false, Map.of("side", "y"), RevPath.fromList(List.of("2-y", "1-c"))), false);

		assertEquals(4, replicate(source, "repl"));
		assertEquals(source.getDocument("a").getRevision(), rev("/repl/a"));
		assertEquals(404, call("GET", "/repl/b", null).getKey());
		assertEquals("y", ((Map<?, ?>) call("GET", "/repl/c", null).getValue()).get("side"));
		// All three revisions of c that were sent back are known, ancestor 1-c included, so only
		// 3-z is missing.
		assertEquals(Map.of("c", Map.of("missing", List.of("3-z"), "possible_ancestors", List.of())),
			call("POST", "/repl/_revs_diff", Map.of("c", List.of("2-x", "2-y", "1-c", "3-z"))).getValue());

		// The checkpoint stored by the first run leaves nothing to copy.
		assertEquals(0, replicate(source, "repl"));
	}
}
