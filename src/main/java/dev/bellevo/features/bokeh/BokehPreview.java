package dev.bellevo.features.bokeh;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

import java.util.Locale;

/** A row of lights from near to far, blurred by the module's lens; the focus glides to the light
 *  you click (Auto), to the pinned distance, or to a band across the middle (Tilt). */
final class BokehPreview {

    private static final float HEIGHT = 216.0F;
    /** Distances of the lights, near to far, in blocks. */
    private static final float[] DEPTHS = {0.6F, 1.2F, 2.4F, 4.8F, 9.6F, 19.2F};
    /** The lens angle the preview pretends to have, in radians. */
    private static final float FOV = 1.22F;

    private final BokehModule module;
    private final FocusDamper damper = new FocusDamper();
    private final float[] centerX = new float[DEPTHS.length], centerY = new float[DEPTHS.length], radius = new float[DEPTHS.length];
    private int focused = 2;

    BokehPreview(BokehModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        String mode = module.focus.get();
        boolean tilt = mode.equals("Tilt");
        int size = module.size.intValue();
        float strength = module.strength.floatValue();
        // The damper pursues the focus in dioptres, so a jump from near to far glides evenly.
        float target = mode.equals("Distance") ? module.distance.floatValue() : DEPTHS[focused];
        float dioptre = damper.update(FocusDamper.dioptre(target), module.speed.floatValue(), ui.dt);
        float focusDistance = 1.0F / Math.max(dioptre, 1.0E-3F);
        float limit = BokehFormulas.maxBlur(size) * HEIGHT;
        float perDioptre = mode.equals("Auto") ? BokehFormulas.autoScale(strength, (int) HEIGHT, FOV)
                : BokehFormulas.distanceBlur(strength, size) * HEIGHT;
        float band = y + HEIGHT * 0.5F;

        canvas.roundRect(x, y, width, HEIGHT, 14.0F, Palette.BG_1);
        canvas.pushClip(x, y, width, HEIGHT, 14.0F);
        for (int k = DEPTHS.length - 1; k >= 0; k--) {
            float t = k / (DEPTHS.length - 1.0F);
            centerX[k] = x + width * (0.12F + 0.76F * t);
            centerY[k] = y + HEIGHT * (0.78F - 0.5F * t);
            radius[k] = 26.0F / (float) Math.sqrt(DEPTHS[k]) + 4.0F;
            float blur = tilt ? BokehFormulas.tiltBlur(strength, size) * HEIGHT * Math.abs(centerY[k] - band) / HEIGHT
                    : Math.abs(BokehFormulas.coc(perDioptre, FocusDamper.dioptre(DEPTHS[k]), focusDistance, module.near.floatValue(), limit));
            int color = Colors.lerp(AccentTheme.accent(), Palette.PINK, t);
            canvas.softCircle(centerX[k], centerY[k], radius[k], 0.6F + blur, Colors.withAlpha(color, 0.95F / (1.0F + blur * 0.04F)));
        }
        canvas.popClip();
        String caption = tilt ? "Tilt" : String.format(Locale.ROOT, "Focus %.1f m", focusDistance);
        canvas.text(FontWeight.MEDIUM, caption, x + 14.0F, y + 16.0F, 8.5F, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /** In Auto, clicking a light focuses it. */
    boolean mouseDown(float x, float y, int button) {
        if (!module.focus.is("Auto")) {
            return false;
        }
        for (int k = 0; k < DEPTHS.length; k++) {
            float dx = x - centerX[k], dy = y - centerY[k];
            if (dx * dx + dy * dy <= (radius[k] + 4.0F) * (radius[k] + 4.0F)) {
                focused = k;
                return true;
            }
        }
        return false;
    }
}
