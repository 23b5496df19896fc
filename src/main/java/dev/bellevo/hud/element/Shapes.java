/*
 * Drawing helpers for HUD elements: a compass-style arrow and a square icon tile that blends
 * between idle, hover and active looks.
 */
package dev.bellevo.hud.element;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.theme.Palette;

public final class Shapes {
    private Shapes() {
    }

    /**
     * Returns 0 when north is false; otherwise yaw in degrees becomes atan2(-sin, -cos), so yaw 0
     * gives -π and yaw 90 gives -π/2.
     */
    public static float facing(float yaw, boolean north) {
        if (!north) return 0f;
        double a = java.lang.Math.toRadians(yaw);
        return (float) java.lang.Math.atan2(-java.lang.Math.sin(a), -java.lang.Math.cos(a));
    }

    public static void arrow(GuiPainter p, float cx, float cy, float angle, float scale, int color) {
        p.push();
        p.translate(cx, cy);
        p.rotate(angle);
        p.scale(scale);
        // Before rotation the arrow points toward negative y: tip at -5.2 and a notch at 1.7
        // between two tail corners.
        float tipY = -5.2f, tailY = 4f, backX = 3.9f, bellyY = 1.7f;
        // Two triangles split along the centre line fill the concave outline.
        p.triangle(0, tipY, -backX, tailY, 0, bellyY, color);
        p.triangle(0, tipY, 0, bellyY, backX, tailY, color);
        float w = 1.1f;
        // Strokes the four edges around the filled shape.
        p.line(0, tipY, -backX, tailY, w, color);
        p.line(-backX, tailY, 0, bellyY, w, color);
        p.line(0, bellyY, backX, tailY, w, color);
        p.line(backX, tailY, 0, tipY, w, color);
        p.pop();
    }

    public static void iconTile(GuiPainter p, float x, float y, float s, float r, String icon, float active, float hover) {
        // Base fill brightens with hover.
        p.roundRect(x, y, s, s, r, Colors.lerp(0x0FFFFFFF, 0x17FFFFFF, hover));
        // Active layers are skipped once active falls below 0.005.
        if (active > 0.005f) {
            p.glow(x, y, s, s, r, 18f, Colors.withAlpha(Palette.MAGENTA, 0.3f * active));
            // The gradient and corner highlight fade with active through the alpha stack, which
            // popAlpha restores.
            p.pushAlpha(active);
            p.roundRectGradient(x, y, s, s, r, 135f, Palette.INDIGO, Palette.MAGENTA);
            p.roundRectCorners(x, y, s, s, r, 0x33FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
            p.popAlpha();
        }
        p.roundRectOutline(x, y, s, s, r, 1f, Colors.lerp(0x12FFFFFF, 0x26FFFFFF, Math.max(hover, active)));
        // The icon is 46% of the tile; hover moves its color from TEXT_2 toward TEXT, and active
        // pushes it fully to TEXT.
        p.icon(icon, x + s / 2f, y + s / 2f, s * 0.46f, Colors.lerp(Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover), Palette.TEXT, active));
    }
}
