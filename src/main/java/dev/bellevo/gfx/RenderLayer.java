/*
 * Holds the per-layer state that GuiRenderer reads and writes: the painter and quads, projection,
 * scales, open flag and lazily created GPU buffers.
 */
package dev.bellevo.gfx;

import com.mojang.blaze3d.buffers.GpuBuffer;

import dev.bellevo.blur.QuadBuffer;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;

/**
 * State of one render layer: its painter and quad buffer, projection, scale, stats and the
 * GPU buffers it submits through.
 */
final class RenderLayer {
    final String label;
    final QuadBuffer quads = new QuadBuffer();
    final GuiPainter canvas = new GuiPainter(quads);
    final Matrix4f projection = new Matrix4f();
    final GuiRenderer.FrameStats stats = new GuiRenderer.FrameStats();

    float userScale = 1f;
    float pixelScale = 1f;
    /**
     * Set by begin and cleared by flush, so each opened layer is submitted once.
     */
    boolean open;

    GpuBuffer vertexBuffer;
    GpuBuffer frameUniforms;
    ByteBuffer frameStaging;

    RenderLayer(String label) {
        this.label = label;
    }
}
