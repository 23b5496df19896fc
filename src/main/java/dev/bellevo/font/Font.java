/*
 * Wraps one TrueType face held in off-heap memory and read through stb_truetype, converting every
 * font-unit metric to em units with emScale. glyph() is the entry point for layout. It returns a
 * cached Glyph, from an array slot for codepoints below 256 or from a hash map otherwise. On the
 * first request for a codepoint, it reads the advance at once and submits rasterization to the
 * worker executor, which passes the field on to the shared GlyphAtlas. Kerning is cached per left
 * glyph for small right codepoints, and by glyph-index pair for all others. The caches are
 * unsynchronized; only the rasterization tasks run on other threads, and they write the Glyph, not
 * the caches.
 */
package dev.bellevo.font;

import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.i18n.Translator;
import dev.bellevo.resource.ResourceReader;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * A single TrueType face, exposing metrics, glyph lookup and measurement. Glyphs are rasterized
 * lazily on worker threads; a glyph returned by {@link #glyph(int)} may not be
 * {@linkplain Glyph#ready() ready} yet, in which case its advance is still correct and it becomes
 * drawable once the atlas has uploaded it.
 *
 * <h2>Metrics</h2>
 * Every extent is in <em>em units</em>; multiply by a requested font size to get pixels.
 * {@link #inkExtent(CharSequence)} returns real per-string bounds for callers that want tight fits
 * rather than font-wide ones.
 */
public final class Font implements AutoCloseable {

    /** Total distance range of a glyph field, as a fraction of the em. */
    public static final float DISTANCE_RANGE = 0.25f;

    public final String name;
    /** Distance from the baseline to the top of the line box. */
    public final float ascent;
    /** Distance from the baseline to the bottom of the line box (positive). */
    public final float descent;
    /** Extra space added between lines. */
    public final float lineGap;
    /**
     * Height of a capital letter above the baseline (em units), measured on {@code "H"}; falls
     * back to a fraction of the ascent when that glyph has no box.
     */
    public final float capHeight;
    /**
     * Height of the plain lowercase body above the baseline (em units), measured on {@code "x"};
     * falls back to a fraction of {@link #capHeight} when that glyph has no box.
     */
    public final float xHeight;

    /**
     * Off-heap copy of the font file; stb_truetype reads outlines straight from it, so it must
     * stay allocated until close.
     */
    private final ByteBuffer data;
    private final STBTTFontinfo info;
    /**
     * Factor from font units to em units: stb_truetype's scale for a one-pixel em, which is 1 /
     * unitsPerEm, so a font with 2048 units per em gives 1/2048.
     */
    private final float emScale;
    private final GlyphAtlas atlas;
    private final Executor workers;

    /**
     * Codepoint-to-Glyph cache behind lookup; it also holds codepoints below 256, because the
     * direct array is filled from lookup.
     */
    private final Int2ObjectOpenHashMap<Glyph> glyphs = new Int2ObjectOpenHashMap<>();
    /**
     * Keyed by the left and right glyph indices packed into one long; the NaN default marks a pair
     * not computed yet.
     */
    private final Long2FloatOpenHashMap kerning = new Long2FloatOpenHashMap();

    /** Every codepoint below this gets a direct-address slot instead of a hash lookup. */
    private static final int DIRECT = 256;
    private final Glyph[] direct = new Glyph[DIRECT];

    Font(String name, String resource, GlyphAtlas atlas, Executor workers) throws IOException {
        this.name = name;
        this.atlas = atlas;
        this.workers = workers;
        this.data = ResourceReader.direct(resource);

        this.info = STBTTFontinfo.malloc();
        if (!STBTruetype.stbtt_InitFont(info, data)) {
            // Frees info and the font bytes, so a failed initialisation does not leak either
            // native allocation.
            close();
            throw new IOException("Not a valid TrueType font: " + resource);
        }
        this.emScale = STBTruetype.stbtt_ScaleForMappingEmToPixels(info, 1.0f);
        // NaN rather than 0 marks a miss, because 0 is a legitimate cached kerning value.
        kerning.defaultReturnValue(Float.NaN);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer a = stack.mallocInt(1);
            IntBuffer b = stack.mallocInt(1);
            IntBuffer c = stack.mallocInt(1);
            STBTruetype.stbtt_GetFontVMetrics(info, a, b, c);
            this.ascent = a.get(0) * emScale;
            // stb_truetype reports descent as a negative value below the baseline; negating it
            // keeps the field positive, as documented.
            this.descent = -b.get(0) * emScale;
            this.lineGap = c.get(0) * emScale;
        }

        // Runs after info and emScale are set, because inkTop depends on both.
        float cap = inkTop('H'), xInk = inkTop('x');
        // The fallback ratios apply only when the glyph has no box, or its top is at or below the
        // baseline.
        this.capHeight = cap > 0 ? cap : ascent * 0.72f;
        this.xHeight = xInk > 0 ? xInk : capHeight * 0.75f;
    }

    /** Top of the em-unit glyph box for {@code codepoint} (0 for an empty glyph). */
    private float inkTop(int codepoint) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer x0 = stack.mallocInt(1), y0 = stack.mallocInt(1);
            IntBuffer x1 = stack.mallocInt(1), y1 = stack.mallocInt(1);
            // Returns false for a glyph with no outline, such as a space, which yields 0 here.
            if (!STBTruetype.stbtt_GetCodepointBox(info, codepoint, x0, y0, x1, y1)) return 0;
            return y1.get(0) * emScale;
        }
    }

    /**
     * Tight vertical extent of {@code text} in em units, as {@code {below, above}}: the largest
     * distances below and above the baseline reached by the outlines it actually contains.
     */
    public float[] inkExtent(CharSequence text) {
        float above = 0, below = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer x0 = stack.mallocInt(1), y0 = stack.mallocInt(1);
            IntBuffer x1 = stack.mallocInt(1), y1 = stack.mallocInt(1);
            // Steps by code point, so a surrogate pair is treated as one character.
            for (int i = 0; i < text.length(); ) {
                int cp = Character.codePointAt(text, i);
                i += Character.charCount(cp);
                if (STBTruetype.stbtt_GetCodepointBox(info, cp, x0, y0, x1, y1)) {
                    above = Math.max(above, y1.get(0) * emScale);
                    // y0 is negative below the baseline, so it is negated; both results start at
                    // 0, so a string with no ink returns {0, 0}.
                    below = Math.max(below, -y0.get(0) * emScale);
                }
            }
        }
        return new float[]{below, above};
    }

    /** Full line height (ascent + descent + gap) in em units. */
    public float lineHeight() {
        return ascent + descent + lineGap;
    }

    /** Whether the font maps {@code codepoint} to a glyph. */
    public boolean hasGlyph(int codepoint) {
        // Glyph index 0 is the font's missing-glyph slot, so 0 means the codepoint is unmapped.
        return STBTruetype.stbtt_FindGlyphIndex(info, codepoint) != 0;
    }

    /**
     * The glyph for {@code codepoint}, created and queued for rasterization on a miss. Never
     * {@code null}: missing outlines yield an empty glyph with a real advance.
     */
    public Glyph glyph(int codepoint) {
        // Negative codepoints and those of 256 or more bypass the array and go straight to the
        // hash map.
        if (codepoint < 0 || codepoint >= DIRECT) return lookup(codepoint);
        Glyph glyph = direct[codepoint];
        // The array caches what lookup returns, so both paths yield the same Glyph instance for a
        // codepoint.
        if (glyph == null) direct[codepoint] = glyph = lookup(codepoint);
        return glyph;
    }

    private Glyph lookup(int codepoint) {
        Glyph glyph = glyphs.get(codepoint);
        if (glyph == null) {
            glyph = create(codepoint);
            glyphs.put(codepoint, glyph);
        }
        return glyph;
    }

    private Glyph create(int codepoint) {
        // An unmapped codepoint gets index 0, and with it the missing glyph's advance and outline.
        int index = STBTruetype.stbtt_FindGlyphIndex(info, codepoint);
        float advance;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer adv = stack.mallocInt(1), lsb = stack.mallocInt(1);
            STBTruetype.stbtt_GetGlyphHMetrics(info, index, adv, lsb);
            advance = adv.get(0) * emScale;
        }

        Glyph glyph = new Glyph(codepoint, index, advance);
        // Whitespace and control characters never reach the rasterizer; they keep their advance
        // and are EMPTY immediately.
        if (Character.isWhitespace(codepoint) || Character.isISOControl(codepoint)) {
            glyph.state = Glyph.EMPTY;
            return glyph;
        }

        // Runs on the executor; the glyph is returned PENDING right away, and only the atlas flush
        // makes it READY.
        workers.execute(() -> {
            try {
                GlyphRasterizer.RasterizedGlyph field = GlyphRasterizer.rasterize(info, index);
                if (field == null) {
                    glyph.state = Glyph.EMPTY;
                    return;
                }
                // Converts field texel offsets to em units; originX -8 at 64 texels per em gives
                // x0 = -0.125.
                float em = GlyphRasterizer.EM;
                glyph.x0 = field.originX() / em;
                glyph.y0 = field.originY() / em;
                glyph.x1 = (field.originX() + field.width()) / em;
                glyph.y1 = (field.originY() + field.height()) / em;
                atlas.enqueue(glyph, field);
            } catch (Throwable t) {
                glyph.state = Glyph.EMPTY;
                VisualManager.LOGGER.error("Failed to rasterize glyph U+{} of {}",
                        Integer.toHexString(codepoint), name, t);
            }
        });
        return glyph;
    }

    /** Horizontal pair adjustment between {@code left} and {@code right}, in em units. */
    public float kerning(Glyph left, Glyph right) {
        // Right codepoints outside 0..255 skip the per-glyph row and use the index-pair map.
        if (right.codepoint < 0 || right.codepoint >= DIRECT) return pairKerning(left, right);
        float[] row = left.kerningAfter;
        // The row is created on first use for each left glyph and filled with NaN, so each pair is
        // computed only once.
        if (row == null) {
            row = new float[DIRECT];
            Arrays.fill(row, Float.NaN);
            left.kerningAfter = row;
        }
        float k = row[right.codepoint];
        if (Float.isNaN(k)) row[right.codepoint] = k = pairKerning(left, right);
        return k;
    }

    private float pairKerning(Glyph left, Glyph right) {
        // Puts the left index in the high 32 bits and the right index in the low 32; the mask
        // stops a negative right index from spreading sign bits into the high half.
        long k64 = ((long) left.index << 32) | (right.index & 0xffffffffL);
        float k = kerning.get(k64);
        if (Float.isNaN(k)) {
            k = STBTruetype.stbtt_GetGlyphKernAdvance(info, left.index, right.index) * emScale;
            kerning.put(k64, k);
        }
        return k;
    }

    /**
     * Advance width of {@code text} at {@code size}, in pixels, expanded with {@code tracking}.
     * Measures the characters exactly as given, without resolving a translation.
     */
    public float measure(CharSequence text, float size, float tracking) {
        // Adds kerning and advances in em units, adds tracking once between each adjacent pair,
        // then scales by size: three glyphs of advance 0.5 with no kerning and tracking 0.05 give
        // (1.5 + 0.1) × 16 = 25.6 pixels at size 16.
        float width = 0;
        int glyphs = 0;
        Glyph previous = null;
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            Glyph glyph = glyph(cp);
            if (previous != null) width += kerning(previous, glyph);
            width += glyph.advance;
            previous = glyph;
            glyphs++;
        }
        // Tracking is in em units as well, because it is added before the multiplication by size.
        if (glyphs > 1) width += tracking * (glyphs - 1);
        return width * size;
    }

    /**
     * Advance width of {@code text} at {@code size}, in pixels, with no tracking. Honours the same
     * translation display as the three-parameter overload.
     */
    public float width(CharSequence text, float size) {
        return width(text, size, 0);
    }

    /**
     * Advance width of {@code text} at {@code size} including {@code tracking}; measures the
     * {@linkplain Translator#display(CharSequence) displayed} text.
     */
    public float width(CharSequence text, float size, float tracking) {
        // Translator.display may change the string before it is measured, unlike a direct call to
        // measure.
        return measure(Translator.display(text), size, tracking);
    }

    /** Queues every codepoint in {@code characters} for rasterization. */
    public void preload(CharSequence characters) {
        for (int i = 0; i < characters.length(); ) {
            int cp = Character.codePointAt(characters, i);
            i += Character.charCount(cp);
            // The call queues rasterization on a miss; its result is not needed.
            glyph(cp);
        }
    }

    @Override
    public void close() {
        // Releases both native allocations; the font cannot be used after this.
        info.free();
        MemoryUtil.memFree(data);
    }
}
