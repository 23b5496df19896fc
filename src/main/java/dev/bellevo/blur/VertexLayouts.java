/*
 * Registers seven custom vertex elements under free global element ids, builds the UI and AMBIENCE
 * formats from them, and publishes the hand-written byte offsets through which QuadBuffer writes.
 * Static fields initialize in textual order, so the elements exist before the formats that use
 * them. The size check at the end runs last and fails class initialization if the layout no longer
 * matches the offsets.
 */
package dev.bellevo.blur;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/**
 * The vertex formats the mod draws with, built through {@link VertexFormat#builder()}.
 *
 * <p>A UI quad is four vertices: position, local position, uv and color are written per corner, the
 * rest is written once and copied to every corner.
 */
public final class VertexLayouts {
    // registers an element under the highest free element id, searching down from 31 to 7
    private static VertexFormatElement allocate(VertexFormatElement.Type type,
                                               VertexFormatElement.Usage usage, int count) {
        // Ids 0 to 6 are never tried; each call takes the highest id still free, so seven calls
        // over an otherwise empty range take ids 31 down to 25, each registered at offset 0.
        for (int id = 31; id > 6; id--) {
            if (VertexFormatElement.byId(id) == null) {
                return VertexFormatElement.register(id, 0, type, usage, count);
            }
        }
        // This is reached only when every id from 7 to 31 is already taken.
        throw new IllegalStateException("Bellevo: no free vertex format element ids left");
    }

    // per-corner: position (xy) and local position (zw)
    public static final VertexFormatElement POS_LOCAL =
            allocate(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    // per-corner uv (xy), shared half width and half height (zw)
    public static final VertexFormatElement UV_SIZE =
            allocate(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    // shared: the four corner radii
    public static final VertexFormatElement RADII =
            allocate(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    // shared: kind, param0, param1, flags
    public static final VertexFormatElement PARAMS =
            allocate(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    // shared: clip rect minX minY maxX maxY
    public static final VertexFormatElement CLIP =
            allocate(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    // shared: clip corner radius, pixel size and two extra values
    public static final VertexFormatElement EXTRA =
            allocate(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    // shared: a second packed color
    public static final VertexFormatElement COLOR2 =
            allocate(VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.COLOR, 4);

    /**
     * Element order fixes the byte layout: six float4 elements of 16 bytes each, then two 4-byte
     * colors, so 6 × 16 + 4 + 4 = 104 bytes per vertex.
     */
    public static final VertexFormat UI = VertexFormat.builder()
            .add("PosLocal", POS_LOCAL)
            .add("UvSize", UV_SIZE)
            .add("Radii", RADII)
            .add("Params", PARAMS)
            .add("Clip", CLIP)
            .add("Extra", EXTRA)
            .add("Color", VertexFormatElement.COLOR)
            .add("Color2", COLOR2)
            .build();
    public static final int VERTEX_SIZE = UI.getVertexSize();
    /**
     * Four vertices make a quad, so a quad takes 4 × 104 = 416 bytes.
     */
    public static final int QUAD_SIZE = VERTEX_SIZE * 4;

    // the ambience format reuses three of the UI elements under its own attribute names
    public static final VertexFormat AMBIENCE = VertexFormat.builder()
            .add("Center", POS_LOCAL)
            .add("Shape", UV_SIZE)
            .add("Orient", RADII)
            .add("Color", VertexFormatElement.COLOR)
            .add("Color2", COLOR2)
            .build();
    /**
     * Three float4 elements and two 4-byte colors give 3 × 16 + 4 + 4 = 56 bytes.
     */
    public static final int AMBIENCE_VERTEX_SIZE = AMBIENCE.getVertexSize();

    /** Byte offsets of each element within a {@link #UI} vertex. */
    public static final int OFF_POS_LOCAL = 0;
    /**
     * Each float offset is the previous one plus 16, following UI's add order. These offsets are
     * not derived from the format, and the static check compares only total size, so any
     * reordering in UI must be mirrored here by hand.
     */
    public static final int OFF_UV_SIZE = 16;
    public static final int OFF_RADII = 32;
    public static final int OFF_PARAMS = 48;
    public static final int OFF_CLIP = 64;
    public static final int OFF_EXTRA = 80;
    public static final int OFF_COLOR = 96;
    public static final int OFF_COLOR2 = 100;

    static {
        // Runs after every static field above it, so both sizes are final; a mismatch stops class
        // initialization instead of letting QuadBuffer write at wrong offsets.
        if (VERTEX_SIZE != 104) {
            throw new IllegalStateException("Unexpected Bellevo vertex size " + VERTEX_SIZE);
        }
        if (AMBIENCE_VERTEX_SIZE != 56) {
            throw new IllegalStateException("Unexpected Bellevo ambience vertex size " + AMBIENCE_VERTEX_SIZE);
        }
    }

    private VertexLayouts() {
    }
}
