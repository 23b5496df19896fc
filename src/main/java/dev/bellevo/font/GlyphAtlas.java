/*
 * Packs signed distance field bitmaps into fixed-size, single-channel GPU texture pages, and gives
 * each glyph its page view and UV rectangle. Worker threads only call enqueue, which appends to a
 * lock-free queue. flushUploads drains that queue on the render thread: it asks allocate for a
 * page slot, copies the bytes through one reusable off-heap scratch buffer, and then marks the
 * glyph READY. AtlasPage.tryPlace reports the chosen position through the page's lastSlot array,
 * so the caller must read it right after allocate returns. close releases every page's view and
 * texture.
 */
package dev.bellevo.font;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_1011;
import net.minecraft.class_12137;

import org.lwjgl.system.MemoryUtil;

/**
 * Shared atlas of SDF glyphs: one or more {@code RED8} pages of {@link #SIZE}&times;{@link #SIZE},
 * packed on shelves. Pages are added only when a glyph does not fit the current ones.
 *
 * <p>Worker threads enqueue {@link GlyphRasterizer.RasterizedGlyph}s; {@link #flushUploads()}
 * (render thread) writes them into the pages and marks their glyphs ready.
 */
public final class GlyphAtlas implements AutoCloseable {

    /**
     * Page edge in texels; UVs are slot coordinates divided by this, so a slot at x 512 gives u0
     * 0.25.
     */
    static final int SIZE = 2048;
    /**
     * Keeps one blank texel to the right of and below each glyph, which matters because the shared
     * sampler filters linearly across neighbouring texels.
     */
    private static final int GUTTER = 1;
    /**
     * Shelf heights are rounded up to a multiple of this, so glyphs of nearby heights can share a
     * shelf.
     */
    private static final int SHELF_STEP = 8;

    private final List<AtlasPage> pages = new ArrayList<>();

    /**
     * Filled from worker threads and drained only by flushUploads, hence a concurrent queue.
     */
    private final ConcurrentLinkedQueue<PendingUpload> pending = new ConcurrentLinkedQueue<>();

    /**
     * Changed only inside flushUploads, on the render thread.
     */
    private int uploadedGlyphs;

    private record PendingUpload(Glyph glyph, GlyphRasterizer.RasterizedGlyph field) {
    }

    void enqueue(Glyph glyph, GlyphRasterizer.RasterizedGlyph field) {
        pending.add(new PendingUpload(glyph, field));
    }

    /**
     * Uploads every glyph rasterized since the last call. Render thread only; a no-op when nothing
     * is pending.
     */
    public void flushUploads() {
        // Avoids creating a command encoder when there is nothing to upload.
        if (pending.isEmpty()) return;

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer scratch = null;
        try {
            PendingUpload upload;
            while ((upload = pending.poll()) != null) {
                GlyphRasterizer.RasterizedGlyph field = upload.field();
                AtlasPage page = allocate(field.width(), field.height());
                // allocate leaves the chosen position in lastSlot, and the next placement
                // overwrites it, so it is read at once.
                int[] slot = page.lastSlot;

                int byteCount = field.width() * field.height();
                // The scratch buffer grows only when a glyph needs more bytes than it holds, and
                // it is never smaller than 16384 bytes; a 40 by 50 field (2000 bytes) therefore
                // gets a 16384-byte buffer that later small glyphs reuse.
                if (scratch == null || scratch.capacity() < byteCount) {
                    if (scratch != null) MemoryUtil.memFree(scratch);
                    scratch = MemoryUtil.memAlloc(Math.max(byteCount, 16384));
                }
                // clear followed by flip limits the buffer to exactly byteCount bytes, so the
                // upload never reads leftover bytes from a larger earlier glyph.
                scratch.clear();
                scratch.put(field.data(), 0, byteCount).flip();
                encoder.writeToTexture(page.texture, scratch, class_1011.class_1012.field_4998,
                        0, 0, slot[0], slot[1], field.width(), field.height());

                Glyph glyph = upload.glyph();
                glyph.page = page.view;
                // UVs cover only the field's own texels, with the gutter outside them; slot (100,
                // 200) and a 30 by 40 field give u from 100/2048 to 130/2048 and v from 200/2048
                // to 240/2048.
                glyph.u0 = slot[0] / (float) SIZE;
                glyph.v0 = slot[1] / (float) SIZE;
                glyph.u1 = (slot[0] + field.width()) / (float) SIZE;
                glyph.v1 = (slot[1] + field.height()) / (float) SIZE;
                // state is volatile and written last, so a thread that reads READY also sees the
                // page and UVs set above.
                glyph.state = Glyph.READY;
                uploadedGlyphs++;
            }
        } finally {
            // Frees the off-heap scratch even when an upload throws; uploads not yet polled stay
            // queued for the next call.
            if (scratch != null) MemoryUtil.memFree(scratch);
        }
    }

    /** Linear-filtered sampler shared by every glyph page. */
    public class_12137 sampler() {
        return RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
    }

    /** Number of glyphs uploaded so far. */
    public int glyphCount() {
        return uploadedGlyphs;
    }

    /** Allocated atlas pages. */
    public int pageCount() {
        return pages.size();
    }

    /**
     * First fit over existing pages in creation order; a new page is created only when none of
     * them accepts the size, and a glyph that does not fit even an empty page throws.
     */
    private AtlasPage allocate(int w, int h) {
        for (AtlasPage page : pages) {
            if (page.tryPlace(w, h)) return page;
        }
        AtlasPage page = new AtlasPage(pages.size());
        pages.add(page);
        if (!page.tryPlace(w, h)) {
            throw new IllegalStateException("Glyph of " + w + "x" + h + " does not fit an empty atlas page");
        }
        return page;
    }

    @Override
    public void close() {
        // Each view is closed before the texture it was created from.
        for (AtlasPage page : pages) {
            page.view.close();
            page.texture.close();
        }
        pages.clear();
    }

    /** One GPU texture page with a simple shelf allocator. */
    private static final class AtlasPage {

        final GpuTexture texture;
        final GpuTextureView view;
        /** Each shelf: [y, height, nextX]. */
        final List<int[]> shelves = new ArrayList<>();
        /**
         * Top y of the next new shelf; it grows by each new shelf's height and never shrinks.
         */
        int bottom;
        /** Slot returned by the last successful {@link #tryPlace} ({@code [0]=x, [1]=y}). */
        final int[] lastSlot = new int[2];

        /**
         * index is used only in the texture's label.
         */
        AtlasPage(int index) {
            GpuDevice device = RenderSystem.getDevice();
            this.texture = device.createTexture(
                    () -> "Bellevo glyph atlas " + index,
                    13,
                    TextureFormat.RED8, SIZE, SIZE, 1, 1);
            this.view = device.createTextureView(texture);
            // Cleared to zero at creation, so texels no glyph has written read as blank.
            device.createCommandEncoder().clearColorTexture(texture, 0x00000000);
        }

        /**
         * Reuses the first shelf of exactly the rounded height that still has room in x, otherwise
         * opens a new shelf at bottom, and returns false when the page height is used up; for
         * example, h 37 rounds to (37 + 1 + 7) / 8 * 8 = 40, so a 37-texel-tall glyph joins only
         * 40-tall shelves.
         */
        boolean tryPlace(int w, int h) {
            int gw = w + GUTTER;
            int shelfHeight = (h + GUTTER + SHELF_STEP - 1) / SHELF_STEP * SHELF_STEP;

            for (int[] shelf : shelves) {
                // Requires an exact height match, so a short glyph never goes onto a taller shelf.
                if (shelf[1] == shelfHeight && shelf[2] + gw <= SIZE) {
                    lastSlot[0] = shelf[2];
                    lastSlot[1] = shelf[0];
                    shelf[2] += gw;
                    return true;
                }
            }
            // The gw check rejects glyphs wider than the page, even on an empty page.
            if (bottom + shelfHeight <= SIZE && gw <= SIZE) {
                int[] shelf = {bottom, shelfHeight, gw};
                shelves.add(shelf);
                lastSlot[0] = 0;
                lastSlot[1] = bottom;
                bottom += shelfHeight;
                return true;
            }
            return false;
        }
    }
}
