// Host example: does the game's part for the mod by hand, since mixins are not applied to the
// stand-ins. Opens a GLFW window on GLFW's null platform, starts the client entrypoints named in
// fabric.mod.json, shows the title screen, then runs N client ticks with one frame each.
// Usage: HostExample N [key=GLFW_KEY@TICK ...]
package host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.VisualContract;
import dev.bellevo.loader.fabric.visual.VisualManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

public final class HostExample {
    public static void main(String[] args) throws ReflectiveOperationException {
        int ticks = Integer.parseInt(args[0]);
        Map<Integer, List<Integer>> presses = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] press = args[i].substring("key=".length()).split("@");
            presses.computeIfAbsent(Integer.parseInt(press[1]), t -> new ArrayList<>()).add(Integer.parseInt(press[0]));
        }

        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long handle = GLFW.glfwCreateWindow(854, 480, "Bellevo host", 0, 0);
        class_1041 window = new class_1041(handle, 854, 480);
        class_310 client = new class_310(window);

        for (ClientModInitializer entrypoint
                : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
            entrypoint.onInitializeClient();
        class_437 title = new class_442();
        client.method_1507(title);
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, title, window.method_4486(), window.method_4502());

        class_332 graphics = new class_332();
        class_9779 tickCounter = class_9779.field_51955;
        for (int tick = 0; tick < ticks; tick++) {
            GLFW.glfwPollEvents();
            for (int key : presses.getOrDefault(tick, List.of())) press(client, key);
            client.runTasks();
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            frame(client, graphics, tickCounter);
        }

        // MenuState is package-private: its status line is read the way OfflineBootstrap reaches its fields.
        Field status = Class.forName("dev.bellevo.loader.fabric.MenuState").getDeclaredField("status");
        status.setAccessible(true);
        System.out.println("[host] status: " + status.get(null));
        class_437 screen = client.field_1755;
        System.out.println("[host] screen: " + (screen == null ? null : screen.getClass().getName()));
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }

    /** A key press as the game's keyboard handler delivers it: to the open screen, else to the key bindings. */
    private static void press(class_310 client, int key) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            class_304.method_1420(class_3675.class_307.field_1668.method_1447(key));
            return;
        }
        class_11908 input = new class_11908(key, GLFW.glfwGetKeyScancode(key), 0);
        if (!ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, input)) return;
        screen.method_25404(input);
        ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, input);
    }

    /** One frame of class_757.method_3192 with what the mod's mixins inject into it. */
    private static void frame(class_310 client, class_332 graphics, class_9779 tickCounter) {
        ModuleHost.frame(); // GameRendererMixin, at the head of method_3192
        VisualManager.beginFrame(); // GameRendererMixin, after ModuleHost.frame
        if (!CameraContract.active()) // PreviewGuiMixin skips class_329.method_1753 while active
            for (HudElement element : HudElementRegistry.elements()) element.render(graphics, tickCounter);
        class_437 screen = client.field_1755;
        if (screen != null) {
            VisualContract.begin(screen, graphics, 0, 0); // HomeScreenMixin, around class_437.method_47413
            screen.method_25394(graphics, 0, 0, 0f);
            VisualContract.end(screen);
        }
        VisualManager.flushHud(); // GameRendererMixin, before the GUI is drawn (class_11228.method_70890)
        VisualManager.endFrame(); // GameRendererMixin, at the return of method_3192
    }
}
