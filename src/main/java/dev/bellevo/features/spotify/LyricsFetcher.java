package dev.bellevo.features.spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.loader.net.BoundedBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public final class LyricsFetcher {
  private static final int reservedLimit;
  private static final long missingTtlMs;
  private static final long plainTtlMs;
  private static final Duration requestTimeout;
  private static final long hostThrottleMs;
  private static final long[] retryDelaysMs;
  private static final long reservedSpan;
  private static final long minBackoffMs;
  private static final long maxBackoffMs;
  private static final int reservedCount;
  private static final Pattern titlePassThree;
  private static final Pattern titlePassOne;
  private static final Pattern titlePassTwo;
  static final double maxDurationDiffSec = 4.0;
  private static final Pattern artistSplitPattern;
  private final HttpSender sender;
  private final long[] retryDelaysCopyMs;
  private final String headerValue;
  private final @Nullable Path cacheDir;
  private final @Nullable Consumer<String> logger;
  private final ExecutorService executor;
  private final AtomicLong generation;
  private final Map<String, Long> hostBlockedUntil;
  private final Map<String, Long> hostThrottledUntil;
  private final Map<String, CachedLyrics> lruCache;
  // Strings and numbers are stored encoded and decoded on first use.
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;
  private static final long[] intKeys;
  private static final Integer[] intCache;
  private static final long[] longKeys;
  private static final Long[] longCache;

  static {
    try {
      long seed = 99129741898657L;
      String[] pool = new String[55];
      int count = 0;
      String data = "";
      int length = "".length();
      char chunk = '\u000e';
      int pos = -1;
      boolean secondPart = false;
      while (true) {
        pos++;
        char[] chars = data.substring(pos, pos + chunk).toCharArray();
        for (int i = 0; i < chars.length; i++) {
          chars[i] ^= switch (i % 7) {
            case 0 -> 126;
            case 1 -> 6;
            case 2 -> 64;
            case 3 -> 77;
            case 4 -> 43;
            case 5 -> 52;
            default -> 41;
          };
        }
        pool[count++] = new String(chars).intern();
        pos += chunk;
        if (pos < length) {
          chunk = data.charAt(pos);
        } else if (!secondPart) {
          data = "";
          length = "".length();
          chunk = '\u0003';
          pos = -1;
          secondPart = true;
        } else {
          break;
        }
      }
      encryptedStrings = pool;
      decryptedStrings = new String[55];

      long[] ints = new long[13];
      int intCount = 0;
      String intData = "";
      int intLength = "".length();
      int intOffset = 0;
      boolean intSecond = false;
      while (true) {
        int start = intOffset;
        intOffset += 8;
        byte[] bytes = intData.substring(start, intOffset).getBytes("");
        long value = 0L;
        for (int i = 0; i < 8; i++) {
          value = value << 8 | bytes[i] & 0xffL;
        }
        ints[intCount++] = value ^ seed;
        if (intOffset >= intLength) {
          if (intSecond) {
            break;
          }
          intData = "";
          intLength = "".length();
          intOffset = 0;
          intSecond = true;
        }
      }
      intKeys = ints;
      intCache = new Integer[13];
      reservedCount = decodeInt(21561, seed ^ 0x3d219bb10a8391ccL);
      reservedLimit = decodeInt(15540, seed ^ 0x74c7075cc3497945L);

      long[] longs = new long[13];
      int longCount = 0;
      String longData = "";
      int longLength = "".length();
      int longOffset = 0;
      boolean longSecond = false;
      while (true) {
        int start = longOffset;
        longOffset += 8;
        byte[] bytes = longData.substring(start, longOffset).getBytes("");
        long value = 0L;
        for (int i = 0; i < 8; i++) {
          value = value << 8 | bytes[i] & 0xffL;
        }
        longs[longCount++] = value ^ seed;
        if (longOffset >= longLength) {
          if (longSecond) {
            break;
          }
          longData = "";
          longLength = "".length();
          longOffset = 0;
          longSecond = true;
        }
      }
      longKeys = longs;
      longCache = new Long[13];
      reservedSpan = decodeLong(31631, seed ^ 0x1d9f4572e5ee54bL);
      missingTtlMs = Duration.ofHours(6L).toMillis();
      plainTtlMs = Duration.ofDays(1L).toMillis();
      requestTimeout = Duration.ofSeconds(5L);
      hostThrottleMs = Duration.ofHours(1L).toMillis();
      retryDelaysMs = new long[] {600L, 1500L};
      minBackoffMs = Duration.ofSeconds(8L).toMillis();
      maxBackoffMs = Duration.ofMinutes(1L).toMillis();
      titlePassThree = Pattern.compile(decryptString(-1896713970 - -8373, -1896713970 - -13541, (int) seed));
      titlePassOne = Pattern.compile(decryptString(-1896713970 - -8432, -1896713970 - -19513, (int) seed));
      titlePassTwo = Pattern.compile(decryptString(-1896713970 - -8394, 1896713970 - 16234, (int) seed));
      artistSplitPattern = Pattern.compile(decryptString(-1896713970 - -8419, -1896713970 - -30954, (int) seed));
    } catch (UnsupportedEncodingException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public LyricsFetcher(String headerValue, @Nullable Path cacheDir,
      @Nullable Consumer<String> logger) {
    this(headerValue, cacheDir, logger, createSender(0x5194a0a97fddL ^ 0x1aeb8ab958f1L));
  }

  LyricsFetcher(String headerValue,
      @Nullable Path cacheDir,
      @Nullable Consumer<String> logger,
      HttpSender sender) {
    this(headerValue, cacheDir, logger, sender, retryDelaysMs);
  }

  LyricsFetcher(String headerValue,
      @Nullable Path cacheDir,
      @Nullable Consumer<String> logger,
      HttpSender sender,
      long[] retryDelaysMs) {
    long seed = 28848410174868L;
    this.executor = VisualManager.visualExecutor(
        decryptString(885115710 + 31884, -885115710 + -(char) -25460, (int) seed));
    this.generation = new AtomicLong();
    this.hostBlockedUntil = new LinkedHashMap<>();
    this.hostThrottledUntil = new LinkedHashMap<>();
    this.lruCache =
        new LinkedHashMap<String, CachedLyrics>(64, 0.75F, true) {
          @Override
          protected boolean removeEldestEntry(
              Map.Entry<String, CachedLyrics> entry) {
            return size() > 48;
          }
        };
    this.headerValue = headerValue;
    this.cacheDir = cacheDir;
    this.logger = logger;
    this.sender = sender;
    this.retryDelaysCopyMs = retryDelaysMs.clone();
  }

  private static HttpSender createSender(long seed) {
    return new JdkHttpSender(seed ^ 0x631368f4825dL);
  }

  public synchronized @Nullable SpotifyState cached(TrackQuery query) {
    CachedLyrics cachedLyrics = this.lruCache.get(query.key());
    if (cachedLyrics != null
        && cachedLyrics.expiresAt() > System.currentTimeMillis())
      return cachedLyrics.upgrade() ? null : cachedLyrics.lyrics();
    this.lruCache.remove(query.key());
    return null;
  }

  public synchronized boolean wordsPending(TrackQuery query) {
    CachedLyrics cachedLyrics = this.lruCache.get(query.key());
    return (cachedLyrics != null && cachedLyrics.upgrade());
  }

  public CompletableFuture<SpotifyState> lookup(TrackQuery query) {
    long seed = 0x6c27c52d85ccL ^ 0x3775e50e1ddeL;
    long requestId = this.generation.incrementAndGet();
    SpotifyState cached = cached(query);
    if (cached != null) return CompletableFuture.completedFuture(cached);
    CompletableFuture<SpotifyState> future = new CompletableFuture<>();
    CompletableFuture.runAsync(() -> {
      long fetchSeed = seed ^ 0x5895ad5c9820L;
      long checkSeed = seed ^ 0x17b1d3c1f2feL;
      int checkHigh = (int) (checkSeed >>> 32);
      int checkMid = (int) (checkSeed << 32 >>> 56);
      int checkLow = (int) (checkSeed << 40 >>> 40);
      try {
        CachedLyrics result = fetchLyrics(fetchSeed, query, requestId);
        synchronized (this) {
          checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);
          this.lruCache.put(query.key(), result);
        }
        future.complete(result.lyrics());
      } catch (CancelledLookup ignored) {
        future.cancel(false);
      } catch (Throwable error) {
        future.completeExceptionally(error);
      }
    }, this.executor);
    return future;
  }

  private void checkGeneration(
      int high,
      byte mid,
      int low,
      long requestId
  ) {
    long packed = (long) high << 32 | (long) mid << 56 >>> 32 | (long) low << 40 >>> 40;
    if (requestId != this.generation.get()) {
      throw new CancelledLookup();
    }
  }

  private CachedLyrics fetchLyrics(long seed, TrackQuery query, long requestId) throws LyricsException {
    long providerSeed = seed ^ 0x402af5f0837dL;
    long writeSeed = seed ^ 0x7c96a5c94fe7L;
    long readSeed = seed ^ 0x70bf4954c8adL;
    long searchSeed = seed ^ 0xac0b7d7ca03L;
    long checkSeed = seed ^ 0x4f247e9d6adeL;
    int checkHigh = (int) (checkSeed >>> 32);
    int checkMid = (int) (checkSeed << 32 >>> 56);
    int checkLow = (int) (checkSeed << 40 >>> 40);
    long expirySeed = seed ^ 0x7af64d16302dL;
    int expiryHigh = (int) (expirySeed >>> 32);
    long expiryLow = expirySeed << 32 >>> 32;

    checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);

    CachedLyrics cachedLyrics = readCacheEntry(query, readSeed);
    if (cachedLyrics != null && !cachedLyrics.upgrade()) {
      return cachedLyrics;
    }
    if (cachedLyrics != null) {
      SpotifyState better = fetchFromProviders(query, providerSeed, cachedLyrics.lyrics(), requestId);
      checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);

      if (better != null) {
        SpotifyState lyricsToStore = better.synced() ? better : cachedLyrics.lyrics();
        CachedLyrics upgraded = new CachedLyrics(lyricsToStore, cachedLyrics.expiresAt());
        writeCacheEntry(query, upgraded, writeSeed);
        return upgraded;
      }
      return cachedLyrics;
    }
    LookupResult result = searchCandidates(query, requestId, searchSeed);
    checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);

    if (!result.complete()) {
      throw new LyricsException(
          decryptString(1921092990 - (char) -21716, -1921092990 - -(char) -29015, (int) seed),
          result.lyrics());
    }
    // Synced lyrics without word timing are retried later unless word sources were already asked.
    boolean upgrade = result.lyrics().synced() && !result.lyrics().wordTimed() && !result.wordsAsked();
    long expiresAt = expiryFor(result.lyrics(), System.currentTimeMillis(), expiryHigh, expiryLow);
    CachedLyrics cacheEntry = new CachedLyrics(result.lyrics(), expiresAt, upgrade);
    writeCacheEntry(query, cacheEntry, writeSeed);
    return cacheEntry;
  }

  private @Nullable SpotifyState fetchFromProviders(TrackQuery query, long seed, SpotifyState current, long requestId) {
    long mergeSeed = seed ^ 0x7e17a8601e0eL;
    int mergeHigh = (int) (mergeSeed >>> 56);
    int mergeMid = (int) (mergeSeed << 8 >>> 32);
    int mergeLow = (int) (mergeSeed << 40 >>> 40);
    long requestSeed = seed ^ 0x78b6db7253d7L;
    long responseSeed = seed ^ 0x7d128bd975adL;
    boolean allSucceeded = true;
    for (LyricSources.Source source : LyricSources.sources(query)) {
      if (!source.words()) continue;
      try {
        JsonElement element = awaitResponse(
                openRequest(source.url(), requestId, requestSeed),
                requestId,
                responseSeed);

        SpotifyState state = source.parse().apply(element);
        if (state.synced() && state.wordTimed()) return state;
        SpotifyState result = mergeWordTimed(source, element, current,
                (byte) mergeHigh, mergeMid, mergeLow);
        if (result != null) return result;
      } catch (CancelledLookup requestCanceled) {
        throw requestCanceled;
      } catch (LyricsException | RuntimeException ignored) {
        allSucceeded = false;
      }
    }
    return allSucceeded ? SpotifyState.EMPTY : null;
  }

  private LookupResult searchCandidates(
      TrackQuery query, long requestId,
      long seed) throws LyricsException {
    long mergeSeed = seed ^ 0x34fdea475770L;
    int mergeHigh = (int) (mergeSeed >>> 56);
    int mergeMid = (int) (mergeSeed << 8 >>> 32);
    int mergeLow = (int) (mergeSeed << 40 >>> 40);
    long requestSeed = seed ^ 0x325c99551aa9L;
    long logSeed = seed ^ 0x59663598c8c1L;
    long responseSeed = seed ^ 0x37f8c9fe3cd3L;
    long endingsSeed = seed ^ 0x4af91e6f4338L;
    long checkSeed = seed ^ 0x45e4c94aa0ddL;
    int checkHigh = (int) (checkSeed >>> 32);
    int checkMid = (int) (checkSeed << 32 >>> 56);
    int checkLow = (int) (checkSeed << 40 >>> 40);

    if (query.title().isBlank() || query.artist().isBlank()) {
      return new LookupResult(SpotifyState.EMPTY, true);
    }

    List<LyricSources.Source> sources = LyricSources.sources(query);
    SpotifyState fallback = SpotifyState.EMPTY;
    boolean complete = true;
    List<LyricSources.Source> fetched = new ArrayList<>();
    List<PendingRequest> pendingRequests = new ArrayList<>();

    // The first sources are requested together and awaited afterwards.
    try {
      for (LyricSources.Source source : sources) {
        if (source.first()) {
          fetched.add(source);
          pendingRequests.add(openRequest(source.url(), requestId, requestSeed));
        }
      }
    } catch (CancelledLookup ex) {
      pendingRequests.forEach(PendingRequest::cancel);
      throw ex;
    }

    List<JsonElement> rawResponses = new ArrayList<>();
    List<SpotifyState> candidates = new ArrayList<>();
    boolean wordsAsked = true;
    boolean foundWordSynced = false;
    boolean wordSourceAnswered = false;

    for (int i = 0; i < fetched.size(); i++) {
      LyricSources.Source source = fetched.get(i);
      try {
        JsonElement response = awaitResponse(pendingRequests.get(i), requestId, responseSeed);
        SpotifyState parsedState = source.parse().apply(response);
        rawResponses.add(response);
        candidates.add(parsedState);
        foundWordSynced |= parsedState.synced() && parsedState.wordTimed();
        wordSourceAnswered |= source.words() && response != null;
      } catch (CancelledLookup ex) {
        pendingRequests.forEach(PendingRequest::cancel);
        throw ex;
      } catch (LyricsException | RuntimeException e) {
        rawResponses.add(null);
        candidates.add(null);
        complete = false;
        wordsAsked &= !source.words();
        logFailure(logSeed, source, e);
      }
    }

    // Word sources that were not asked yet are tried one by one.
    for (LyricSources.Source source : sources) {
      if (foundWordSynced || wordSourceAnswered || source.first() || !source.words()) continue;
      fetched.add(source);
      try {
        JsonElement element = awaitResponse(
                openRequest(source.url(), requestId, requestSeed),
                requestId,
                responseSeed);
        SpotifyState parsed = source.parse().apply(element);
        rawResponses.add(element);
        candidates.add(parsed);
        foundWordSynced = parsed.synced() && parsed.wordTimed();
      } catch (CancelledLookup cancellation) {
        throw cancellation;
      } catch (LyricsException | RuntimeException e) {
        rawResponses.add(null);
        candidates.add(null);
        complete = false;
        wordsAsked = false;
        logFailure(logSeed, source, e);
      }
    }

    for (SpotifyState candidate : candidates) {
      if (candidate != null && candidate.synced() && candidate.wordTimed()) {
        return new LookupResult(candidate, true);
      }
    }

    for (int i = 0; i < fetched.size(); i++) {
      SpotifyState candidate = candidates.get(i);
      if (candidate == null || !fetched.get(i).exact() || !candidate.synced()) continue;
      for (int j = 0; j < fetched.size(); j++) {
        SpotifyState merged = mergeWordTimed(fetched.get(j), rawResponses.get(j), candidate,
                (byte) mergeHigh, mergeMid, mergeLow);
        if (merged != null) {
          return new LookupResult(merged, true);
        }
      }
    }

    for (SpotifyState candidate : candidates) {
      if (candidate != null && candidate.synced() && mostlyEnded(candidate)) {
        return new LookupResult(candidate, true, wordsAsked);
      }
    }

    for (boolean exactOnly : new boolean[] {true, false}) {
      for (int i = 0; i < fetched.size(); i++) {
        SpotifyState candidate = candidates.get(i);
        if (candidate != null && candidate.synced() && (!exactOnly || fetched.get(i).exact())) {
          return new LookupResult(candidate, true, wordsAsked);
        }
      }
    }

    for (int i = 0; i < fetched.size(); i++) {
      SpotifyState candidate = candidates.get(i);
      if (candidate != null && fetched.get(i).exact()
              && candidate.kind() == SpotifyState.StateKind.INSTRUMENTAL) {
        return new LookupResult(candidate, true);
      }
      if (candidate != null && fallback.kind() == SpotifyState.StateKind.NONE
              && candidate.kind() == SpotifyState.StateKind.PLAIN) {
        fallback = candidate;
      }
    }

    // Remaining sources are asked in order until one gives a usable answer.
    for (LyricSources.Source source : sources) {
      if (fetched.contains(source)) continue;
      checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);
      try {
        SpotifyState parsed = source.parse().apply(
                awaitResponse(openRequest(source.url(), requestId, requestSeed), requestId, responseSeed));
        if (parsed.synced()
                || source.exact() && parsed.kind() == SpotifyState.StateKind.INSTRUMENTAL) {
          return new LookupResult(parsed, true, wordsAsked);
        }
        if (fallback.kind() == SpotifyState.StateKind.NONE
                && parsed.kind() == SpotifyState.StateKind.PLAIN) {
          fallback = parsed;
        }
      } catch (CancelledLookup cancellation) {
        throw cancellation;
      } catch (LyricsException | RuntimeException e) {
        complete = false;
        logFailure(logSeed, source, e);
      }
    }

    if (fallback.kind() == SpotifyState.StateKind.NONE && !complete) {
      throw new LyricsException(
          decryptString(-984204630 - -(char) -4688, -984073560 + -(char) -2425, (int) seed));
    }
    return new LookupResult(fallback, complete);
  }

  // True when at least half of the non-break lines carry an end time.
  private static boolean mostlyEnded(SpotifyState lyrics) {
    int lines = 0;
    int ended = 0;
    for (SpotifyState.Line line : lyrics.lines()) {
      if (line.isBreak()) continue;
      lines++;
      if (line.hasEnd()) ended++;
    }
    return lines > 0 && ended * 2 >= lines;
  }

  private static @Nullable SpotifyState mergeWordTimed(LyricSources.Source source, @Nullable JsonElement element,
      SpotifyState current, byte high, int mid, int low) {
    long packed = (long) high << 56 | (long) mid << 32 >>> 8 | (long) low << 40 >>> 40;
    if (source.otherRecording() == null || element == null) {
      return null;
    }
    if (!current.synced() || current.wordTimed()) {
      return null;
    }
    SpotifyState other;
    try {
      other = source.otherRecording().apply(element);
    } catch (RuntimeException e) {
      return null;
    }
    try {
      if (!other.synced() || !other.wordTimed()) {
        return null;
      }
      SpotifyState merged = LyricsWordSync.wordsOnto(current, other);
      if (merged == null) {
        return null;
      }
      return merged.wordTimed() ? merged : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private void logFailure(long seed, LyricSources.Source source, Exception e) {
    if (this.logger != null && e instanceof RuntimeException) {
      String name = source.name();
      String simpleName = e.getClass().getSimpleName();
      this.logger.accept(decryptString(-254800080 - 11916, -254800080 - 20535, (int) seed) + name
          + decryptString(-254800080 - 11929, -254800080 - 22668, (int) seed) + simpleName
          + decryptString(-254800080 - 11914, 254800080 + 10097, (int) seed));
    }
  }

  private PendingRequest openRequest(
      String url,
      long requestId,
      long seed
  ) {
    long checkSeed = seed ^ 0x77b8501fba74L;
    checkGeneration((int) (checkSeed >>> 32), (byte) (int) (checkSeed << 32 >>> 56),
        (int) (checkSeed << 40 >>> 40), requestId);
    URI uri = URI.create(url);
    String host = uri.getHost();
    long now = System.currentTimeMillis();
    if (this.hostThrottledUntil.getOrDefault(host, 0L) > now)
      return new PendingRequest(url, host, System.nanoTime(), null, null);
    if (this.hostBlockedUntil.getOrDefault(host, 0L) > now)
      return new PendingRequest(url, host, System.nanoTime(), null, new LyricsException(
            decryptString(1543611390 + (char) -28985, 1543611390 + 30289, (int) seed)));
    try {
      HttpRequest request = HttpRequest.newBuilder(uri)
        .timeout(requestTimeout)
        .header(decryptString(1543611390 + (char) -28948, -1543611390 - 26552, (int) seed), this.headerValue)
        .header(decryptString(1543611390 + (char) -28933, 1543611390 + (char) -22240, (int) seed),
            decryptString(1543611390 + (char) -28959, 1543611390 + (char) -19780, (int) seed))
        .GET()
        .build();
      return new PendingRequest(url, host, System.nanoTime(), this.sender.send(request), null);
    } catch (RuntimeException ex) {
      this.hostBlockedUntil.put(host, now + minBackoffMs);
      return new PendingRequest(url, host, System.nanoTime(), null, new LyricsException(ex
            .getClass()
            .getSimpleName()));
    }
  }

  private @Nullable JsonElement awaitResponse(PendingRequest request, long requestId, long seed) throws LyricsException {
    long replySeed = seed ^ 0x3dafb9f3dedfL;
    int replyHigh = (int) (replySeed >>> 32);
    int replyLow = (int) (replySeed << 32 >>> 32);
    long requestSeed = seed ^ 0x5a450ab267aL;
    long retryAfterSeed = seed ^ 0x7ba8194b2d70L;
    long pauseSeed = seed ^ 0x55ffb32641b7L;
    LyricsException refused = request.refused();
    if (refused != null) {
      throw refused;
    }
    if (request.future() == null) {
      return null;
    }
    String host = request.host();
    int attempt = 0;
    while (true) {
      CompletableFuture<HttpReply> future = request.future();
      long delayMs = decodeLong(17166, 0x771ec14364ced880L ^ seed);
      String failed;
      try {
        HttpReply reply = awaitReply(replyHigh, request, replyLow, requestId);
        int status = reply.status();
        if (status == decodeInt(2665, 0x2c396ba20deecad8L ^ seed)
            || status == decodeInt(14548, 0x3bf0aced2be7867L ^ seed)) {
          return null;
        }
        if (status == decodeInt(20092, 0x6f853e3737330ec7L ^ seed)
            || status == decodeInt(11589, 0x2d1496fc9fc7edf2L ^ seed)) {
          this.hostThrottledUntil.put(host, System.currentTimeMillis() + hostThrottleMs);
          if (this.logger != null) {
            this.logger.accept(decryptString(212464470 - (char) -8502, 212464470 - (char) -6834, (int) seed) + host
                + decryptString(212464470 - (char) -8541, -212464470 - -(char) -12026, (int) seed)
                + status + decryptString(212464470 - (char) -8500, -212464470 - -(char) -22505, (int) seed));
          }
          return null;
        }
        if (status >= decodeInt(7501, 0xdbb6ea8bf08ddf7L ^ seed)
            && status < decodeInt(4369, 0x6e70df784b71d1a8L ^ seed)) {
          JsonElement element = JsonParser.parseString(reply.body());
          if (!element.isJsonObject() && !element.isJsonArray()) {
            throw new LyricsException(
                decryptString(212464470 - (char) -8494, -212464470 - -(char) -22893, (int) seed));
          }
          return element;
        }
        failed = decryptString(212464470 - (char) -8496, 212464470 - 30064, (int) seed) + status;
        if (status == decodeInt(20157, 0x6c9046f4e96f8e08L ^ seed)) {
          long retryAfterMs = parseRetryAfter(reply.retryAfter(), retryAfterSeed);
          delayMs = retryAfterMs > 0L ? retryAfterMs : maxBackoffMs;
        } else if (status >= decodeInt(20858, 0x4038d4db1c4811ceL ^ seed)) {
          delayMs = parseRetryAfter(reply.retryAfter(), retryAfterSeed);
        }
      } catch (CancelledLookup ex) {
        throw ex;
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new LyricsException(
            decryptString(212464470 - (char) -8503, -212464470 - -(char) -19839, (int) seed));
      } catch (ExecutionException ex) {
        failed = ex.getCause() == null
            ? ex.getClass().getSimpleName()
            : ex.getCause().getClass().getSimpleName();
        delayMs = 0L;
      } catch (LyricsException | RuntimeException ex) {
        failed = ex instanceof LyricsException
            ? ex.getMessage()
            : ex.getClass().getSimpleName();
      } finally {
        if (!future.isDone()) {
          future.cancel(true);
        }
      }
      if (delayMs >= 0L && attempt < this.retryDelaysCopyMs.length
          && delayMs <= decodeLong(1578, 0x9a629f5fa741daeL ^ seed)) {
        pause(Math.max(delayMs, this.retryDelaysCopyMs[attempt]), requestId, pauseSeed);
        request = openRequest(request.url(), requestId, requestSeed);
        if (request.future() != null) {
          attempt++;
          continue;
        }
        return awaitResponse(request, requestId, seed);
      }
      this.hostBlockedUntil.put(host,
          System.currentTimeMillis() + Math.min(maxBackoffMs, Math.max(minBackoffMs, delayMs)));
      if (this.logger != null) {
        this.logger.accept(decryptString(212464470 - (char) -8544, 212464470 - (char) -22421, (int) seed) + host
            + decryptString(212464470 - (char) -8513, -212464470 - -(char) -8250, (int) seed) + failed
            + decryptString(212464470 - (char) -8510, -212464470 - -(char) -14721, (int) seed));
      }
      throw new LyricsException(failed);
    }
  }

  private HttpReply awaitReply(int high, PendingRequest request, int low, long requestId)
      throws LyricsException, InterruptedException, ExecutionException {
    long seed = (long) high << 32 | (long) low << 32 >>> 32;
    long checkSeed = seed ^ 0x4fb3b94742d1L;
    int checkHigh = (int) (checkSeed >>> 32);
    int checkMid = (int) (checkSeed << 32 >>> 56);
    int checkLow = (int) (checkSeed << 40 >>> 40);
    CompletableFuture<HttpReply> future = request.future();
    long deadline = request.sentAt() + requestTimeout.toNanos();
    while (true) {
      checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);
      try {
        HttpReply reply = future.get(decodeLong(19663, 0x7c3594d739448992L ^ seed), TimeUnit.MILLISECONDS);
        checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);
        return reply;
      } catch (TimeoutException e) {
        if (System.nanoTime() >= deadline) {
          throw new LyricsException(
              decryptString(-1252373850 - -32706, 1252373850 - (char) -26523, (int) seed));
        }
      }
    }
  }

  private void pause(long delayMs, long requestId, long seed) throws LyricsException {
    long checkSeed = seed ^ 0x27e3b392ddb9L;
    int checkHigh = (int) (checkSeed >>> 32);
    int checkMid = (int) (checkSeed << 32 >>> 56);
    int checkLow = (int) (checkSeed << 40 >>> 40);
    long deadline = System.nanoTime() + delayMs * decodeLong(19673, 0x494b40781d2916edL ^ seed);
    try {
      while (true) {
        checkGeneration(checkHigh, (byte) checkMid, checkLow, requestId);
        long remaining = (deadline - System.nanoTime()) / decodeLong(32332, 0x438730045d65a474L ^ seed);
        if (remaining <= 0L) {
          break;
        }
        Thread.sleep(Math.min(decodeLong(28970, 0x22a6be9ce6422b1bL ^ seed), remaining));
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new LyricsException(
          decryptString(-1081065360 + -(char) -5279, -1081065360 + -(char) -13460, (int) seed));
    }
  }

  private static long parseRetryAfter(String value, long seed) {
    if (value == null) {
      return 0L;
    }
    if (!value.isBlank()) {
      try {
        return Math.max(0L, Math.min(decodeLong(19765, 0x4ce2a976f2697bc0L ^ seed), Long.parseLong(value.strip())))
            * decodeLong(15980, 0x1ca2f0f7948d8891L ^ seed);
      } catch (NumberFormatException e) {
        try {
          long retryAt = ZonedDateTime.parse(value.strip(), DateTimeFormatter.RFC_1123_DATE_TIME)
              .toInstant().toEpochMilli();
          return Math.max(0L,
              Math.min(Duration.ofHours(1L).toMillis(), retryAt - System.currentTimeMillis()));
        } catch (DateTimeException e2) {
          return 0L;
        }
      }
    }
    return 0L;
  }

  static SpotifyState fromRecord(JsonObject object) {
    long seed = 78056294262879L;
    String synced = string(object, decryptString(441312690 + (char) -7047, -441312690 + -(char) -19077, (int) seed));
    if (!synced.isBlank()) {
      SpotifyState parsed = LrcParser.parse(synced);
      if (parsed.synced()) {
        return parsed;
      }
    }
    String plain = string(object, decryptString(441312690 + (char) -7078, -441443760 - -(char) -4865, (int) seed));
    if (!plain.isBlank()) {
      return SpotifyState.unsynced(plain);
    }
    JsonElement element = object.get(decryptString(441312690 + (char) -7055, -441443760 - -(char) -4982, (int) seed));
    if (element != null && element.isJsonPrimitive() && element.getAsBoolean()) {
      return SpotifyState.INSTRUMENTAL;
    }
    return SpotifyState.EMPTY;
  }

  static @Nullable JsonObject bestMatch(JsonArray array, TrackQuery query) {
    return bestMatch(array, query, 4.0);
  }

  static @Nullable JsonObject bestMatch(JsonArray array, TrackQuery query, double maxDiffSec) {
    long seed = 120386859557678L;
    String title = normalize(cleanTitle(query.title()));
    String artist = normalize(query.artist());
    String primary = normalize(primaryArtist(query.artist()));
    double durationSec = query.durationMs() / 1000.0;
    JsonObject best = null;
    double bestScore = 0.0;
    for (JsonElement element : array) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject record = element.getAsJsonObject();
      SpotifyState lyrics = fromRecord(record);
      if (lyrics.kind() == SpotifyState.StateKind.NONE || lyrics.kind() == SpotifyState.StateKind.INSTRUMENTAL) {
        continue;
      }
      double titleScore = similarity(normalize(cleanTitle(string(record,
          decryptString(1073725440 + 16749, -1073725440 + -(char) -26295, (int) seed)))), title);
      String recordArtist = normalize(string(record, decryptString(1073725440 + 16720, 1073725440 + 20834, (int) seed)));
      double artistScore = Math.max(similarity(recordArtist, artist),
          Math.max(similarity(recordArtist, primary),
              (" " + recordArtist + " ").contains(" " + primary + " ") && !primary.isEmpty() ? 0.9 : 0.0));
      if (!(titleScore < 0.8) && !(artistScore < 0.7)) {
        double score = titleScore * 4.0 + artistScore * 3.0;
        JsonElement duration = record.get(decryptString(1073725440 + 16744, 1073725440 + (char) -29788, (int) seed));
        if (durationSec > 0.0 && duration != null && !duration.isJsonNull()) {
          double recordDuration = number(record, decryptString(1073725440 + 16721, 1073725440 + 19085, (int) seed));
          if (recordDuration <= 0.0) {
            continue;
          }
          double diff = Math.abs(recordDuration - durationSec);
          if (diff > maxDiffSec) {
            continue;
          }
          score += (diff <= 2.0 ? 3.0 : diff <= 5.0 ? 1.5 : 0.0) - diff * 0.1;
        }
        if (lyrics.synced()) {
          score += 10.0;
        } else if (lyrics.kind() == SpotifyState.StateKind.PLAIN) {
          score += 1.0;
        }
        if (!query.album().isBlank() && normalize(string(record,
            decryptString(1073725440 + 16747, -1073725440 - 16732, (int) seed))).equals(normalize(query.album()))) {
          score += 1.0;
        }
        if (score > bestScore) {
          bestScore = score;
          best = record;
        }
      }
    }
    return best;
  }

  public static String cleanTitle(String title) {
    String first = titlePassOne.matcher(title).replaceAll("");
    String second = titlePassTwo.matcher(first).replaceAll("");
    String cleaned = titlePassThree.matcher(second).replaceAll("").strip();
    return cleaned.isEmpty() ? title.strip() : cleaned;
  }

  public static String primaryArtist(String artist) {
    String[] parts = artistSplitPattern.split(artist.strip(), 2);
    return parts.length == 0 ? "" : parts[0].strip();
  }

  public static String normalize(String text) {
    long seed = 115114033422615L;
    String prepared = Normalizer.normalize(text, Normalizer.Form.NFD)
        .replaceAll(decryptString(-319941870 - 20387, -319941870 - 12631, (int) seed), "").toLowerCase(Locale.ROOT)
        .replace("", decryptString(-319941870 - 20392, -319941870 - 31449, (int) seed));
    StringBuilder builder = new StringBuilder(prepared.length());
    boolean pendingSpace = false;
    int index = 0;
    while (index < prepared.length()) {
      int codePoint = prepared.codePointAt(index);
      index += Character.charCount(codePoint);
      if (Character.isLetterOrDigit(codePoint)) {
        if (pendingSpace && !builder.isEmpty()) {
          builder.append(' ');
        }
        pendingSpace = false;
        builder.appendCodePoint(codePoint);
        continue;
      }
      // Apostrophes do not split words.
      if (codePoint != 39 && codePoint != 8217) {
        pendingSpace = true;
      }
    }
    return builder.toString();
  }

  static double similarity(String first, String second) {
    if (first.equals(second)) {
      return first.isEmpty() ? 0.0 : 1.0;
    }
    if (!first.isEmpty() && !second.isEmpty()) {
      List<String> words = List.of(first.split(" "));
      List<String> remaining = new ArrayList<>(List.of(second.split(" ")));
      int shared = 0;
      for (String word : words) {
        if (remaining.remove(word)) {
          shared++;
        }
      }
      return 2.0 * shared / (words.size() + second.split(" ").length);
    }
    return 0.0;
  }

  static String string(JsonObject object, String key) {
    JsonElement element = object.get(key);
    return element != null && !element.isJsonNull() && element.isJsonPrimitive() ? element.getAsString() : "";
  }

  static double number(JsonObject object, String key) {
    try {
      double value = Double.parseDouble(string(object, key));
      return Double.isFinite(value) ? value : -1.0;
    } catch (NumberFormatException e) {
      return -1.0;
    }
  }

  static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private @Nullable Path cacheFile(TrackQuery query, byte high, int mid, int low) {
    long seed = (long) high << 56 | (long) mid << 32 >>> 8 | (long) low << 40 >>> 40;
    if (this.cacheDir == null) {
      return null;
    }
    try {
      byte[] digest = MessageDigest.getInstance(decryptString(-2053604760 - 24771, -2053604760 - 660, (int) seed))
          .digest(query.key().getBytes(StandardCharsets.UTF_8));
      return this.cacheDir.resolve(HexFormat.of().formatHex(digest, 0, decodeInt(10237, 0x195562fc39dcea6aL ^ seed))
          + decryptString(-2053604760 - 24799, 2053604760 + 5638, (int) seed));
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  private static long expiryFor(SpotifyState lyrics, long now, int high, long low) {
    long seed = (long) high << 32 | low << 32 >>> 32;
    return switch (lyrics.kind()) {
      case NONE -> now + missingTtlMs;
      case PLAIN -> now + plainTtlMs;
      default -> decodeLong(5490, 0x40db2a24dbffc804L ^ seed);
    };
  }

  private @Nullable CachedLyrics readCacheEntry(TrackQuery query, long seed) {
    long fileSeed = seed ^ 0x6d85be4c3357L;
    int fileHigh = (int) (fileSeed >>> 56);
    int fileMid = (int) (fileSeed << 8 >>> 32);
    int fileLow = (int) (fileSeed << 40 >>> 40);
    long expirySeed = seed ^ 0xa490442f880L;
    int expiryHigh = (int) (expirySeed >>> 32);
    long expiryLow = expirySeed << 32 >>> 32;
    Path path = cacheFile(query, (byte) fileHigh, fileMid, fileLow);
    if (path == null) {
      return null;
    }
    if (!Files.isRegularFile(path)) {
      return null;
    }
    try {
      JsonObject object = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
          .getAsJsonObject();
      SpotifyState.StateKind kind = SpotifyState.StateKind.valueOf(
          string(object, decryptString(1003734060 + 26267, 1003734060 + 27995, (int) seed)));
      String storedKey = decryptString(1003734060 + 26300, -1003734060 - 19160, (int) seed);
      long storedAt = object.has(storedKey) ? object.get(storedKey).getAsLong() : 0L;
      double format = number(object, "");
      // Missing and plain entries are only trusted in the current file format.
      if ((kind == SpotifyState.StateKind.NONE || kind == SpotifyState.StateKind.PLAIN) && format != 4.0) {
        return null;
      }
      Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
      SpotifyState lyrics = switch (kind) {
        case NONE -> SpotifyState.EMPTY;
        case PLAIN -> SpotifyState.unsynced(
            string(object, decryptString(1003734060 + 26314, -1003734060 + -(char) -30733, (int) seed)));
        case SYNCED -> {
          SpotifyState parsed = LrcParser.parse(
              string(object, decryptString(1003734060 + 26291, 1003734060 + 26138, (int) seed)));
          yield parsed.synced() ? parsed : null;
        }
        case INSTRUMENTAL -> SpotifyState.INSTRUMENTAL;
      };
      if (lyrics == null) {
        return null;
      }
      if (kind == SpotifyState.StateKind.PLAIN && lyrics.plain().isBlank()) {
        return null;
      }
      String expiresKey = decryptString(1003734060 + 26266, 1003734060 + (char) -22131, (int) seed);
      long expiresAt = object.has(expiresKey)
          ? object.get(expiresKey).getAsLong()
          : expiryFor(lyrics, storedAt, expiryHigh, expiryLow);
      boolean upgrade = lyrics.synced() && !lyrics.wordTimed()
          && (format < 4.0
              || string(object, decryptString(1003734060 + 26304, -1003734060 + -(char) -25093, (int) seed))
                  .equals(decryptString(1003734060 + 26306, 1003734060 + (char) -25686, (int) seed)));
      return expiresAt > System.currentTimeMillis() ? new CachedLyrics(lyrics, expiresAt, upgrade) : null;
    } catch (Exception e) {
      return null;
    }
  }

  private void writeCacheEntry(TrackQuery query, CachedLyrics entry, long seed) {
    long fileSeed = seed ^ 0x61ac52d1b41dL;
    int fileHigh = (int) (fileSeed >>> 56);
    int fileMid = (int) (fileSeed << 8 >>> 32);
    int fileLow = (int) (fileSeed << 40 >>> 40);
    long pruneSeed = seed ^ 0x41b48ad15a39L;
    Path path = cacheFile(query, (byte) fileHigh, fileMid, fileLow);
    if (path == null) {
      return;
    }
    JsonObject object = new JsonObject();
    SpotifyState lyrics = entry.lyrics();
    object.addProperty("", 4);
    object.addProperty(decryptString(-683005770 - 31533, 683005770 + 12540, (int) seed), lyrics.kind().name());
    object.addProperty(decryptString(-683005770 - 31528, 683005770 + 11449, (int) seed), System.currentTimeMillis());
    object.addProperty(decryptString(-683005770 - 31505, -683005770 - 12671, (int) seed), entry.expiresAt());
    if (entry.upgrade()) {
      object.addProperty(decryptString(-683005770 - 31540, -683005770 + -(char) -22397, (int) seed),
          decryptString(-683005770 - 31525, -683005770 - 13675, (int) seed));
    }
    if (lyrics.synced()) {
      object.addProperty(decryptString(-683005770 - 31485, 683005770 + 31106, (int) seed), toLrc(lyrics));
    } else if (lyrics.kind() == SpotifyState.StateKind.PLAIN) {
      object.addProperty(decryptString(-683005770 - 31479, 683005770 + 23094, (int) seed), lyrics.plain());
    }
    try {
      Files.createDirectories(path.getParent());
    } catch (IOException e) {
      return;
    }
    try {
      Path temp = path.resolveSibling(path.getFileName()
          + decryptString(-683005770 - 31496, 683005770 + 16451, (int) seed));
      Files.writeString(temp, object.toString(), StandardCharsets.UTF_8);
      Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
      pruneCache(pruneSeed);
    } catch (IOException e) {
      // A failed cache write only costs a later refetch.
    }
  }

  private void pruneCache(long seed) throws IOException {
    long suffixSeed = seed ^ 0x2d03bf1cf5aaL;
    if (this.cacheDir == null) {
      return;
    }
    List<Path> files;
    try (Stream<Path> stream = Files.list(this.cacheDir)) {
      files = stream.filter(path -> path.getFileName().toString()
          .endsWith(decryptString(-494658180 - 7001, 494658180 - 22694, (int) suffixSeed))).toList();
    }
    if (files.size() <= decodeInt(27839, 0xd92ce2b2928cf01L ^ seed)) {
      return;
    }
    List<Path> sorted = new ArrayList<>(files);
    sorted.sort(Comparator.comparingLong(path -> {
      try {
        return Files.getLastModifiedTime(path).toMillis();
      } catch (IOException e) {
        return 0L;
      }
    }));
    // Oldest files go first.
    for (int i = 0; i < sorted.size() - decodeInt(16393, 0x7b9e626fcfc363bfL ^ seed); i++) {
      Files.deleteIfExists(sorted.get(i));
    }
  }

  static String toLrc(SpotifyState lyrics) {
    long seed = 0x4f56eee14a87L ^ 0x76172dd36304L;
    int high = (int) (seed >>> 48);
    long low = seed << 16 >>> 16;
    StringBuilder builder = new StringBuilder();
    for (SpotifyState.Line line : lyrics.lines()) {
      builder.append(formatTimestamp('[', line.startMs(), ']', (char) high, low));
      List<SpotifyState.Word> words = line.words();
      if (words.isEmpty()) {
        builder.append(line.text());
        if (line.hasEnd()) {
          builder.append(formatTimestamp('<', line.endMs(), '>', (char) high, low));
        }
      } else {
        for (int i = 0; i < words.size(); i++) {
          SpotifyState.Word word = words.get(i);
          builder.append(formatTimestamp('<', word.startMs(), '>', (char) high, low)).append(word.text());
          boolean last = i + 1 == words.size();
          long end = word.hasEnd() ? word.endMs() : last && line.hasEnd() ? line.endMs() : -1L;
          if (end > word.startMs() && (last || end < words.get(i + 1).startMs())) {
            builder.append(formatTimestamp('<', end, '>', (char) high, low));
          }
        }
      }
      builder.append('\n');
    }
    return builder.toString();
  }

  private static String formatTimestamp(char open, long ms, char close, char high, long low) {
    long seed = (long) high << 48 | low << 16 >>> 16;
    return String.format(Locale.ROOT, decryptString(1020117810 + 2247, -1020117810 - 9709, (int) seed), open,
        ms / decodeLong(20091, 0x7c2729de18880a96L ^ seed),
        ms / decodeLong(5125, 0x3525fbd0689d50e5L ^ seed) % decodeLong(23243, 0x5a7e968f7c561e2aL ^ seed),
        ms % decodeLong(5125, 0x3525fbd0689d50e5L ^ seed), close);
  }

  void closeOwned() {
    long seed = 120302827357717L;
    this.generation.incrementAndGet();
    this.executor.shutdownNow();
    if (this.sender instanceof JdkHttpSender jdkSender) {
      jdkSender.close();
    }
    try {
      if (!this.executor.awaitTermination(6L, TimeUnit.SECONDS)) {
        throw new IllegalStateException(
            decryptString(-793366710 + -(char) -29996, 793366710 + 32309, (int) seed));
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(
          decryptString(-793366710 + -(char) -29949, -793366710 - 29905, (int) seed));
    }
    this.lruCache.clear();
    this.hostBlockedUntil.clear();
    this.hostThrottledUntil.clear();
  }

  private static String decryptString(int index, int key, int seed) {
    int slot = (index ^ seed ^ 0xffffe275) & 0xffff;
    if (decryptedStrings[slot] == null) {
      char[] chars = encryptedStrings[slot].toCharArray();
      int mask = switch (chars[0] & 0xff) {
        case 0 -> 43; case 1 -> 195; case 2 -> 78; case 3 -> 245; case 4 -> 247; case 5 -> 40; case 6 -> 154; case 7 -> 76;
        case 8 -> 44; case 9 -> 132; case 10 -> 164; case 11 -> 66; case 12 -> 217; case 13 -> 185; case 14 -> 35; case 15 -> 240;
        case 16 -> 95; case 17 -> 104; case 18 -> 33; case 19 -> 60; case 20 -> 94; case 21 -> 27; case 22 -> 140; case 23 -> 203;
        case 24 -> 125; case 25 -> 137; case 26 -> 50; case 27 -> 100; case 28 -> 21; case 29 -> 158; case 30 -> 123; case 31 -> 189;
        case 32 -> 16; case 33 -> 139; case 34 -> 26; case 35 -> 150; case 36 -> 200; case 37 -> 226; case 38 -> 14; case 39 -> 157;
        case 40 -> 222; case 41 -> 103; case 42 -> 151; case 43 -> 118; case 44 -> 67; case 45 -> 248; case 46 -> 198; case 47 -> 124;
        case 48 -> 68; case 49 -> 57; case 50 -> 15; case 51 -> 250; case 52 -> 171; case 53 -> 184; case 54 -> 249; case 55 -> 105;
        case 56 -> 244; case 57 -> 163; case 58 -> 230; case 59 -> 85; case 60 -> 142; case 61 -> 109; case 62 -> 48; case 63 -> 213;
        case 64 -> 182; case 65 -> 1; case 66 -> 47; case 67 -> 2; case 68 -> 99; case 69 -> 236; case 70 -> 205; case 71 -> 28;
        case 72 -> 29; case 73 -> 70; case 74 -> 179; case 75 -> 149; case 76 -> 228; case 77 -> 113; case 78 -> 19; case 79 -> 204;
        case 80 -> 31; case 81 -> 61; case 82 -> 129; case 83 -> 18; case 84 -> 168; case 85 -> 53; case 86 -> 176; case 87 -> 162;
        case 88 -> 55; case 89 -> 45; case 90 -> 62; case 91 -> 56; case 92 -> 136; case 93 -> 79; case 94 -> 32; case 95 -> 241;
        case 96 -> 212; case 97 -> 69; case 98 -> 89; case 99 -> 115; case 100 -> 42; case 101 -> 220; case 102 -> 20; case 103 -> 160;
        case 104 -> 167; case 105 -> 54; case 106 -> 23; case 107 -> 223; case 108 -> 63; case 109 -> 199; case 110 -> 218; case 111 -> 246;
        case 112 -> 166; case 113 -> 147; case 114 -> 59; case 115 -> 202; case 116 -> 138; case 117 -> 49; case 118 -> 252; case 119 -> 144;
        case 120 -> 229; case 121 -> 133; case 122 -> 51; case 123 -> 91; case 124 -> 34; case 125 -> 4; case 126 -> 130; case 127 -> 234;
        case 128 -> 191; case 129 -> 169; case 130 -> 7; case 131 -> 251; case 132 -> 0; case 133 -> 173; case 134 -> 180; case 135 -> 117;
        case 136 -> 77; case 137 -> 224; case 138 -> 87; case 139 -> 24; case 140 -> 126; case 141 -> 242; case 142 -> 22; case 143 -> 106;
        case 144 -> 13; case 145 -> 131; case 146 -> 187; case 147 -> 65; case 148 -> 3; case 149 -> 81; case 150 -> 84; case 151 -> 210;
        case 152 -> 25; case 153 -> 193; case 154 -> 254; case 155 -> 231; case 156 -> 174; case 157 -> 116; case 158 -> 183; case 159 -> 159;
        case 160 -> 177; case 161 -> 255; case 162 -> 196; case 163 -> 114; case 164 -> 181; case 165 -> 216; case 166 -> 146; case 167 -> 9;
        case 168 -> 227; case 169 -> 88; case 170 -> 8; case 171 -> 12; case 172 -> 134; case 173 -> 201; case 174 -> 215; case 175 -> 30;
        case 176 -> 82; case 177 -> 119; case 178 -> 80; case 179 -> 127; case 180 -> 6; case 181 -> 197; case 182 -> 98; case 183 -> 10;
        case 184 -> 121; case 185 -> 135; case 186 -> 46; case 187 -> 243; case 188 -> 165; case 189 -> 190; case 190 -> 110; case 191 -> 233;
        case 192 -> 11; case 193 -> 239; case 194 -> 206; case 195 -> 128; case 196 -> 17; case 197 -> 74; case 198 -> 143; case 199 -> 37;
        case 200 -> 73; case 201 -> 148; case 202 -> 225; case 203 -> 111; case 204 -> 156; case 205 -> 209; case 206 -> 172; case 207 -> 153;
        case 208 -> 238; case 209 -> 145; case 210 -> 208; case 211 -> 219; case 212 -> 120; case 213 -> 214; case 214 -> 36; case 215 -> 152;
        case 216 -> 101; case 217 -> 107; case 218 -> 235; case 219 -> 175; case 220 -> 41; case 221 -> 58; case 222 -> 90; case 223 -> 188;
        case 224 -> 253; case 225 -> 207; case 226 -> 108; case 227 -> 178; case 228 -> 92; case 229 -> 141; case 230 -> 93; case 231 -> 192;
        case 232 -> 221; case 233 -> 5; case 234 -> 232; case 235 -> 39; case 236 -> 97; case 237 -> 64; case 238 -> 161; case 239 -> 71;
        case 240 -> 194; case 241 -> 112; case 242 -> 75; case 243 -> 155; case 244 -> 122; case 245 -> 211; case 246 -> 52; case 247 -> 102;
        case 248 -> 170; case 249 -> 83; case 250 -> 237; case 251 -> 86; case 252 -> 38; case 253 -> 96; case 254 -> 186;
        default -> 72;
      };
      int combined = key ^ seed;
      int even = (combined & 0xff) - mask;
      if (even < 0) {
        even += 256;
      }
      int odd = ((combined & 0xffff) >>> 8) - mask;
      if (odd < 0) {
        odd += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ even);
          even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ odd);
          odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
        }
      }
      decryptedStrings[slot] = new String(chars).intern();
    }
    return decryptedStrings[slot];
  }

  private static int decodeInt(int index, long key) {
    int slot = index ^ (int) (key & 0x7fffL) ^ 0x3653;
    if (intCache[slot] == null) {
      intCache[slot] = (int) (intKeys[slot] ^ key);
    }
    return intCache[slot];
  }

  private static long decodeLong(int index, long key) {
    int slot = (index ^ (int) key ^ 0x6d65) & 0x7fff;
    if (longCache[slot] == null) {
      longCache[slot] = longKeys[slot] ^ key;
    }
    return longCache[slot];
  }

  public record TrackQuery(String title, String artist, String album, long durationMs) {
    String key() {
      return LyricsFetcher.normalize(title) + "" + LyricsFetcher.normalize(artist) + ""
          + LyricsFetcher.normalize(album) + "" + Math.round(durationMs / 1000.0);
    }
  }

  public static final class LyricsException extends Exception {
    private final SpotifyState found;

    public LyricsException(String message) {
      this(message, SpotifyState.EMPTY);
    }

    public LyricsException(String message, SpotifyState found) {
      super(message);
      this.found = found;
    }

    public SpotifyState found() {
      return found;
    }
  }

  @FunctionalInterface
  interface HttpSender {
    CompletableFuture<HttpReply> send(HttpRequest request);
  }

  record HttpReply(int status, String body, String retryAfter) {
  }

  private record CachedLyrics(SpotifyState lyrics, long expiresAt, boolean upgrade) {
    CachedLyrics(SpotifyState lyrics, long expiresAt) {
      this(lyrics, expiresAt, false);
    }
  }

  private record LookupResult(SpotifyState lyrics, boolean complete, boolean wordsAsked) {
    LookupResult(SpotifyState lyrics, boolean complete) {
      this(lyrics, complete, true);
    }
  }

  private static final class CancelledLookup extends RuntimeException {
    CancelledLookup() {
      super(null, null, false, false);
    }
  }

  private record PendingRequest(String url, String host, long sentAt,
      @Nullable CompletableFuture<HttpReply> future, @Nullable LyricsException refused) {
    void cancel() {
      if (future != null && !future.isDone()) {
        future.cancel(true);
      }
    }
  }

  private static final class JdkHttpSender implements HttpSender, AutoCloseable {
    private final ExecutorService executor;
    private final HttpClient client;
    private static final String[] senderStrings;
    private static final String[] senderDecrypted;

    static {
      String[] pool = new String[4];
      int count = 0;
      String data = "";
      int length = "".length();
      char chunk = '\u001f';
      int pos = -1;
      boolean secondPart = false;
      while (true) {
        pos++;
        char[] chars = data.substring(pos, pos + chunk).toCharArray();
        for (int i = 0; i < chars.length; i++) {
          chars[i] ^= switch (i % 7) {
            case 0 -> 46;
            case 1 -> 121;
            case 2 -> 11;
            case 3 -> 99;
            case 4 -> 36;
            case 5 -> 21;
            default -> 10;
          };
        }
        pool[count++] = new String(chars).intern();
        pos += chunk;
        if (pos < length) {
          chunk = data.charAt(pos);
        } else if (!secondPart) {
          data = "";
          length = "".length();
          chunk = '\u000b';
          pos = -1;
          secondPart = true;
        } else {
          break;
        }
      }
      senderStrings = pool;
      senderDecrypted = new String[4];
    }

    private JdkHttpSender(long seed) {
      this.executor = VisualManager.visualExecutor(
          decryptSenderString(1122352410 - (char) -72, -1122352410 - -(char) -17057, (int) seed));
      this.client = VisualManager.visualHttpClient(this.executor);
    }

    @Override
    public CompletableFuture<HttpReply> send(HttpRequest request) {
      long seed = 103079761561832L;
      long headerSeed = seed ^ 0x6f1d12825887L;
      int high = (int) (headerSeed >>> 48);
      int mid = (int) (headerSeed << 16 >>> 32);
      int low = (int) (headerSeed << 48 >>> 48);
      CompletableFuture<HttpResponse<byte[]>> future = this.client.sendAsync(request, BoundedBody.handler(2097152));
      char highChar = (char) high;
      short lowShort = (short) low;
      CompletableFuture<HttpReply> reply = future.thenApply(response -> new HttpReply(response.statusCode(),
          new String(response.body(), StandardCharsets.UTF_8),
          response.headers()
              .firstValue(decryptSenderString(839896560 + 14989, 839896560 + 18641,
                  (int) ((long) highChar << 48 | (long) mid << 32 >>> 16 | (long) lowShort << 48 >>> 48)))
              .orElse("")));
      // Cancelling the reply also cancels the underlying exchange.
      reply.whenComplete((result, error) -> {
        if (reply.isCancelled()) {
          future.cancel(true);
        }
      });
      return reply;
    }

    @Override
    public void close() {
      long seed = 6977974919909L;
      this.client.shutdownNow();
      try {
        if (!this.client.awaitTermination(Duration.ofSeconds(6L))) {
          throw new IllegalStateException(
              decryptSenderString(-1346875320 + -(char) -10925, -1347006390 - -(char) -11119, (int) seed));
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(
            decryptSenderString(-1346875320 + -(char) -10924, -1346875320 + -(char) -5221, (int) seed));
      } finally {
        this.executor.shutdownNow();
      }
    }

    private static String decryptSenderString(int index, int key, int seed) {
      int slot = (index ^ seed ^ 0x1810) & 0xffff;
      if (senderDecrypted[slot] == null) {
        char[] chars = senderStrings[slot].toCharArray();
        int mask = switch (chars[0] & 0xff) {
          case 0 -> 203; case 1 -> 239; case 2 -> 235; case 3 -> 201; case 4 -> 40; case 5 -> 170; case 6 -> 208; case 7 -> 137;
          case 8 -> 139; case 9 -> 221; case 10 -> 230; case 11 -> 164; case 12 -> 128; case 13 -> 144; case 14 -> 41; case 15 -> 168;
          case 16 -> 229; case 17 -> 46; case 18 -> 219; case 19 -> 189; case 20 -> 66; case 21 -> 140; case 22 -> 116; case 23 -> 70;
          case 24 -> 196; case 25 -> 142; case 26 -> 114; case 27 -> 96; case 28 -> 141; case 29 -> 7; case 30 -> 8; case 31 -> 105;
          case 32 -> 124; case 33 -> 59; case 34 -> 123; case 35 -> 163; case 36 -> 174; case 37 -> 244; case 38 -> 225; case 39 -> 133;
          case 40 -> 43; case 41 -> 55; case 42 -> 13; case 43 -> 11; case 44 -> 120; case 45 -> 132; case 46 -> 33; case 47 -> 204;
          case 48 -> 151; case 49 -> 21; case 50 -> 10; case 51 -> 95; case 52 -> 193; case 53 -> 150; case 54 -> 184; case 55 -> 198;
          case 56 -> 214; case 57 -> 254; case 58 -> 210; case 59 -> 65; case 60 -> 113; case 61 -> 88; case 62 -> 16; case 63 -> 4;
          case 64 -> 227; case 65 -> 236; case 66 -> 6; case 67 -> 119; case 68 -> 181; case 69 -> 246; case 70 -> 233; case 71 -> 37;
          case 72 -> 126; case 73 -> 98; case 74 -> 153; case 75 -> 1; case 76 -> 38; case 77 -> 190; case 78 -> 134; case 79 -> 250;
          case 80 -> 53; case 81 -> 71; case 82 -> 115; case 83 -> 167; case 84 -> 234; case 85 -> 186; case 86 -> 195; case 87 -> 131;
          case 88 -> 100; case 89 -> 79; case 90 -> 197; case 91 -> 12; case 92 -> 255; case 93 -> 155; case 94 -> 213; case 95 -> 125;
          case 96 -> 17; case 97 -> 249; case 98 -> 202; case 99 -> 93; case 100 -> 169; case 101 -> 211; case 102 -> 68; case 103 -> 86;
          case 104 -> 154; case 105 -> 118; case 106 -> 36; case 107 -> 91; case 108 -> 243; case 109 -> 29; case 110 -> 182; case 111 -> 78;
          case 112 -> 175; case 113 -> 183; case 114 -> 77; case 115 -> 127; case 116 -> 0; case 117 -> 5; case 118 -> 138; case 119 -> 2;
          case 120 -> 176; case 121 -> 222; case 122 -> 20; case 123 -> 147; case 124 -> 117; case 125 -> 130; case 126 -> 57; case 127 -> 224;
          case 128 -> 129; case 129 -> 73; case 130 -> 75; case 131 -> 101; case 132 -> 45; case 133 -> 19; case 134 -> 241; case 135 -> 238;
          case 136 -> 34; case 137 -> 74; case 138 -> 161; case 139 -> 92; case 140 -> 148; case 141 -> 194; case 142 -> 112; case 143 -> 179;
          case 144 -> 31; case 145 -> 23; case 146 -> 54; case 147 -> 223; case 148 -> 107; case 149 -> 212; case 150 -> 14; case 151 -> 72;
          case 152 -> 152; case 153 -> 30; case 154 -> 145; case 155 -> 177; case 156 -> 32; case 157 -> 231; case 158 -> 58; case 159 -> 218;
          case 160 -> 159; case 161 -> 178; case 162 -> 94; case 163 -> 247; case 164 -> 26; case 165 -> 252; case 166 -> 80; case 167 -> 251;
          case 168 -> 81; case 169 -> 242; case 170 -> 248; case 171 -> 50; case 172 -> 240; case 173 -> 188; case 174 -> 97; case 175 -> 228;
          case 176 -> 84; case 177 -> 110; case 178 -> 51; case 179 -> 108; case 180 -> 237; case 181 -> 62; case 182 -> 185; case 183 -> 61;
          case 184 -> 69; case 185 -> 245; case 186 -> 121; case 187 -> 22; case 188 -> 149; case 189 -> 157; case 190 -> 67; case 191 -> 85;
          case 192 -> 207; case 193 -> 209; case 194 -> 172; case 195 -> 135; case 196 -> 158; case 197 -> 18; case 198 -> 24; case 199 -> 226;
          case 200 -> 216; case 201 -> 191; case 202 -> 136; case 203 -> 39; case 204 -> 9; case 205 -> 48; case 206 -> 160; case 207 -> 220;
          case 208 -> 47; case 209 -> 103; case 210 -> 102; case 211 -> 143; case 212 -> 173; case 213 -> 56; case 214 -> 90; case 215 -> 199;
          case 216 -> 82; case 217 -> 200; case 218 -> 217; case 219 -> 76; case 220 -> 106; case 221 -> 156; case 222 -> 166; case 223 -> 111;
          case 224 -> 15; case 225 -> 35; case 226 -> 215; case 227 -> 87; case 228 -> 253; case 229 -> 165; case 230 -> 27; case 231 -> 232;
          case 232 -> 52; case 233 -> 187; case 234 -> 89; case 235 -> 64; case 236 -> 192; case 237 -> 104; case 238 -> 83; case 239 -> 99;
          case 240 -> 63; case 241 -> 206; case 242 -> 171; case 243 -> 122; case 244 -> 60; case 245 -> 109; case 246 -> 28; case 247 -> 49;
          case 248 -> 146; case 249 -> 44; case 250 -> 205; case 251 -> 162; case 252 -> 25; case 253 -> 180; case 254 -> 3;
          default -> 42;
        };
        int combined = key ^ seed;
        int even = (combined & 0xff) - mask;
        if (even < 0) {
          even += 256;
        }
        int odd = ((combined & 0xffff) >>> 8) - mask;
        if (odd < 0) {
          odd += 256;
        }
        for (int i = 0; i < chars.length; i++) {
          if (i % 2 == 0) {
            chars[i] = (char) (chars[i] ^ even);
            even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
          } else {
            chars[i] = (char) (chars[i] ^ odd);
            odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
          }
        }
        senderDecrypted[slot] = new String(chars).intern();
      }
      return senderDecrypted[slot];
    }
  }
}
