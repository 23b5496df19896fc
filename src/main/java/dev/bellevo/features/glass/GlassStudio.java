/*
 * The glass studio beside the module's settings: opening it flies the GlassCamera from the
 * player's view to a framed shot of the player, so the glass can be judged while the settings
 * change. Dragging orbits, scrolling zooms, a double click or R puts the view back, and a hint says
 * so until the view is first moved. Closing flies the camera back, quickly when the game is left.
 */
package dev.bellevo.features.glass;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.theme.Palette;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

final class GlassStudio implements OverlayPanel {
    /** Never set; GlassBatch reads it. */
    static boolean disabled;
    private static GlassStudio studio;
    private float lastX;
    private float lastY;
    private long lastClick;

    private GlassStudio() {
    }

    static GlassStudio of(GlassModule module) {
        return studio != null ? studio : (studio = new GlassStudio());
    }

    @Override
    public String title() {
        return "Glass";
    }

    @Override
    public String subtitle() {
        return "See yourself in glass";
    }

    @Override
    public String icon() {
        return "gem";
    }

    @Override
    public boolean available() {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null && client.field_1724 != null;
    }

    @Override
    public DockSide dock() {
        return DockSide.RIGHT;
    }

    @Override
    public boolean keepsWorldRunning() {
        return true;
    }

    @Override
    public void setOpen(boolean value) {
        if (value) GlassCamera.open();
        else GlassCamera.close(ModulePages.currentOwner() == null);
    }

    @Override
    public void render(UiContext ctx, float x, float width) {
        if (GlassCamera.settled() && !GlassCamera.moved()) {
            ctx.canvas.text(FontWeight.MEDIUM, "Drag to turn, scroll to zoom", width / 2, ctx.canvas.height() - 24, 12,
                    Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.BOTTOM);
        }
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        long now = System.currentTimeMillis();
        if (now - lastClick < 320) GlassCamera.resetView();
        lastClick = now;
        lastX = mx;
        lastY = my;
        return button == 0;
    }

    @Override
    public void mouseDrag(float mx, float my) {
        GlassCamera.drag(mx - lastX, my - lastY);
        lastX = mx;
        lastY = my;
    }

    @Override
    public void mouseUp(float mx, float my, int button) {
    }

    @Override
    public boolean scroll(float mx, float my, double delta) {
        GlassCamera.zoom(delta);
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_R) GlassCamera.resetView();
        return key == GLFW.GLFW_KEY_R;
    }

    @Override
    public boolean consumeCloseRequest() {
        return false;
    }
}
