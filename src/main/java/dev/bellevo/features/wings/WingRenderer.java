/*
 * Draws one wing on a 2D GUI painter as textured quads that mimic 3D. draw rebuilds a reused mesh
 * for the pose and design. It turns vertices by rotation about the vertical axis and tilts them by
 * spread, then draws quads back to front with depth shading, adding a glow pass for lit quads.
 * emitQuad turns each projected quad into a translate, rotate and shear of the painter, so one
 * rectangular image call covers it. The trig values cached by draw are read later by emitQuad and
 * depthOf, so draw must set them first.
 */
package dev.bellevo.features.wings;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;

import net.minecraft.class_12137;

import org.joml.Vector3f;

final class WingRenderer {
    // Key that unlocks the encoded color constants used by sideColor.
    private static final long COLOR_KEY = 26898191149235L ^ 0x16f2f22a7e42L ^ 0x649eff427addL;

    private static final int seed;

    /**
     * Mesh and scratch arrays are reused on every call, so one instance must not draw two wings at
     * once; order and depths hold one slot per quad, which limits a wing to 780 quads.
     */
    private final WingGeometry.WingMesh mesh = new WingGeometry.WingMesh();
    private final Vector3f tmpVector = new Vector3f();
    private final int[] order = new int[780];
    private final float[] depths = new float[780];
    private final float[] cornerX = new float[4];
    private final float[] cornerY = new float[4];
    private final int[] cornerIndex = new int[4];
    /**
     * Trig of the current rotation and spread, set at the start of draw; the defaults are the
     * values for a zero angle.
     */
    private float cosAngle = 1F;
    private float sinAngle;
    private float cosSpread = 1F;
    private float sinSpread;
    /**
     * Filled once by the static block; constantCache holds the decoded ints at the same index,
     * computed on first use.
     */
    private static final long[] encodedConstants;
    private static final Integer[] constantCache;

    static {
        // Any failure here is rethrown unchecked, so loading the class fails.
        try {
            long key = 140375258853230L;
            long[] values = new long[4];
            int count = 0;
            // The constants are stored as 8-byte big-endian blocks in two encoded segments.
            for (String data : new String[] {"", ""}) {
                int offset = 0;
                do {
                    byte[] bytes = data.substring(offset, offset + 8).getBytes("");
                    long block = 0L;
                    for (int index = 0; index < 8; index++) {
                        // Shifts in one byte at a time, most significant first; the 0xff mask
                        // stops negative bytes from sign-extending.
                        block = block << 8 | bytes[index] & 0xffL;
                    }
                    values[count++] = block ^ key;
                    offset += 8;
                } while (offset < data.length());
            }
            encodedConstants = values;
            constantCache = new Integer[4];
            seed = constant(27790, key ^ 0x5f6a851875e57240L);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    void draw(GuiPainter painter, WingDesign design, int side, float anchorX, float anchorY, WingPose pose, float x, float y, float scale, float rotation, float spread) {
        GpuTextureView texture = WingTextures.view();
        GpuTextureView light = design.glowUsesTexture ? WingTextures.view() : WingTextures.glowView();
        class_12137 sampler = WingTextures.sampler();
        // With a missing texture view or sampler, or a painter alpha of at most 0.004, the texture
        // setup calls run and nothing is drawn on this call.
        if (texture == null || light == null || sampler == null || painter.alpha() <= 0.004F) {
            WingTextures.prepare();
            WingTextures.ready();
            return;
        }
        mesh.clear();
        // Both builds share tmpVector; the second build, with the false flag, sees z raised by
        // 0.15 after the first.
        tmpVector.set(1.7F, 2.6F, 2.2F);
        WingGeometry.build(mesh, pose, true, tmpVector, design, side, anchorX, anchorY);
        tmpVector.z = tmpVector.z + 0.15F;
        WingGeometry.build(mesh, pose, false, tmpVector, design, side, anchorX, anchorY);
        WingGeometry.WingMesh visible = mesh;
        cosAngle = (float) Math.cos(rotation);
        sinAngle = (float) Math.sin(rotation);
        cosSpread = (float) Math.cos(spread);
        sinSpread = (float) Math.sin(spread);
        // Each quad is four consecutive vertices with three position floats each; y plays no part
        // in depth.
        int quadCount = visible.vertexCount / 4;
        float minDepth = Float.MAX_VALUE;
        float maxDepth = -Float.MAX_VALUE;

        for (int quad = 0; quad < quadCount; quad++) {
            float average = 0F;
            for (int corner = 0; corner < 4; corner++) {
                int index = (quad * 4) + corner;
                float depth = depthOf(visible.POSITIONS[index * 3], visible.POSITIONS[(index * 3) + 2]);
                average += depth;
            }

            depths[quad] = average / 4F;
            order[quad] = quad;
            minDepth = Math.min(minDepth, average / 4F);
            maxDepth = Math.max(maxDepth, average / 4F);
        }

        // Sorting by ascending depth draws low depthOf values first, so quads with higher values
        // are painted over them.
        sortByDepth(order, depths, quadCount);
        // The 0.5 floor keeps shading mild on flat wings: min 0 and max 0.2 give a range of 0.5,
        // so a quad at 0.2 gets 0.84 + 0.16 × 0.4 = 0.904 instead of 1.0.
        float depthRange = Math.max(0.5F, maxDepth - minDepth);

        for (int index = 0; index < quadCount; index++) {
            int quad = order[index];
            float shade = 0.84F + (0.16F * (depths[quad] - minDepth) / depthRange);
            emitQuad(painter, visible, quad, texture, sampler, false, shade, x, y, scale);
            // The glow pass runs when the OR of the four corner light colors' top bytes is above
            // 2.
            if ((visible.LIGHTS[quad * 4] | visible.LIGHTS[(quad * 4) + 1] | visible.LIGHTS[(quad * 4) + 2] | visible.LIGHTS[(quad * 4) + 3]) >>> 24 > 2) {
                emitQuad(painter, visible, quad, light, sampler, true, 1F, x, y, scale);
            }
        }
    }

    private void emitQuad(GuiPainter painter, WingGeometry.WingMesh visible, int index, GpuTextureView texture, class_12137 sampler, boolean light, float shade, float x, float y, float scale) {
        // The UV bounds set the image's texture rectangle and split the corners into halves below.
        float minU = Float.MAX_VALUE;
        float maxU = -Float.MAX_VALUE;
        float minV = Float.MAX_VALUE;
        float maxV = -Float.MAX_VALUE;

        for (int corner = 0; corner < 4; corner++) {
            int sourceIndex = (index * 4) + corner;
            minU = Math.min(minU, visible.UVS[sourceIndex * 2]);
            maxU = Math.max(maxU, visible.UVS[sourceIndex * 2]);
            minV = Math.min(minV, visible.UVS[(sourceIndex * 2) + 1]);
            maxV = Math.max(maxV, visible.UVS[(sourceIndex * 2) + 1]);
        }

        // Place each corner in a slot by its texture coordinates: 0 and 1 lie near maxV, 3 and 2 near minV.
        for (int corner = 0; corner < 4; corner++) {
            int sourceIndex = (index * 4) + corner;
            boolean nearMinU = visible.UVS[sourceIndex * 2] - minU < (maxU - minU) * 0.5F;
            boolean nearMaxV = maxV - visible.UVS[(sourceIndex * 2) + 1] < (maxV - minV) * 0.5F;
            // With UVs spanning 0 to 1, a corner at (0.1, 0.9) is near min U and near max V, so it
            // lands in slot 0.
            int slot = nearMaxV ? (nearMinU ? 0 : 1) : (nearMinU ? 3 : 2);
            cornerIndex[slot] = sourceIndex;
            float depthX = visible.POSITIONS[(sourceIndex * 3)];
            float depthZ = visible.POSITIONS[(sourceIndex * 3) + 2];
            float depth = depthOf(depthX, depthZ);
            // Screen x mirrors the rotated x and z; screen y tilts the height toward depth by
            // spread; both are scaled and then offset by x and y.
            cornerX[slot] = x + (((-depthX * cosAngle) + (depthZ * sinAngle)) * scale);
            cornerY[slot] = y + ((visible.POSITIONS[(sourceIndex * 3) + 1] * cosSpread) + (depth * sinSpread)) * scale;
        }

        // Slot 0 is the origin; the edge to slot 1 sets width and angle, and the vector to slot 3
        // gives the skew.
        float originX = cornerX[0];
        float originY = cornerY[0];
        float edgeX = cornerX[1] - originX;
        float edgeY = cornerY[1] - originY;
        float skewX = cornerX[3] - originX;
        float skewY = cornerY[3] - originY;
        float leftU = minU;
        float rightU = maxU;
        int topLeft = sideColor(visible, cornerIndex[0], light, shade);
        int topRight = sideColor(visible, cornerIndex[1], light, shade);
        int bottomLeft = sideColor(visible, cornerIndex[2], light, shade);
        int bottomRight = sideColor(visible, cornerIndex[3], light, shade);
        // A top edge shorter than 0.001 gives no usable angle, so the quad is skipped.
        float width = (float) Math.hypot(edgeX, edgeY);
        float rotation = width;
        if (rotation < 0.001F) {
            return;
        }

        rotation = (float) Math.atan2(edgeY, edgeX);

        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        // Expresses the skew vector in the rotated frame. Example: slots 0 (0,0), 1 (4,0) and 3
        // (1,3) give width 4, angle 0, localSkew 1 and height 3, so the shear is 1/3.
        float localSkew = (skewX * cos) + (skewY * sin);
        float height = (-skewX * sin) + (skewY * cos);
        // A mirrored quad is drawn from its other top corner with the texture and colors flipped.
        if (height < 0F) {
            originX = cornerX[1];
            originY = cornerY[1];
            edgeX = -edgeX;
            edgeY = -edgeY;
            skewX = cornerX[2] - originX;
            skewY = cornerY[2] - originY;
            rotation = (float) Math.atan2(edgeY, edgeX);
            cos = (float) Math.cos(rotation);
            sin = (float) Math.sin(rotation);
            localSkew = (skewX * cos) + (skewY * sin);
            height = (-skewX * sin) + (skewY * cos);
            leftU = maxU;
            rightU = minU;
            int swapColor = topLeft;
            topLeft = topRight;
            topRight = swapColor;
            swapColor = bottomLeft;
            bottomLeft = bottomRight;
            bottomRight = swapColor;
        }

        // Skips quads that are still collapsed after any flip.
        if (height < 0.001F) {
            return;
        }

        // Push and pop keep this quad's transform from carrying over to the next quad.
        painter.push();
        painter.translate(originX, originY);
        painter.rotate(rotation);
        painter.shear(localSkew / height);
        // V runs from maxV at the top edge to minV at the bottom, matching the slot layout.
        painter.imageCorners(texture, sampler, false, 0F, 0F, width, height, leftU, maxV, rightU, minV, 0F, 0F, 0F, 0F, topLeft, topRight, bottomLeft, bottomRight);
        painter.pop();
    }

    /**
     * Returns depth along the view after turning by rotation, using the sine and cosine stored by
     * draw.
     */
    private float depthOf(float x, float z) {
        return (x * sinAngle) + (z * cosAngle);
    }

    private int sideColor(WingGeometry.WingMesh visible, int index, boolean light, float shade) {
        // Glow corners use the light color unchanged and ignore shade.
        if (light) {
            return visible.LIGHTS[index];
        }

        // Otherwise blends two decoded colors by shade, the second combined with the vertex color;
        // alpha comes from the vertex color's bits after a decoded shift, divided by 255.
        int color = visible.COLORS[index];
        return Colors.withAlpha(Colors.lerp(constant(14309, 0x1dea9786676c2a6aL ^ COLOR_KEY), color | constant(29922, 0x2a89b8a59083696fL ^ COLOR_KEY), shade),
                (color >>> constant(28300, 0x7703f44aa4d97302L ^ COLOR_KEY)) / 255F);
    }

    /**
     * Insertion sort of the first quadCount entries of order by their depths; equal depths keep
     * their index order, and depths itself is never moved.
     */
    private static void sortByDepth(int[] order, float[] depths, int quadCount) {
        for (int index = 1; index < quadCount; index++) {
            int quad = order[index];
            float depth = depths[quad];
            int previous = index - 1;

            while (previous >= 0 && depths[order[previous]] > depth) {
                order[previous + 1] = order[previous];
                previous--;
            }

            order[previous + 1] = quad;
        }
    }

    // Decodes one of the encoded integer constants on first use.
    private static int constant(int id, long key) {
        // The slot is id XOR the key's low 15 bits XOR a fixed mask, and must fall in 0 to 3; each
        // slot is decoded once and then read from the cache.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x71a3;
        if (constantCache[index] == null) {
            constantCache[index] = (int) (encodedConstants[index] ^ key);
        }
        return constantCache[index];
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
