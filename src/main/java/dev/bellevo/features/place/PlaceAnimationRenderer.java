/*
 * The place animation preview: a grass-coloured block on a tile, placed again and again with the
 * chosen style and duration and, when breaking is on, shrinking away before the next one. A click
 * starts the loop over.
 */
package dev.bellevo.features.place;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;

import net.minecraft.class_4587;

import org.joml.Vector3f;

final class PlaceAnimationRenderer {
    private static final float HEIGHT = 214F;
    /** Seconds a block rests between arriving and leaving, and between leaving and the next. */
    private static final float REST = 0.9F;
    /**
     * Corner indices for the three visible faces: the top (y = 1), the z = 1 side and the x = 1
     * side; each face's shade is at the same index in SHADES.
     */
    private static final int[][] FACES = {{4, 5, 6, 7}, {2, 3, 7, 6}, {1, 2, 6, 5}};
    private static final int[] SHADES = {0xFF7CBF4A, 0xFF6B4A2E, 0xFF573B24};

    private final PlaceAnimationModule module;
    private long origin = System.nanoTime();

    PlaceAnimationRenderer(PlaceAnimationModule module) {
        this.module = module;
    }

    void render(UiContext context, float x, float y, float width, boolean selected) {
        GuiPainter painter = context.canvas;
        painter.roundRectGradient(x, y, width, HEIGHT, 14F, 90F, 0xFF243042, 0xFF161B26);
        float cx = x + width / 2F, cy = y + HEIGHT * 0.62F, size = 46F;
        float duration = module.duration.floatValue();
        // With duration 0.3 and breaking on, a loop is 0.3 + 0.3 + 1.8 = 2.4 seconds; with
        // breaking off it is 0.3 + 1.8 = 2.1, and the block rests for the whole tail.
        float cycle = duration * (module.breaking.enabled() ? 2F : 1F) + REST * 2F;
        float time = (System.nanoTime() - origin) / 1.0E9F % cycle;
        // Past duration + REST (1.2 seconds in that example), the block shrinks, and t restarts at
        // 0 for the break.
        boolean broken = module.breaking.enabled() && time > duration + REST;
        float t = broken ? (time - duration - REST) / duration : time / duration;
        painter.triangle(cx - size, cy - size * 0.5F, cx, cy - size, cx + size, cy - size * 0.5F, 0x33FFFFFF);
        painter.triangle(cx - size, cy - size * 0.5F, cx + size, cy - size * 0.5F, cx, cy, 0x33FFFFFF);
        // Once the shrink is done, only the tile is drawn until the loop wraps.
        if (broken && t >= 1F) return;
        class_4587 poses = new class_4587();
        // While resting after arrival, t runs past 1, so it is held at the end pose.
        module.pose(poses, Math.min(1F, t), broken);
        Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            Vector3f corner = poses.method_23760().method_23761().transformPosition(new Vector3f((i + 1) / 2 % 2, i / 4, i / 2 % 2));
            // Isometric projection: corner (0,0,1) lands on the tile's left point (cx - size, cy -
            // size/2), so the unit block's base sits on the drawn tile.
            corners[i] = new Vector3f(cx + (corner.x - corner.z) * size, cy + ((corner.x + corner.z) * 0.5F - 1F - corner.y) * size, 0F);
        }
        for (int face = 0; face < FACES.length; face++) {
            Vector3f a = corners[FACES[face][0]], b = corners[FACES[face][1]], c = corners[FACES[face][2]], d = corners[FACES[face][3]];
            int color = Colors.withAlpha(SHADES[face], 1F);
            painter.triangle(a.x, a.y, b.x, b.y, c.x, c.y, color);
            painter.triangle(a.x, a.y, c.x, c.y, d.x, d.y, color);
        }
    }

    boolean mouseDown(float x, float y, int button) {
        if (button != 0) return false;
        // Resetting origin makes the next frame's time 0, so placement starts again.
        origin = System.nanoTime();
        return true;
    }
}
