/*
 * Sends every request to the Bellevo server through one shared HTTP/1.1 client that never follows
 * redirects, after base() resolves the origin; base() fails at once when no origin is pinned. JSON
 * calls and photo uploads go through send(), which replays a request once after a stale-connection
 * I/O error, parses the reply leniently and turns non-2xx answers into ServerError. Raw downloads
 * go through bytes() instead. Every transport failure calls lost(), and the volatile online flag
 * records the latest outcome; checkStatus() refreshes it together with shareCodes. Callers sort
 * failures with unreachable() and refusal(), which unwrap CompletionException first.
 */
package dev.bellevo.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.friends.Friends;
import dev.bellevo.loader.fabric.AccountInfo;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.loader.net.BoundedBody;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Talks to the Bellevo server: JSON calls, photo uploads, raw downloads and
 * the reachability status.
 */
public final class ConfigServer {
    /**
     * Computed once when the class loads, from the account origin.
     */
    static final @Nullable String HOSTED = hosted();

    /**
     * Candidates that probe() walks in order: IPv4 loopback on two ports, then IPv6 loopback.
     */
    private static final List<String> LOCAL =
            List.of("http://127.0.0.1:8787", "http://127.0.0.1:5173", "http://[::1]:5173");

    /**
     * Default timeout for JSON calls only; uploads use 40 s, downloads 30 s and probes 2 s.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Resolved once when the class loads; version() catches its lookup failures, so the agent
     * string always has a suffix.
     */
    private static final String AGENT = "Bellevo/" + version();

    /**
     * One client for every request. Redirects are never followed, so a 3xx reaches send() as a
     * non-2xx answer and becomes a ServerError. The 2.5 s connect timeout is separate from the
     * per-request timeouts.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofMillis(2500))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Origin that every request is built against. It is set from configured() at class init,
     * replaced by probe() on success and cleared by lost(). Readers copy it into a local so that
     * one request never mixes two values.
     */
    private static volatile @Nullable String base = configured();
    // When the local probe last gave up.
    private static volatile long probedAt;
    // null until the first answer or failure.
    private static volatile @Nullable Boolean online;
    /**
     * Meaningless on its own; shareCodes() ANDs it with online().
     */
    private static volatile boolean shareCodes;
    /**
     * Keeps checkStatus from issuing overlapping status calls; it is cleared when the call
     * completes, on failure too.
     */
    private static volatile boolean checking;
    /**
     * Stamped when a check starts and again when it finishes, so the 20-second throttle counts
     * from the later of the two.
     */
    private static volatile long checkedAt;

    /**
     * Per-install marker sent with config calls; loaded lazily.
     */
    private static volatile @Nullable String client;

    private ConfigServer() {}

    /**
     * site() falls back to this value, and lost() keeps the base while this is non-null.
     */
    private static @Nullable String configured() {
        return AccountInfo.origin().toString();
    }

    private static @Nullable String hosted() {
        return AccountInfo.origin().toString();
    }

    /**
     * Reads the friendly version of the mod with id "bellevo" from the Fabric loader: "unknown"
     * when that mod isn't found, "unavailable" when the loader can't be queried.
     */
    private static String version() {
        try {
            return FabricLoader.getInstance().getModContainer("bellevo")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
        } catch (IllegalStateException | NullPointerException e) {
            return "unavailable"; // an odd environment can't break startup
        }
    }

    /**
     * Accepts only a bare https origin: no userinfo, query, fragment or path.
     * Parsed via {@link URI} so userinfo can't pass as the host.
     */
    private static boolean trustedOrigin(String value) {
        try {
            URI uri = URI.create(value);
            // A lone trailing slash is accepted, but any further path segment is rejected; a
            // string URI can't parse lands in the catch and is refused.
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && (uri.getPath().isEmpty() || uri.getPath().equals("/"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The current server origin, or the configured one.
     */
    public static @Nullable String site() {
        String b = base; // volatile snapshot
        if (b != null) {
            return b;
        }
        return configured();
    }

    private static String strip(String url) {
        // Removes one trailing slash only, so a value ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    // No local fallbacks.
    static boolean local() {
        return false;
    }

    /**
     * Every request starts here. It returns a completed future with the snapshotted origin, or a
     * failed one holding an IOException, so the caller's thenCompose never runs and nothing is
     * sent. It never probes.
     */
    private static CompletableFuture<String> base() {
        String b = base; // volatile snapshot
        return b != null
                ? CompletableFuture.completedFuture(b)
                : CompletableFuture.failedFuture(new IOException("No pinned production server origin"));
    }

    // Tries the local candidates in order; the first whose status lists slots becomes the base.
    private static CompletableFuture<String> probe(int i) {
        // Past the last candidate nothing answered: this stamps probedAt for missedAt() and marks
        // the server offline.
        if (i >= LOCAL.size()) {
            probedAt = System.currentTimeMillis();
            online = false;
            return CompletableFuture.failedFuture(new IOException("No Bellevo server on this PC"));
        }
        String candidate = LOCAL.get(i);
        HttpRequest request = HttpRequest.newBuilder(URI.create(candidate + "/api/configs/status"))
                .timeout(Duration.ofSeconds(2))
                .GET()
                .build();
        // Status bodies are capped at 4 KiB (4 << 10). handle() returns a future in both branches,
        // either the found candidate or the next probe, and thenCompose(identity) flattens it.
        // Candidate i+1 is therefore tried only after candidate i fails, times out or answers
        // without slots.
        return HTTP.sendAsync(request, textBody(4 << 10)).handle((res, err) -> {
            // This is a substring test, not a JSON parse: any 200 body that contains the quoted
            // key slots qualifies.
            if (err == null && res.statusCode() == 200 && res.body().contains("\"slots\"")) {
                base = candidate;
                VisualManager.LOGGER.info("Configs: found the Bellevo server at {}", candidate);
                return CompletableFuture.<String>completedFuture(candidate);
            }
            return probe(i + 1);
        }).thenCompose(Function.identity());
    }

    // Only forget the base when nothing is configured.
    private static void lost() {
        if (configured() == null) {
            base = null;
        }
    }

    /**
     * Loads the install marker from Friends.secret() once and caches it. On failure it returns
     * null without caching, so the next config call tries again.
     */
    private static @Nullable String client() {
        String known = client;
        if (known == null) {
            try {
                client = known = Friends.secret();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        return known;
    }

    /**
     * A JSON call to the server. The body (if any) is sent as JSON and the
     * reply parsed back. Server refusals surface as {@link ServerError}, with
     * the error code the server sent.
     */
    public static CompletableFuture<JsonObject> call(String method, String path,
                                                     @Nullable JsonObject body, @Nullable String token) {
        // If base() fails, the returned future fails with its IOException and no request is built.
        return base().thenCompose(b -> {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(b + path))
                    .timeout(TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", AGENT);
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            // Config paths identify this install.
            if (path.startsWith("/api/configs")) {
                String me = client();
                // Without a marker the header is left out, but the call still goes ahead.
                if (me != null) {
                    request.header("X-Bellevo-Client", me);
                }
            }
            if (body != null) {
                request.header("Content-Type", "application/json; charset=utf-8");
                request.method(method, HttpRequest.BodyPublishers.ofString(
                        body.toString(), StandardCharsets.UTF_8));
            } else {
                // With no body, GET and DELETE send nothing, while any other method sends an empty
                // JSON object, so those requests always carry a parseable body.
                request.method(method, method.equals("GET") || method.equals("DELETE")
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString("{}"));
            }
            return send(request.build());
        });
    }

    /**
     * Uploads the JPEG photo of a config.
     */
    static CompletableFuture<JsonObject> photo(String code, byte[] jpeg, String token) {
        // Goes through send(), so the reply is parsed like a JSON call and shares its single
        // replay and online tracking. Unlike call(), the token here is always sent.
        return base().thenCompose(b -> send(HttpRequest.newBuilder(URI.create(b + "/api/configs/" + code + "/photo"))
                .timeout(Duration.ofSeconds(40))
                .header("Content-Type", "image/jpeg")
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", AGENT)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(jpeg))
                .build()));
    }

    // Raw download, capped at 8 MiB.
    static CompletableFuture<byte[]> bytes(String path) {
        // Unlike send(), this path has no replay and leaves online untouched, though a transport
        // failure still calls lost(). Any status other than exactly 200, other 2xx codes included,
        // becomes ServerError with code "status". The cap is 8 MiB (8 << 20).
        return base().thenCompose(b -> HTTP.sendAsync(HttpRequest.newBuilder(URI.create(b + path))
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build(), BoundedBody.handler(8 << 20))
                .handle((res, err) -> {
                    if (err != null) {
                        lost();
                        throw new CompletionException(err);
                    }
                    if (res.statusCode() != 200) {
                        throw new ServerError(res.statusCode(), "status");
                    }
                    return res.body();
                }));
    }

    private static CompletableFuture<JsonObject> send(HttpRequest request) {
        // Reply bodies are capped at 1 MiB (1 << 20).
        return HTTP.sendAsync(request, textBody(1 << 20))
                .handle((res, err) -> {
                    // Only one replay: the second sendAsync's outcome isn't passed through stale()
                    // again, so a second failure goes straight to the next stage.
                    if (stale(err)) {
                        return HTTP.sendAsync(request, textBody(1 << 20));
                    }
                    // Both branches yield a future, so thenCompose(identity) flattens the replayed
                    // and the direct response alike.
                    return err != null ? CompletableFuture
                            .<HttpResponse<String>>failedFuture(err)
                            : CompletableFuture.completedFuture(res);
                })
                .thenCompose(Function.identity())
                .handle((res, err) -> {
                    // Any transport failure, including one from the replay, drops the base and
                    // marks the server offline. Wrapping keeps the original cause for
                    // unreachable() and refusal().
                    if (err != null) {
                        lost();
                        online = false;
                        throw new CompletionException(err);
                    }
                    // Any HTTP answer counts as online, even a 4xx or 5xx.
                    online = true;

                    JsonObject json;
                    try {
                        // Non-object JSON such as an array, and text that doesn't parse, both
                        // become an empty object. An error reply without JSON therefore still
                        // yields the code "status".
                        JsonElement parsed = JsonParser.parseString(res.body());
                        json = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                    } catch (RuntimeException e) {
                        json = new JsonObject(); // not JSON
                    }
                    if (res.statusCode() >= 200 && res.statusCode() < 300) {
                        return json;
                    }
                    // Example: a 404 whose body is {"error":"gone"} throws ServerError(404,
                    // "gone"), while a 502 with an HTML page throws ServerError(502, "status").
                    String code = json.has("error") ? json.get("error").getAsString() : "status";
                    throw new ServerError(res.statusCode(), code);
                });
    }

    /** Response body as UTF-8 text, capped at {@code limit} bytes. */
    private static HttpResponse.BodyHandler<String> textBody(int limit) {
        // Decodes the bytes that BoundedBody collects as UTF-8, so the limit counts bytes, not
        // characters.
        return info -> HttpResponse.BodySubscribers.mapping(
                BoundedBody.handler(limit).apply(info),
                bytes -> new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Whether a failed send gets one replay: an I/O failure that is neither a
     * timeout nor a failed connect.
     */
    private static boolean stale(@Nullable Throwable err) {
        // Unwraps one CompletionException layer. A connection reset surfaces as a plain
        // IOException and is replayed. Timeouts and failed connects are not, so an unresponsive
        // server costs one attempt, not two.
        Throwable root = err instanceof CompletionException ce && ce.getCause() != null
                ? ce.getCause() : err;
        return root instanceof IOException
                && !(root instanceof HttpTimeoutException)
                && !(root instanceof ConnectException);
    }

    /**
     * Whether the call failed for want of a usable server (no answer, 429 or
     * 5xx) rather than because the server refused it.
     */
    public static boolean unreachable(Throwable failure) {
        // Anything that isn't a ServerError counts, including the IOException base() raises when
        // no origin is set. Examples: 404 gives false, 429 gives true, 503 gives true.
        Throwable t = failure instanceof CompletionException ce && ce.getCause() != null
                ? ce.getCause() : failure;
        return !(t instanceof ServerError refusal)
                || refusal.status == 429 || refusal.status >= 500;
    }

    /**
     * The error code the server answered with; {@code null} when there was no
     * server answer.
     */
    public static @Nullable String refusal(Throwable failure) {
        Throwable t = failure instanceof CompletionException ce && ce.getCause() != null
                ? ce.getCause() : failure;
        // A 5xx answer still returns its code, so this can be non-null while unreachable() is
        // true.
        return t instanceof ServerError refusal ? refusal.code : null;
    }

    // A non-2xx answer: the HTTP status and the server's error code.
    static final class ServerError extends RuntimeException {
        final int status;
        final String code;

        ServerError(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * When the local probe last gave up, or 0 while a base is known.
     */
    static long missedAt() {
        return base == null ? probedAt : 0;
    }

    // --- reachability ---------------------------------------------------------

    /** One status call decides both reachability and code sharing. */
    static void checkStatus(boolean force) {
        long now = System.currentTimeMillis();
        // One check at a time; without force, at most every 20 seconds.
        if (checking || !force && now - checkedAt < 20_000) {
            return;
        }
        checking = true;
        checkedAt = now;

        // Goes through call(), so send() updates online and may call lost() before this handler
        // overwrites online. shareCodes becomes true only when the reply holds shareCodes as a
        // primitive whose boolean value is true; on failure it becomes false.
        call("GET", "/api/configs/status", null, null).whenComplete((json, err) -> {
            online = err == null;
            shareCodes = err == null && json.get("shareCodes") instanceof JsonElement e
                    && e.isJsonPrimitive() && e.getAsBoolean();
            checkedAt = System.currentTimeMillis();
            checking = false;
        });
    }

    /**
     * Whether the last server contact succeeded.
     */
    static boolean online() {
        // A null value, meaning nothing has finished yet, reads as offline.
        return online != null && online;
    }

    /**
     * Whether no call has finished yet.
     */
    static boolean unknown() {
        return online == null;
    }

    /**
     * Whether the server is reachable and allows sharing codes.
     */
    static boolean shareCodes() {
        return online() && shareCodes;
    }
}
