package dev.bellevo;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Test support: the game as the host example sets it up. One JVM runs per test class, so call
 * {@link #client} once per class, before anything touches FabricLoader: it points the game dir at
 * {@code gameDir}, opens a hidden GLFW window on the null platform (keys and buttons read as up) and
 * makes the client stand-in, whose thread (the caller's) is the client thread.
 */
public final class TestGame {
    private TestGame() {}

    public static class_310 client(Path gameDir) {
        System.setProperty("bellevo.gameDir", gameDir.toString());
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        return new class_310(new class_1041(GLFW.glfwCreateWindow(854, 480, "Bellevo test", 0, 0), 854, 480));
    }

    /** Starts the mod as the host example does: the client entrypoints named in fabric.mod.json. */
    public static void startMod() {
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
            entrypoint.onInitializeClient();
    }

    /** One client tick and frame as the host example runs them (less the HUD and screen drawing). */
    public static void tick(class_310 client) {
        client.runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        ModuleHost.frame();
    }

    /**
     * Ticks 5 ms apart, so modules fetched off-thread arrive, until {@code done} holds or 200 ticks
     * have passed; returns {@code done}.
     */
    public static boolean tickUntil(class_310 client, BooleanSupplier done) throws InterruptedException {
        for (int tick = 0; tick < 200 && !done.getAsBoolean(); tick++) {
            tick(client);
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** One frame of the GUI canvas, the mouse up at (0, 0): {@code draw} draws a page or preview into it. */
    public static void frame(Consumer<UiContext> draw) {
        VisualManager.beginFrame();
        GuiRenderer gui = GuiRenderer.get();
        UiContext ui = new UiContext();
        ui.begin(gui.canvas(), gui.time(), gui.delta(), 0, 0, false);
        draw.accept(ui);
        VisualManager.flushHud();
        VisualManager.endFrame();
    }

    /** The bundled catalog's modules, as /bellevo-loader.json lists them. */
    public static JsonArray catalog() {
        return JsonParser.parseReader(new InputStreamReader(TestGame.class.getResourceAsStream("/bellevo-loader.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("modules");
    }
}
