/*
 * The "speed" HUD element: horizontal speed in blocks per second, with an arrow while the player
 * climbs or falls.
 */
package dev.bellevo.hud;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.hud.element.ValueElement;
import dev.bellevo.theme.Palette;

import java.util.Locale;

public final class SpeedElement extends ValueElement {
    public SpeedElement() {
        super("speed", "Speed", "How fast you move, in blocks per second", "footprints", 0, 0.16);
    }

    @Override
    protected String value(HudContext ctx) {
        return String.format(Locale.ROOT, "%.1f", EntityTrail.speed());
    }

    @Override
    protected String sample() {
        return "0.0";
    }

    @Override
    protected String label(HudContext ctx) {
        return "m/s";
    }

    @Override
    protected float extraWidth(HudContext ctx) {
        // Half a block a second up or down shows the arrow.
        return ctx.live() && Math.abs(EntityTrail.verticalSpeed()) > 0.5f ? 8f : 0f;
    }

    @Override
    protected void renderExtra(GuiPainter p, HudContext ctx, float left, float height) {
        icon(p, EntityTrail.verticalSpeed() > 0 ? "arrow-up" : "arrow-down", left + 4f, height / 2f, 8f, Palette.TEXT_2);
    }
}
