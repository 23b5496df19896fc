/*
 * Builds a seven-slot box in head-model units: it starts from a fixed head cube, replaces it with
 * the measured head part when one is found, then grows it for each extra source (hat layer, worn
 * profile item, field_55315, a state box, field_62758). setBounds overwrites and expandBounds
 * takes the per-axis union, so the sources after the head part can never shrink the box. Each
 * contributing source sets its bit in the shared static flags, which each call of the first
 * overload overwrites and HaloPose.describe reads back. The second overload applies the same
 * layout to a measured body layout and does not touch flags.
 */
package dev.bellevo.features.halo;

import net.minecraft.class_10055;
import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_591;
import net.minecraft.class_9334;

// Resolves the head-space box the halo is placed around, widened by the hat
// layer and by worn head items.
final class HaloBounds {
    /**
     * Bits from the latest model-based bounds call: 1 head part, 2 hat part, 4 hat fallback box, 8
     * profile item, 16 field_55315, 32 state box, 64 field_62758; e.g. head plus hat gives 3.
     */
    static int flags;

    static final int LAYER_MASK = (int) (0x3976e7fb4bb74670L ^ 0x36584bb74677L);
    private static final float HALF = 0.5f;
    private static final float UNIT = 1f;

    private HaloBounds() {
    }

    // Output: [minX, minY, minZ, maxX, maxY, maxZ, extent]. Each source that
    // contributed sets its bit in flags.
    static void bounds(class_591 model, class_10055 state, float[] out) {
        long h = 97881500983965L;
        long k0 = h ^ 0x4ab93c62a58L;
        long k1 = h ^ 0x465b82b78235L;

        // Default head cube, 8 units wide and deep, from -8 up to 0 on Y; it stays as-is when no
        // source below applies.
        setBounds(out, -4f, -8f, -4f, 4f, 0f, 4f);
        out[6] = 4.0f;
        int mask = 0;

        float[] headBounds = dev.bellevo.loader.fabric.visual.PlayerModels.bounds(model.field_3398);
        if (headBounds != null) {
            setBounds(out, headBounds[0], headBounds[1], headBounds[2], headBounds[3], headBounds[4], headBounds[5]);
            // The extent comes from index 7 of the part array; index 6 is not read.
            out[6] = headBounds[7];
            mask |= 1;
        }
        if (model.field_3394.field_3665) {
            float[] hatBounds = dev.bellevo.loader.fabric.visual.PlayerModels.bounds(model.field_3394);
            if (hatBounds != null) {
                expandBounds(out, hatBounds[0], hatBounds[1], hatBounds[2], hatBounds[3], hatBounds[4], hatBounds[5]);
                out[6] = Math.max(out[6], hatBounds[7]);
                mask |= 2;
            } else if (headBounds == null) {
                expandBounds(out, -4.5f, -8.5f, -4.5f, 4.5f, HALF, 4.5f);
                out[6] = 4.5f;
                mask |= 4;
            }
        }
        // A matching worn item adds the larger -5..5, -9..1 box around the head.
        if (hasProfile(state.field_55309, k1)) {
            expandBounds(out, -5f, -9f, -5f, 5f, UNIT, 5f);
            mask |= 8;
        }
        if (state.field_55315 != null) {
            expandBounds(out, -4.85f, -9.85f, -4.85f, 4.85f, 0f, 4.85f);
            mask |= 16;
        }
        // A non-empty state box is unioned in after scaling, so it can only widen what earlier
        // steps produced.
        if (!state.field_53467.method_65606()) {
            boundsFromBox(k0, state.field_53467.method_72173(), out);
            mask |= 32;
        }
        if (state.field_62758) {
            // This box is wide and flat, -9..9 on X and -14..-5 on Y, so it reaches well above and
            // to the sides of the head.
            expandBounds(out, -9f, -14f, -1f, 9f, -5f, 1f);
            mask |= 64;
        }
        flags = mask;
    }

    /**
     * With flowState 0 the stack must be non-empty and its component must be present, have
     * comp_3174 equal to class_1304.field_6169 and a present comp_3176; any failed check gives
     * false, except the k1 < 0 path, which returns the emptiness test itself.
     */
    private static boolean hasProfile(class_1799 stack, long k1) {
        int flow = HaloDesign.flowState;
        Object value = stack;
        if (flow == 0) {
            boolean empty = ((class_1799) value).method_7960();
            if (k1 < 0L) {
                return empty;
            }
            if (empty) {
                return false;
            }
            value = stack.method_58694(class_9334.field_54196);
        }
        final class_10192 profile = (class_10192) value;
        if (k1 >= 1) {
            if (flow == 0) {
                if (profile == null) {
                    return false;
                }
            }
        }
        if (flow == 0) {
            if (profile.comp_3174() != class_1304.field_6169) {
                return false;
            }
        }
        return profile.comp_3176().isPresent();
    }

    /**
     * Unions a scaled copy of the box into out, or the fixed -5..5, -9..1 box when the box is null
     * (in the flowState 0 path) or when both method_17939 and method_17940 are at most 0.
     */
    private static void boundsFromBox(long k0, class_238 box, float[] out) {
        int flow = HaloDesign.flowState;
        class_238 copy = box;
        if (k0 > 1) {
            if (flow == 0) {
                if (copy == null) {
                    expandBounds(out, -5f, -9f, -5f, 5f, UNIT, 5f);
                    return;
                }
                copy = box;
            }
        }
        sized:
        {
            if (flow == 0) {
                if (!(copy.method_17939() <= 0)) {
                    break sized;
                }
                copy = box;
            }
            if (copy.method_17940() <= 0) {
                expandBounds(out, -5f, -9f, -5f, 5f, UNIT, 5f);
                return;
            }
        }
        // Box values are multiplied by 10; X and Y are negated and Y is shifted by -4, while Z
        // keeps its sign; e.g. field_1325 = 0.5 gives a minimum Y of -4 - 5 = -9.
        float scale = 10f;
        float routeA = (float) -box.field_1320 * scale;
        float routeB = (float) -box.field_1323 * scale;
        float routeC = -4f - (float) box.field_1325 * scale;
        float routeD = -4f - (float) box.field_1322 * scale;
        float routeE = (float) box.field_1321 * scale;
        float routeF = (float) box.field_1324 * scale;
        expandBounds(out, routeA, routeC, routeE, routeB, routeD, routeF);
    }

    private static void setBounds(float[] out, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        out[0] = minX;
        out[1] = minY;
        out[2] = minZ;
        out[3] = maxX;
        out[4] = maxY;
        out[5] = maxZ;
    }

    /**
     * Per-axis union: minimums can only fall and maximums only rise, so calls may come in any
     * order with the same result.
     */
    private static void expandBounds(float[] out, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        out[0] = Math.min(out[0], minX);
        out[1] = Math.min(out[1], minY);
        out[2] = Math.min(out[2], minZ);
        out[3] = Math.max(out[3], maxX);
        out[4] = Math.max(out[4], maxY);
        out[5] = Math.max(out[5], maxZ);
    }

    // Same output as above, taken from a measured body layout.
    static void bounds(dev.bellevo.loader.fabric.visual.PlayerModels.BodyLayout layout, float[] out) {
        setBounds(out, -4f, -8f, -4f, 4f, 0f, 4f);
        float[] headBounds = layout == null ? null : layout.headBounds();
        // A full-model layout takes the head bounds and their extent as they are; a partial layout
        // unions them into the default cube with an extent of at least 4, and a missing layout
        // gets the 4.5 fallback, so out[6] is written on every path.
        if (headBounds != null && layout.fullModel()) {
            setBounds(out, headBounds[0], headBounds[1], headBounds[2], headBounds[3], headBounds[4], headBounds[5]);
            out[6] = headBounds[7];
            return;
        }
        if (headBounds != null) {
            expandBounds(out, headBounds[0], headBounds[1], headBounds[2], headBounds[3], headBounds[4], headBounds[5]);
            out[6] = Math.max(4f, headBounds[7]);
        } else {
            expandBounds(out, -4.5f, -8.5f, -4.5f, 4.5f, HALF, 4.5f);
            out[6] = 4.5f;
        }
    }
}
