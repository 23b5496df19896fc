/*
 * Holds client look state and the ownership rules around it: colours, interface and HUD settings,
 * motion factors, the modules using the HUD renderer and the per-frame drawing flag. Settings
 * change through leases that throw while another owner holds them. Each lease returns an
 * AutoCloseable that restores the defaults or the prior values only while it is still the owner. A
 * frame runs beginFrame, flushHud, then endFrame, and a renderer frame opens only when some module
 * has called acquire.
 */
package dev.bellevo.loader.fabric.visual;

import dev.bellevo.hud.HudManager;
import dev.bellevo.hud.EntityTrail;
import dev.bellevo.i18n.Localization;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.FontWeight;

import java.net.http.HttpClient;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VisualManager {
    public static final String MOD_ID = "bellevo";
    public static final Logger LOGGER = LoggerFactory.getLogger("BellevoGraphics");

    private static int accent = 0xFFB48CFF;
    private static int logo = 0xFFB48CFF;
    /**
     * Ids of modules holding the HUD renderer; any entry makes beginFrame open a renderer frame.
     */
    private static final Set<String> users = new HashSet<>();
    private static class_332 vanilla;
    private static boolean frameOpen;
    private static float globalMotion = 1f;
    private static boolean reducedMotion;
    /**
     * Per-channel factors, indexed in the order of motion's switch, MENU at 0 through CASCADE at
     * 5; motionPreferences requires exactly this length.
     */
    private static final float[] motionChannels = new float[] {1f, 1f, 1f, 1f, 1f, 1f};
    /**
     * Incremented on every motion lease and release, so a handle can tell whether it is still
     * current.
     */
    private static long motionGeneration;
    private static boolean motionLeased;

    public record InterfaceLook(
            int accent,
            int logo,
            String language,
            float scale,
            boolean blur,
            float dim,
            boolean stars,
            boolean pause
    ) {
    }

    public record HudLook(
            float scale,
            boolean glass,
            boolean noOverlap,
            boolean chatEditor,
            boolean snap
    ) {
    }

    /**
     * Leases compare against these exact instances by identity; ownership means the field holds
     * any other record.
     */
    private static final InterfaceLook DEFAULT_INTERFACE =
            new InterfaceLook(0xFFB48CFF, 0xFFB48CFF, "Auto", 1f, true, 0.45f, true, false);
    private static final HudLook DEFAULT_HUD = new HudLook(1f, true, true, true, true);
    private static InterfaceLook interfaceLook = DEFAULT_INTERFACE;
    private static HudLook hudLook = DEFAULT_HUD;

    private VisualManager() {
    }

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    /**
     * Calls source once, immediately, and returns a supplier fixed to that text; a null text
     * throws here.
     */
    public static Supplier<String> label(Supplier<String> source) {
        String text = Objects.requireNonNull(source.get());
        return () -> text;
    }

    /**
     * The five-argument Thread constructor with false does not inherit inheritable thread-locals,
     * and a stack size of 0 leaves the size to the VM. As a daemon, the thread does not keep the
     * JVM alive.
     */
    public static Thread visualWorker(Runnable task, String name) {
        Thread thread =
                AccessController.doPrivileged((PrivilegedAction<Thread>) () -> new Thread(
                        null,
                        task,
                        name,
                        0L,
                        false
                ));
        thread.setContextClassLoader(VisualManager.class.getClassLoader());
        thread.setDaemon(true);
        return thread;
    }

    /**
     * One core and one maximum thread over an unbounded queue, so tasks run one at a time, in
     * submission order.
     */
    public static ExecutorService visualExecutor(String name) {
        return new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                task -> visualWorker(task, name)
        );
    }

    /**
     * Connect attempts give up after three seconds; Redirect.NORMAL follows redirects except those
     * from HTTPS to HTTP.
     */
    public static HttpClient visualHttpClient(Executor executor) {
        return AccessController.doPrivileged((PrivilegedAction<HttpClient>) () -> HttpClient.newBuilder()
                .executor(executor)
                .connectTimeout(Duration.ofSeconds(3))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build());
    }

    public static int accent() {
        return accent;
    }

    public static int logo() {
        return logo;
    }

    /**
     * Forces full alpha; for example, 0x00123456 is stored as 0xFF123456.
     */
    public static void colors(int accent, int logoColor) {
        VisualManager.accent = accent | 0xFF000000;
        logo = logoColor | 0xFF000000;
    }

    public static InterfaceLook interfaceLook() {
        return interfaceLook;
    }

    public static HudLook hudLook() {
        return hudLook;
    }

    /**
     * The ownership check runs before the range check, so out-of-range values still get
     * IllegalStateException while the settings are owned. NaN fails isFinite, and a scale of 1.3
     * or a dim of 0.1 throws. The record keeps the raw colours, while colors() stores them with
     * full alpha.
     */
    public static AutoCloseable leaseInterface(
            int accent,
            int logo,
            String language,
            float scale,
            boolean blur,
            float dim,
            boolean stars,
            boolean pause
    ) {
        checkThread();
        if (interfaceLook != DEFAULT_INTERFACE) {
            throw new IllegalStateException("Interface settings already owned");
        }
        if (!Float.isFinite(scale) || scale < 0.80f || scale > 1.25f
                || !Float.isFinite(dim) || dim < 0.20f || dim > 0.85f) {
            throw new IllegalArgumentException("Interface settings out of range");
        }
        InterfaceLook owner =
                new InterfaceLook(accent, logo, language, scale, blur, dim, stars, pause);
        interfaceLook = owner;
        colors(accent, logo);
        // The supplier reads interfaceLook on each call, so after release it yields the default
        // language.
        Localization.bind(() -> interfaceLook.language());
        return () -> {
            checkThread();
            if (interfaceLook == owner) {
                interfaceLook = DEFAULT_INTERFACE;
                colors(DEFAULT_INTERFACE.accent(), DEFAULT_INTERFACE.logo());
            }
        };
    }

    /**
     * Follows the same lease pattern as leaseInterface, with scale limited to 0.75 through 1.5.
     */
    public static AutoCloseable leaseHud(
            float scale,
            boolean glass,
            boolean noOverlap,
            boolean chatEditor,
            boolean snap
    ) {
        checkThread();
        if (hudLook != DEFAULT_HUD) {
            throw new IllegalStateException("HUD settings already owned");
        }
        if (!Float.isFinite(scale) || scale < 0.75f || scale > 1.5f) {
            throw new IllegalArgumentException("HUD scale out of range");
        }
        HudLook owner = new HudLook(scale, glass, noOverlap, chatEditor, snap);
        hudLook = owner;
        return () -> {
            checkThread();
            if (hudLook == owner) {
                hudLook = DEFAULT_HUD;
            }
        };
    }

    public static boolean reducedMotion() {
        return reducedMotion;
    }

    /**
     * Unknown names throw. Example: global 2 with a MENU factor of 1.5 under reduced motion gives
     * 2 × 1.5 × 1.35 = 4.05, while HOVER with a factor of 1.5 stays at 3.
     */
    public static float motion(String channel) {
        int i = switch (channel) {
            case "MENU" -> 0;
            case "ORBIT" -> 1;
            case "HOVER" -> 2;
            case "TOGGLE" -> 3;
            case "PANEL" -> 4;
            case "CASCADE" -> 5;
            default -> throw new IllegalArgumentException("Motion channel");
        };
        // Reduced motion stretches every channel except HOVER
        return globalMotion * motionChannels[i] * (reducedMotion && i != 2 ? 1.35f : 1f);
    }

    /**
     * Every value is checked before any field is written, so a rejected call leaves the old
     * preferences intact; each value must lie in 0.05 through 20.
     */
    public static void motionPreferences(float global, boolean reduced, float... channels) {
        checkThread();
        if (channels.length != motionChannels.length || !Float.isFinite(global)
                || global < 0.05f || global > 20f) {
            throw new IllegalArgumentException("Motion preferences");
        }
        for (float value : channels) {
            if (!Float.isFinite(value) || value < 0.05f || value > 20f) {
                throw new IllegalArgumentException("Motion preference");
            }
        }
        globalMotion = global;
        reducedMotion = reduced;
        System.arraycopy(channels, 0, motionChannels, 0, channels.length);
    }

    /**
     * The snapshot is taken first, and motionLeased is set only after motionPreferences accepts
     * the input, so invalid input throws without taking the lease.
     */
    public static AutoCloseable leaseMotion(float global, boolean reduced, float... channels) {
        checkThread();
        if (motionLeased) {
            throw new IllegalStateException("Motion preferences already have an owner");
        }
        float previousGlobal = globalMotion;
        boolean previousReduced = reducedMotion;
        float[] previousChannels = motionChannels.clone();
        motionPreferences(global, reduced, channels);
        motionLeased = true;
        final long generation = ++motionGeneration;
        return () -> {
            checkThread();
            // A handle that was already released does nothing
            if (generation != motionGeneration) {
                return;
            }
            // The generation increment after restoring is what makes the check above fail on a
            // later close.
            motionPreferences(previousGlobal, previousReduced, previousChannels);
            motionLeased = false;
            motionGeneration++;
        };
    }

    /**
     * A duplicate id throws before anything loads; if FontWeight.load fails, the id is removed so
     * acquire can be retried.
     */
    public static AutoCloseable acquire(String id) {
        checkThread();
        if (!users.add(id)) {
            throw new IllegalStateException("HUD renderer already acquired for module");
        }
        try {
            FontWeight.load();
        } catch (RuntimeException | LinkageError failure) {
            users.remove(id);
            throw failure;
        }
        final boolean[] released = {false};
        return () -> {
            checkThread();
            // A handle that was already released does nothing
            if (released[0]) {
                return;
            }
            released[0] = true;
            users.remove(id);
        };
    }

    /**
     * syncScreen runs every frame, even with no users; both scales are set before
     * GuiRenderer.beginFrame.
     */
    public static void beginFrame() {
        HudManager.syncScreen();
        frameOpen = !users.isEmpty();
        if (frameOpen) {
            GuiRenderer.get().setUserScale(interfaceLook.scale());
            GuiRenderer.get().setHudScale(hudLook.scale());
            GuiRenderer.get().beginFrame();
            EntityTrail.frame(GuiRenderer.get().delta());
        }
    }

    /**
     * Does nothing unless beginFrame opened a frame; the menu is flushed before the HUD.
     */
    public static void flushHud() {
        if (!frameOpen) {
            return;
        }
        GuiRenderer.get().flushMenu();
        GuiRenderer.get().flushHud();
    }

    /**
     * The finally block clears frameOpen and notifies VisualHooks even if the renderer's endFrame
     * throws.
     */
    public static void endFrame() {
        try {
            if (frameOpen) {
                GuiRenderer.get().endFrame();
            }
        } finally {
            frameOpen = false;
            VisualHooks.frameEnded();
        }
    }

    /**
     * graphics is reachable through vanilla() only while draw runs; nesting throws, and the field
     * is cleared even if draw throws.
     */
    public static void borrowVanilla(class_332 graphics, Runnable draw) {
        checkThread();
        if (vanilla != null) {
            throw new IllegalStateException("Nested HUD drawing");
        }
        vanilla = graphics;
        try {
            draw.run();
        } finally {
            vanilla = null;
        }
    }

    public static class_332 vanilla() {
        checkThread();
        if (vanilla == null) {
            throw new IllegalStateException("Vanilla HUD outside its callback");
        }
        return vanilla;
    }

    public static boolean drawing() {
        return frameOpen;
    }

    /**
     * Guards leases, their releases, acquire and the vanilla accessors; failing the check throws
     * IllegalStateException.
     */
    private static void checkThread() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Graphics owner thread required");
        }
    }
}
