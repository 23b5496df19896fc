/*
 * The trail preview: a point circling a figure eight and the trail it leaves, in the palette's
 * colours and fading toward its tail, as a ribbon or as rising sparks. Two chips below the stage
 * pick the style.
 */
package dev.bellevo.features.trail;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.theme.Palette;

final class TrailPanelRenderer {
    /**
     * Height of the drawing stage; the chip row starts 10 below it.
     */
    private static final float STAGE = 265;
    private static final float CHIP = 32;
    /**
     * The trail is cut into 48 steps, so the loop visits 49 points, head and tail included.
     */
    private static final int SAMPLES = 48;
    private final TrailModule module;
    /**
     * left, width and chipTop are saved by render so mouseDown hits the chips where they were last
     * drawn.
     */
    private float left;
    private float width;
    private float chipTop;

    TrailPanelRenderer(TrailModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        left = x;
        this.width = width;
        chipTop = y + STAGE + 10;
        int[] palette = module.palette();
        float size = module.width.floatValue();
        float length = module.length.floatValue();
        boolean particles = module.style.index() == TrailStyle.PARTICLES.ordinal();
        canvas.pushClip(x, y, width, STAGE, 14);
        canvas.roundRect(x, y, width, STAGE, 14, Palette.SURFACE);
        float lastX = 0;
        float lastY = 0;
        // From the head back along the path; each sample is where the point was `age` seconds ago.
        for (int i = 0; i <= SAMPLES; i++) {
            // Samples spread evenly over the trail's length in seconds: with length 1.5, sample 24
            // sits 0.75 s behind the head.
            float age = i * length / SAMPLES;
            float t = (ui.time - age) * 0.9F;
            // x follows sin(t) and y sin(2t), tracing a figure eight that reaches 0.36 of the
            // width and 0.28 of the stage height either side of the centre.
            float px = x + width / 2 + (float) Math.sin(t) * width * 0.36F;
            float py = y + STAGE / 2 + (float) Math.sin(2 * t) * STAGE * 0.28F;
            // 1 at the head, 0 at the tail; it scales alpha and ribbon width.
            float fade = 1 - (float) i / SAMPLES;
            // The lerp weight is max(fade, 1 - fade), so colour runs from the secondary at the
            // head through the accent in the middle to the primary at the tail; at i 12, fade 0.75
            // puts it three quarters of the way from accent to secondary.
            int colour = Colors.withAlpha(Colors.lerp(palette[2], i < SAMPLES / 2 ? palette[1] : palette[0], fade < 0.5F ? 1 - fade : fade), fade);
            if (particles) {
                // Every third sample makes a spark (17 in all), lifted by age so older sparks have
                // risen further.
                if (i % 3 == 0) canvas.softCircle(px, py - age * 14 * size, 2.2F * size, 3, colour);
            } else if (i > 0) {
                canvas.line(lastX, lastY, px, py, 1 + 7 * size * fade, colour);
            }
            lastX = px;
            lastY = py;
        }
        canvas.popClip();
        for (TrailStyle style : TrailStyle.values()) {
            float cx = chipX(style.ordinal());
            boolean chosen = module.style.index() == style.ordinal();
            canvas.roundRect(cx, chipTop, chipWidth(), CHIP, 10, chosen ? Palette.SURFACE_HI : Palette.SURFACE);
            if (chosen) canvas.roundRectOutline(cx, chipTop, chipWidth(), CHIP, 10, 1.2F, palette[1]);
            canvas.text(FontWeight.MEDIUM, module.style.modes().get(style.ordinal()), cx + chipWidth() / 2, chipTop + CHIP / 2, 11,
                    chosen || !interactive ? Palette.TEXT : Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    private float chipWidth() {
        // The two chips split the width less a 10 gap between them.
        return (width - 10) / 2;
    }

    private float chipX(int index) {
        return left + index * (chipWidth() + 10);
    }

    boolean mouseDown(float mx, float my, int button) {
        // Only left clicks inside the chip row's band are considered.
        if (button != 0 || my < chipTop || my > chipTop + CHIP) return false;
        for (TrailStyle style : TrailStyle.values()) {
            float cx = chipX(style.ordinal());
            if (mx >= cx && mx <= cx + chipWidth()) {
                module.style.select(style.ordinal());
                UiSoundPolicy.play("SELECT");
                return true;
            }
        }
        return false;
    }
}
