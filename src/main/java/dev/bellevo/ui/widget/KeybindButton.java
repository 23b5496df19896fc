/*
 * Captures a key binding and reads and writes it through a supplier and consumer pair, so it never
 * holds the key itself. render stores the button's bounds each frame, and mouseDown hit-tests
 * against those bounds to toggle listening. keyPressed consumes exactly one key while listening,
 * clearing the flag before it acts, so capture always ends after a single key.
 */
package dev.bellevo.ui.widget;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.module.Module;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * The binding button (click to listen · press a key to set · ⌫/Delete to clear · Esc cancels).
 * Holds its own listening state.
 *
 * <p>The owner supplies a key getter and setter pair, so any store that persists a key can be
 * bound; a convenience constructor binds a {@link Module} directly. The button also does its
 * own width animation, listening pulse and hit test.</p>
 */
public final class KeybindButton {
    /** Height of the binding control. */
    private static final float HEIGHT = 30f;

    /** Live binding read each frame; {@code -1} means unbound. */
    private final IntSupplier key;
    /** Writes a newly captured key, or {@code -1} to unbind. */
    private final IntConsumer setKey;
    /**
     * hover and listen are 0..1 blend amounts for colours; width animates the pill's width in
     * pixels.
     */
    private final Spring hover = Spring.smooth(0f);
    private final Spring listen = Spring.smooth(0f);
    private final Spring width = Spring.snappy(0f);
    private boolean listening;
    /**
     * Bounds from the last render, used by mouseDown's hit test.
     */
    private float x, y, buttonWidth;

    /** Creates a button bound to a module's key. */
    public KeybindButton(Module module) {
        this(module::key, module::setKey);
    }

    /**
     * Creates a button bound to any key store.
     *
     * @param key reads the current key, {@code -1} when unbound
     * @param setKey stores a captured key, {@code -1} to unbind
     */
    public KeybindButton(IntSupplier key, IntConsumer setKey) {
        this.key = key;
        this.setKey = setKey;
    }

    /** @return whether the button is armed to capture its next key event */
    public boolean listening() {
        return listening;
    }

    /** Renders the binding button with its right edge at {@code right}, centred on {@code cy}. */
    public void render(UiContext ctx, float right, float cy) {
        GuiPainter g = ctx.canvas;
        // The label is re-read every frame, so outside changes to the key show at once.
        String label = listening ? "Press a key…" : Widgets.keyName(key.getAsInt());
        // At least 84px wide, otherwise the text width plus 30px of padding.
        float target = Math.max(84f, g.textWidth(FontWeight.SEMIBOLD, label, 12f) + 30f);
        // The first frame snaps to the target so the pill does not grow from zero width.
        if (width.value() == 0f) width.snap(target);
        buttonWidth = width.target(target).update(MotionPreset.TOGGLE.dt(ctx.dt));
        x = right - buttonWidth;
        y = cy - HEIGHT / 2f;

        boolean hov = ctx.hover(this, x, y, buttonWidth, HEIGHT, UiContext.CursorType.HAND);
        float h = hover.target(hov ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
        float listenAmt = listen.target(listening ? 1f : 0f)
                .update(MotionPreset.TOGGLE.dt(ctx.dt));
        // Armed state pulses magenta.
        float pulse = 0.55f + 0.45f * (float) Math.sin(ctx.time * 6.0);
        if (listenAmt > 0.01f) {
            g.glow(x, y, buttonWidth, HEIGHT, 10f, 16f,
                    Colors.withAlpha(Palette.MAGENTA, 0.35f * listenAmt * pulse));
        }
        // Blends the hover tint first, then fades toward the armed violet by listenAmt.
        g.roundRect(x, y, buttonWidth, HEIGHT, 10f, Colors.lerp(
                Colors.lerp(0x12FFFFFF, 0x1CFFFFFF, h),
                Colors.withAlpha(Palette.VIOLET, 0.22f), listenAmt));
        g.roundRectOutline(x, y, buttonWidth, HEIGHT, 10f, 1f, Colors.lerp(
                Colors.lerp(0x1CFFFFFF, 0x33FFFFFF, h),
                Colors.withAlpha(Palette.MAGENTA, 0.5f + 0.5f * pulse), listenAmt));
        // Text is dimmed only when unbound and not listening.
        int color = listening ? Palette.TEXT
                : key.getAsInt() == -1 ? Palette.TEXT_3 : Palette.TEXT;
        g.text(FontWeight.SEMIBOLD, label, x + buttonWidth / 2f, cy, 12f, color,
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
    }

    /**
     * Handles a press: a click on the button toggles the listening state; a click elsewhere
     * cancels listening.
     *
     * @return {@code true} if the press landed on the button
     */
    public boolean mouseDown(float mx, float my) {
        // Edges count as inside the button.
        if (mx >= x && mx <= x + buttonWidth && my >= y && my <= y + HEIGHT) {
            listening = !listening;
            SoundPlayer.play(UiSound.CLICK);
            return true;
        }
        // A press elsewhere cancels quietly and returns false so other widgets can handle it.
        if (listening) listening = false;
        return false;
    }

    /**
     * Captures a key while {@link #listening}: Esc cancels, Delete/Backspace clears to
     * {@code -1}, any other key becomes the new binding.
     *
     * @param key the pressed GLFW key code
     * @return {@code true} if the key was consumed by the capture, {@code false} otherwise
     */
    public boolean keyPressed(int key) {
        if (!listening) return false;
        // Cleared before the key is handled, so any key, Esc included, ends the capture.
        listening = false;
        if (key == 256) { // Esc
            SoundPlayer.play(UiSound.CLICK);
        } else if (key == 261 || key == 259) { // Delete, Backspace
            setKey.accept(-1);
            SoundPlayer.play(UiSound.TOGGLE_OFF);
        } else {
            setKey.accept(key);
            SoundPlayer.play(UiSound.KEY_SET);
        }
        return true;
    }
}
