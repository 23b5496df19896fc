/*
 * Collects quads into one growable native block and records, alongside it, the batches a renderer
 * walks afterwards. A caller calls reset, optionally requestCapture or ensureBackdrop, then for
 * each quad calls reserve followed by shared and corner at the returned address; the batch
 * accessors and data then expose the result. reserve and pushBatch share the parallel batch
 * arrays, where index i describes quads firsts[i] through firsts[i] + counts[i] - 1. The native
 * block is owned by this object and freed by close.
 */
package dev.bellevo.blur;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.class_12137;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Every quad reserved since {@link #reset} packed into a single contiguous native buffer, grouped into
 * batches that break when a pending backdrop capture opens a new one or when the bound texture view
 * or sampler changes.
 *
 * <p>Each batch covers one contiguous quad range. Its capture flag and strength tell whether a backdrop
 * is captured for it.
 */
public final class QuadBuffer implements AutoCloseable {

    /**
     * Starting room in quads; grow doubles it, so 4096 becomes 8192 on the 4097th reserve.
     */
    private static final int INITIAL_QUADS = 4096;

    /**
     * Start of the native block; it can move on grow and is 0 after close.
     */
    private long address;
    private int capacity;
    /**
     * Quads reserved since reset, which is also the index of the next one.
     */
    private int quads;

    /**
     * Parallel arrays indexed by batch number; pushBatch grows all six together from 64 entries by
     * doubling.
     */
    private GpuTextureView[] views = new GpuTextureView[64];
    private class_12137[] samplers = new class_12137[64];
    private int[] firsts = new int[64];
    private int[] counts = new int[64];
    private boolean[] captures = new boolean[64];
    private float[] strengths = new float[64];
    private int batches;
    /**
     * pendingCapture is consumed by the next batch pushBatch opens, while hasCapture stays true
     * until reset, so ensureBackdrop adds at most one capture.
     */
    private boolean pendingCapture;
    private float pendingStrength;
    private boolean hasCapture;

    public QuadBuffer() {
        capacity = INITIAL_QUADS;
        // Size in bytes is quads times QUAD_SIZE, widened to long before multiplying.
        address = MemoryUtil.nmemAlloc((long) capacity * VertexLayouts.QUAD_SIZE);
        // nmemAlloc reports failure by returning 0 rather than throwing, so the failure is turned
        // into an OutOfMemoryError here.
        if (address == 0L) {
            throw new OutOfMemoryError("Bellevo: could not allocate the quad buffer");
        }
    }

    public void reset() {
        quads = 0;
        batches = 0;
        pendingCapture = false;
        hasCapture = false;
        // Only the reference arrays are cleared, so old views and samplers are not kept alive;
        // pushBatch overwrites firsts, counts, captures and strengths for every batch below
        // batches.
        Arrays.fill(views, null);
        Arrays.fill(samplers, null);
    }

    /**
     * Flags the batch opened by the next {@link #reserve} to capture a backdrop at {@code strength}.
     */
    public void requestCapture(float strength) {
        pendingCapture = true;
        pendingStrength = strength;
        // Set here, so a later ensureBackdrop does nothing even if no reserve follows to consume
        // the request.
        hasCapture = true;
    }

    /**
     * Makes sure a backdrop is captured at {@code strength} when none was requested yet: flags the next
     * batch if nothing has been reserved, otherwise the first batch.
     */
    public void ensureBackdrop(float strength) {
        if (hasCapture) {
            return;
        }
        // With no batch yet, the capture waits for the first reserve; otherwise batch 0, which
        // already holds quads, is flagged in place.
        if (batches == 0) {
            requestCapture(strength);
        } else {
            captures[0] = true;
            strengths[0] = strength;
            hasCapture = true;
        }
    }

    /**
     * Reserves the next quad and returns its address, opening a new batch when none is open, a capture
     * is pending, or a non-null {@code view} or its {@code sampler} differs from the open batch's. An
     * open batch without a view adopts the first one given; a {@code null} view joins the open batch.
     */
    public long reserve(@Nullable GpuTextureView view, @Nullable class_12137 sampler) {
        // This is -1 when no batch has been opened since reset.
        int batch = batches - 1;
        boolean fresh = batch < 0 || pendingCapture;
        // Views and samplers are compared by identity, so a distinct but equal object still opens
        // a batch. Example: reserve(a, s), reserve(null, null), reserve(b, s) yields batch 0
        // holding quads 0 and 1 and batch 1 starting at quad 2.
        if (!fresh && view != null) {
            // A batch opened with a null view adopts this view and sampler, so its earlier
            // view-less quads are grouped under them.
            if (views[batch] == null) {
                views[batch] = view;
                samplers[batch] = sampler;
            } else if (views[batch] != view || samplers[batch] != sampler) {
                fresh = true;
            }
        }
        if (fresh) {
            batch = pushBatch(view, sampler);
        }
        // The count rises before the capacity check; grow either succeeds or throws.
        counts[batch]++;
        // grow can move the block, so an address from an earlier reserve is only good until the
        // next reserve.
        if (quads == capacity) {
            grow();
        }
        // The offset is the quad index times QUAD_SIZE in long arithmetic; the post-increment
        // makes the returned slot the one just counted.
        return address + (long) quads++ * VertexLayouts.QUAD_SIZE;
    }

    private int pushBatch(@Nullable GpuTextureView view, @Nullable class_12137 sampler) {
        // When the arrays are full, all six double together, so index i keeps naming the same
        // batch in each.
        if (batches == views.length) {
            int newLength = batches * 2;
            views = Arrays.copyOf(views, newLength);
            samplers = Arrays.copyOf(samplers, newLength);
            firsts = Arrays.copyOf(firsts, newLength);
            counts = Arrays.copyOf(counts, newLength);
            captures = Arrays.copyOf(captures, newLength);
            strengths = Arrays.copyOf(strengths, newLength);
        }
        int batch = batches++;
        views[batch] = view;
        samplers[batch] = sampler;
        firsts[batch] = quads;
        counts[batch] = 0;
        // The new batch takes the pending capture, which is then cleared so only this batch gets
        // it; the strength is copied even when no capture is pending.
        captures[batch] = pendingCapture;
        strengths[batch] = pendingStrength;
        pendingCapture = false;
        return batch;
    }

    private void grow() {
        int newCapacity = capacity * 2;
        // nmemRealloc keeps the existing bytes and may return a new address; address changes only
        // after success, so on failure the old block is still held and freed by close.
        long newAddress = MemoryUtil.nmemRealloc(address, (long) newCapacity * VertexLayouts.QUAD_SIZE);
        if (newAddress == 0L) {
            throw new OutOfMemoryError("Bellevo: could not grow the quad buffer to " + newCapacity + " quads");
        }
        address = newAddress;
        capacity = newCapacity;
    }

    /** Writes the values shared by a quad's four vertices into vertex 0 and copies it to the other three. */
    public static void shared(long quad, float halfWidth, float halfHeight, float radius0, float radius1, float radius2, float radius3,
            int kind, float param0, float param1, int flags, float clipMinX, float clipMinY, float clipMaxX,
            float clipMaxY, float clipRadius, float pxSize, float extra2, float extra3, int color2) {
        // Must run before the corner calls for vertices 1 to 3, because the copies below overwrite
        // whole vertices, per-corner fields included; the half size fills the zw half of the
        // element whose xy holds the uv.
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_UV_SIZE + 8L, halfWidth);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_UV_SIZE + 12L, halfHeight);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_RADII, radius0);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_RADII + 4L, radius1);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_RADII + 8L, radius2);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_RADII + 12L, radius3);
        // kind and flags are ints widened to float; integers up to 2^24 convert exactly, so kind
        // ids and flag bits up to 1 << 7 keep their values.
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_PARAMS, kind);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_PARAMS + 4L, param0);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_PARAMS + 8L, param1);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_PARAMS + 12L, flags);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_CLIP, clipMinX);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_CLIP + 4L, clipMinY);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_CLIP + 8L, clipMaxX);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_CLIP + 12L, clipMaxY);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_EXTRA, clipRadius);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_EXTRA + 4L, pxSize);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_EXTRA + 8L, extra2);
        MemoryUtil.memPutFloat(quad + VertexLayouts.OFF_EXTRA + 12L, extra3);
        MemoryUtil.memPutInt(quad + VertexLayouts.OFF_COLOR2, color2);
        // replicate vertex 0 into vertices 1 to 3
        MemoryUtil.memCopy(quad, quad + VertexLayouts.VERTEX_SIZE, VertexLayouts.VERTEX_SIZE);
        MemoryUtil.memCopy(quad, quad + 2L * VertexLayouts.VERTEX_SIZE, VertexLayouts.VERTEX_SIZE);
        MemoryUtil.memCopy(quad, quad + 3L * VertexLayouts.VERTEX_SIZE, VertexLayouts.VERTEX_SIZE);
    }

    /**
     * Writes the per-corner fields of vertex index (0 to 3, unchecked), found at VERTEX_SIZE
     * strides from the quad start.
     */
    public static void corner(long quad, int index, float cornerX, float cornerY, float localX, float localY, float texU, float texV, int color) {
        long vertex = quad + (long) index * VertexLayouts.VERTEX_SIZE;
        MemoryUtil.memPutFloat(vertex + VertexLayouts.OFF_POS_LOCAL, cornerX);
        MemoryUtil.memPutFloat(vertex + VertexLayouts.OFF_POS_LOCAL + 4L, cornerY);
        MemoryUtil.memPutFloat(vertex + VertexLayouts.OFF_POS_LOCAL + 8L, localX);
        MemoryUtil.memPutFloat(vertex + VertexLayouts.OFF_POS_LOCAL + 12L, localY);
        MemoryUtil.memPutFloat(vertex + VertexLayouts.OFF_UV_SIZE, texU);
        MemoryUtil.memPutFloat(vertex + VertexLayouts.OFF_UV_SIZE + 4L, texV);
        MemoryUtil.memPutInt(vertex + VertexLayouts.OFF_COLOR, color);
    }

    public int quadCount() {
        return quads;
    }

    public int batchCount() {
        return batches;
    }

    public @Nullable GpuTextureView batchView(int batch) {
        return views[batch];
    }

    public @Nullable class_12137 batchSampler(int batch) {
        return samplers[batch];
    }

    public int batchFirst(int batch) {
        return firsts[batch];
    }

    public int batchQuads(int batch) {
        return counts[batch];
    }

    public boolean batchCaptures(int batch) {
        return captures[batch];
    }

    public float batchCaptureStrength(int batch) {
        return strengths[batch];
    }

    /**
     * Wraps the native block without copying and covers only the reserved quads; the buffer is
     * invalid after grow or close.
     */
    public ByteBuffer data() {
        return MemoryUtil.memByteBuffer(address, quads * VertexLayouts.QUAD_SIZE);
    }

    @Override
    public void close() {
        // The address is zeroed after freeing, so a second close does nothing.
        if (address != 0L) {
            MemoryUtil.nmemFree(address);
            address = 0L;
        }
    }
}
