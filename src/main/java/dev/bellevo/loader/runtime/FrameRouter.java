/*
 * Shared dispatcher between the client hooks and the running modules. Modules subscribe through
 * their ModuleScope; each subscription returns an AutoCloseable that removes it once. Dispatch
 * walks a snapshot, so a callback may close or add subscriptions, and requireIdle lets lifecycle
 * calls refuse to run while any dispatch is on the stack.
 */
package dev.bellevo.loader.runtime;

import dev.bellevo.loader.api.HudCanvas;
import dev.bellevo.loader.api.HudLayer;
import dev.bellevo.loader.api.WorldTimeTransform;
import dev.bellevo.loader.api.WorldView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/** Routes frame, HUD, world and time callbacks to the modules that subscribed. */
public final class FrameRouter {
  private final List<DoubleConsumer> frames = new ArrayList<>();
  private final List<Consumer<HudCanvas>> huds = new ArrayList<>();
  private final List<Consumer<HudCanvas>> layouts = new ArrayList<>();
  private final List<Set<HudLayer>> hidden = new ArrayList<>();
  private final List<Consumer<WorldView>> worlds = new ArrayList<>();
  private final List<WorldTimeTransform> times = new ArrayList<>();
  /** Depth of the dispatches currently running. */
  private int dispatching;
  private boolean refresh;

  public void requireIdle() {
    if (dispatching != 0) throw new IllegalStateException("A module dispatch is in progress");
  }

  public AutoCloseable subscribe(DoubleConsumer callback) { return add(frames, callback); }
  public AutoCloseable subscribeHud(Consumer<HudCanvas> callback) { return add(huds, callback); }
  public AutoCloseable subscribeHudLayout(Consumer<HudCanvas> callback) { return add(layouts, callback); }
  public AutoCloseable suppressHud(Set<HudLayer> layers) { return add(hidden, Set.copyOf(layers)); }
  public AutoCloseable subscribeWorld(Consumer<WorldView> callback) { return add(worlds, callback); }
  public AutoCloseable subscribeTime(WorldTimeTransform callback) { return add(times, callback); }

  /** Asks for one lighting refresh, run at the end of the next world dispatch. */
  public void requestWorldRefresh() {
    refresh = true;
  }

  public void frame(double delta) {
    dispatching++;
    try {
      for (var callback : List.copyOf(frames)) callback.accept(delta);
    } finally {
      dispatching--;
    }
  }

  public void world(WorldView view) {
    dispatching++;
    try {
      for (var callback : List.copyOf(worlds)) callback.accept(view);
      if (refresh) {
        refresh = false;
        view.refreshLighting();
      }
    } finally {
      dispatching--;
    }
  }

  /** Chains the transforms in subscription order, each one given the previous result. */
  public long worldTime(long dayTime, boolean hasSkyLight, boolean fixedTime) {
    dispatching++;
    try {
      for (var transform : List.copyOf(times)) dayTime = transform.apply(dayTime, hasSkyLight, fixedTime);
      return dayTime;
    } finally {
      dispatching--;
    }
  }

  /** Runs the layout callbacks, then the drawing ones. */
  public void hud(HudCanvas canvas) {
    dispatching++;
    try {
      for (var callback : List.copyOf(layouts)) callback.accept(canvas);
      for (var callback : List.copyOf(huds)) callback.accept(canvas);
    } finally {
      dispatching--;
    }
  }

  public boolean hidesHud(HudLayer layer) {
    for (var layers : hidden) if (layers.contains(layer)) return true;
    return false;
  }

  private static <T> AutoCloseable add(List<T> list, T value) {
    list.add(value);
    var open = new boolean[] {true};
    return () -> {
      if (open[0]) {
        open[0] = false;
        list.remove(value);
      }
    };
  }
}
