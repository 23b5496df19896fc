/*
 * The knife preview: the chosen knife turning slowly on a card, drawn as flat-shaded triangles
 * sorted back to front, with metal faces catching a highlight. Dragging turns it by hand. Two rows
 * of dots under it pick the knife and its finish.
 */
package dev.bellevo.features.knife;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.theme.Palette;

import java.util.Arrays;
import java.util.Comparator;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the chosen knife and two rows of choice dots on a card, and turns clicks and drags into
 * choices or rotation. render stores the card's left, top and width, which dotX and the mouse
 * methods reuse, so hit tests follow the last drawn frame. The turn angle grows each frame unless
 * reduced motion is on or a drag is in progress. While dragX holds a number, mouseDrag adds
 * horizontal travel to the angle, and mouseUp ends the drag. drawKnife projects without
 * perspective, sorts triangles by depth, skips those facing away and shades the rest.
 */
final class KnifeRenderer {
    private static final float HEIGHT = 236;
    private static final float DOT = 4;
    private static final Vector3f LIGHT = new Vector3f(-0.4f, 0.6f, 0.7f).normalize();

    private final KnifeModule module;
    private float left;
    private float top;
    private float width;
    private float turn;
    /**
     * NaN means no drag is in progress.
     */
    private float dragX = Float.NaN;

    KnifeRenderer(KnifeModule module) {
        this.module = module;
    }

    float height() {
        return HEIGHT;
    }

    void render(UiContext ctx, float x, float y, float w, boolean hovered) {
        left = x;
        top = y;
        width = w;
        GuiPainter canvas = ctx.canvas;
        canvas.pushClip(x, y, w, HEIGHT, 14);
        canvas.roundRectGradient(x, y, w, HEIGHT, 14, 90, Palette.SURFACE_HI, Palette.BG_1);
        if (Float.isNaN(dragX) && !MotionPreset.reduced()) turn += ctx.dt * 0.8f;
        drawKnife(canvas, module.chosen(), x + w / 2, y + (HEIGHT - 30) / 2);
        for (int i = 0; i < KnifeModelFactory.names.length; i++) dot(canvas, i, KnifeModelFactory.names.length, HEIGHT - 30, module.model.intValue());
        for (int i = 0; i < 4; i++) dot(canvas, i, 4, HEIGHT - 14, module.finish.intValue());
        canvas.popClip();
    }

    private void drawKnife(GuiPainter canvas, KnifeModels.Model model, float cx, float cy) {
        KnifeMesh mesh = model.mesh;
        Vector3f min = model.min();
        Vector3f max = model.max();
        Vector3f size = new Vector3f(max).sub(min);
        // Fits the model's longest unrotated extent to 176 pixels; a model 8 units long gets 22
        // pixels per unit.
        float scale = (HEIGHT - 60) / Math.max(size.x, Math.max(size.y, size.z));
        // Laid across the card and turned about its own length.
        Matrix4f turned = new Matrix4f().rotateZ(-0.9f).rotateY(turn)
                .translate(-(min.x + max.x) / 2, -(min.y + max.y) / 2, -(min.z + max.z) / 2);
        // Each three consecutive vertices form one triangle, and screen packs x, y and depth per
        // vertex, so triangle t's depths sit at t * 9 + 2, + 5 and + 8.
        int count = mesh.vertexCount() / 3;
        float[] screen = new float[mesh.vertexCount() * 3];
        Vector3f point = new Vector3f();
        for (int i = 0; i < mesh.vertexCount(); i++) {
            turned.transformPosition(mesh.x(i), mesh.y(i), mesh.z(i), point);
            screen[i * 3] = cx + point.x * scale;
            screen[i * 3 + 1] = cy - point.y * scale;
            screen[i * 3 + 2] = point.z;
        }
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Ascending summed depth, so triangles with larger z are painted last and cover those
        // behind.
        Arrays.sort(order, Comparator.comparingDouble(t -> screen[t * 9 + 2] + screen[t * 9 + 5] + screen[t * 9 + 8]));
        Vector3f normal = new Vector3f();
        for (int t : order) {
            int v = t * 3;
            turned.transformDirection(mesh.nx(v), mesh.ny(v), mesh.nz(v), normal).normalize();
            if (normal.z < 0) continue;
            float light = Math.max(0, normal.dot(LIGHT));
            // Brightness runs from 0.35 with no direct light to 1.0 facing the light; light 0.5
            // gives 0.675.
            int color = KnifeMesh.tint(mesh.color(v), 0.35f + 0.65f * light);
            // The eighth power keeps the highlight tight: at light 0.9 a fully metal face moves
            // about 0.15 toward white, at 0.5 almost none.
            color = Colors.lerp(color, 0xFFFFFFFF, mesh.metal(v) * 0.35f * (float) Math.pow(light, 8));
            canvas.triangle(screen[v * 3], screen[v * 3 + 1], screen[v * 3 + 3], screen[v * 3 + 4],
                    screen[v * 3 + 6], screen[v * 3 + 7], color);
        }
    }

    private void dot(GuiPainter canvas, int index, int count, float row, int chosen) {
        canvas.circle(dotX(index, count), top + row, DOT, index == chosen ? Palette.TEXT : Palette.TEXT_3);
    }

    private float dotX(int index, int count) {
        // Dots sit 16 pixels apart, centred on the card; three dots get offsets -16, 0 and 16.
        return left + width / 2 + (index - (count - 1) / 2f) * (DOT * 2 + 8);
    }

    boolean mouseDown(float mx, float my, int button) {
        if (button != 0) return false;
        // Rows are tested before the card bounds, so a click in a row's band that misses every dot
        // returns false and starts no drag.
        if (Math.abs(my - (top + HEIGHT - 30)) <= DOT + 3) return pick(mx, KnifeModelFactory.names.length, module.model);
        if (Math.abs(my - (top + HEIGHT - 14)) <= DOT + 3) return pick(mx, 4, module.finish);
        if (mx < left || mx > left + width || my < top || my > top + HEIGHT) return false;
        dragX = mx;
        return true;
    }

    private boolean pick(float mx, int count, NumberSetting setting) {
        for (int i = 0; i < count; i++) {
            if (Math.abs(mx - dotX(i, count)) <= DOT + 3) {
                setting.set(i);
                return true;
            }
        }
        return false;
    }

    void mouseDrag(float mx, float my) {
        if (Float.isNaN(dragX)) return;
        // A 100 pixel drag turns the knife 1.5 radians.
        turn += (mx - dragX) * 0.015f;
        dragX = mx;
    }

    void mouseUp() {
        dragX = Float.NaN;
    }
}
