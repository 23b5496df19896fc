/*
 * Replaces the four fire sprites in the texture atlas with flames drawn in code, coloured from the
 * low-fire module's palette and scaled by its height setting, and puts the sprites' own pixels
 * back when the feature is turned off or released. update() is the entry point: it builds a
 * configuration hash, looks up the current sprites and redraws only when the hash or the sprite
 * set has changed. For each sprite, renderSprite draws one flame per animation frame with
 * generateFlame, builds mip levels, uploads them to the frame textures and copies the first frame
 * into the atlas through writeMipLevels. uploadFrameGrid reverses this from the sprite's stored
 * source images, and release() does it for every applied sprite and clears all cached state. The
 * applied and error hash/sprite pairs are shared static state that keeps update() from repeating
 * work or retrying a failed setup.
 */
package dev.bellevo.features.fire;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.fabric.mixin.SpriteAnimationStateAccessor;
import dev.bellevo.loader.fabric.visual.HsvColors;
import dev.bellevo.loader.fabric.visual.SpriteFrameHolder;
import dev.bellevo.loader.fabric.visual.VisualManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1088;
import net.minecraft.class_12253;
import net.minecraft.class_310;
import net.minecraft.class_4722;
import net.minecraft.class_4725;
import net.minecraft.class_4730;
import net.minecraft.class_7764;

public final class FireTextures {
    /**
     * Four materials whose sprites are replaced; indices 0 and 1 get the unshifted colour ramp in
     * update(), indices 2 and 3 the hue-shifted one.
     */
    private static final class_4730[] fireMaterials;

    /**
     * One full turn in radians, so sin(TWO_PI * x) repeats once per unit of x.
     */
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * Hue offset for the second ramp, in turns of the colour wheel: a hue of 0.05 becomes -0.06
     * and wraps to 0.94.
     */
    private static final float RAMP_LOW = -0.11f;
    /**
     * Saturation factor for the second ramp; the result is capped at 1.
     */
    private static final float RAMP_HIGH = 1.1f;

    /**
     * Sprites that currently carry drawn flames, in fireMaterials order, kept so update() can tell
     * when the atlas has handed out different sprites.
     */
    private static final class_1058[] appliedSprites;
    /**
     * Hash of the configuration now on the GPU; 0 means nothing is applied, which is what active()
     * reports.
     */
    private static int appliedHash;
    /**
     * Sprites and hash of the last attempt that threw, so the same configuration on the same
     * sprites is not retried every call.
     */
    private static final class_1058[] errorSprites;
    private static int errorHash;

    /**
     * Tables read by decryptString and decryptInt: the coded inputs plus lazily filled caches of
     * the decoded results, indexed by slot.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    private static final long[] keyTable;
    private static final Integer[] intCache;

    static {
        // Any failure while filling the tables or resolving the materials is rethrown unchanged
        // through rethrow, so class loading fails with the original exception.
        try {
            long key = 80113555601378L;

            // encoded strings: the first chunk has a fixed length, every further chunk is length-prefixed
            String[] strings = new String[4];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunk = 13;
            int pos = -1;
            boolean secondBlock = false;
            // Each pass XORs one chunk with a mask that repeats every seven characters and stores
            // the interned result; when the first block is used up the loop switches once to a
            // second block and ends when that one is used up too.
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + chunk).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 112;
                            break;
                        case 1:
                            mask = 18;
                            break;
                        case 2:
                            mask = 50;
                            break;
                        case 3:
                            mask = 60;
                            break;
                        case 4:
                            mask = 105;
                            break;
                        case 5:
                            mask = 2;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                strings[count++] = new String(chars).intern();
                // The position moves past the chunk just read; if data remains, its next character
                // gives the following chunk's length.
                if ((pos += chunk) < dataLength) {
                    chunk = data.charAt(pos);
                    continue;
                }
                if (secondBlock) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunk = '/';
                pos = -1;
                secondBlock = true;
            }
            encodedStrings = strings;
            decodedStrings = new String[4];

            // encoded longs, eight big-endian bytes each
            long[] longs = new long[8];
            int longCount = 0;
            String longData = "";
            int longLength = "".length();
            int offset = 0;
            boolean secondLongBlock = false;
            // Reads eight characters at a time and packs their bytes into one long, most
            // significant first, in two blocks like the string loop above.
            while (true) {
                byte[] bytes = longData.substring(offset, offset + 8).getBytes("");
                offset += 8;
                long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                // Each stored long is XORed with the same key the initializer uses for its
                // decryptString calls.
                longs[longCount++] = value ^ key;
                if (offset >= longLength) {
                    if (secondLongBlock) {
                        break;
                    }
                    longData = "";
                    longLength = "".length();
                    offset = 0;
                    secondLongBlock = true;
                }
            }
            keyTable = longs;
            // Cache for decryptInt, the same size as keyTable so a slot indexes both.
            intCache = new Integer[8];

            fireMaterials = new class_4730[]{
                    class_1088.field_5397,
                    class_1088.field_5370,
                    class_4722.field_56356.method_67274(decryptString(-469396212, -469394739, (int) key)),
                    class_4722.field_56356.method_67274(decryptString(-469396210, 469396171, (int) key))
            };
            // Both sprite snapshots have one slot per material, so the System.arraycopy calls in
            // update() always fit.
            appliedSprites = new class_1058[fireMaterials.length];
            errorSprites = new class_1058[fireMaterials.length];
        } catch (Throwable t) {
            // rethrow never returns normally; writing it as a throw tells the compiler that the
            // final fields need no assignment on this path.
            throw rethrow(t);
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private FireTextures() {
    }

    /**
     * True only while a drawn configuration is on the GPU, because update() stores a nonzero hash
     * only after a successful redraw and release() resets it to 0.
     */
    public static boolean active() {
        return appliedHash != 0;
    }

    /**
     * Called repeatedly; does GPU work only when the configuration or the resolved sprites differ
     * from what was last applied.
     */
    static void update() {
        long key = 34814606371377L;
        // Derived values are passed on to the helpers, each of which mixes in a constant of its
        // own.
        long resetKey = key ^ 0x7cc403d5fd64L;
        long rampKey = key ^ 0xe06af6c9120L;
        long spriteKey = key ^ 0x38d3452133b3L;
        // The sprite key is split into its top 16 bits, middle 32 bits and low 16 bits;
        // renderSprite packs them back into the same 64-bit value.
        int keyHigh = (int) (spriteKey >>> 48);
        int keyMiddle = (int) (spriteKey << 16 >>> 32);
        int keyLow = (int) (spriteKey << 48 >>> 48);

        LowFireModule module = FireEffects.lowFire;
        class_310 client = class_310.method_1551();

        // Drawing requires both the module and its textures option to be enabled; otherwise the
        // original frames are restored.
        boolean replace = module.enabled() && module.textures.enabled();
        GlowColor palette = GlowColor.resolve(module.palette.get(), module.colour.argb());
        // The height setting becomes the flame's height as a fraction of the sprite height in
        // generateFlame.
        float contrast = module.height.floatValue();
        // OR-ing in 1 keeps every enabled hash nonzero, so 0 stays reserved for "original
        // textures"; when disabled the hash is 0 and matches a cleared appliedHash, which skips
        // the work.
        int hash = replace ? (Objects.hash(palette.primary, palette.secondary, palette.accent, Float.floatToIntBits(contrast)) | 1) : 0;

        // Sprites are looked up again on every call because a resource reload can supply new ones
        // that still hold the original pixels.
        class_1058[] sprites = new class_1058[fireMaterials.length];
        for (int i = 0; i < fireMaterials.length; i++) {
            sprites[i] = client.method_72703().method_73030(fireMaterials[i]);
        }

        // New sprites carry none of the earlier uploads, so the applied hash is dropped to force a
        // redraw, or, when disabled, to skip a needless restore.
        boolean changed = !Arrays.equals(sprites, appliedSprites);
        if (changed) {
            appliedHash = 0;
        }

        if (hash == appliedHash) {
            return;
        }

        // the same configuration already failed on these sprites
        if (hash == errorHash && Arrays.equals(sprites, errorSprites)) {
            return;
        }

        try {
            if (replace) {
                // The ramp holds four colours as RGB float triples, turned into two packed integer
                // ramps: one left as is, one shifted in hue and boosted in saturation.
                float[] ramp = FireEffects.ramp(FireEffects.colours(palette));
                int[] heightRamp = buildColourRamp(ramp, 0.0F, 1.0F, rampKey);
                int[] widthRamp = buildColourRamp(ramp, RAMP_LOW, RAMP_HIGH, rampKey);
                for (int index = 0; index < fireMaterials.length; index++) {
                    // seed is index + 1, so the four sprites get seeds 1 to 4 and differently
                    // placed tongues and sparks.
                    renderSprite((short) keyHigh, keyMiddle, sprites[index], index < 2 ? heightRamp : widthRamp, keyLow, contrast, index + 1);
                }
            } else {
                // The disabled path restores each sprite from its source images.
                for (class_1058 sprite : sprites) {
                    uploadFrameGrid(resetKey, sprite);
                }
            }

            // State is recorded only once every sprite has been written, so a failure part-way
            // leaves appliedHash unchanged and the next different configuration retries.
            appliedHash = hash;
            System.arraycopy(sprites, 0, appliedSprites, 0, fireMaterials.length);
        } catch (Throwable t) {
            // On failure a metric is reported, the configuration and sprites are remembered for
            // the check above, and the exception is logged rather than passed on.
            FireEffects.metric(decryptString(-398554916, 398553615, (int) key));
            errorHash = hash;
            System.arraycopy(sprites, 0, errorSprites, 0, fireMaterials.length);
            VisualManager.LOGGER.error(decryptString(-398554914, 398526240, (int) key), t);
        }
    }

    /**
     * Draws the flame for one sprite and uploads it for every animation frame, or once for a still
     * sprite.
     */
    private static void renderSprite(short keyHigh, int keyMiddle, class_1058 sprite, int[] ramp, int keyLow, float contrast, int seed) {
        // Rebuilds the 64-bit key that update() split into three parts: the high part fills bits
        // 48 to 63, the middle bits 16 to 47 and the low part bits 0 to 15.
        long key = (long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        long closeKey = key ^ 0x17de8d8dbb42L;
        int closeInt = (int) (closeKey >>> 32);
        int closeChar = (int) (closeKey << 32 >>> 48);
        int closeShort = (int) (closeKey << 48 >>> 48);
        long mipKey = key ^ 0x7a2649098b34L;
        int mipTag = (int) (mipKey >>> 48);
        long mipLong = mipKey << 16 >>> 16;
        long flameKey = key ^ 0x574ae55cd7e9L;

        class_7764 images = sprite.method_45851();
        SpriteFrameHolder holder = (SpriteFrameHolder) images;
        // The number of stored source images sets how many mip levels are generated.
        int mipLevels = holder.bellevo$images().length;
        int width = images.method_45807();
        int height = images.method_45815();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        class_7764.class_12298 animation = holder.bellevo$animation();
        if (animation != null) {
            Int2ObjectMap<?> frames = ((SpriteAnimationStateAccessor) animation).bellevo$frames();
            // The lowest frame key marks the frame whose image is also copied into the atlas;
            // orElse(0) covers an empty frame map.
            int first = frames.keySet().intStream().min().orElse(0);
            for (Int2ObjectMap.Entry<?> entry : frames.int2ObjectEntrySet()) {
                // Progress is the frame key divided by the number of frames; with keys 0 to 31,
                // frame 8 gives 0.25, and since the motion uses whole turns per cycle, the last
                // frame leads smoothly back into the first.
                class_1011[] mipmaps = generateMipmaps(images, generateFlame(width, height, entry.getIntKey(), frames.size(), contrast, flameKey, seed, ramp), mipLevels);
                try {
                    GpuTexture frameTexture = ((GpuTextureView) entry.getValue()).texture();
                    // Each frame has its own GPU texture; every mip level is written at its origin
                    // with the level's own size.
                    for (int level = 0; level < mipmaps.length; level++) {
                        encoder.writeToTexture(frameTexture, mipmaps[level], level, 0, 0, 0, mipmaps[level].method_4307(), mipmaps[level].method_4323(), 0, 0);
                    }
                    if (entry.getIntKey() == first) {
                        writeMipLevels((char) mipTag, encoder, sprite, mipmaps, mipLong);
                    }
                } finally {
                    // The generated native images are closed even if an upload throws, so their
                    // memory is freed on every path.
                    closeImages(closeInt, (char) closeChar, (short) closeShort, mipmaps);
                }
            }
            return;
        }
        // A sprite without animation state is drawn once as frame 0 of 1 and written straight into
        // the atlas.
        class_1011[] mipmaps = generateMipmaps(images, generateFlame(width, height, 0, 1, contrast, flameKey, seed, ramp), mipLevels);
        try {
            writeMipLevels((char) mipTag, encoder, sprite, mipmaps, mipLong);
        } finally {
            closeImages(closeInt, (char) closeChar, (short) closeShort, mipmaps);
        }
    }

    /**
     * Copies each mip level into the atlas, padding the sprite on every side with clamped edge pixels.
     */
    private static void writeMipLevels(char tag, CommandEncoder encoder, class_1058 sprite, class_1011[] mipmaps, long key) {
        // The target is the GPU texture of the atlas the sprite belongs to, looked up through the
        // client's texture manager.
        GpuTexture texture = class_310.method_1551().method_1531().method_4619(sprite.method_45852()).method_68004();
        class_7764 contents = sprite.method_45851();
        int originalWidth = contents.method_45807();
        int originalHeight = contents.method_45815();
        // Padding is the gap between the sprite's first texture coordinate scaled to atlas pixels
        // and its stored integer x; for a 16-pixel sprite with a 1-pixel gap, the written block is
        // 18 by 18.
        int offset = Math.round(sprite.method_4594() * texture.getWidth(0)) - sprite.method_35806();
        // Only levels present in both the generated chain and the atlas texture are written.
        int levels = Math.min(mipmaps.length, texture.getMipLevels());

        for (int level = 0; level < levels; level++) {
            int activeWidth = Math.max(1, originalWidth >> level);
            int activeHeight = Math.max(1, originalHeight >> level);
            // Despite their names, y and width hold the padded width and height of this level, and
            // x is the padding shifted down for the level.
            int x = offset >> level;
            int y = originalWidth + 2 * offset >> level;
            int width = originalHeight + 2 * offset >> level;

            // Stops at the first level whose padded size reaches zero, which leaves the smaller
            // levels untouched.
            if (y <= 0 || width <= 0) {
                return;
            }
            try (class_1011 layer = new class_1011(y, width, false)) {
                for (int ty = 0; ty < width; ty++) {
                    // Coordinates outside the sprite are clamped to the nearest edge pixel; with
                    // padding 1 at level 0, layer pixel (0,0) reads source (0,0) and (17,17) reads
                    // (15,15).
                    int sourceY = Math.clamp(ty - x, 0, activeHeight - 1);
                    for (int tx = 0; tx < y; tx++) {
                        int sourceX = Math.clamp(tx - x, 0, activeWidth - 1);
                        layer.method_61941(tx, ty, mipmaps[level].method_61940(sourceX, sourceY));
                    }
                }

                // The padded block is written at the sprite's stored position shifted down for the
                // level, so the padding falls just outside the area covered by its texture
                // coordinates.
                encoder.writeToTexture(texture, layer, level, 0,
                        sprite.method_35806() >> level,
                        sprite.method_35807() >> level,
                        y, width, 0, 0);
            }
        }
    }

    /**
     * Builds the mip chain from the single base image by asking the game's generator for mipLevels
     * - 1 further levels; callers write the returned array level by level and then close it.
     */
    private static class_1011[] generateMipmaps(class_7764 images, class_1011 base, int mipLevels) {
        return class_4725.method_24102(images.method_45816(),
                new class_1011[]{base},
                mipLevels - 1,
                class_12253.field_64076,
                0.0f);
    }

    /**
     * Closes every image in the array; only the array is read.
     */
    private static void closeImages(int i, char j, short i1, class_1011[] images) {
        for (class_1011 image : images) {
            image.close();
        }
    }

    /**
     * size is the sprite width; all distances are scaled by tile, one sixteenth of the width, so a
     * 16-pixel sprite has tile 1 and a 32-pixel one tile 2.
     */
    private static class_1011 generateFlame(int size, int height, int frame, int frameCount, float contrast, long key, int seed, int[] colours) {
        class_1011 image = new class_1011(size, height, true);
        float tile = size / 16f;
        double progress = (double) frame / frameCount;
        // The flame is never shorter than 2.5 tiles, even when the height setting is near 0.
        float flameHeight = Math.max(2.5f * tile, contrast * height);
        float band = size / 3f;
        // Per-pixel strength, row-major; -1 marks pixels no tongue reaches, which stay untouched
        // in the image.
        float[] shape = new float[size * height];

        Arrays.fill(shape, -1.0f);

        // three tongues; each one also wraps around the left and right edges
        for (int index = 0; index < 3; index++) {
            float variant = FireEffects.hash(index, seed, 1);
            float wobble = FireEffects.hash(index, seed, 2);
            float sway = FireEffects.hash(index, seed, 3);
            // Each tongue sits in its own third of the width, nudged by up to 0.175 of a third
            // either way; with width 16 and variant 0.5, tongue 0 is centred at 2.67.
            float centre = (index + 0.5f) * band + (variant - 0.5f) * band * 0.35f;
            // Tongues alternate between one and two sway cycles per loop of the animation.
            int laps = 1 + (index + seed) % 2;
            float tongueHeight = flameHeight * (0.68f + 0.14f * sway
                    + 0.18f * (float) Math.sin(TWO_PI * (progress * laps + wobble))
                    + 0.06f * (float) Math.sin(TWO_PI * (progress * 3.0 + variant)));
            float radius = band * (0.56f + 0.12f * wobble);
            // Sideways drift of the tip, up to 1.1 tiles, following the same cycle as the height
            // swing.
            float wind = (float) Math.sin(TWO_PI * (progress * laps + variant)) * 1.1f * tile;

            for (int py = 0; py < height; py++) {
                // Distance measured up from the bottom row to the pixel centre; row 15 of a
                // 16-high sprite gives 0.5.
                float fromTop = height - 1 - py + 0.5f;
                // Fraction of the tongue's height reached; rows at or above the tip are skipped.
                float tongue = fromTop / tongueHeight;
                if (tongue >= 1.0f) {
                    continue;
                }
                // Half-width shrinks towards the tip as (1 - t)^0.75, and the wind bend grows with
                // t squared so the base stays put.
                float taper = radius * (float) Math.pow(1.0f - tongue, 0.75);
                float centreX = centre + wind * tongue * tongue;
                for (int px = 0; px < size; px++) {
                    // Testing the pixel at -size, 0 and +size lets a tongue near one edge appear
                    // on the other side as well, so the texture tiles side by side.
                    for (int offset = -size; offset <= size; offset += size) {
                        float distance = taper - Math.abs(px + 0.5f + offset - centreX);
                        if (distance > 0.0f) {
                            int shift = py * size + px;
                            // Strength is the distance inside the tongue's edge, capped by 0.7
                            // times the distance left to its tip; overlapping tongues keep the
                            // larger value.
                            shape[shift] = Math.max(shape[shift], Math.min(distance, (tongueHeight - fromTop) * 0.7f));
                        }
                    }
                }
            }
        }

        // colour the shape by heat, which drops towards the top of the sprite
        for (int row = 0; row < height; row++) {
            // Height above the bottom row in tiles.
            float topY = (height - 1 - row) / tile;
            for (int col = 0; col < size; col++) {
                float strength = shape[row * size + col];
                if (strength < 0.0f) {
                    continue;
                }
                // Pixels within 1.4 tiles of the bottom get a bonus up to 0.7; with tile 1,
                // strength 1.5 on the bottom row gives heat 2.2 and picks colours[2].
                float heat = strength / tile + Math.max(0.0f, 0.7f - topY * 0.5f);
                int colour = heat < 0.9f ? colours[0] : heat < 1.9f ? colours[1] : heat < 3.1f ? colours[2] : colours[3];
                // The decoded constant is OR-ed onto the ramp colour, whose top bits
                // buildColourRamp leaves clear only on its HSV path.
                image.method_61941(col, row, decryptInt(13935, 0x64a6232b543c969fL ^ key) | colour);
            }
        }

        // two rising sparks above the flame, drawn only onto transparent pixels
        int mask = Math.max(1, Math.round(tile));
        for (int highlightIndex = 0; highlightIndex < 2; highlightIndex++) {
            // Spark i cycles i + 1 times per loop, offset by a seeded hash, and is shown only in
            // the first 35 percent of each cycle.
            double progression = FireEffects.frac(progress * (1 + highlightIndex) + FireEffects.hash(highlightIndex, seed, decryptInt(21902, 0x4095f563a57ff57aL ^ key)));
            if (progression >= 0.35) {
                continue;
            }
            double topPathFactor = progression / 0.35;
            // Horizontal start is seeded per spark and wrapped into the sprite with floorMod, so
            // col is never negative.
            int borderX = Math.floorMod((int) ((highlightIndex + 0.5f) * band * 1.5f
                    + FireEffects.hash(highlightIndex, seed, decryptInt(17689, 0x1b52d071b09e65eaL ^ key)) * band), size);
            // The spark climbs from 0.9 to 1.7 flame heights above the bottom as topPathFactor
            // goes from 0 to 1.
            int borderY = (int) Math.round(height - 1 - (flameHeight * 0.9 + topPathFactor * flameHeight * 0.8));
            int alpha = decryptInt(5548, 0x16e80a685286b55dL ^ key);
            // Colour switches from the third ramp entry to the second halfway up its path.
            int sparkColour = alpha | (topPathFactor < 0.5 ? colours[2] : colours[1]);

            // Each spark is a square of about one tile, clipped to the image; col only needs an
            // upper check because borderX is never negative.
            for (int localY = 0; localY < mask; localY++) {
                for (int localX = 0; localX < mask; localX++) {
                    int col = borderX + localX;
                    int row = borderY - localY;
                    if (col >= size || row < 0 || row >= height) {
                        continue;
                    }
                    if ((image.method_61940(col, row) >>> decryptInt(23640, 0x63f2e0ed92fc7caeL ^ key)) == 0) {
                        image.method_61941(col, row, sparkColour);
                    }
                }
            }
        }

        return image;
    }

    /**
     * base holds four RGB triples; each is packed into one integer using shift amounts from
     * decryptInt.
     */
    private static int[] buildColourRamp(float[] base, float hueShift, float saturation, long key) {
        int[] ramp = new int[4];
        for (int index = 0; index < 4; index++) {
            int base8 = FireEffects.channel(base[index * 3]) << decryptInt(16686, 0x4622a733682c94a6L ^ key)
                    | FireEffects.channel(base[index * 3 + 1]) << decryptInt(30575, 0x7e7495b3bcdf22e0L ^ key)
                    | FireEffects.channel(base[index * 3 + 2]);
            // The HSV pass runs only for a non-default shift or saturation, so the first ramp in
            // update() is packed as is.
            if (hueShift != 0.0f || saturation != 1.0f) {
                float[] hsv = HsvColors.rgbToHsv(base8);
                float hue = hsv[0] + hueShift;
                // Keeps the shifted hue in [0, 1): -0.06 becomes 0.94.
                float tint = hue - (float) Math.floor(hue);
                float sat = Math.min(1.0f, hsv[1] * saturation);
                // The converted colour is masked with a decoded constant before being stored.
                base8 = HsvColors.hsvToRgb(tint, sat, hsv[2]) & decryptInt(26444, 0x5d1a02f58cb2b2c1L ^ key);
            }
            ramp[index] = base8;
        }
        return ramp;
    }

    /**
     * Restores every sprite that currently holds drawn flames, then clears both snapshots and
     * hashes so the next update() starts fresh and forgets earlier failures.
     */
    static void release() {
        long key = 0xea7a1cbcf85L ^ 0x6dca4a20d8d0L;
        for (class_1058 sprite : appliedSprites) {
            if (sprite != null) {
                uploadFrameGrid(key, sprite);
            }
        }
        Arrays.fill(appliedSprites, null);
        Arrays.fill(errorSprites, null);
        appliedHash = 0;
        errorHash = 0;
    }

    /**
     * Restores the sprite's original frames from its source images.
     */
    private static void uploadFrameGrid(long key, class_1058 sprite) {
        // Same derivation as in renderSprite, with this method's own constant.
        long mipKey = key ^ 0x3e310ffd45e3L;
        int mipTag = (int) (mipKey >>> 48);
        long mipLong = mipKey << 16 >>> 16;

        class_7764 images = sprite.method_45851();
        SpriteFrameHolder holder = (SpriteFrameHolder) images;
        // Source images are kept one per mip level, each holding every animation frame laid out in
        // a grid.
        class_1011[] source = holder.bellevo$images();
        int frameW = images.method_45807();
        int frameH = images.method_45815();
        // Frames are read row by row across the grid; with a 16-wide source and 16-wide frames
        // there is one column, so frame 3 starts at (0, 48).
        int columns = Math.max(1, source[0].method_4307() / frameW);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        class_7764.class_12298 animation = holder.bellevo$animation();
        if (animation != null) {
            Int2ObjectMap<?> frames = ((SpriteAnimationStateAccessor) animation).bellevo$frames();
            for (Int2ObjectMap.Entry<?> entry : frames.int2ObjectEntrySet()) {
                int frame = entry.getIntKey();
                int frameX = frame % columns * frameW;
                int frameY = frame / columns * frameH;

                // Each level copies the frame's cell, with position and size shifted down for that
                // level, into the frame's own texture.
                for (int index = 0; index < source.length; index++) {
                    encoder.writeToTexture(((GpuTextureView) entry.getValue()).texture(), source[index], index, 0, 0, 0,
                            frameW >> index, frameH >> index, frameX >> index, frameY >> index);
                }
            }
        }
        // The atlas copy reads only within one frame's width and height from the top-left of each
        // source image, so it restores the grid's first cell, for still and animated sprites
        // alike.
        writeMipLevels((char) mipTag, encoder, sprite, source, mipLong);
    }

    /**
     * Decodes one of the encoded strings and caches the result.
     */
    private static String decryptString(int id, int salt, int key) {
        // The slot is the low 16 bits of id XOR key XOR a constant; results are cached per slot,
        // so each string is decoded once.
        int slot = (id ^ key ^ 0x62ed) & 0xFFFF;

        if (decodedStrings[slot] == null) {
            char[] encoded = encodedStrings[slot].toCharArray();
            int mask;
            // The first encoded character selects an 8-bit mask from this table.
            switch (encoded[0] & 0xFF) {
                case 0:
                    mask = 178;
                    break;
                case 1:
                    mask = 241;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 229;
                    break;
                case 4:
                    mask = 166;
                    break;
                case 5:
                    mask = 169;
                    break;
                case 6:
                    mask = 160;
                    break;
                case 7:
                    mask = 233;
                    break;
                case 8:
                    mask = 10;
                    break;
                case 9:
                    mask = 235;
                    break;
                case 10:
                    mask = 3;
                    break;
                case 11:
                    mask = 81;
                    break;
                case 12:
                    mask = 161;
                    break;
                case 13:
                    mask = 128;
                    break;
                case 14:
                    mask = 110;
                    break;
                case 15:
                    mask = 13;
                    break;
                case 16:
                    mask = 65;
                    break;
                case 17:
                    mask = 113;
                    break;
                case 18:
                    mask = 155;
                    break;
                case 19:
                    mask = 59;
                    break;
                case 20:
                    mask = 67;
                    break;
                case 21:
                    mask = 157;
                    break;
                case 22:
                    mask = 117;
                    break;
                case 23:
                    mask = 95;
                    break;
                case 24:
                    mask = 137;
                    break;
                case 25:
                    mask = 101;
                    break;
                case 26:
                    mask = 31;
                    break;
                case 27:
                    mask = 159;
                    break;
                case 28:
                    mask = 135;
                    break;
                case 29:
                    mask = 61;
                    break;
                case 30:
                    mask = 8;
                    break;
                case 31:
                    mask = 16;
                    break;
                case 32:
                    mask = 40;
                    break;
                case 33:
                    mask = 249;
                    break;
                case 34:
                    mask = 245;
                    break;
                case 35:
                    mask = 17;
                    break;
                case 36:
                    mask = 202;
                    break;
                case 37:
                    mask = 162;
                    break;
                case 38:
                    mask = 89;
                    break;
                case 39:
                    mask = 250;
                    break;
                case 40:
                    mask = 129;
                    break;
                case 41:
                    mask = 96;
                    break;
                case 42:
                    mask = 164;
                    break;
                case 43:
                    mask = 122;
                    break;
                case 44:
                    mask = 132;
                    break;
                case 45:
                    mask = 90;
                    break;
                case 46:
                    mask = 197;
                    break;
                case 47:
                    mask = 121;
                    break;
                case 48:
                    mask = 199;
                    break;
                case 49:
                    mask = 151;
                    break;
                case 50:
                    mask = 154;
                    break;
                case 51:
                    mask = 207;
                    break;
                case 52:
                    mask = 248;
                    break;
                case 53:
                    mask = 14;
                    break;
                case 54:
                    mask = 1;
                    break;
                case 55:
                    mask = 46;
                    break;
                case 56:
                    mask = 51;
                    break;
                case 57:
                    mask = 142;
                    break;
                case 58:
                    mask = 152;
                    break;
                case 59:
                    mask = 38;
                    break;
                case 60:
                    mask = 44;
                    break;
                case 61:
                    mask = 227;
                    break;
                case 62:
                    mask = 220;
                    break;
                case 63:
                    mask = 114;
                    break;
                case 64:
                    mask = 78;
                    break;
                case 65:
                    mask = 192;
                    break;
                case 66:
                    mask = 147;
                    break;
                case 67:
                    mask = 74;
                    break;
                case 68:
                    mask = 54;
                    break;
                case 69:
                    mask = 201;
                    break;
                case 70:
                    mask = 189;
                    break;
                case 71:
                    mask = 80;
                    break;
                case 72:
                    mask = 133;
                    break;
                case 73:
                    mask = 39;
                    break;
                case 74:
                    mask = 187;
                    break;
                case 75:
                    mask = 66;
                    break;
                case 76:
                    mask = 203;
                    break;
                case 77:
                    mask = 218;
                    break;
                case 78:
                    mask = 24;
                    break;
                case 79:
                    mask = 57;
                    break;
                case 80:
                    mask = 7;
                    break;
                case 81:
                    mask = 228;
                    break;
                case 82:
                    mask = 119;
                    break;
                case 83:
                    mask = 126;
                    break;
                case 84:
                    mask = 186;
                    break;
                case 85:
                    mask = 242;
                    break;
                case 86:
                    mask = 18;
                    break;
                case 87:
                    mask = 106;
                    break;
                case 88:
                    mask = 72;
                    break;
                case 89:
                    mask = 180;
                    break;
                case 90:
                    mask = 4;
                    break;
                case 91:
                    mask = 230;
                    break;
                case 92:
                    mask = 212;
                    break;
                case 93:
                    mask = 224;
                    break;
                case 94:
                    mask = 208;
                    break;
                case 95:
                    mask = 47;
                    break;
                case 96:
                    mask = 145;
                    break;
                case 97:
                    mask = 195;
                    break;
                case 98:
                    mask = 0;
                    break;
                case 99:
                    mask = 158;
                    break;
                case 100:
                    mask = 173;
                    break;
                case 101:
                    mask = 179;
                    break;
                case 102:
                    mask = 146;
                    break;
                case 103:
                    mask = 184;
                    break;
                case 104:
                    mask = 156;
                    break;
                case 105:
                    mask = 87;
                    break;
                case 106:
                    mask = 165;
                    break;
                case 107:
                    mask = 213;
                    break;
                case 108:
                    mask = 25;
                    break;
                case 109:
                    mask = 76;
                    break;
                case 110:
                    mask = 75;
                    break;
                case 111:
                    mask = 210;
                    break;
                case 112:
                    mask = 115;
                    break;
                case 113:
                    mask = 194;
                    break;
                case 114:
                    mask = 107;
                    break;
                case 115:
                    mask = 191;
                    break;
                case 116:
                    mask = 123;
                    break;
                case 117:
                    mask = 116;
                    break;
                case 118:
                    mask = 183;
                    break;
                case 119:
                    mask = 85;
                    break;
                case 120:
                    mask = 97;
                    break;
                case 121:
                    mask = 150;
                    break;
                case 122:
                    mask = 240;
                    break;
                case 123:
                    mask = 144;
                    break;
                case 124:
                    mask = 45;
                    break;
                case 125:
                    mask = 58;
                    break;
                case 126:
                    mask = 185;
                    break;
                case 127:
                    mask = 91;
                    break;
                case 128:
                    mask = 125;
                    break;
                case 129:
                    mask = 138;
                    break;
                case 130:
                    mask = 254;
                    break;
                case 131:
                    mask = 109;
                    break;
                case 132:
                    mask = 9;
                    break;
                case 133:
                    mask = 177;
                    break;
                case 134:
                    mask = 205;
                    break;
                case 135:
                    mask = 175;
                    break;
                case 136:
                    mask = 26;
                    break;
                case 137:
                    mask = 35;
                    break;
                case 138:
                    mask = 182;
                    break;
                case 139:
                    mask = 94;
                    break;
                case 140:
                    mask = 252;
                    break;
                case 141:
                    mask = 6;
                    break;
                case 142:
                    mask = 30;
                    break;
                case 143:
                    mask = 55;
                    break;
                case 144:
                    mask = 153;
                    break;
                case 145:
                    mask = 70;
                    break;
                case 146:
                    mask = 118;
                    break;
                case 147:
                    mask = 79;
                    break;
                case 148:
                    mask = 215;
                    break;
                case 149:
                    mask = 127;
                    break;
                case 150:
                    mask = 222;
                    break;
                case 151:
                    mask = 98;
                    break;
                case 152:
                    mask = 171;
                    break;
                case 153:
                    mask = 148;
                    break;
                case 154:
                    mask = 82;
                    break;
                case 155:
                    mask = 29;
                    break;
                case 156:
                    mask = 172;
                    break;
                case 157:
                    mask = 209;
                    break;
                case 158:
                    mask = 68;
                    break;
                case 159:
                    mask = 37;
                    break;
                case 160:
                    mask = 190;
                    break;
                case 161:
                    mask = 163;
                    break;
                case 162:
                    mask = 71;
                    break;
                case 163:
                    mask = 149;
                    break;
                case 164:
                    mask = 48;
                    break;
                case 165:
                    mask = 176;
                    break;
                case 166:
                    mask = 167;
                    break;
                case 167:
                    mask = 108;
                    break;
                case 168:
                    mask = 103;
                    break;
                case 169:
                    mask = 100;
                    break;
                case 170:
                    mask = 188;
                    break;
                case 171:
                    mask = 243;
                    break;
                case 172:
                    mask = 15;
                    break;
                case 173:
                    mask = 2;
                    break;
                case 174:
                    mask = 43;
                    break;
                case 175:
                    mask = 168;
                    break;
                case 176:
                    mask = 64;
                    break;
                case 177:
                    mask = 42;
                    break;
                case 178:
                    mask = 200;
                    break;
                case 179:
                    mask = 63;
                    break;
                case 180:
                    mask = 234;
                    break;
                case 181:
                    mask = 136;
                    break;
                case 182:
                    mask = 93;
                    break;
                case 183:
                    mask = 134;
                    break;
                case 184:
                    mask = 12;
                    break;
                case 185:
                    mask = 221;
                    break;
                case 186:
                    mask = 105;
                    break;
                case 187:
                    mask = 196;
                    break;
                case 188:
                    mask = 239;
                    break;
                case 189:
                    mask = 73;
                    break;
                case 190:
                    mask = 232;
                    break;
                case 191:
                    mask = 56;
                    break;
                case 192:
                    mask = 111;
                    break;
                case 193:
                    mask = 253;
                    break;
                case 194:
                    mask = 102;
                    break;
                case 195:
                    mask = 33;
                    break;
                case 196:
                    mask = 53;
                    break;
                case 197:
                    mask = 104;
                    break;
                case 198:
                    mask = 131;
                    break;
                case 199:
                    mask = 217;
                    break;
                case 200:
                    mask = 84;
                    break;
                case 201:
                    mask = 139;
                    break;
                case 202:
                    mask = 143;
                    break;
                case 203:
                    mask = 181;
                    break;
                case 204:
                    mask = 21;
                    break;
                case 205:
                    mask = 60;
                    break;
                case 206:
                    mask = 247;
                    break;
                case 207:
                    mask = 216;
                    break;
                case 208:
                    mask = 140;
                    break;
                case 209:
                    mask = 120;
                    break;
                case 210:
                    mask = 112;
                    break;
                case 211:
                    mask = 198;
                    break;
                case 212:
                    mask = 27;
                    break;
                case 213:
                    mask = 92;
                    break;
                case 214:
                    mask = 77;
                    break;
                case 215:
                    mask = 32;
                    break;
                case 216:
                    mask = 36;
                    break;
                case 217:
                    mask = 11;
                    break;
                case 218:
                    mask = 34;
                    break;
                case 219:
                    mask = 236;
                    break;
                case 220:
                    mask = 244;
                    break;
                case 221:
                    mask = 86;
                    break;
                case 222:
                    mask = 23;
                    break;
                case 223:
                    mask = 246;
                    break;
                case 224:
                    mask = 50;
                    break;
                case 225:
                    mask = 170;
                    break;
                case 226:
                    mask = 238;
                    break;
                case 227:
                    mask = 225;
                    break;
                case 228:
                    mask = 69;
                    break;
                case 229:
                    mask = 237;
                    break;
                case 230:
                    mask = 22;
                    break;
                case 231:
                    mask = 204;
                    break;
                case 232:
                    mask = 211;
                    break;
                case 233:
                    mask = 19;
                    break;
                case 234:
                    mask = 20;
                    break;
                case 235:
                    mask = 62;
                    break;
                case 236:
                    mask = 5;
                    break;
                case 237:
                    mask = 99;
                    break;
                case 238:
                    mask = 174;
                    break;
                case 239:
                    mask = 206;
                    break;
                case 240:
                    mask = 226;
                    break;
                case 241:
                    mask = 52;
                    break;
                case 242:
                    mask = 83;
                    break;
                case 243:
                    mask = 193;
                    break;
                case 244:
                    mask = 141;
                    break;
                case 245:
                    mask = 255;
                    break;
                case 246:
                    mask = 214;
                    break;
                case 247:
                    mask = 124;
                    break;
                case 248:
                    mask = 231;
                    break;
                case 249:
                    mask = 219;
                    break;
                case 250:
                    mask = 28;
                    break;
                case 251:
                    mask = 41;
                    break;
                case 252:
                    mask = 49;
                    break;
                case 253:
                    mask = 223;
                    break;
                case 254:
                    mask = 130;
                    break;
                default:
                    mask = 251;
                    break;
            }

            // Two 8-bit running keys come from the low and high bytes of salt XOR key, each
            // reduced by the mask modulo 256.
            int initialKey = salt ^ key;
            int keyLow = (initialKey & 0xFF) - mask;
            if (keyLow < 0) {
                keyLow += 256;
            }

            int keyHigh = ((initialKey & 0xFFFF) >>> 8) - mask;
            if (keyHigh < 0) {
                keyHigh += 256;
            }

            // Even positions use the low key and odd positions the high key; after each character
            // its key is rotated right by three bits within 8 bits and XORed with the decoded
            // character, so every output depends on what came before.
            for (int i = 0; i < encoded.length; i++) {
                if (i % 2 == 0) {
                    encoded[i] = (char) (encoded[i] ^ keyLow);
                    keyLow = ((keyLow >>> 3 | keyLow << 5) ^ encoded[i]) & 0xff;
                } else {
                    encoded[i] = (char) (encoded[i] ^ keyHigh);
                    keyHigh = ((keyHigh >>> 3 | keyHigh << 5) ^ encoded[i]) & 0xff;
                }
            }

            // Interning lets repeated lookups of the same slot return the identical String
            // instance.
            decodedStrings[slot] = new String(encoded).intern();
        }
        return decodedStrings[slot];
    }

    /**
     * Decodes one of the encoded integer constants and caches the result.
     */
    private static int decryptInt(int id, long key) {
        // The slot mixes id with the low 15 bits of the key and a constant, and must land inside
        // the eight-entry tables; the value is the stored long XOR the key, cut to an int and
        // cached as a boxed Integer.
        int slot = id ^ (int) (key & 0x7FFFL) ^ 0x2e9a;

        if (intCache[slot] == null) {
            intCache[slot] = (int) (keyTable[slot] ^ key);
        }
        return intCache[slot];
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable, checked ones included, leaves
     * unwrapped; the RuntimeException return type exists only so callers can write throw
     * rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
