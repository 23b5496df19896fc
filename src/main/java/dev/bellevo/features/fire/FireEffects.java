/*
 * What the low fire textures share with their module: the running module, its metric channel, a
 * stable hash for the flame shapes and the palette ramp. colours spreads the palette's three
 * colours (dark to light) into rgb floats, and ramp stretches them into the four heat steps of a
 * flame, from the cool edge to the hot core.
 */
package dev.bellevo.features.fire;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;

final class FireEffects {
    static LowFireModule lowFire;
    static ModuleContext context;
    private static int count;

    private FireEffects() {
    }

    static void metric(String name) {
        if (context != null) context.metric(name, ++count);
    }

    /** A value in 0..1 that depends only on the three numbers. */
    static float hash(int a, int b, int c) {
        int h = a * 0x27d4eb2d ^ b * 0x165667b1 ^ c * 0x9e3779b9;
        h = (h ^ h >>> 15) * 0x85ebca6b;
        h = (h ^ h >>> 13) * 0xc2b2ae35;
        return ((h ^ h >>> 16) & 0xFFFF) / 65536.0F;
    }

    static double frac(double value) {
        return value - Math.floor(value);
    }

    static float[] colours(GlowColor palette) {
        int[] argb = {palette.primary, palette.secondary, palette.accent};
        float[] out = new float[9];
        for (int i = 0; i < 3; i++) {
            out[i * 3] = (argb[i] >> 16 & 0xFF) / 255.0F;
            out[i * 3 + 1] = (argb[i] >> 8 & 0xFF) / 255.0F;
            out[i * 3 + 2] = (argb[i] & 0xFF) / 255.0F;
        }
        return out;
    }

    /** Four evenly spaced stops along the three-colour gradient. */
    static float[] ramp(float[] colours) {
        float[] out = new float[12];
        for (int stop = 0; stop < 4; stop++) {
            float t = stop * 2 / 3.0F;
            int from = Math.min((int) t, 1);
            for (int c = 0; c < 3; c++) {
                out[stop * 3 + c] = colours[from * 3 + c] + (colours[from * 3 + 3 + c] - colours[from * 3 + c]) * (t - from);
            }
        }
        return out;
    }

    static int channel(float value) {
        return Math.clamp(Math.round(value * 255.0F), 0, 255);
    }
}
