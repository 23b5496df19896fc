/*
 * The "fps" HUD element: the smoothed frame rate from HudStats (EntityTrail) and, beside it, a
 * small graph of the latest frame times, newest on the right.
 */
package dev.bellevo.hud;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.hud.element.ValueElement;

public final class FpsElement extends ValueElement {
    private static final int BARS = 24;

    public FpsElement() {
        super("fps", "FPS", "Frames per second, with the latest frame times", "gauge", 0, 0);
    }

    @Override
    protected String value(HudContext ctx) {
        return Integer.toString(EntityTrail.fps());
    }

    @Override
    protected String sample() {
        return "60";
    }

    @Override
    protected String label(HudContext ctx) {
        return "FPS";
    }

    @Override
    protected float extraWidth(HudContext ctx) {
        return BARS;
    }

    @Override
    protected void renderExtra(GuiPainter p, HudContext ctx, float left, float height) {
        // One unit per frame; a bar reaches full height at 1/30 s.
        float room = height - 8f;
        for (int age = 0; age < BARS; age++) {
            float bar = Math.max(0.5f, Math.min(1f, EntityTrail.frameTime(age) * 30f) * room);
            p.rect(left + BARS - 1 - age, height - 4f - bar, 0.7f, bar, Colors.withAlpha(accent(), 0.75f));
        }
    }
}
