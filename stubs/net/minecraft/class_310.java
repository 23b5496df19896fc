// Stand-in for Minecraft's class_310 (intermediary name, the game client): members the mod calls, plain defaults.
// Host behaviour: new class_310(window) makes the one instance that method_1551 returns and records the
// creating thread, on which method_18854 is true. execute queues a task; runTasks (host-only, not a
// Minecraft member) runs the queued tasks and is called by the host on the client thread each tick.
// method_1494 requests a fatal crash as the game does: the next runTasks throws it, which stops the host.
// method_1507 calls the old screen's method_25432, stores the new one in field_1755 and, if it is not
// null, initialises it with the window's scaled size. There is no world: field_1724, field_1687 and the
// other world-bound members stay null. The managers and renderers are plain stand-in objects, made once.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

public class class_310 implements Executor {
    private static class_310 instance;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_128 crash;
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_3300 resources = new class_3300() {};
    private final class_1144 sounds = new class_1144();
    private final class_1076 languages = new class_1076();
    private final class_320 session = new class_320("Player", new UUID(0L, 0L));
    private final class_1060 textures = new class_1060();
    private final class_1071 skins = new class_1071();
    private final class_11786 skinCache = new class_11786();
    private final class_898 entityRenderers = new class_898();
    private final class_10442 itemModels = new class_10442();
    private final class_1092 models = new class_1092();
    private final class_4599 buffers = new class_4599();
    private final class_11697 atlases = new class_11697();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_636 field_1761;
    public class_239 field_1765;
    public class_437 field_1755;
    public final class_757 field_1773 = new class_757();
    public final class_761 field_1769 = new class_761();
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329();
    public final class_309 field_1774 = new class_309();
    public final class_312 field_1729 = new class_312();
    public final File field_1697 = new File(System.getProperty("bellevo.gameDir", "run"));

    public class_310(class_1041 window) {
        this.window = window;
        this.framebuffer = new class_6367("Main", window.method_4489(), window.method_4506(), true);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host-only (not a Minecraft member): runs the queued tasks, or throws a requested crash; called each tick. */
    public void runTasks() {
        if (crash != null) throw new IllegalStateException(crash.title, crash.cause);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_3300 method_1478() {
        return resources;
    }

    public class_1144 method_1483() {
        return sounds;
    }

    public class_1076 method_1526() {
        return languages;
    }

    public class_320 method_1548() {
        return session;
    }

    public GameProfile method_53462() {
        return new GameProfile(session.method_44717(), session.method_1676());
    }

    public class_9779 method_61966() {
        return class_9779.field_51955;
    }

    public class_4071 method_18506() {
        return null;
    }

    public void method_18502(class_4071 overlay) {
    }

    public boolean method_53466() {
        return true;
    }

    public boolean method_1493() {
        return false;
    }

    public boolean method_1569() {
        return true;
    }

    public boolean method_74187() {
        return false;
    }

    public boolean method_74188() {
        return false;
    }

    public void method_1494(class_128 report) {
        crash = report;
    }

    public CompletableFuture<Void> method_1521() {
        return CompletableFuture.completedFuture(null);
    }

    public class_634 method_1562() {
        return null;
    }

    public class_642 method_1558() {
        return null;
    }

    public class_1132 method_1576() {
        return null;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_898 method_1561() {
        return entityRenderers;
    }

    public class_1071 method_1582() {
        return skins;
    }

    public class_11786 method_73362() {
        return skinCache;
    }

    public class_10442 method_65386() {
        return itemModels;
    }

    public class_1092 method_1554() {
        return models;
    }

    public class_4599 method_22940() {
        return buffers;
    }

    public class_11697 method_72703() {
        return atlases;
    }
}
