/*
 * Derives one opaque color per sprite and caches it in a WeakHashMap keyed by the object returned
 * from method_45851, so `of` computes each key at most once while that key is still strongly
 * referenced elsewhere. The color is a weighted average of the first frame's pixels, read through
 * SpriteFrameHolder. Any case the average cannot handle yields 0. `multiply` tints such a color
 * channel by channel.
 */
package dev.bellevo.features.hand;

import dev.bellevo.loader.fabric.visual.SpriteFrameHolder;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_7764;

final class SpriteColors {
    /**
     * Weak keys let entries drop once nothing else holds the key; the map has no synchronization.
     */
    private static final Map<class_7764, Integer> colorCache = new WeakHashMap<>();

    private SpriteColors() {
    }

    static int of(class_1058 sprite) {
        class_7764 key = sprite.method_45851();
        Integer color = colorCache.get(key);
        // A computed 0 is cached like any other result, so sprites with no usable frame are not
        // rescanned on later calls.
        if (color == null) {
            color = computeAverage(key);
            colorCache.put(key, color);
        }
        return color;
    }

    // Averages the first frame's visible pixels, weighting brighter pixels more heavily.
    private static int computeAverage(class_7764 contents) {
        // Only objects implementing SpriteFrameHolder expose frames; any other object falls
        // through to 0.
        class_1011[] frames = contents instanceof SpriteFrameHolder ? ((SpriteFrameHolder) contents).bellevo$images() : null;
        if (frames == null) {
            return 0;
        }
        if (frames.length == 0) {
            return 0;
        }
        if (frames[0] == null) {
            return 0;
        }

        class_1011 image = frames[0];
        // Clamping to both the declared size and the image size keeps every pixel read inside the
        // image.
        int w = Math.min(contents.method_45807(), image.method_4307());
        int h = Math.min(contents.method_45815(), image.method_4323());
        double r = 0.0;
        double g = 0.0;
        double b = 0.0;
        double total = 0.0;
        double maxLuma = 0.0;

        try {
            // First pass: brightest pixel among those that are not nearly transparent
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = image.method_61940(x, y);
                    double alpha = (double) (argb >>> 24) / 255.0;
                    if (alpha >= 0.1) {
                        maxLuma = Math.max(maxLuma, getLuma(argb));
                    }
                }
            }

            // Second pass: accumulate channels weighted by alpha and relative brightness
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = image.method_61940(x, y);
                    double alpha = (double) (argb >>> 24) / 255.0;
                    if (alpha < 0.1) {
                        continue;
                    }
                    double luma = getLuma(argb);
                    // Pixels at the brightest visible level get weight alpha × 1.15, and one at
                    // half that brightness gets alpha × 0.4. The 0.001 floor avoids dividing by
                    // zero when every visible pixel is black.
                    double weight = alpha * (0.15 + Math.pow(luma / Math.max(maxLuma, 0.001), 2.0));
                    r += (argb >> 16 & 0xFF) * weight;
                    g += (argb >> 8 & 0xFF) * weight;
                    b += (argb & 0xFF) * weight;
                    total += weight;
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure while reading pixels counts as no color.
            return 0;
        }

        // Total stays 0 when no pixel reaches alpha 0.1 or the clamped size is empty.
        if (total <= 0.0) {
            return 0;
        }

        int avgR = (int) Math.round(r / total);
        int avgG = (int) Math.round(g / total);
        int avgB = (int) Math.round(b / total);
        // Alpha is forced to fully opaque whatever the source alpha was.
        return 0xFF000000
            | Math.min(255, avgR) << 16
            | Math.min(255, avgG) << 8
            | Math.min(255, avgB);
    }

    private static double getLuma(int argb) {
        // Rec. 601 luma weights, giving a value from 0 to 255.
        return 0.299 * (double)(argb >> 16 & 0xFF) + 0.587 * (double)(argb >> 8 & 0xFF) + 0.114 * (double)(argb & 0xFF);
    }

    /**
     * Each channel is base × tint / 255 with integer truncation, and alpha comes from base alone.
     * For example, 200 and 128 give 25600 / 255 = 100.
     */
    static int multiply(int base, int tint) {
        return base & 0xFF000000
            | (base >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255 << 16
            | (base >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255 << 8
            | (base & 0xFF) * (tint & 0xFF) / 255;
    }
}
