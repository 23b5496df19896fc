/*
 * Serves as the context handed to a module's start method. It exposes the module's settings,
 * forwards frame, HUD, world and time registrations to the shared FrameRouter, and records every
 * registration and owned resource so they can be undone together. Teardown has two phases: detach
 * marks the scope as closing and closes the router registrations, then close releases owned
 * resources and drops the loader. Between the two phases, settings reads, world refresh and
 * metrics still work, but new registrations are refused.
 */
package dev.bellevo.loader.runtime;

import dev.bellevo.loader.api.HudCanvas;
import dev.bellevo.loader.api.HudLayer;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.api.WorldTimeTransform;
import dev.bellevo.loader.api.WorldView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/** Module-owned hooks and resources; all access is confined to the owner thread. */
final class ModuleScope implements ModuleContext, AutoCloseable {
  /**
   * Holds the thread that built the scope. This is the runtime's owner thread, because activate
   * constructs the scope after its own thread check.
   */
  private final OwnerThread owner = new OwnerThread();
  private final FrameRouter router;
  private final Map<String, String> settings;
  private final BiConsumer<String, Double> metrics;
  private final ArrayList<AutoCloseable> hooks = new ArrayList<>();
  private final ArrayList<AutoCloseable> resources = new ArrayList<>();
  private MemoryModuleClassLoader loader;
  private boolean closing;
  private boolean closed;

  ModuleScope(FrameRouter router, MemoryModuleClassLoader loader, Map<String, String> settings,
      BiConsumer<String, Double> metrics) {
    this.router = router;
    this.loader = loader;
    // Takes an immutable copy, so later changes to the caller's map do not reach the module. A
    // null key or value fails here.
    this.settings = Map.copyOf(settings);
    this.metrics = metrics;
  }

  /**
   * Lets read-style calls continue while the scope is closing, and refuses them only after close
   * has finished.
   */
  private void requireAccess() {
    owner.check();
    if (closed) throw new IllegalStateException("Module scope is closed");
  }

  /**
   * Registration calls also require that detach has not run yet.
   */
  private void requireOpen() {
    requireAccess();
    if (closing) throw new IllegalStateException("Module scope is closing");
  }

  @Override
  public Map<String, String> settings() {
    requireAccess();
    return settings;
  }

  @Override
  public AutoCloseable onFrame(DoubleConsumer callback) {
    requireOpen();
    var registration = router.subscribe(callback);
    hooks.add(registration);
    // The module may close the returned registration itself, but it stays in the hook list and is
    // closed again at detach.
    return registration;
  }

  @Override
  public <T extends AutoCloseable> T own(T resource) {
    requireOpen();
    resources.add(Objects.requireNonNull(resource));
    return resource;
  }

  @Override
  public AutoCloseable onHud(Consumer<HudCanvas> callback) {
    requireOpen();
    var registration = router.subscribeHud(callback);
    hooks.add(registration);
    return registration;
  }

  @Override
  public AutoCloseable hideHudLayers(Set<HudLayer> layers) {
    requireOpen();
    var registration = router.suppressHud(layers);
    hooks.add(registration);
    return registration;
  }

  @Override
  public AutoCloseable onHudLayout(Consumer<HudCanvas> callback) {
    requireOpen();
    var registration = router.subscribeHudLayout(callback);
    hooks.add(registration);
    return registration;
  }

  @Override
  public AutoCloseable onWorldFrame(Consumer<WorldView> callback) {
    requireOpen();
    var registration = router.subscribeWorld(callback);
    hooks.add(registration);
    return registration;
  }

  @Override
  public AutoCloseable onWorldTime(WorldTimeTransform callback) {
    requireOpen();
    var registration = router.subscribeTime(callback);
    hooks.add(registration);
    return registration;
  }

  @Override
  public void refreshWorld() {
    requireAccess();
    router.requestWorldRefresh();
  }

  @Override
  public InputStream resource(String name) throws IOException {
    requireOpen();
    // Streams opened here are owned, so any that the module leaves open are closed together with
    // the scope.
    var stream = loader.moduleResource(name);
    if (stream == null) throw new IOException("Missing module resource: " + name);
    return own(stream);
  }

  @Override
  public void metric(String name, double value) {
    requireAccess();
    // A name must start with a lowercase letter and be at most 96 characters of lowercase letters,
    // digits, underscore, dot or hyphen. "frame_ms" with 4.2 passes, while "Frame", or any name
    // with a NaN value, is rejected.
    if (!name.matches("[a-z][a-z0-9_.-]{0,95}") || !Double.isFinite(value)) {
      throw new IllegalArgumentException("Invalid numeric metric");
    }
    metrics.accept(name, value);
  }

  /** Refuses new registrations and closes all hooks. */
  void detach() {
    owner.check();
    router.requireIdle();
    // Set before the hooks close, so a hook's close code cannot register a replacement.
    closing = true;
    closeAll(hooks);
  }

  @Override
  public void close() throws Exception {
    owner.check();
    // closed is set even when resource cleanup fails, so a repeated close returns here without
    // doing anything.
    if (closed) return;
    // Hooks close before resources. After an explicit detach the hook list is already empty, so
    // this pass does nothing. If a hook failure is thrown here, the resource pass and the closed
    // flag are skipped.
    detach();
    try {
      closeAll(resources);
    } finally {
      closed = true;
      loader = null;
    }
  }

  /**
   * Closes items in reverse registration order, so the newest closes first. Every item is
   * attempted, and the list is emptied in a finally even if an uncaught error escapes, so a later
   * call never closes an item twice.
   */
  private static void closeAll(ArrayList<AutoCloseable> owned) {
    var failed = 0;
    try {
      for (var i = owned.size() - 1; i >= 0; i--) {
        try {
          owned.get(i).close();
        } catch (Exception | LinkageError | AssertionError failure) {
          // Count the failure and keep closing the rest.
          failed++;
        }
      }
    } finally {
      owned.clear();
    }
    if (failed != 0) throw new IllegalStateException("Module cleanup failed for "
        + failed + " resource(s)");
  }
}
