/*
 * Draws textured quads that sit in the vehicle's space into the world: each quad is laid out as a
 * GuiRenderer sheet whose plane is spanned by the quad's top-left, top-right and bottom-left
 * corners, projected with the frame's view and projection and depth-tested against the scene.
 * draw shows one image quad (a mirror); drawTriangles takes triangle pairs as the arm boxes emit
 * them (a, b, c, a, c, d) and draws each pair as one quad.
 */
package dev.bellevo.features.mount;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12137;

import org.joml.Matrix4f;

final class MirrorDrawer {
    /** Sheet units per block along a quad's edges. */
    private static final float UNITS = 64F;

    private MirrorDrawer() {
    }

    /**
     * quad holds the four corners (top-left, top-right, bottom-right, bottom-left), uvs their
     * texture coordinates in the same order; corner is the rounding as a share of the shorter
     * side, alpha the opacity and dim how much darker than the texture the quad shows.
     */
    static void draw(WorldRenderContext context, GpuTextureView view, class_12137 sampler, Matrix4f matrix, float[] quad,
                     float[] uvs, float corner, float alpha, float dim) {
        quad(view, sampler, matrix, quad, 0, 3, 9, uvs[0], uvs[1], uvs[2], uvs[7], corner,
                Colors.argb(alpha, 1F - dim, 1F - dim, 1F - dim));
    }

    static void drawTriangles(WorldRenderContext context, GpuTextureView atlas, class_12137 sampler, Matrix4f matrix,
                              float[] vertices, float[] uvs, float alpha) {
        int tint = Colors.argb(1F, alpha, alpha, alpha);
        for (int first = 0; first + 6 <= vertices.length / 3; first += 6) {
            quad(atlas, sampler, matrix, vertices, first * 3, first * 3 + 3, first * 3 + 15, uvs[first * 2],
                    uvs[first * 2 + 1], uvs[first * 2 + 2], uvs[first * 2 + 11], 0F, tint);
        }
    }

    /** One quad from the corners at offsets a (top-left), b (top-right) and d (bottom-left). */
    private static void quad(GpuTextureView view, class_12137 sampler, Matrix4f matrix, float[] v, int a, int b, int d,
                             float u0, float v0, float u1, float v1, float corner, int tint) {
        float rx = v[b] - v[a], ry = v[b + 1] - v[a + 1], rz = v[b + 2] - v[a + 2];
        float dx = v[d] - v[a], dy = v[d + 1] - v[a + 1], dz = v[d + 2] - v[a + 2];
        float width = Math.max(1F, (float) Math.sqrt(rx * rx + ry * ry + rz * rz) * UNITS);
        float height = Math.max(1F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * UNITS);
        Matrix4f plane = new Matrix4f(rx / width, ry / width, rz / width, 0F, dx / height, dy / height, dz / height, 0F,
                0F, 0F, 0F, 0F, v[a], v[a + 1], v[a + 2], 1F);
        Matrix4f clip = new Matrix4f(CockpitState.projection()).mul(CockpitState.modelView()).mul(matrix).mul(plane);
        GuiRenderer renderer = GuiRenderer.get();
        GuiPainter painter = renderer.beginSheet(clip, width, height, 1F, CockpitState.projection(), 0F);
        painter.image(view, sampler, false, 0F, 0F, width, height, u0, v0, u1, v1, corner * Math.min(width, height), tint);
        renderer.flushSheet();
    }
}
