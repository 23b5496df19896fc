/*
 * Turns raw album-art bytes into a square, downsampled image plus an accent colour on a shared
 * background executor, then swaps the result in as the shown texture with a crossfade. Callers
 * name the wanted cover with want(), hand over bytes with offer(), and call update(dt) each tick.
 * update() collects a finished decode only if its key still matches the wanted one, then advances
 * the hold timer, the fade and the accent blend. The current and previous textures, the fade
 * amount and the keys are shared instance state that clear() and closeOwned() release. Text and
 * numeric constants come from static tables that the static initializer fills once and the three
 * lookup helpers at the end read.
 */
package dev.bellevo.features.spotify;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1011;

import dev.bellevo.gfx.Colors;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.theme.Palette;

import org.jspecify.annotations.Nullable;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes, resizes and accent-extracts Spotify album art off the render thread.
 * Crossfade and colour smoothing happen here; owns and frees both textures.
 */
final class SpotifyCoverLoader {
    private static final int SEED;
    private static final float HOLD_SECONDS = 1.6f;
    /**
     * Static, so every loader instance queues decodes on the same executor; once stopDecoder()
     * shuts it down, ExecutorService rules mean later submissions from offer() are rejected.
     */
    private static final ExecutorService EXECUTOR;

    /**
     * Filled once by the static initializer; decryptString() turns an entry into readable text on
     * first use and stores it in STRING_CACHE at the same index.
     */
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] STRING_CACHE;
    /**
     * Each entry is an 8-character slice packed big-endian into a long and XORed with the
     * initializer's seed; intConstant() and longConstant() recover values from these arrays and
     * cache them boxed.
     */
    private static final long[] INT_CONSTANT_DATA;
    private static final Integer[] INT_CONSTANT_CACHE;
    private static final long[] LONG_CONSTANT_DATA;
    private static final Long[] LONG_CONSTANT_CACHE;

    /**
     * Texture shown at full strength once the fade ends; this class owns it and closes it when it
     * is replaced, dropped or released.
     */
    private @Nullable ImageTexture current;

    /**
     * Key of the cover last applied; after the hold time runs out it can equal targetKey while
     * current is null, which stops the hold timer from firing again.
     */
    private String currentKey = "";

    /**
     * Texture fading out behind current; it is closed when the fade reaches 1 or when another
     * transition starts.
     */
    private @Nullable ImageTexture previous;

    /**
     * Crossfade progress in [0, 1]; 1 means no transition is running.
     */
    private float fadeAmount = 1f;

    /**
     * Only the newest decode is tracked; a decode it replaces has its image closed when that older
     * future finishes.
     */
    private @Nullable CompletableFuture<DecodedImage> pendingLoad;

    /**
     * Key of the decode in flight, used to ignore repeat offers; update() resets it to "" when the
     * load finishes, so a rejected or failed key can be offered again.
     */
    private String lastOffered = "";

    /**
     * Key the caller currently wants; only decodes whose key matches it are ever shown.
     */
    private String targetKey = "";

    // Seconds the wanted cover has been missing; past HOLD_SECONDS the shown cover is dropped.
    private float holdTimer;

    /**
     * Accent handed to callers; update() eases it toward targetAccent instead of jumping.
     */
    private int displayAccent = Palette.PURPLE;

    /**
     * Accent of the newest applied cover, or the palette default when no cover is shown.
     */
    private int targetAccent = Palette.PURPLE;

    static {
        // XORed into every 8-byte word read for the int and long tables.
        long seed = 124231608640438L;
        try {
            String[] strings = new String[9];
            int stringCount = 0;
            String blob = "";
            int blobLength = blob.length();
            // The string blob is a run of parts, each preceded by one character giving its length;
            // partLength starts with the first part's length already known.
            char partLength = '\r';
            int position = -1;
            boolean lastBlob = false;
            while (true) {
                position++;
                char[] chars = blob.substring(position, position + partLength).toCharArray();
                int charIndex = 0;
                do {
                    // Each character is XORed with a mask that cycles through seven fixed values
                    // by position, then the result is interned.
                    int mask = switch (charIndex % 7) {
                        case 0 -> 125;
                        case 1 -> 18;
                        case 2 -> 55;
                        case 3 -> 107;
                        case 4 -> 3;
                        case 5 -> 24;
                        default -> 98;
                    };
                    chars[charIndex] = (char) (chars[charIndex] ^ mask);
                    charIndex++;
                } while (charIndex < chars.length);
                strings[stringCount++] = new String(chars).intern();
                // After a part, the character at the new position holds the next part's length;
                // once the first blob is used up, a second blob with a fixed first length is read
                // the same way.
                position += partLength;
                if (position < blobLength) {
                    partLength = blob.charAt(position);
                } else if (!lastBlob) {
                    blob = "";
                    blobLength = blob.length();
                    partLength = '\u0012';
                    position = -1;
                    lastBlob = true;
                } else {
                    break;
                }
            }
            ENCRYPTED_STRINGS = strings;
            STRING_CACHE = new String[9];

            // Every 8 characters become one big-endian long XORed with the seed; a second blob is
            // read after the first before the loop ends.
            long[] intData = new long[15];
            int intCount = 0;
            blob = "";
            blobLength = blob.length();
            int offset = 0;
            lastBlob = false;
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = blob.substring(start, offset).getBytes("");
                intData[intCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seed;
                if (offset >= blobLength) {
                    if (lastBlob) {
                        break;
                    }
                    blob = "";
                    blobLength = blob.length();
                    offset = 0;
                    lastBlob = true;
                }
            }
            INT_CONSTANT_DATA = intData;
            INT_CONSTANT_CACHE = new Integer[15];
            SEED = intConstant(1994, seed ^ 0x44dd11ee9bfd3c4L);

            long[] longData = new long[2];
            int longCount = 0;
            blob = "";
            blobLength = blob.length();
            offset = 0;
            // Same 8-byte packing as the int table, over a single blob.
            do {
                int start = offset;
                offset += 8;
                byte[] bytes = blob.substring(start, offset).getBytes("");
                longData[longCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seed;
            } while (offset < blobLength);
            LONG_CONSTANT_DATA = longData;
            LONG_CONSTANT_CACHE = new Long[2];

            // The executor is built last because its label comes from decryptString(), which needs
            // the string tables and caches set above.
            EXECUTOR = VisualManager.visualExecutor(
                    decryptString(-320335080 + -(char) -19491, 320466150 - (char) -2571, (int) seed));
        } catch (UnsupportedEncodingException exception) {
            // The checked exception from getBytes can only arise here, so it is rethrown as an
            // initializer error and the class fails to load.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * The hold timer restarts only when the wanted key changes, so repeated calls with the same
     * key let it keep counting toward HOLD_SECONDS.
     */
    void want(String key) {
        if (!key.equals(targetKey)) {
            targetKey = key;
            holdTimer = 0.0f;
        }
    }

    /**
     * Bytes are ignored if their key is already shown or already being decoded; for example,
     * offering "a" twice while "a" is in flight starts only one decode.
     */
    void offer(String key, byte[] bytes) {
        if (key.equals(currentKey) || key.equals(lastOffered)) {
            return;
        }

        lastOffered = key;

        // The replaced future is not cancelled; its image is closed once it completes, and if that
        // decode failed thenAccept never runs, so nothing needs closing.
        CompletableFuture<DecodedImage> previousLoad = pendingLoad;
        pendingLoad = CompletableFuture.supplyAsync(() -> decodeImage(key, bytes), EXECUTOR);

        if (previousLoad != null) {
            previousLoad.thenAccept(image -> image.image().close());
        }
    }

    /**
     * Order matters: a finished decode is applied first so the hold timer sees the new currentKey,
     * and the fade then advances from the value the transition just set.
     */
    void update(float dt) {
        long constantKey = 120015613290240L;
        CompletableFuture<DecodedImage> pending = pendingLoad;

        // Only a finished future is collected, so join() below never blocks the calling thread.
        if (pending != null && pending.isDone()) {
            pendingLoad = null;
            lastOffered = "";

            try {
                DecodedImage image = pending.join();

                // A decode whose key is no longer wanted is stale; its image is closed instead of
                // being wrapped, since nothing else holds it.
                if (image.key().equals(targetKey)) {
                    ImageTexture texture = ImageTexture.of(
                            decryptString(1342156800 - (char) -27528, -1342156800 - -20369, (int) constantKey),
                            image.image());

                    applyTransition(texture, image.key(), image.accent());
                } else {
                    image.image().close();
                }
            } catch (Exception exception) {
                VisualManager.LOGGER.debug(
                        decryptString(1342156800 - (char) -27530, -1342156800 - -(char) -22009, (int) constantKey),
                        exception);
            }
        }

        // Example: at dt = 0.016 the timer passes 1.6 s on the 101st tick without the wanted
        // cover, and the shown cover fades to nothing; the timer keeps running if nothing is
        // shown, which has no effect.
        if (!targetKey.equals(currentKey)) {
            holdTimer += dt;
            if (holdTimer > HOLD_SECONDS && current != null) {
                // Setting currentKey to targetKey here makes the keys equal, so this branch stops
                // firing until want() names a different key.
                applyTransition(null, targetKey, Palette.PURPLE);
            }
        }

        if (fadeAmount < 1f) {
            // A full fade takes 0.45 s; at dt = 0.1 it steps about 0.222 per tick and is clamped
            // to 1 on the fifth tick.
            fadeAmount = Math.min(1f, fadeAmount + (dt / 0.45f));
            // The outgoing texture is closed as soon as it is fully hidden.
            if (fadeAmount >= 1f && previous != null) {
                previous.close();
                previous = null;
            }
        }

        if (current == null) {
            targetAccent = Palette.PURPLE;
        }

        // Blends a share of the remaining gap each tick, about 5.6% at dt = 0.016; any dt of about
        // 0.286 s or more snaps straight to the target.
        displayAccent = Colors.lerp(displayAccent, targetAccent, Math.min(1f, dt * 3.5f));
    }

    /**
     * Any texture still fading out is closed first, so a second transition during a fade cuts the
     * older cover off at once rather than keeping three textures alive.
     */
    private void applyTransition(@Nullable ImageTexture image, String key, int accent) {
        if (previous != null) {
            previous.close();
        }

        previous = current;
        current = image;
        currentKey = key;
        // No fade runs only when both sides are empty; fading from nothing to a cover, or from a
        // cover to nothing, still starts at 0.
        fadeAmount = previous == null && image == null ? 1f : 0f;
        targetAccent = accent;
    }

    /**
     * Clearing targetKey also marks any in-flight decode as stale; the transition runs only if
     * there is a texture to fade out.
     */
    void clear() {
        targetKey = "";
        if (current != null || previous != null) {
            applyTransition(null, "", Palette.PURPLE);
        }
    }

    @Nullable ImageTexture current() {
        return current;
    }

    @Nullable ImageTexture previous() {
        return previous;
    }

    /**
     * Stays at 1 whenever no transition is running.
     */
    float fade() {
        return fadeAmount;
    }

    int accent() {
        return displayAccent;
    }

    /**
     * Runs on the executor, off the render thread. The input is size-checked before it is copied
     * into native memory, and the header is probed with stbi_info_from_memory so dimensions and
     * pixel count are bounded before any full decode.
     */
    private static DecodedImage decodeImage(String key, byte[] bytes) {
        long constantKey = 0x4ed1f36fa779L ^ 0x51f0e1a6795dL ^ 0x2e73f9c15c11L;

        if (bytes.length > intConstant(30037, 0x2102cf8a9fb200d5L ^ constantKey)) {
            throw new IllegalArgumentException(
                    decryptString(-351791880 - -(char) -5695, 351791880 - (char) -14238, (int) constantKey));
        }

        // Allocated off-heap before the try, so the outer finally frees it on every path,
        // including the checks that throw.
        ByteBuffer input = MemoryUtil.memAlloc(bytes.length);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // flip() sets position 0 and limit to bytes.length, so stb reads exactly the copied
            // bytes.
            input.put(bytes).flip();

            // Stack-allocated out-parameters for stb, released when the MemoryStack block closes.
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            IntBuffer channels = stack.mallocInt(1);

            // The pixel-count product is taken in long so large sizes cannot overflow int; 50000 ×
            // 50000 = 2.5 billion, which is past Integer.MAX_VALUE.
            if (!STBImage.stbi_info_from_memory(input, width, height, channels)
                    || width.get(0) <= 0 || height.get(0) <= 0
                    || width.get(0) > intConstant(29184, 0x40ac473f8d820787L ^ constantKey)
                    || height.get(0) > intConstant(16087, 0x6635231c9e864b55L ^ constantKey)
                    || (long) width.get(0) * height.get(0) > longConstant(11329, 0x60fcd626feb75524L ^ constantKey)) {
                throw new IllegalArgumentException(
                        decryptString(-351791880 - -(char) -5694, -351791880 - -(char) -28656, (int) constantKey));
            }

            // Requesting 4 channels makes stb return RGBA whatever the source had, which the
            // 4-byte stride in rgbaImage relies on; channels still reports the original count.
            ByteBuffer decoded = STBImage.stbi_load_from_memory(input, width, height, channels, 4);
            if (decoded == null) {
                throw new IllegalStateException(new IOException(
                        decryptString(-351791880 - -(char) -5693, -351791880 - -(char) -13934, (int) constantKey)
                                + STBImage.stbi_failure_reason()));
            }

            // rgbaImage copies the pixels into its own image, so the stb buffer can be freed as
            // soon as it returns or throws.
            try {
                class_1011 source = rgbaImage(decoded, width.get(0), height.get(0), constantKey ^ 0x6e99887bc198L);
                return new DecodedImage(key, source, pickAccent(source, constantKey ^ 0x277c5ed8152fL));
            } finally {
                STBImage.stbi_image_free(decoded);
            }
        } finally {
            MemoryUtil.memFree(input);
        }
    }

    /** Crops to a centred square and box-downsamples it, averaging every source pixel under each output pixel. */
    private static class_1011 rgbaImage(ByteBuffer pixels, int sourceWidth, int sourceHeight, long constantKey) {
        // Example: a 640×480 source gives a 480 square starting at x = 80, y = 0; outputSize never
        // exceeds squareSize, so images are never upscaled.
        int squareSize = Math.min(sourceWidth, sourceHeight);
        int offsetX = (sourceWidth - squareSize) / 2;
        int offsetY = (sourceHeight - squareSize) / 2;
        int outputSize = Math.min(intConstant(13056, 0x7075854c7b570716L ^ constantKey), squareSize);
        class_1011 output = new class_1011(class_1011.class_1012.field_4997, outputSize, outputSize, false);

        // Each output row or column covers the source span from floor(i·scale) up to
        // floor((i+1)·scale); at scale 1.5, output 0 averages source 0 alone and output 1 averages
        // sources 1 and 2.
        double scale = (double) squareSize / outputSize;
        for (int yOut = 0; yOut < outputSize; yOut++) {
            int yStartInSrc = offsetY + (int) Math.floor(yOut * scale);
            int yEndInSrc = Math.max(yStartInSrc + 1, offsetY + (int) Math.floor((yOut + 1) * scale));
            for (int xOut = 0; xOut < outputSize; xOut++) {
                int xStartInSrc = offsetX + (int) Math.floor(xOut * scale);
                int xEndInSrc = Math.max(xStartInSrc + 1, offsetX + (int) Math.floor((xOut + 1) * scale));
                long sumR = 0;
                long sumG = 0;
                long sumB = 0;
                long sumA = 0;
                int count = 0;
                for (int y = yStartInSrc; y < yEndInSrc; y++) {
                    for (int x = xStartInSrc; x < xEndInSrc; x++) {
                        // Row-major RGBA with 4 bytes per pixel, indexed against the full source
                        // width because the crop is only an offset.
                        int offset = (y * sourceWidth + x) * 4;
                        sumR += pixels.get(offset) & intConstant(9974, 0x761033f62e5812e2L ^ constantKey);
                        sumG += pixels.get(offset + 1) & intConstant(10677, 0x34719072db6f9dacL ^ constantKey);
                        sumB += pixels.get(offset + 2) & intConstant(10677, 0x34719072db6f9dacL ^ constantKey);
                        sumA += pixels.get(offset + 3) & intConstant(10677, 0x34719072db6f9dacL ^ constantKey);
                        count++;
                    }
                }

                // Averages use integer division and truncate, so a channel sum of 5 over 2 pixels
                // gives 2; blue sits in the lowest bits unshifted.
                int argb = (int) (sumA / count) << intConstant(7736, 0x7bdfbd6dec3b2a2bL ^ constantKey)
                        | (int) (sumR / count) << intConstant(23234, 0x6d0023dbd5c46ed0L ^ constantKey)
                        | (int) (sumG / count) << intConstant(4216, 0x3ec579e36c41a469L ^ constantKey)
                        | (int) (sumB / count);
                output.method_61941(xOut, yOut, argb);
            }
        }

        return output;
    }

    /** Dominant saturated hue, weighted toward bright, colourful pixels. */
    private static int pickAccent(class_1011 image, long constantKey) {
        long colorKey = constantKey ^ 0x3045c3dd1e76L;
        long hsvKey = constantKey ^ 0x39ceb35eb64dL;
        int hueBins = intConstant(7868, 0x3e538c5ea676fe1cL ^ constantKey);
        float[] weight = new float[hueBins];
        float[] sumR = new float[hueBins];
        float[] sumG = new float[hueBins];
        float[] sumB = new float[hueBins];
        float[] hsv = new float[3];
        float total = 0.0f;
        // Only every second pixel in each direction is sampled, roughly a quarter of the image.
        for (int y = 0; y < image.method_4323(); y += 2) {
            for (int x = 0; x < image.method_4307(); x += 2) {
                int color = image.method_61940(x, y);
                // Each channel is scaled into 0..1 by dividing by 255 before the HSV conversion.
                float r = (color >> intConstant(19261, 0x4ed5a033d3c1ab96L ^ constantKey)
                        & intConstant(10677, 0x3471d9970dcc491bL ^ constantKey)) / 255.0f;
                float g = (color >> intConstant(21765, 0x40c2f06f6c5435a9L ^ constantKey)
                        & intConstant(10677, 0x3471d9970dcc491bL ^ constantKey)) / 255.0f;
                float b = (color & intConstant(10677, 0x3471d9970dcc491bL ^ constantKey)) / 255.0f;
                rgbToHsv(r, g, b, hsv, hsvKey);
                // Greyish pixels (saturation under 0.20) and dark ones (value under 0.18) are
                // skipped so they cannot pull the accent.
                if (hsv[1] < 0.20f || hsv[2] < 0.18f) {
                    continue;
                }
                // Saturation counts twice as strongly as brightness: s = 0.5, v = 0.8 gives 0.2,
                // while s = 1, v = 0.8 gives 0.8.
                float confidence = hsv[1] * hsv[1] * hsv[2];
                // min keeps a hue of exactly 1.0 from indexing one past the last bin.
                int bin = Math.min(hueBins - 1, (int) (hsv[0] * hueBins));
                weight[bin] += confidence;
                sumR[bin] += r * confidence;
                sumG[bin] += g * confidence;
                sumB[bin] += b * confidence;
                total += confidence;
            }
        }
        float best = 0.0f;
        int bestBin = -1;
        for (int i = 0; i < hueBins; i++) {
            // Each bin's score adds half of each neighbour's weight, wrapping at the ends because
            // hue is circular, so a colour split across a bin edge is not undercounted.
            float sum = weight[i] + 0.5f * (weight[(i + hueBins - 1) % hueBins] + weight[(i + 1) % hueBins]);
            if (sum > best) {
                best = sum;
                bestBin = i;
            }
        }

        int sampleCount = image.method_4307() / 2 * (image.method_4323() / 2);

        if (bestBin < 0) {
            return Palette.PURPLE;
        }

        // A bin can win on its neighbours alone while having no weight of its own; its colour sums
        // would then be zero, so the default is used.
        if (weight[bestBin] <= 0.0f) {
            return Palette.PURPLE;
        }

        // Example: 100×100 gives 2500 samples, so total confidence must reach 30 or the cover
        // counts as too dull for an accent.
        if (total < sampleCount * 0.012f) {
            return Palette.PURPLE;
        }

        float dominantConfidence = weight[bestBin];
        // The winning bin's confidence-weighted mean colour is turned back into HSV, then
        // saturation is clamped to [0.42, 0.82] and value to [0.80, 0.98]; a mean of s = 0.3, v =
        // 0.6 becomes 0.42 and 0.80.
        rgbToHsv(sumR[bestBin] / dominantConfidence, sumG[bestBin] / dominantConfidence, sumB[bestBin] / dominantConfidence, hsv, hsvKey);
        return hsvToArgb(
                hsv[0],
                Math.max(0.42f, Math.min(0.82f, hsv[1])),
                Math.max(0.80f, Math.min(0.98f, hsv[2])),
                colorKey);
    }

    /**
     * Writes into out instead of allocating, since pickAccent calls this once per sample. Example:
     * (1, 0.5, 0) has red as max, hue (0.5 − 0)/1/6 ≈ 0.083, saturation 1, value 1; a near-zero
     * delta means grey and gets hue 0.
     */
    private static void rgbToHsv(float red, float green, float blue, float[] out, long constantKey) {
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float delta = max - min;
        float hue;
        if (delta <= 0.000001f) {
            hue = 0.0f;
        } else if (max == red) {
            // When green < blue the raw term is negative, so a table constant is added to bring
            // the hue back into range.
            hue = ((green - blue) / delta
                    + (green < blue ? intConstant(12249, 0x13246c5fd276f933L ^ constantKey) : 0)) / 6.0f;
        } else if (max == green) {
            hue = ((blue - red) / delta + 2) / 6.0f;
        } else {
            hue = ((red - green) / delta + 4) / 6.0f;
        }

        out[0] = hue;
        out[1] = max <= 0.0f ? 0.0f : delta / max;
        out[2] = max;
    }

    private static int hsvToArgb(float hue, float saturation, float brightness, long constantKey) {
        // The hue is split into sextants, and each switch case sets one channel to brightness, one
        // to p and one to q or t. Example: hue 0.083, s = 1, v = 1 gives section 0, fraction 0.5,
        // p = 0, t = 0.5, so argb(1, 1, 0.5, 0), which reverses the rgbToHsv example.
        int section = (int) Math.floor(hue * 6.0f) % intConstant(4428, 0x32e461dbca7def93L ^ constantKey);
        float fraction = hue * 6.0f - (float) Math.floor(hue * 6.0f);
        float p = brightness * (1.0f - saturation);
        float q = brightness * (1.0f - fraction * saturation);
        float t = brightness * (1.0f - (1.0f - fraction) * saturation);

        return switch (section) {
            case 0 -> Colors.argb(1.0f, brightness, t, p);
            case 1 -> Colors.argb(1.0f, q, brightness, p);
            case 2 -> Colors.argb(1.0f, p, brightness, t);
            case 3 -> Colors.argb(1.0f, p, q, brightness);
            case 4 -> Colors.argb(1.0f, t, p, brightness);
            default -> Colors.argb(1.0f, brightness, p, q);
        };
    }

    /**
     * Shuts down the executor that every instance shares, so no loader can decode after this; it
     * blocks until running decodes end or the wait times out.
     */
    static void stopDecoder() {
        long constantKey = 27928302926123L;
        EXECUTOR.shutdown();
        awaitShutdown(EXECUTOR, constantKey ^ 0x690adad71d0fL,
                decryptString(-1869451410 - -(char) -10692, -1869451410 - -(char) -23600, (int) constantKey));
    }

    /**
     * A timeout forces shutdownNow() and throws with the label. An interrupt does the same but
     * first restores the interrupt flag so callers further up still see it.
     */
    private static void awaitShutdown(ExecutorService executor, long constantKey, String label) {
        try {
            if (!executor.awaitTermination(longConstant(31944, 0x26579223072ca3bdL ^ constantKey), TimeUnit.SECONDS)) {
                executor.shutdownNow();
                throw new IllegalStateException(label
                        + decryptString(1245951420 + (char) -23823, -1245951420 - 20419, (int) constantKey));
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IllegalStateException(label
                    + decryptString(1245951420 + (char) -23821, 1245951420 + (char) -14918, (int) constantKey));
        }
    }

    /**
     * Only a future that finished normally is joined, because join() on a failed or cancelled one
     * would throw; every field is nulled so later accessors report nothing.
     */
    void closeOwned() {
        CompletableFuture<DecodedImage> pending = pendingLoad;
        pendingLoad = null;
        if (pending != null && pending.isDone() && !pending.isCompletedExceptionally() && !pending.isCancelled()) {
            pending.join().image().close();
        }
        if (current != null) {
            current.close();
        }
        if (previous != null) {
            previous.close();
        }
        current = null;
        previous = null;
    }

    /**
     * Carries its key so update() can drop results that are no longer wanted; whoever receives the
     * image must either wrap it in a texture or close it.
     */
    private record DecodedImage(String key, class_1011 image, int accent) {
    }

    /** Decrypts and caches an entry of the encrypted string table. */
    private static String decryptString(int id, int keyBits, int seedBits) {
        // The table index comes from the low 16 bits of id XOR seedBits XOR a fixed value; each
        // entry is decoded once and served from STRING_CACHE afterwards.
        int index = (id ^ seedBits ^ 0x7c89) & 0xffff;
        if (STRING_CACHE[index] == null) {
            char[] chars = ENCRYPTED_STRINGS[index].toCharArray();
            // The low byte of the entry's first character selects a shift from a fixed 256-entry
            // table, and that shift offsets both running keys.
            int shift = switch (chars[0] & 0xff) {
                case  0 ->  0xA2;
                case  1 ->  0x82;
                case  2 ->  0xE4;
                case  3 ->  0x35;
                case  4 ->  0x7E;
                case  5 ->  0xA4;
                case  6 ->  0x95;
                case  7 ->  0x22;
                case  8 ->  0xD6;
                case  9 ->  0x76;
                case 10 ->  0xB6;
                case 11 ->  0xAB;
                case 12 ->  0x9F;
                case 13 ->  0x9D;
                case 14 ->  0xFB;
                case 15 ->  0x38;
                case 16 ->  0x66;
                case 17 ->  0x4C;
                case 18 ->  0xD4;
                case 19 ->  0xFF;
                case 20 ->  0xAA;
                case 21 ->  0x77;
                case 22 ->  0x8D;
                case 23 ->  0x42;
                case 24 ->  0x25;
                case 25 ->  0x62;
                case 26 ->  0xE8;
                case 27 ->  0x71;
                case 28 ->  0x67;
                case 29 ->  0x52;
                case 30 ->  0x7D;
                case 31 ->  0x4B;
                case 32 ->  0x26;
                case 33 ->  0x61;
                case 34 ->  0x47;
                case 35 ->  0x94;
                case 36 ->  0xE6;
                case 37 ->  0x58;
                case 38 ->  0x8C;
                case 39 ->  0xDC;
                case 40 ->  0x36;
                case 41 ->  0xF9;
                case 42 ->  0xCB;
                case 43 ->  0x46;
                case 44 ->  0xE2;
                case 45 ->  0xC4;
                case 46 ->  0xBB;
                case 47 ->  0xE5;
                case 48 ->  0x02;
                case 49 ->  0x39;
                case 50 ->  0x05;
                case 51 ->  0x2E;
                case 52 ->  0x86;
                case 53 ->  0x04;
                case 54 ->  0x2F;
                case 55 ->  0xDF;
                case 56 ->  0xBF;
                case 57 ->  0xF2;
                case 58 ->  0x84;
                case 59 ->  0x78;
                case 60 ->  0xC7;
                case 61 ->  0x98;
                case 62 ->  0x53;
                case 63 ->  0x5D;
                case 64 ->  0xB4;
                case 65 ->  0xEB;
                case 66 ->  0x57;
                case 67 ->  0x34;
                case 68 ->  0x6B;
                case 69 ->  0x2C;
                case 70 ->  0x6A;
                case 71 ->  0xC2;
                case 72 ->  0x1C;
                case 73 ->  0x1B;
                case 74 ->  0xB7;
                case 75 ->  0xA3;
                case 76 ->  0x4A;
                case 77 ->  0x1D;
                case 78 ->  0x32;
                case 79 ->  0x28;
                case 80 ->  0xF4;
                case 81 ->  0x0A;
                case 82 ->  0xA1;
                case 83 ->  0x9E;
                case 84 ->  0x8A;
                case 85 ->  0x54;
                case 86 ->  0x06;
                case 87 ->  0xF8;
                case 88 ->  0xB0;
                case 89 ->  0xAF;
                case 90 ->  0xDD;
                case 91 ->  0xD0;
                case 92 ->  0x5E;
                case 93 ->  0x7B;
                case 94 ->  0xD8;
                case 95 ->  0xA8;
                case 96 ->  0x74;
                case 97 ->  0x27;
                case 98 ->  0x63;
                case 99 ->  0x14;
                case 100 -> 0xEF;
                case 101 -> 0x3E;
                case 102 -> 0xDB;
                case 103 -> 0x6C;
                case 104 -> 0x0F;
                case 105 -> 0xF1;
                case 106 -> 0xDA;
                case 107 -> 0xCF;
                case 108 -> 0x7F;
                case 109 -> 0x03;
                case 110 -> 0x29;
                case 111 -> 0x2A;
                case 112 -> 0x19;
                case 113 -> 0x85;
                case 114 -> 0xB3;
                case 115 -> 0x0D;
                case 116 -> 0x1F;
                case 117 -> 0xCD;
                case 118 -> 0x0C;
                case 119 -> 0xF0;
                case 120 -> 0x9C;
                case 121 -> 0x75;
                case 122 -> 0x09;
                case 123 -> 0xEA;
                case 124 -> 0xB1;
                case 125 -> 0xFD;
                case 126 -> 0x87;
                case 127 -> 0x73;
                case 128 -> 0x51;
                case 129 -> 0xA9;
                case 130 -> 0xC6;
                case 131 -> 0x41;
                case 132 -> 0x89;
                case 133 -> 0xB2;
                case 134 -> 0x91;
                case 135 -> 0x90;
                case 136 -> 0x55;
                case 137 -> 0xDE;
                case 138 -> 0x6F;
                case 139 -> 0x43;
                case 140 -> 0x0B;
                case 141 -> 0x17;
                case 142 -> 0xF5;
                case 143 -> 0x9B;
                case 144 -> 0x5F;
                case 145 -> 0x30;
                case 146 -> 0xE9;
                case 147 -> 0xC3;
                case 148 -> 0x83;
                case 149 -> 0x31;
                case 150 -> 0x99;
                case 151 -> 0x2D;
                case 152 -> 0x88;
                case 153 -> 0x18;
                case 154 -> 0x49;
                case 155 -> 0x33;
                case 156 -> 0xF7;
                case 157 -> 0x80;
                case 158 -> 0x6E;
                case 159 -> 0xBA;
                case 160 -> 0x01;
                case 161 -> 0x37;
                case 162 -> 0x65;
                case 163 -> 0xCC;
                case 164 -> 0xCE;
                case 165 -> 0xA7;
                case 166 -> 0xBC;
                case 167 -> 0x4F;
                case 168 -> 0xBE;
                case 169 -> 0xC9;
                case 170 -> 0x69;
                case 171 -> 0x16;
                case 172 -> 0xEE;
                case 173 -> 0x21;
                case 174 -> 0x7A;
                case 175 -> 0xFE;
                case 176 -> 0x96;
                case 177 -> 0x1A;
                case 178 -> 0x56;
                case 179 -> 0xA5;
                case 180 -> 0x12;
                case 181 -> 0xF6;
                case 182 -> 0x40;
                case 183 -> 0xF3;
                case 184 -> 0xD7;
                case 185 -> 0x15;
                case 186 -> 0xD5;
                case 187 -> 0xD3;
                case 188 -> 0xE0;
                case 189 -> 0x4E;
                case 190 -> 0x50;
                case 191 -> 0x93;
                case 192 -> 0x1E;
                case 193 -> 0xE7;
                case 194 -> 0xC8;
                case 195 -> 0xE3;
                case 196 -> 0xBD;
                case 197 -> 0x8E;
                case 198 -> 0x5A;
                case 199 -> 0x81;
                case 200 -> 0x8B;
                case 201 -> 0x13;
                case 202 -> 0x20;
                case 203 -> 0xA0;
                case 204 -> 0x72;
                case 205 -> 0x3C;
                case 206 -> 0x44;
                case 207 -> 0x07;
                case 208 -> 0x6D;
                case 209 -> 0x79;
                case 210 -> 0xC5;
                case 211 -> 0x60;
                case 212 -> 0x68;
                case 213 -> 0x92;
                case 214 -> 0xD2;
                case 215 -> 0x9A;
                case 216 -> 0x5C;
                case 217 -> 0xFC;
                case 218 -> 0xFA;
                case 219 -> 0xAC;
                case 220 -> 0x64;
                case 221 -> 0x00;
                case 222 -> 0xAE;
                case 223 -> 0xB9;
                case 224 -> 0xD1;
                case 225 -> 0x11;
                case 226 -> 0x59;
                case 227 -> 0x70;
                case 228 -> 0x0E;
                case 229 -> 0x97;
                case 230 -> 0xA6;
                case 231 -> 0x23;
                case 232 -> 0x24;
                case 233 -> 0x4D;
                case 234 -> 0x08;
                case 235 -> 0xB8;
                case 236 -> 0x3A;
                case 237 -> 0x3F;
                case 238 -> 0x5B;
                case 239 -> 0xEC;
                case 240 -> 0x3D;
                case 241 -> 0x3B;
                case 242 -> 0xC0;
                case 243 -> 0x8F;
                case 244 -> 0xED;
                case 245 -> 0xB5;
                case 246 -> 0xC1;
                case 247 -> 0xE1;
                case 248 -> 0x7C;
                case 249 -> 0x10;
                case 250 -> 0x48;
                case 251 -> 0xCA;
                case 252 -> 0xD9;
                case 253 -> 0x2B;
                case 254 -> 0xAD;
                default  -> 0x45;
            };
            int combinedKey = keyBits ^ seedBits;
            // The two key bytes come from the low and high bytes of keyBits XOR seedBits, minus
            // the shift, wrapped into 0..255.
            int evenKey = (combinedKey & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((combinedKey & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // After each character the key for that parity is rotated right by 3 within 8
                    // bits and mixed with the decoded character, so every output depends on all
                    // earlier characters of the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            STRING_CACHE[index] = new String(chars).intern();
        }
        return STRING_CACHE[index];
    }

    /** Decrypts and caches an entry of the encrypted int table. */
    private static int intConstant(int id, long constantKey) {
        // The index comes from id and the low 15 bits of the key; the stored long XORed with the
        // key is truncated to int and cached boxed.
        int index = id ^ (int) (constantKey & 0x7fffL) ^ 0x77bf;
        if (INT_CONSTANT_CACHE[index] == null) {
            INT_CONSTANT_CACHE[index] = (int) (INT_CONSTANT_DATA[index] ^ constantKey);
        }
        return INT_CONSTANT_CACHE[index];
    }

    /** Decrypts and caches an entry of the encrypted long table. */
    private static long longConstant(int id, long constantKey) {
        // Same scheme as intConstant, but the full 64-bit result is kept, and the index is masked
        // to 15 bits after the XOR.
        int index = (id ^ (int) constantKey ^ 0x7b50) & 0x7fff;
        if (LONG_CONSTANT_CACHE[index] == null) {
            LONG_CONSTANT_CACHE[index] = LONG_CONSTANT_DATA[index] ^ constantKey;
        }
        return LONG_CONSTANT_CACHE[index];
    }
}
