/*
 * Loads modules on request. enable records a request and fetches the module from the source on
 * one background thread, in request order; pump, on the owner thread before each frame, starts
 * every fetched module through the runtime and completes its future. Enabling an id that is
 * already requested replaces the request: the new settings are fetched and the running copy is
 * stopped just before the new one starts. A running module whose authorization window has passed
 * is renewed when the source is Renewable and stopped otherwise; a denial met there goes to the
 * denied callback. close stops the fetch thread, every module and the runtime itself.
 */
package dev.bellevo.loader.runtime;

import com.google.gson.Gson;

import dev.bellevo.loader.auth.AccessDeniedException;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Requested modules, fetched off-thread and started on the owner thread. */
public final class LazyModules implements AutoCloseable {
  private final OwnerThread owner = new OwnerThread();
  private final ModuleRuntime runtime;
  private final ModuleSource source;
  private final Clock clock;
  private final Consumer<AccessDeniedException> denied;
  private final ExecutorService fetcher = Executors.newSingleThreadExecutor(task -> {
    var thread = new Thread(task, "bellevo-module-fetch");
    thread.setDaemon(true);
    return thread;
  });
  /** Requests in the order they were made; an id maps to its latest request only. */
  private final Map<String, Request> requests = new LinkedHashMap<>();

  private static final class Request {
    final String build;
    final Map<String, String> settings;
    final String settingsJson;
    final CompletableFuture<Void> done = new CompletableFuture<>();
    /** Null once the fetched module has been taken by pump. */
    CompletableFuture<ModuleSource.Prepared> fetch;
    ModuleRuntime.Handle handle;
    Instant until;

    Request(String build, Map<String, String> settings) {
      this.build = build;
      this.settings = Map.copyOf(settings);
      this.settingsJson = new Gson().toJson(this.settings);
    }
  }

  public LazyModules(ModuleRuntime runtime, ModuleSource source, Clock clock,
      Consumer<AccessDeniedException> denied) {
    this.runtime = runtime;
    this.source = source;
    this.clock = clock;
    this.denied = denied;
  }

  public CompletableFuture<Void> enable(String id, String build, Map<String, String> settings) {
    owner.check();
    var request = new Request(build, settings);
    var previous = requests.remove(id);
    if (previous != null) {
      // The running copy keeps going until the new one is ready to start.
      request.handle = previous.handle;
      drop(previous);
    }
    request.fetch = CompletableFuture.supplyAsync(() -> {
      try {
        return source.fetch(id, request.settingsJson);
      } catch (Exception failure) {
        throw new CompletionException(failure);
      }
    }, fetcher);
    requests.put(id, request);
    return request.done;
  }

  public void disable(String id) {
    owner.check();
    var request = requests.remove(id);
    if (request == null) return;
    drop(request);
    if (request.handle != null) stop(request.handle);
  }

  public boolean isRequested(String id) {
    owner.check();
    return requests.containsKey(id);
  }

  public void pump() {
    owner.check();
    var now = clock.instant();
    for (var entry : List.copyOf(requests.entrySet())) {
      var id = entry.getKey();
      var request = entry.getValue();
      if (request.fetch == null) {
        if (now.isBefore(request.until)) continue;
        // The authorization window has passed: renew it or stop the module.
        try {
          if (source instanceof ModuleSource.Renewable renewable) {
            request.until = renewable.renew(id, request.settingsJson);
            if (now.isBefore(request.until)) continue;
          }
        } catch (AccessDeniedException denial) {
          disable(id);
          denied.accept(denial);
          continue;
        } catch (Exception failure) {
          // Treated as an ended window below.
        }
        disable(id);
        continue;
      }
      if (!request.fetch.isDone()) continue;
      ModuleSource.Prepared prepared;
      try {
        prepared = request.fetch.join();
      } catch (RuntimeException failure) {
        requests.remove(id, request);
        request.done.completeExceptionally(failure.getCause() != null ? failure.getCause() : failure);
        if (request.handle != null) stop(request.handle);
        continue;
      }
      request.fetch = null;
      try (prepared) {
        var spec = prepared.module().spec();
        if (!spec.id().equals(id) || !spec.build().equals(request.build)) {
          throw new IllegalStateException("Fetched module does not match the request: " + id);
        }
        var previous = request.handle;
        request.handle = null;
        if (previous != null) previous.close();
        request.until = prepared.authorizedUntil();
        request.handle = runtime.activate(prepared.module(), request.settings);
        request.done.complete(null);
      } catch (Exception | LinkageError | AssertionError failure) {
        requests.remove(id, request);
        request.done.completeExceptionally(failure);
        if (request.handle != null) stop(request.handle);
      }
    }
  }

  /** Stops a running module; a failing cleanup goes to the caller unchecked, as a failed fetch does. */
  private static void stop(ModuleRuntime.Handle handle) {
    try {
      handle.close();
    } catch (Exception failure) {
      throw new CompletionException(failure);
    }
  }

  /** Ends a request that will not start: its fetched module, if any, is released. */
  private static void drop(Request request) {
    if (request.fetch != null) request.fetch.thenAccept(ModuleSource.Prepared::close);
    request.done.completeExceptionally(new CancellationException("Module request replaced"));
  }

  @Override
  public void close() throws Exception {
    owner.check();
    fetcher.shutdownNow();
    requests.values().forEach(LazyModules::drop);
    requests.clear();
    runtime.close();
  }
}
