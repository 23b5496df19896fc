/*
 * Connects screen state and mouse input to HudEditor. Editing in chat is started or stopped to
 * match the current screen, and mouse coordinates are converted from GUI space to HUD space before
 * being forwarded.
 */
package dev.bellevo.hud;

import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;

public final class HudManager {
    /**
     * Chat screen the running editor session is bound to; null when no chat editing session is
     * open.
     */
    private static class_437 chat;

    private HudManager() {

    }

    static AutoCloseable install(String id, HudElement module) {
        return Hud.install(module);
    }

    public static void syncScreen() {
        class_437 screen = class_310.method_1551().field_1755;
        // Chat editing needs the chat screen, the chatEditor option, and no active CameraContract.
        boolean chatOpen = screen instanceof class_408 && VisualManager.hudLook().chatEditor() && !CameraContract.active();
        // Ends the session when chat closes or is replaced by another instance, so the block below
        // can begin a new session for the new screen.
        if (chat != null && (!chatOpen || chat != screen)) {
            HudEditor.endChat();
            chat = null;
        }
        if (chatOpen && chat == null) {
            chat = screen;
            HudEditor.beginChat(screen);
        }
    }

    public static boolean active() {
        // Syncing first makes the answer reflect screen changes since the last event.
        syncScreen();
        return HudEditor.active();
    }

    public static Bounds bounds(String id) {
        for (HudElement child : Hud.elements()) {
            if (child.id().equals(id)) return child.editBounds();
        }
        // Null when no element has this id.
        return null;
    }

    public static boolean press(double x, double y, int button) {
        syncScreen();
        GuiRenderer renderer = GuiRenderer.get();
        return HudEditor.mouseClicked(renderer.hudFromGui(x), renderer.hudFromGui(y), button);
    }

    /**
     * Drag and release skip syncScreen and rely on the session state left by the preceding press.
     */
    public static void drag(double x, double y) {
        GuiRenderer renderer = GuiRenderer.get();
        HudEditor.mouseDragged(renderer.hudFromGui(x), renderer.hudFromGui(y));
    }

    public static boolean scroll(double x, double y, double amount) {
        syncScreen();
        GuiRenderer renderer = GuiRenderer.get();
        return HudEditor.mouseScrolled(renderer.hudFromGui(x), renderer.hudFromGui(y), amount);
    }

    public static void release() {
        // Uses the editor's last pointer position instead of coordinates from the caller.
        HudEditor.mouseReleased(HudEditor.pointerX(), HudEditor.pointerY());
    }

    public static List<HudElement> elements() {
        // Groups are filtered out, so only individual elements are listed.
        return Hud.elements().stream().filter(value -> !(value instanceof HudGroup)).toList();
    }

    public record Bounds(float x, float y, float width, float height) {
        
    }
}
