/*
 * Verifies, loads, starts and stops modules, and keeps each running module in a map keyed by its
 * id. activate builds a class loader and a ModuleScope for the verified module, creates its
 * entrypoint class through a public no-argument constructor, and stores the cleanup action that
 * the entrypoint returns in a Handle. Closing that Handle, or closing the runtime, undoes those
 * pieces in reverse. Every call must come from the thread that constructed the runtime. A shared
 * transitioning flag refuses a second activation or close while one is already running, including
 * re-entrant calls made by module code.
 */
package dev.bellevo.loader.runtime;

import dev.bellevo.loader.api.ModuleEntrypoint;
import dev.bellevo.loader.security.ModuleEnvelope;
import dev.bellevo.loader.security.ModuleVerifier;
import dev.bellevo.loader.security.VerifiedModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.crypto.SecretKey;

/** Owns module lifecycles on a single owner thread. */
public final class ModuleRuntime implements AutoCloseable {
  /**
   * Holds the constructing thread. Every lifecycle call, and every Handle method except id, checks
   * against it.
   */
  private final OwnerThread owner = new OwnerThread();
  private final ModuleVerifier verifier;
  private final FrameRouter router;
  private final BiConsumer<String, Double> metrics;
  /**
   * Maps each running module's id to its Handle. An id appears at most once, and only the owning
   * Handle's close removes an entry.
   */
  private final Map<String, Handle> active = new HashMap<>();
  private boolean closed;
  /**
   * True while a module's start or cleanup code is running, so callbacks from that code cannot
   * begin another activation or close.
   */
  private boolean transitioning;

  public ModuleRuntime(ModuleVerifier verifier, FrameRouter router,
      BiConsumer<String, Double> metrics) {
    this.verifier = Objects.requireNonNull(verifier);
    this.router = Objects.requireNonNull(router);
    this.metrics = Objects.requireNonNull(metrics);
  }

  /**
   * Verifies the envelope against the expected id and manifest hash using the content key, then
   * activates the result. The verified module is closed when this method returns or throws.
   */
  public Handle activate(String expectedId, String expectedManifestSha256, ModuleEnvelope envelope,
      SecretKey contentKey, Map<String, String> settings) throws Exception {
    try (var verified = verifier.verify(envelope, contentKey, expectedId,
        expectedManifestSha256)) {
      return activate(verified, settings);
    }
  }

  public Handle activate(VerifiedModule verified, Map<String, String> settings) throws Exception {
    owner.check();
    router.requireIdle();
    var id = verified.spec().id();
    if (closed) throw new IllegalStateException("Runtime is closed");
    if (transitioning) throw new IllegalStateException(
        "A module lifecycle transition is already in progress");
    if (active.containsKey(id)) throw new IllegalStateException("Module already active: " + id);
    transitioning = true;
    // The verified module is released once activation has finished, successfully or not.
    try (verified) {
      MemoryModuleClassLoader loader = null;
      ModuleScope scope = null;
      AutoCloseable instance;
      try {
        loader = new MemoryModuleClassLoader(verified, ModuleEntrypoint.class.getClassLoader());
        // Prefixes each of the module's metric names with its id, so module "clock" reporting
        // "fps" is recorded as "clock.fps".
        scope = new ModuleScope(router, loader, settings, (name, value) -> metrics.accept(id + "." + name, value));
        // Loads and initialises the entrypoint class through the module's loader, so its static
        // initialiser runs here. A failure there is a LinkageError, which the handler below
        // catches.
        var type = Class.forName(verified.spec().entrypoint(), true, loader);
        var entrypoint = type.asSubclass(ModuleEntrypoint.class).getConstructor().newInstance();
        // Treats a null cleanup action as a failure: the NullPointerException takes the cleanup
        // path below, and nothing is put into the active map.
        instance = Objects.requireNonNull(entrypoint.start(scope),
            "Module must return cleanup action");
        var handle = new Handle(id, loader, scope, instance);
        active.put(id, handle);
        return handle;
      } catch (Exception | LinkageError | AssertionError failure) {
        try {
          if (scope != null) scope.close();
        } catch (Exception cleanupFailure) {
          failure.addSuppressed(cleanupFailure);
        } finally {
          if (loader != null) loader.close();
        }
        throw failure;
      }
    } finally {
      // Cleared on every exit path, so a failed activation does not block later ones.
      transitioning = false;
    }
  }

  public int activeCount() {
    owner.check();
    return active.size();
  }

  public boolean isActive(String id) {
    owner.check();
    return active.containsKey(id);
  }

  /**
   * Package-private check for callers that need the same preconditions as a lifecycle call,
   * without starting one.
   */
  void requireIdle() {
    owner.check();
    router.requireIdle();
    if (transitioning) throw new IllegalStateException(
        "A module lifecycle transition is already in progress");
  }

  @Override
  public void close() throws Exception {
    owner.check();
    router.requireIdle();
    if (transitioning) throw new IllegalStateException(
        "A module lifecycle transition is already in progress");
    // Set before any handle closes, so activation is refused from here on even if some handles
    // fail to close.
    closed = true;
    var failures = new ArrayList<Throwable>();
    // Iterates over a copy because each Handle.close removes itself from the active map. Every
    // handle is attempted and each failure is kept as a suppressed cause; for example, two failing
    // handles give "Failed to close 2 module(s)".
    for (var handle : active.values().toArray(Handle[]::new)) {
      try {
        handle.close();
      } catch (Exception | LinkageError | AssertionError failure) {
        failures.add(failure);
      }
    }
    if (!failures.isEmpty()) {
      var error = new IllegalStateException("Failed to close " + failures.size() + " module(s)");
      failures.forEach(error::addSuppressed);
      throw error;
    }
  }

  public final class Handle implements AutoCloseable {
    private final String id;
    private MemoryModuleClassLoader loader;
    private ModuleScope scope;
    private AutoCloseable instance;

    private Handle(String id, MemoryModuleClassLoader loader, ModuleScope scope,
        AutoCloseable instance) {
      this.id = id;
      this.loader = loader;
      this.scope = scope;
      this.instance = instance;
    }

    public String id() {
      return id;
    }

    public boolean isClosed() {
      owner.check();
      // The loader field is nulled only at the end of close, so it also serves as the closed
      // marker.
      return loader == null;
    }

    WeakReference<ClassLoader> loaderReference() {
      owner.check();
      // Returns a weak reference to the loader, or to null once the handle is closed. A caller can
      // use it to watch whether the loader becomes unreachable.
      return new WeakReference<>(loader);
    }

    int definedClassCount() {
      owner.check();
      return loader == null ? 0 : loader.definedCount();
    }

    @Override
    public void close() throws Exception {
      owner.check();
      router.requireIdle();
      // A second close does nothing and succeeds.
      if (loader == null) return;
      if (transitioning) {
        throw new IllegalStateException(
            "A module lifecycle transition is already in progress");
      }
      // Mark the transition before calling into the module so callbacks invoked
      // during shutdown cannot start another lifecycle transition.
      transitioning = true;
      var failures = new ArrayList<Throwable>();
      try {
        // Each stage runs even if an earlier one failed; the loader closes only after
        // the module hook and every owned resource have been attempted.
        try {
          scope.detach();
        } catch (Exception | LinkageError | AssertionError failure) {
          failures.add(failure);
        }
        try {
          instance.close();
        } catch (Exception | LinkageError | AssertionError failure) {
          failures.add(failure);
        }
        try {
          scope.close();
        } catch (Exception | LinkageError | AssertionError failure) {
          failures.add(failure);
        }
      } finally {
        // Close the loader even when a cleanup stage failed, then remove the handle.
        loader.close();
        instance = null;
        scope = null;
        loader = null;
        // Removes the entry only if it still maps to this handle.
        active.remove(id, this);
        transitioning = false;
      }
      // Reports how many of the three stages failed; for example, a failing instance hook plus a
      // failing resource close give 2.
      if (!failures.isEmpty()) {
        var error = new IllegalStateException("Module cleanup failed in "
            + failures.size() + " stage(s): " + id);
        failures.forEach(error::addSuppressed);
        throw error;
      }
    }
  }
}
