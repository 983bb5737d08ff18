/*
 * Talks to a database over HTTP using CouchDB-style endpoints such as _changes, _bulk_docs and
 * _revs_diff, and implements the replicator adapter interface. Each method builds its request
 * through request, which appends a path to the base URL and adds the headers, then runs it
 * asynchronously on OkHttp. Most calls go through asyncCall, which turns a failing status into a
 * failed future, and then parse the body with the shared Jackson mapper inside thenApply. A parse
 * error therefore fails the returned future, while an error serializing a request body is thrown
 * by the method itself.
 */
package net.beltatia.sofa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.beltatia.sofa.doc.ChangeRecord;
import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.dto.BulkUpdate;
import net.beltatia.sofa.dto.ChangesResponse;
import net.beltatia.sofa.dto.DatabaseInfo;
import net.beltatia.sofa.dto.DocRevResponse;
import net.beltatia.sofa.dto.DocSaveResponse;
import net.beltatia.sofa.json.JacksonModule;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteHttpDatabase implements ReplicatorDbAdapter {
    /**
     * Always ends with a slash, so request can append relative paths directly.
     */
    private final String baseUrl;
    private final OkHttpClient http;
    private final ObjectMapper om;
    /**
     * Complete value for the authorization header, or null to send no such header.
     */
    @Nullable
    private final String authentication;
    private static final MediaType APPLICATION_JSON = MediaType.parse("application/json");
    private final String userAgent;

    public RemoteHttpDatabase(String url, @Nullable String authentication) {
        this(url, authentication, null);
    }

    public RemoteHttpDatabase(String url, @Nullable String authentication, @Nullable String userAgent) {
        // The slash is added so that a base ending in "/db" plus "_changes" gives "/db/_changes"
        // rather than "/db_changes".
        if (url.endsWith("/")) {
            this.baseUrl = url;
        } else {
            this.baseUrl = url + "/";
        }
        this.http = new OkHttpClient.Builder().build();
        this.om = new ObjectMapper();
        // Fields in the server's JSON that the DTO classes do not declare are ignored instead of
        // failing the parse.
        this.om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The project's Jackson module is registered before any call, so every read and write
        // through om uses it.
        this.om.registerModule(new JacksonModule());
        this.authentication = authentication;
        this.userAgent = Objects.requireNonNullElse(userAgent, "sofa-replication");
    }

    /**
     * Sends the request on OkHttp's dispatcher and completes the future from the callback.
     * Statuses 200 to 399 complete it with the still-open response, whose body the caller reads.
     * Any other status closes the response and fails the future with HttpResponseStatusException,
     * and a network IOException fails it directly.
     */
    private CompletableFuture<Response> asyncCall(Request request) {
        CompletableFuture<Response> cf = new CompletableFuture<>();
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                cf.completeExceptionally(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 400) {
                    cf.complete(response);
                } else {
                    response.close();
                    cf.completeExceptionally(new HttpResponseStatusException(response.code(), response.message()));
                }
            }
        });
        return cf;
    }

    @Override
    public String identifier() {
        return this.baseUrl;
    }

    @Override
    public CompletableFuture<DatabaseInfo> info() {
        // An empty path addresses the base URL itself, and the body is parsed as DatabaseInfo.
        Request req = request("", null)
                .get()
                .build();
        return asyncCall(req)
                .thenApply(res -> {
                    try {
                        return om.readValue(res.body().byteStream(), DatabaseInfo.class);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public CompletableFuture<List<ChangeRecord>> getChanges(String since, int limit) {
        // style=all_docs asks for every leaf revision of each changed document rather than only
        // the winning one.
        Request req = request("_changes", Map.of("since", since, "style", "all_docs", "limit", Integer.toString(limit)))
                .get().build();
        return asyncCall(req)
                .thenApply(res -> {
                    try {
                        // Each result becomes a ChangeRecord holding its id, sequence, the rev
                        // strings of its changes and its deleted flag. An IOException is rethrown
                        // unchecked, which fails the returned future.
                        return om.readValue(res.body().byteStream(), ChangesResponse.class).results.stream()
                                .map(cr -> new ChangeRecord(cr.id, cr.seq, cr.changes.stream().map(chRev -> chRev.rev).collect(Collectors.toList()), cr.deleted))
                                .collect(Collectors.toList());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * Builds a request to baseUrl plus path, adding each param as a query parameter that OkHttp
     * percent-encodes. Every request carries the User-Agent header, and the authorization header
     * is added only when authentication is non-null.
     */
    private Request.Builder request(String path, @Nullable Map<String, String> params) {
        var urlBuilder = HttpUrl.parse(baseUrl + path).newBuilder();
        if (params != null) {
            for (var entry : params.entrySet()) {
                urlBuilder = urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        HttpUrl url = urlBuilder.build();
        Request.Builder builder = new Request.Builder()
                .header("User-Agent", userAgent)
                .url(url);
        if (authentication != null) {
            builder = builder.addHeader("authorization", authentication);
        }
        return builder;
    }

    /**
     * Percent-encodes a document id as one path segment; the slash after a "_local" prefix stays.
     */
    private static String docPath(String docId) {
        String prefix = docId.startsWith("_local/") ? "_local/" : "";
        // "a/b c" becomes "a%2Fb%20c" and "_local/x y" becomes "_local/x%20y". URLEncoder writes a
        // space as "+" and has already turned any "+" in the id into "%2B", so the replace changes
        // only spaces.
        return prefix + URLEncoder.encode(docId.substring(prefix.length()), StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public CompletableFuture<Document> getDocument(String docId, boolean revs) {
        // revs is sent as "true" or "false", and the body is parsed as a single Document.
        Request req = request(docPath(docId), Map.of("revs", Boolean.toString(revs)))
                .get()
                .build();
        return asyncCall(req).thenApply(res -> {
            try {
                return om.readValue(res.body().byteStream(), Document.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<List<DocRevResponse>> getDocument(String docId, boolean revs, List<String> revisions) {
        try {
            // The requested revisions go into open_revs as a JSON array such as ["1-a","2-b"]. The
            // accept header asks for a JSON answer, which is parsed as a list of DocRevResponse.
            Request req = request(docPath(docId), Map.of("revs", Boolean.toString(revs), "open_revs", om.writeValueAsString(revisions)))
                    .addHeader("accept", "application/json")
                    .get()
                    .build();
            return asyncCall(req).thenApply(res -> {
                try {
                    return om.readValue(res.body().byteStream(), new TypeReference<List<DocRevResponse>>() {});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CompletableFuture<List<DocSaveResponse>> bulkSaveDocuments(List<Document> docs, boolean newEdits) {
        try {
            // The documents and the newEdits flag travel together as one BulkUpdate body posted to
            // _bulk_docs, and the answer is parsed as a list of DocSaveResponse.
            var body = new BulkUpdate();
            body.setDocs(docs);
            body.setNewEdits(newEdits);
            Request req = request("_bulk_docs", Map.of())
                    .post(RequestBody.create(om.writeValueAsBytes(body), APPLICATION_JSON))
                    .build();
            return asyncCall(req).thenApply(res -> {
                try {
                    return om.readValue(res.body().byteStream(), new TypeReference<List<DocSaveResponse>>() {});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CompletableFuture<Optional<Document>> getLocalDocument(String docId) {
        assert docId.startsWith("_local/");
        Request req = request(docPath(docId), Map.of())
                .get()
                .build();
        // This call does not use asyncCall because a 404 here must complete with an empty Optional
        // instead of failing. Other failing statuses still fail with HttpResponseStatusException.
        CompletableFuture<Optional<Document>> cf = new CompletableFuture<>();
        http.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                cf.completeExceptionally(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 400) {
                    try {
                        Document doc = om.readValue(response.body().byteStream(), Document.class);
                        cf.complete(Optional.of(doc));
                    } catch (IOException | RuntimeException e) {
                        cf.completeExceptionally(e);
                    }
                } else if (response.code() == 404) {
                    response.close();
                    cf.complete(Optional.empty());
                } else {
                    response.close();
                    cf.completeExceptionally(new HttpResponseStatusException(response.code(), response.message()));
                }
            }
        });
        return cf;
    }

    @Override
    public CompletableFuture<Document> saveLocalDocument(Document doc) {
        String docId = doc.getId();
        assert docId.startsWith("_local/");
        // Only the body is sent, so the id goes in the URL path and the revision in its query.
        Map<String, Object> body = doc.copyBody();
        try {
            // The rev query parameter is left out when the document has no revision yet, as with
            // the first save of a checkpoint.
            Request req = request(docPath(docId), doc.getRevision() == null ? Map.of() : Map.of("rev", doc.getRevision()))
                    .put(RequestBody.create(om.writeValueAsBytes(body), APPLICATION_JSON))
                    .build();
            return asyncCall(req).thenApply(res -> {
                try {
                    DocSaveResponse response = om.readValue(res.body().byteStream(), DocSaveResponse.class);
                    if (!response.ok) {
                        throw new RuntimeException("doc saving failed: " + docId);
                    }
                    // The result pairs the id and new revision from the server with the body that
                    // was sent and the input's deleted flag, so a later save can pass this
                    // revision.
                    return new ImmutableDocumentImpl(response.id, response.rev, doc.isDeleted(), body, null);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CompletableFuture<Map<String, Map<String, List<String>>>> getRevisionDiff(Map<String, List<String>> revs) {
        try {
            // Posts a map from document id to revisions. The answer maps each id to an object
            // whose "missing" list names the revisions the target lacks, and Replicator reads that
            // list.
            Request req = request("_revs_diff", Map.of())
                    .post(RequestBody.create(om.writeValueAsBytes(revs), APPLICATION_JSON))
                    .build();
            return asyncCall(req).thenApply(res -> {
                try {
                    return om.readValue(res.body().byteStream(), new TypeReference<Map<String, Map<String, List<String>>>>() {});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
