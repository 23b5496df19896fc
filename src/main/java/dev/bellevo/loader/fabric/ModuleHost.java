/*
 * Connects client hooks to the module runtime. A single static active instance owns a FrameRouter,
 * a ModuleRuntime that reports metrics into a shared map, and the LazyModules that load modules.
 * The static hooks (frame, hud, worldTime, fov) read active once and do nothing, or return the
 * vanilla value, when it is null. Each frame pumps module loading, then dispatches a time delta
 * and a WorldView that is valid only for that frame. Any exception, linkage error or assertion
 * from a module callback goes to fault, which logs a structural trace and closes the host,
 * clearing active and so detaching every hook.
 */
package dev.bellevo.loader.fabric;

import dev.bellevo.hud.Hud;
import dev.bellevo.loader.api.HudCanvas;
import dev.bellevo.loader.api.WorldView;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.loader.runtime.FrameRouter;
import dev.bellevo.loader.runtime.LazyModules;
import dev.bellevo.loader.runtime.ModuleRuntime;
import dev.bellevo.loader.runtime.ModuleSource;
import dev.bellevo.loader.security.ModuleVerifier;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.slf4j.LoggerFactory;

public final class ModuleHost implements AutoCloseable {
    /**
     * A null value means no hooks run. close clears it only when this instance is the one
     * installed.
     */
    static ModuleHost active;
    /**
     * Incremented whenever the world object differs from previousWorld, so modules get a counter
     * that changes on every world switch.
     */
    private long worldIdentity;
    private class_638 previousWorld;
    final FrameRouter router = new FrameRouter();
    final ModuleRuntime runtime;
    private long lastFrame;
    final LazyModules modules;
    /**
     * Written by the runtime through metrics::put. fov reads "zoom.factor" from here.
     */
    final Map<String, Double> metrics = new HashMap<>();

    public ModuleHost(ModuleVerifier verifier, ModuleSource source) {
        runtime = new ModuleRuntime(verifier, router, metrics::put);
        modules = new LazyModules(runtime, source, Clock.systemUTC(), MenuState::denied);
    }

    public static boolean moduleActive(String id) {
        if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Module state requires owner thread");
        return active != null && active.runtime.isActive(id);
    }

    /**
     * Divides the tangent of the half-angle by the zoom factor, clamped to 1–64. For example,
     * vanilla 70° with factor 2 gives tan 35° ≈ 0.700, halved to 0.350, atan ≈ 19.3°, doubled ≈
     * 38.6°. A missing factor, a factor below 1 or an inactive zoom module returns the vanilla
     * angle. Unlike moduleActive, this method does not check the thread.
     */
    public static double fov(double vanilla) {
        ModuleHost hooks = active;
        if (hooks == null) return vanilla;
        double zoom = hooks.runtime.isActive("zoom")
            ? hooks.metrics.getOrDefault("zoom.factor", 1.0D) : 1.0D;
        double original = Math.toRadians(vanilla);
        return Math.toDegrees(2.0D * Math.atan(Math.tan(original * 0.5D) / Math.max(1.0D, Math.min(64.0D, zoom))));
    }

    public static void frame() {
        ModuleHost hooks = active;
        if (hooks == null) return;
        try {
            hooks.modules.pump();
            // Drop stale metrics once no module is active.
            if (hooks.runtime.activeCount() == 0) hooks.metrics.clear();
            long now = System.nanoTime();
            // Delta is the seconds since the last frame, capped at 0.25 and 0 on the first frame.
            // A 16 ms gap gives 0.016, and a 2 s stall gives 0.25.
            double delta = hooks.lastFrame == 0L ? 0.0D : Math.min(0.25D, (now - hooks.lastFrame) / 1_000_000_000.0D);
            hooks.router.frame(delta);
            // A fresh view each frame. Its constructor bumps worldIdentity when the world object
            // has changed.
            WorldViewImpl view = hooks.new WorldViewImpl(class_310.method_1551().field_1687);
            try {
                hooks.router.world(view);
            } finally {
                // The view is unusable once the frame ends.
                view.level = null;
                view.valid = false;
            }
            // Updated only after a successful dispatch. A fault closes the host instead.
            hooks.lastFrame = now;
        } catch (Exception | LinkageError | AssertionError failure) {
            fault(hooks, failure);
        }
    }

    /**
     * Lets the router replace the world time, passing the vanilla value and the two flags from
     * level.method_8597() that WorldView also exposes as hasSkyLight and hasFixedTime. With no
     * host, or off the owner thread, the vanilla value passes through. On failure the host is
     * faulted and the vanilla value is returned.
     */
    public static long worldTime(class_638 level, long vanilla) {
        ModuleHost hooks = active;
        if (hooks == null || !class_310.method_1551().method_18854()) return vanilla;
        try {
            return hooks.router.worldTime(vanilla,
                level.method_8597().comp_642(), level.method_8597().comp_5219());
        } catch (Exception | LinkageError | AssertionError failure) {
            fault(hooks, failure);
            return vanilla;
        }
    }

    /**
     * Runs a fixed sequence of client refresh calls for the given world. Modules reach it through
     * WorldView, and close calls it as well. A null world does nothing.
     */
    private static void refreshLighting(class_638 level) {
        if (level == null) return;
        class_310 mc = class_310.method_1551();
        level.method_75728().method_76405();
        level.method_8533();
        class_4184 camera = mc.field_1773.method_19418();
        if (camera.method_19332()) {
            camera.method_75756().method_75686();
            camera.method_75756().method_75690(level, camera.method_71156());
        }
        mc.field_1773.method_22974().method_3314();
    }

    /** World view handed to modules for a single frame. */
    private final class WorldViewImpl implements WorldView {
        private class_638 level;
        private final long identity;
        private boolean valid = true;

        WorldViewImpl(class_638 current) {
            level = current;
            // Worlds are compared by reference, so any new world object starts a new identity.
            if (current != previousWorld) { previousWorld = current; worldIdentity++; }
            identity = worldIdentity;
        }

        /**
         * Also rejects use after the frame, because frame clears valid in its finally block.
         */
        private void check() {
            if (!valid || !class_310.method_1551().method_18854()) {
                throw new IllegalStateException("World view outside its frame");
            }
        }

        @Override public boolean present() { check(); return level != null; }
        @Override public long identity() { check(); return identity; }
        @Override public boolean hasSkyLight() { check(); return level != null && level.method_8597().comp_642(); }
        @Override public boolean hasFixedTime() { check(); return level != null && level.method_8597().comp_5219(); }
        @Override public void refreshLighting() { check(); ModuleHost.refreshLighting(level); }
    }

    public static void hud(class_332 graphics) {
        ModuleHost hooks = active;
        if (hooks == null) return;
        GraphicsCanvas canvas = new GraphicsCanvas(graphics);
        try {
            // Module HUD drawing runs inside VisualManager.borrowVanilla, and Hud.extract follows.
            // Both share the same fault handling.
            VisualManager.borrowVanilla(graphics, () -> hooks.router.hud(canvas));
            Hud.extract(graphics, class_310.method_1551().method_61966());
        } catch (Exception | LinkageError | AssertionError failure) {
            fault(hooks, failure);
        } finally {
            // Clearing graphics makes a canvas that a module kept throw on any later call.
            canvas.graphics = null;
        }
    }

    /** HUD canvas that is usable only while its frame's graphics are set. */
    private static final class GraphicsCanvas implements HudCanvas {
        private class_332 graphics;
        private GraphicsCanvas(class_332 value) { graphics = value; }
        private void check() {
            if (graphics == null || !class_310.method_1551().method_18854())
                throw new IllegalStateException("HUD canvas outside its frame");
        }
        @Override public int width() { check(); return graphics.method_51421(); }
        @Override public int height() { check(); return graphics.method_51443(); }
        @Override public void fill(int left, int top, int right, int bottom, int argb) {
            check(); graphics.method_25294(left, top, right, bottom, argb);
        }
    }

    /**
     * Lets other code report a module failure through the same shutdown path. Does nothing when no
     * host is active.
     */
    public static void callbackFailed() { if (active != null) fault(active); }
    public static void callbackFailed(Throwable failure) { if (active != null) fault(active, failure); }

    /**
     * A failure while capturing or logging is itself caught, so the host is always closed
     * afterwards.
     */
    private static void fault(ModuleHost hooks, Throwable failure) {
        try {
            LoggerFactory.getLogger("BellevoLoader").error(
                "Module callback fault metadata: {}", ThrowableCapture.capture(failure));
        } catch (RuntimeException | LinkageError ignored) {
            LoggerFactory.getLogger("BellevoLoader").error("Module callback fault metadata unavailable");
        }
        fault(hooks);
    }

    /**
     * Errors from close are swallowed so that the status message and log entry still happen.
     * Afterwards active is null and every static hook is a no-op.
     */
    private static void fault(ModuleHost hooks) {
        try { hooks.close(); } catch (Exception | LinkageError | AssertionError ignored) { }
        MenuState.status = "Modules gestopt vanwege een fout. Herstart de client.";
        LoggerFactory.getLogger("BellevoLoader")
            .error("Module callback failed; module host stopped and hooks detached.");
    }

    /**
     * Metrics, previousWorld and active are cleared in the finally block even if closing the
     * modules throws. active is cleared before lighting is refreshed for the current world.
     */
    @Override public void close() throws Exception {
        try { modules.close(); }
        finally { metrics.clear(); previousWorld = null; if (active == this) active = null; refreshLighting(class_310.method_1551().field_1687); }
    }
}
