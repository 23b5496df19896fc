/*
 * The menu card's vehicle: the style's model drawn flat with the UI painter, turned by the card's
 * spin and seen slightly from above. Triangles are sorted back to front, each shaded by its
 * facing and by a sheen that sweeps across while the card shimmers; painted materials take the
 * chosen colour by their tint.
 */
package dev.bellevo.features.mount;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;

final class AnimMath {
    /**
     * Bytes per vertex; draw reads only the position, three floats at offsets 0, 4 and 8.
     */
    private static final int STRIDE = 28;
    /**
     * Downward view angle in radians; draw adds tilt to it.
     */
    private static final float PITCH = 0.28F;

    private AnimMath() {
    }

    /**
     * depth sums the three corners' view depths, which orders triangles the same as their mean
     * would.
     */
    private record Face(float depth, float ax, float ay, float bx, float by, float cx, float cy, int color) {
    }

    /**
     * True only once the style's model and both its buffers are loaded; draw reads them without
     * checking.
     */
    static boolean ready(SpecRegistry.RenderSettings spec) {
        MeshModel model = StyleCatalog.acquire(spec.id());
        return model != null && model.vertexBuffer != null && model.indexBuffer != null;
    }

    /** Draws the model with its ground point modelY above (cx, cy), scale pixels per block. */
    static void draw(GuiPainter painter, SpecRegistry.RenderSettings spec, int paint, float cx, float cy, float scale,
                     float spin, float modelY, float width, float height, float shimmer, float tilt) {
        MeshModel model = StyleCatalog.acquire(spec.id());
        ByteBuffer vertices = model.vertexBuffer, indices = model.indexBuffer;
        float cos = (float) Math.cos(spin), sin = (float) Math.sin(spin);
        float pitchCos = (float) Math.cos(PITCH + tilt), pitchSin = (float) Math.sin(PITCH + tilt);
        // Three floats per vertex: screen x, screen y and view depth.
        float[] screen = new float[model.vertexCount * 3];
        for (int i = 0; i < model.vertexCount; i++) {
            float x = vertices.getFloat(i * STRIDE), y = vertices.getFloat(i * STRIDE + 4) - modelY, z = vertices.getFloat(i * STRIDE + 8);
            float depth = -x * sin + z * cos;
            screen[i * 3] = cx + (x * cos + z * sin) * scale;
            screen[i * 3 + 1] = cy - (y * pitchCos + depth * pitchSin) * scale;
            screen[i * 3 + 2] = depth * pitchCos - y * pitchSin;
        }
        List<Face> faces = new ArrayList<>();
        // Sheen centre across the card: shimmer 1.5 gives 0, the middle, and it cycles from -1.5
        // to 2.5; without shimmer, 9 keeps the band off the card.
        float sheen = shimmer > 0F ? shimmer % 4F - 1.5F : 9F;
        for (MeshModel.MeshPart part : model.meshParts) {
            MeshModel.Material material = model.materials.get(part.material());
            float[] base = material.base();
            // A tint of 0 keeps the material's base colour and 1 takes the chosen paint, made
            // opaque.
            int color = Colors.lerp(Colors.argb(1F, base[0], base[1], base[2]), paint | 0xFF000000, Math.clamp(material.tint(), 0F, 1F));
            // Three indices per triangle; a trailing incomplete triple is skipped.
            for (int i = part.firstIndex(); i + 2 < part.firstIndex() + part.indexCount(); i += 3) {
                // Indices are 4-byte ints relative to baseVertex, times 3 to reach the screen
                // array.
                int a = (part.baseVertex() + indices.getInt(i * 4)) * 3, b = (part.baseVertex() + indices.getInt(i * 4 + 4)) * 3;
                int c = (part.baseVertex() + indices.getInt(i * 4 + 8)) * 3;
                // Dividing by scale brings the screen edges back to block units, matching the
                // unscaled depths.
                float ux = (screen[b] - screen[a]) / scale, uy = (screen[b + 1] - screen[a + 1]) / scale;
                float vx = (screen[c] - screen[a]) / scale, vy = (screen[c + 1] - screen[a + 1]) / scale;
                float uz = screen[b + 2] - screen[a + 2], vz = screen[c + 2] - screen[a + 2];
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                // Ambient 0.45 plus up to 0.55 by how squarely the face meets a fixed light; abs
                // lights both windings alike, and the tiny term avoids dividing by zero.
                float light = 0.45F + 0.55F * Math.abs(-0.4F * nx - 0.7F * ny + 0.6F * nz) / (float) Math.sqrt(nx * nx + ny * ny + nz * nz + 1e-12F);
                float across = (screen[a] - cx) / Math.max(1F, width * 0.5F);
                // Up to 0.3 more inside a narrow band: across 0.1 with sheen 0 adds 0.3 × 0.6 =
                // 0.18.
                light += 0.3F * Math.max(0F, 1F - Math.abs(across - sheen) * 4F);
                int shaded = Colors.lerp(0xFF000000, color, Math.min(1F, light));
                // Light above 1 blends toward white (-1 is opaque white) by the excess, so 1.2
                // moves 20% of the way.
                faces.add(new Face(screen[a + 2] + screen[b + 2] + screen[c + 2], screen[a], screen[a + 1], screen[b],
                        screen[b + 1], screen[c], screen[c + 1], light > 1F ? Colors.lerp(shaded, -1, light - 1F) : shaded));
            }
        }
        // Largest depth first; later triangles paint over earlier ones.
        faces.sort(Comparator.comparingDouble(Face::depth).reversed());
        for (Face face : faces) painter.triangle(face.ax, face.ay, face.bx, face.by, face.cx, face.cy, face.color);
    }
}
