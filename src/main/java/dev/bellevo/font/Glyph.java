/*
 * Holds one glyph's advance and, once the rasterizer task and the atlas flush have run, its ink
 * box and atlas location. Only state is volatile. The rasterizer writes the box before enqueueing,
 * and the atlas writes page and UVs before setting READY. Readers should therefore check ready()
 * before using the box or UV fields.
 */
package dev.bellevo.font;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/**
 * One glyph: metrics plus where its distance field sits in the atlas. Positions are in em units
 * &mdash; multiply by a size in pixels to lay out a string.
 *
 * <p>{@link #EMPTY} state means "advance but no ink" (space). {@link #PENDING} glyphs are queued
 * for rasterization and fill in later; their {@link #pageView()} is still {@code null}.
 */
public final class Glyph {

    /**
     * A glyph stays PENDING until the atlas uploads it or rasterization gives up and sets EMPTY.
     */
    static final int PENDING = 0;
    static final int READY = 1;
    static final int EMPTY = 2;

    public final int codepoint;
    /**
     * Glyph index in the font, where 0 means unmapped; the kerning cache is keyed by these
     * indices.
     */
    final int index;
    /** Horizontal advance in em units. */
    public final float advance;

    /** Ink bounds relative to the pen position on the baseline, in em units. */
    float x0, y0, x1, y1;
    /** Atlas UVs, top-left origin. */
    float u0, v0, u1, v1;
    /**
     * Stays null until the atlas uploads the glyph.
     */
    @Nullable GpuTextureView page;

    volatile int state = PENDING;

    /**
     * Lazily filled per-successor kerning (em units) for right-hand codepoints below 256, indexed
     * by the right codepoint.
     */
    float @Nullable [] kerningAfter;

    Glyph(int codepoint, int index, float advance) {
        this.codepoint = codepoint;
        this.index = index;
        this.advance = advance;
    }

    /** {@code true} once the glyph can be drawn. */
    public boolean ready() {
        return state == READY;
    }

    /** {@code true} for a glyph that has advance but no ink (space, etc.). */
    public boolean empty() {
        return state == EMPTY;
    }

    public float left() {
        return x0;
    }

    public float top() {
        return y0;
    }

    public float right() {
        return x1;
    }

    public float bottom() {
        return y1;
    }

    public @Nullable GpuTextureView pageView() {
        return page;
    }

    public float u0() {
        return u0;
    }

    public float v0() {
        return v0;
    }

    public float u1() {
        return u1;
    }

    public float v1() {
        return v1;
    }
}
