/*
 * Starts a Node database server as a child process for the whole class, then drives
 * RemoteHttpDatabase against it over HTTP. Each test creates its own database by name with a PUT,
 * so tests share the server but not data. Several tests pass the remote through
 * ReplicatorTest.replicate, in one direction or the other, and compare leaves and winners on both
 * sides. The last test uses a JDK HttpServer that answers badly on purpose, and checks that failed
 * requests free their connection for reuse.
 */
package net.beltatia.sofa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.RevPath;
import net.beltatia.sofa.dto.DocSaveResponse;
import net.beltatia.sofa.storage.InMemoryStorage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the stand-in remote database, pouchdb-server from stubs/, started in a temporary
 * folder on a free port of 127.0.0.1; the test of bad answers serves them itself, on 127.0.0.1 too.
 */
class RemoteHttpDatabaseTest {
    /**
     * One client shared by the readiness probe and by create; the database objects make their own
     * requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Process server;
    private static String baseUrl;

    @BeforeAll
    static void startStandIn(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, and closing the socket before launch lets
        // the child process bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Resolved against the test's working directory and made absolute, because the child runs
        // with the temporary folder as its directory.
        Path script = Path.of("../stubs/node_modules/pouchdb-server/bin/pouchdb-server").toAbsolutePath();
        // Errors are merged into stdout.txt inside the temporary folder, so server output stays
        // with the run and does not fill the test log.
        server = new ProcessBuilder("node", script.toString(), "--in-memory", "--host", "127.0.0.1", "--port", Integer.toString(port), "--no-stdout-logs")
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("stdout.txt").toFile())
                .start();
        baseUrl = "http://127.0.0.1:" + port + "/";
        // Any HTTP answer, even an error status, counts as ready; only IOException is retried.
        // That gives 101 attempts 200 ms apart, about 20 seconds.
        for (int i = 0; ; i++) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl)).build(), HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException e) {
                // Gives up early if the child has already exited, rather than waiting out every
                // retry.
                if (i == 100 || !server.isAlive()) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        server.destroy();
        // Waits for exit so the port and process are gone before the next test class starts.
        server.waitFor();
    }

    private static RemoteHttpDatabase create(String name) throws Exception {
        // The status of the creating PUT is discarded; a failure shows up later, when the database
        // is used.
        HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl + name)).PUT(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding());
        return new RemoteHttpDatabase(baseUrl + name, null);
    }

    private static Document doc(String id, String rev, boolean deleted, Map<String, Object> body) {
        // Passing a null revision means a new document, and the trailing null gives no revision
        // path.
        return new ImmutableDocumentImpl(id, rev, deleted, body, null);
    }

    @Test
    void infoGivesTheNameAndUpdateSeq() throws Exception {
        RemoteHttpDatabase remote = create("info");
        remote.bulkSaveDocuments(List.of(doc("a", null, false, Map.of()), doc("b", null, false, Map.of())), true).get();
        assertEquals("info", remote.info().get().dbName);
        // Two new documents make two updates, so the update sequence reads "2".
        assertEquals("2", remote.info().get().updateSeq);
    }

    @Test
    void replicationFromTheRemoteDatabaseCopiesLeavesAndWinners() throws Exception {
        RemoteHttpDatabase remote = create("source");
        List<DocSaveResponse> saved = remote.bulkSaveDocuments(List.of(
                doc("a", null, false, Map.of("n", 1)), doc("b", null, false, Map.of())), true).get();
        remote.bulkSaveDocuments(List.of(doc("a", saved.get(0).rev, false, Map.of("n", 2)),
                doc("b", saved.get(1).rev, true, Map.of())), true).get();
        // Saved with newEdits false, so the given revisions and histories are kept: two
        // conflicting generation-2 branches of c under 1-ccc.
        remote.bulkSaveDocuments(List.of(
                new ImmutableDocumentImpl("c", "2-bbb", false, Map.of("side", "b"), RevPath.fromList(List.of("2-bbb", "1-ccc"))),
                new ImmutableDocumentImpl("c", "2-aaa", false, Map.of("side", "a"), RevPath.fromList(List.of("2-aaa", "1-ccc")))), false).get();

        Database local = new Database(new InMemoryStorage());
        // 4 fits a, b and each of c's two leaves; the deleted b is copied too.
        assertEquals(4, ReplicatorTest.replicate(remote, new LocalDatabase(local)));
        Map<String, Set<String>> remoteLeaves = remote.getChanges("0", 100).get().stream()
                .collect(Collectors.toMap(c -> c.id, c -> Set.copyOf(c.leaves)));
        assertEquals(remoteLeaves, local.getChanges("0").collect(Collectors.toMap(c -> c.id, c -> Set.copyOf(c.leaves))));
        // b is skipped because its winner is deleted. c checks that both sides pick the same one
        // of the two conflicting leaves.
        for (String id : List.of("a", "c")) {
            Document winner = remote.getDocument(id, false).get();
            assertEquals(winner.getRevision(), local.getDocument(id).getRevision());
            assertEquals(winner.copyBody(), local.getDocument(id).copyBody());
        }
        assertEquals(List.of("a", "c"), local.getAllDocuments().map(Document::getId).sorted().collect(Collectors.toList()));

        remote.bulkSaveDocuments(List.of(doc("d", null, false, Map.of())), true).get();
        // The second run resumes from the stored checkpoint, so only the new d is copied.
        assertEquals(1, ReplicatorTest.replicate(remote, new LocalDatabase(local)));
        assertEquals(Set.of("a", "b", "c", "d"), local.getChanges("0").map(c -> c.id).collect(Collectors.toSet()));
    }

    @Test
    void aRefusedRequestFailsWithItsStatus() {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> new RemoteHttpDatabase(baseUrl + "missing", null).getChanges("0", 10).get());
        assertEquals(404, ((HttpResponseStatusException) e.getCause()).statusCode);
    }

    @Test
    void checkpointsAdvanceOnTheRemoteDatabaseWithinOneRun() throws Exception {
        Database local = new Database(new InMemoryStorage());
        for (String id : List.of("a", "b", "c")) {
            local.save(doc(id, null, false, Map.of()));
        }
        List<String> asked = new ArrayList<>();
        // Forcing limit 1 makes each step carry one change, so a checkpoint is written to the
        // remote after every document. The since values asked for are recorded.
        LocalDatabase oneByOne = new LocalDatabase(local) {
            @Override
            public CompletableFuture<List<ChangeRecord>> getChanges(String since, int limit) {
                asked.add(since);
                return super.getChanges(since, 1);
            }
        };
        RemoteHttpDatabase remote = create("checkpoint");
        assertEquals(3, ReplicatorTest.replicate(oneByOne, remote));
        asked.clear();
        assertEquals(0, ReplicatorTest.replicate(oneByOne, remote));
        // The second run reads the checkpoint back from the remote: a single changes request from
        // "3", and nothing is copied.
        assertEquals(List.of("3"), asked);
    }

    @Test
    void documentIdsAreSentAsOnePathSegment() throws Exception {
        RemoteHttpDatabase remote = create("ids");
        // Slash, question mark and hash would split the id into path, query and fragment unless it
        // is encoded as one segment.
        String id = "a/b?c#d";
        String rev = remote.bulkSaveDocuments(List.of(doc(id, null, false, Map.of("n", 1))), true).get().get(0).rev;
        assertEquals(Map.of("n", 1), remote.getDocument(id, false).get().copyBody());
        assertEquals(rev, remote.getDocument(id, true, List.of(rev)).get().get(0).doc.getRevision());
    }

    @Test
    void unreadableAndRefusedAnswersFailAndReleaseTheirConnection() throws Exception {
        Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
        // Port 0 picks a free port. The handler records each client's source port, so reused
        // connections show up as one port.
        HttpServer stub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.createContext("/", exchange -> {
            clientPorts.add(exchange.getRemoteAddress().getPort());
            boolean local = exchange.getRequestURI().getPath().contains("_local");
            byte[] body = (local ? "not json" : "{}").getBytes(StandardCharsets.UTF_8);
            // Paths under _local get 200 with a body that is not JSON; every other path gets 404
            // with "{}".
            exchange.sendResponseHeaders(local ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        stub.start();
        try {
            RemoteHttpDatabase remote = new RemoteHttpDatabase("http://127.0.0.1:" + stub.getAddress().getPort() + "/db", null);
            // The timeout turns a hang on the unreadable answer into a failure instead of a stuck
            // test.
            assertThrows(ExecutionException.class, () -> remote.getLocalDocument("_local/cp").get(10, TimeUnit.SECONDS));
            for (int i = 0; i < 3; i++) {
                assertThrows(ExecutionException.class, () -> remote.getChanges("0", 10).get());
            }
            // All four requests came from one client port, so each failed answer left its
            // connection reusable.
            assertEquals(1, clientPorts.size());
        } finally {
            stub.stop(0);
        }
    }
}
