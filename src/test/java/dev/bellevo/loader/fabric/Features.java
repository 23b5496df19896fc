package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_310;

import org.junit.jupiter.api.function.Executable;

/**
 * Test support for the feature tests: the mod started as the game starts it, and one module started
 * from its catalog entry with its stored settings, as MenuState.enable starts it.
 */
public final class Features {
    private Features() {}

    /** Starts the mod in a fresh game dir; once per test class, before anything else. */
    public static class_310 startMod(Path game) throws Exception {
        class_310 client = TestGame.client(game);
        TestGame.startMod();
        VisualManager.acquire("feature-tests");
        return client;
    }

    /**
     * Stores the given settings (as the menu does), then starts the module from its catalog entry with what the store
     * reads back, running frames until the start is done. Null when it started, else the failure's
     * stack trace.
     */
    public static String start(String id, Map<String, String> stored) throws Exception {
        ModulePages.mergeSettings(id, stored, false);
        MenuViews.refresh();
        JsonObject entry = entry(id);
        CompletableFuture<Void> started = ModuleHost.active.modules.enable(id, entry.get("build").getAsString(), ModuleSettingsStore.read(entry));
        for (int i = 0; i < 1000 && !started.isDone(); i++) {
            Thread.sleep(2);
            ModuleHost.frame();
        }
        try {
            started.join();
            return null;
        } catch (CompletionException failure) {
            return trace(failure.getCause());
        }
    }

    /** The module's catalog entry. */
    public static JsonObject entry(String id) {
        return MenuState.catalog.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(e -> e.get("id").getAsString().equals(id)).findFirst().orElseThrow();
    }

    /** The failure's stack trace, where a start that stops at hidden constants names their class. */
    public static String trace(Throwable failure) {
        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** What the mod logs while the action runs: a module fault names its failing frames there. */
    public static String log(Executable action) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.execute();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    /** Draws the module's preview for one frame, as the module panel does, 320 wide at (0, 0). */
    public static void preview(String id) {
        TestGame.frame(ui -> PreviewHost.render(id, ui, 0, 0, 320, true));
    }
}
