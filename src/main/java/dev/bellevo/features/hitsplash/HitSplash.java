/*
 * The hit splash studio beside the module's settings: opening it flies the HitSplashCamera from
 * the player's view to a framed shot of the player, and the pill at the bottom splashes the player
 * as if hit, critically hit or killed from the camera (also keys H, C and K), so the settings can
 * be judged at once. Dragging orbits, scrolling zooms, a double click or R puts the view back.
 * Closing flies the camera back, quickly when the game is left.
 */
package dev.bellevo.features.hitsplash;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.theme.Palette;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/**
 * One shared instance serves the studio: of creates it once and returns it afterwards. Nothing is
 * drawn or splashed until HitSplashCamera reports it has settled. render lays out the pill and
 * stores its corner, which mouseDown then uses to turn a click into a splash kind; clicks
 * elsewhere mark the start of a drag and feed double-click timing, and mouseDrag sends the camera
 * the movement since the last position. Keys map through the same index as the buttons, so both
 * paths reach splash with kind 0, 1 or 2.
 */
final class HitSplash implements OverlayPanel {
    /**
     * LABELS and KEYS share indices with the splash kinds: 0 hit, 1 critical, 2 kill.
     */
    private static final String[] LABELS = {"Hit", "Critical", "Kill"};
    private static final int[] KEYS = {GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_K};
    /**
     * Width of one button; the three make a pill 228 wide.
     */
    private static final float BUTTON = 76;
    private static HitSplash studio;
    /**
     * Written by render, so they hold the last settled layout and are zero before the first
     * settled frame.
     */
    private float pillX;
    private float pillY;
    private float lastX;
    private float lastY;
    /**
     * Time of the last click outside the pill, in milliseconds, for double-click detection.
     */
    private long lastClick;

    private HitSplash() {
    }

    static HitSplash of(HitSplashModule module) {
        return studio != null ? studio : (studio = new HitSplash());
    }

    @Override
    public String title() {
        return "Hit Splash";
    }

    @Override
    public String subtitle() {
        return "Try hits on yourself";
    }

    @Override
    public String icon() {
        return "droplets";
    }

    @Override
    public boolean available() {
        class_310 client = class_310.method_1551();
        // Open only while both of the client's fields are set.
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
        // Closing passes true when ModulePages has no current owner.
        if (value) HitSplashCamera.open();
        else HitSplashCamera.close(ModulePages.currentOwner() == null);
    }

    @Override
    public void render(UiContext ctx, float x, float width) {
        // While the camera is still flying, neither the pill nor its stored position is updated.
        if (!HitSplashCamera.settled()) return;
        // Centred: half the width minus 114, with 4 pixels of padding around the 228-wide row.
        pillX = width / 2 - BUTTON * 1.5F;
        pillY = ctx.canvas.height() - 56;
        ctx.canvas.roundRect(pillX - 4, pillY - 4, BUTTON * 3 + 8, 36, 18, Palette.GLASS_TINT);
        for (int i = 0; i < 3; i++) {
            boolean hover = ctx.inside(pillX + i * BUTTON, pillY, BUTTON, 28);
            if (hover) ctx.canvas.roundRect(pillX + i * BUTTON, pillY, BUTTON, 28, 14, Palette.SURFACE_HI);
            ctx.canvas.text(FontWeight.MEDIUM, LABELS[i], pillX + (i + 0.5F) * BUTTON, pillY + 14, 12,
                    hover ? Palette.TEXT : Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    private void splash(int kind) {
        class_746 player = class_310.method_1551().field_1724;
        // A keypress during the camera's flight or without a player does nothing.
        if (player == null || !HitSplashCamera.settled()) return;
        // Kind 2 kills; kinds 0 and 1 hit, with 1 marked critical.
        if (kind == 2) HitSplashRenderer.previewKill(player, HitSplashCamera.position());
        else HitSplashRenderer.previewHit(player, HitSplashCamera.position(), kind == 1);
        UiSoundPolicy.play("CLICK");
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        // Left clicks only; the right edge is exclusive so the index stays 0 to 2, e.g. 100 pixels
        // into the pill gives 100 / 76 = 1, Critical.
        if (button == 0 && my >= pillY && my <= pillY + 28 && mx >= pillX && mx < pillX + BUTTON * 3) {
            splash((int) ((mx - pillX) / BUTTON));
            return true;
        }
        long now = System.currentTimeMillis();
        // Two clicks within 320 ms reset the view; clicks on the pill return earlier and never
        // count.
        if (now - lastClick < 320) HitSplashCamera.resetView();
        lastClick = now;
        lastX = mx;
        lastY = my;
        // Only the left button is consumed, though any button updates the drag origin and click
        // time.
        return button == 0;
    }

    @Override
    public void mouseDrag(float mx, float my) {
        // Sends the movement since the previous event, starting from the point set in mouseDown.
        HitSplashCamera.drag(mx - lastX, my - lastY);
        lastX = mx;
        lastY = my;
    }

    @Override
    public void mouseUp(float mx, float my, int button) {
    }

    @Override
    public boolean scroll(float mx, float my, double delta) {
        HitSplashCamera.zoom(delta);
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        for (int i = 0; i < 3; i++) {
            if (key == KEYS[i]) {
                splash(i);
                return true;
            }
        }
        if (key == GLFW.GLFW_KEY_R) HitSplashCamera.resetView();
        // True only for R; other keys are not consumed.
        return key == GLFW.GLFW_KEY_R;
    }

    @Override
    public boolean consumeCloseRequest() {
        return false;
    }
}
