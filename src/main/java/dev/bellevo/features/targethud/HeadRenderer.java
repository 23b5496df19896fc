/*
 * Draws a small player figure from a skin texture. figure fetches the texture view, checks whether
 * the skin uses the half-height layout, draws a shadow, then calls drawRegion once per body part.
 * drawRegion turns a skin rectangle into normalized UV coordinates and draws its base layer and
 * then its overlay layer. The row limits and substitute regions for the half-height case come from
 * decodeValue, which reads a table built once by the static initializer and caches each result.
 */
package dev.bellevo.features.targethud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import dev.bellevo.gfx.GuiPainter;

final class HeadRenderer {
    private static final float GUI_SCALE = 2.0F;

    static void figure(GuiPainter g, class_2960 skin, float cx, float cy) {
        long seed = 0x345645c9b0faL ^ 0x1aa58d67e0e0L;
        GpuTextureView raster;
        try {
            // If the skin's texture view cannot be obtained, the lookup throws
            // IllegalStateException and nothing is drawn, not even the shadow.
            raster = class_310.method_1551().method_1531().method_4619(skin).method_71659();
        } catch (IllegalStateException dead) {
            return;
        }

        // A skin twice as wide as it is tall, such as 64x32, counts as thin, and its V coordinates
        // are then divided by 32 instead of 64.
        boolean thin = raster.getHeight(0) * 2 == raster.getWidth(0);
        var sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
        float sc = 2.0F;
        // The figure is 16x32 skin pixels scaled by sc, so with sc 2 it spans 32 by 64 GUI units.
        // It is centred on cx with its bottom at cy: top is cy - 64, and the lowest parts end at
        // top + 20*2 + 12*2 = cy.
        float left = cx - 8.0F * sc;
        float top = cy - 32.0F * sc;

        // The shadow is 28 units wide and 3 tall, just under the figure's base, and is drawn first
        // so the parts paint over it.
        g.shadow(cx - 7.0F * sc, cy - 1.0F, 14.0F * sc, 3.0F, 1.5F, 4.0F, 0x66000000);

        // Each call passes the base UV origin (u, v) and then the overlay UV origin, in skin
        // pixels. Parts drawn later overlap earlier ones.
        drawRegion(g, raster, sampler, thin, left + 4.0F * sc, top + 20.0F * sc, 4, 12, 4, seed, 20, 4, 36, sc);
        drawRegion(g, raster, sampler, thin, left + 8.0F * sc, top + 20.0F * sc, 4, 12, 20, seed, 52, 4, 52, sc);
        drawRegion(g, raster, sampler, thin, left + 4.0F * sc, top + 8.0F * sc, 8, 12, 20, seed, 20, 20, 36, sc);
        drawRegion(g, raster, sampler, thin, left, top + 8.0F * sc, 4, 12, 44, seed, 20, 44, 36, sc);
        drawRegion(g, raster, sampler, thin, left + 12.0F * sc, top + 8.0F * sc, 4, 12, 36, seed, 52, 52, 52, sc);
        drawRegion(g, raster, sampler, thin, left + 4.0F * sc, top, 8, 8, 8, seed, 8, 40, 8, sc);
    }

    // Draws the base region (u, v) and then its overlay region (overlayU, overlayV) of the skin texture.
    private static void drawRegion(GuiPainter g, GpuTextureView raster, class_12137 sampler, boolean thin, float x, float y, int w, int h, int u, long seed, int v, int overlayU, int overlayV, float sc) {
        // The base layer is drawn only when TargetHud.flowState is 0; otherwise only the overlay
        // step runs.
        int flag = TargetHud.flowState;
        float skinH = thin ? 32.0F : 64.0F;

        if (flag == 0) {
            // On 64x32 textures, regions past the decoded row limit are drawn mirrored from another region
            if (thin && v >= decodeValue(25123, 0x63779c1b8907b177L ^ seed)) {
                int mirroredU = u == decodeValue(31679, 0x26f18e36512428ecL ^ seed)
                        ? 4
                        : decodeValue(15607, 0x1932272bb85fefa2L ^ seed);
                int mirroredV = decodeValue(11609, 0x7dc4271518617e0fL ^ seed);
                // The U edges are passed right before left, which flips the substitute region
                // horizontally.
                g.image(raster, sampler, false, x, y, w * sc, h * sc, (mirroredU + w) / 64.0F, mirroredV / skinH,
                        mirroredU / 64.0F, (mirroredV + h) / skinH, 0.0F, -1);
                return;
            }

            // UVs are normalized, U over 64 and V over skinH; the 8x8 region at (8, 8) on a 64x64
            // skin maps to 0.125..0.25 on both axes.
            g.image(raster, sampler, false, x, y, w * sc, h * sc, u / 64.0F, v / skinH, (u + w) / 64.0F,
                    (v + h) / skinH, 0.0F, -1);
        }

        // On a thin skin, an overlay whose V reaches the decoded row limit is not drawn.
        if (thin && overlayV >= decodeValue(9030, 0x1e4e5b61d4dc7011L ^ seed)) {
            return;
        }

        g.image(raster, sampler, false, x, y, w * sc, h * sc, overlayU / 64.0F, overlayV / skinH,
                (overlayU + w) / 64.0F, (overlayV + h) / skinH, 0.0F, -1);
    }

    /**
     * Declared to return RuntimeException so a caller can write throw rethrow(ex) and satisfy the
     * compiler, though it always throws.
     */
    private static RuntimeException rethrow(Throwable t) {
        throw sneaky(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        // The unchecked cast lets any Throwable, checked ones included, be thrown without a throws
        // clause.
        throw (T) t;
    }

    // Builds the key table read by decodeValue.
    static {
        try {
            long k = 25304515028135L;
            long[] s = new long[5];
            int i = 0;
            String str = "";
            int n = "".length();
            int pos = 0;
            boolean secondPart = false;

            while (true) {
                pos += 8;
                byte[] b = str.substring(pos - 8, pos).getBytes("");
                // Each 8-character chunk's bytes are packed big-endian into one long and XORed
                // with k.
                s[i++] = (((long)b[0] & 255L) << 56
                    | ((long)b[1] & 255L) << 48
                    | ((long)b[2] & 255L) << 40
                    | ((long)b[3] & 255L) << 32
                    | ((long)b[4] & 255L) << 24
                    | ((long)b[5] & 255L) << 16
                    | ((long)b[6] & 255L) << 8
                    | ((long)b[7] & 255L)) ^ k;

                // When the first source is used up, a second one is read into the same array. Only
                // when that one ends does the array become KEYS, with a five-slot CACHE.
                if (pos >= n) {
                    if (secondPart) {
                        KEYS = s;
                        CACHE = new Integer[5];
                        break;
                    }

                    str = "";
                    n = "".length();
                    pos = 0;
                    secondPart = true;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static int decodeValue(int enc, long key) {
        // The encoded value XOR the key's low 15 bits XOR 845 picks a slot, which must lie in
        // 0..4, the length of both KEYS and CACHE.
        int index = enc ^ (int) (key & 32767L) ^ 845;
        Integer cached = CACHE[index];
        // Each slot is computed once, as the stored long XOR the full key cut to an int. Later
        // calls that land on that slot return the first result, even if they pass a different key.
        if (cached == null) {
            cached = (int) (KEYS[index] ^ key);
            CACHE[index] = cached;
        }

        return cached;
    }

    private static final long[] KEYS;
    private static final Integer[] CACHE;
}
