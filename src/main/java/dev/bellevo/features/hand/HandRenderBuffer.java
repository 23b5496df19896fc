package dev.bellevo.features.hand;

import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.loader.fabric.mixin.ModelPartAccessor;
import dev.bellevo.loader.fabric.mixin.RenderTypeAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_11659;
import net.minecraft.class_12247;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5611;
import net.minecraft.class_630;
import net.minecraft.class_777;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Records hand geometry from the render hooks into flat per-vertex arrays (position, uv, normal, color), grouped into runs that share a hand and texture.
 */
final class HandRenderBuffer {
    /** Interleaved floats per vertex (position, uv, normal). */
    private static final int STRIDE = 8;

    /** Decoded int constant shared with the rest of the package. */
    static final int SALT;

    /** Interleaved floats, {@link #STRIDE} wide, grown by doubling. */
    private float[] vertexData = new float[STRIDE * 1024];
    /** One packed ARGB per vertex, parallel to {@link #vertexData}. */
    private int[] vertexColors = new int[1024];
    /** Whether each vertex takes part in {@link #hull}, parallel to {@link #vertexData}. */
    private boolean[] vertexSweeps = new boolean[1024];
    private int vertexCount;
    /** Runs recorded since the last {@link #reset()}, flushed by {@link #flushRun()}. */
    private final List<Run> runs = new ArrayList<>();

    /** Hand currently being routed geometry, null while nothing is recorded. */
    private @Nullable class_1268 hand;

    /** Sweep flag stored on the runs recorded from here on. */
    private boolean sweeps = true;

    /** Texture and hand of the run currently being extended, null outside any run. */
    private class_12247.@Nullable class_12337 texture;
    @Nullable
    private class_1268 lastHand;
    private boolean lastSweeps;

    /** First vertex of the run currently being extended. */
    private int runStart;

    private final Vector3f tmpPosition = new Vector3f();
    private final Vector3f tmpNormal = new Vector3f();

    /** Sink handed to custom shapes, records their vertices into this buffer. */
    private final HandVertexConsumer consumer = new HandVertexConsumer();

    /** Scratch for {@link #hull} projections, grown as needed. */
    private float[] scratch = new float[2048];

    /** Key of the texture looked up in a render type's setup. */
    private static final String TEXTURE_KEY;
    private static final long[] keyWords;
    private static final Integer[] INT_CACHE;

    /**
     * Decodes the texture key and the encrypted int constants read through {@link #constant}.
     */
    static {
        try {
            char[] m = "".toCharArray();
            for (int i12 = 0; i12 < m.length; i12++) {
                m[i12] = (char) (m[i12] ^ switch (i12 % 7) {
                    case 0 -> 62;
                    case 1, 2 -> 6;
                    case 3 -> 69;
                    case 4 -> 84;
                    case 5 -> 73;
                    default -> 85;
                });
            }
            TEXTURE_KEY = new String(m).intern();
            long k14 = 71891511574332L;
            long[] k13 = new long[8];
            int k16 = 0;
            for (String k9 : new String[] {"", ""}) {
                int k15 = 0;
                int k12 = k9.length();
                while (k15 < k12) {
                    byte[] bytes = k9.substring(k15, k15 += 8).getBytes("");
                    k13[k16++] = (((long) bytes[0] & 255L) << 56 | ((long) bytes[1] & 255L) << 48 | ((long) bytes[2] & 255L) << 40 | ((long) bytes[3] & 255L) << 32 | ((long) bytes[4] & 255L) << 24 | ((long) bytes[5] & 255L) << 16 | ((long) bytes[6] & 255L) << 8 | (long) bytes[7] & 255L) ^ k14;
                }
            }
            keyWords = k13;
            INT_CACHE = new Integer[8];
            SALT = constant(31431, k14 ^ 0x3cec3e3c3352462cL);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** One recorded draw, a run of vertices sharing a hand and texture. */
    record Run(class_1268 hand, class_12247.class_12337 texture, int first, int count, boolean sweeps) {}

    void reset() {
        vertexCount = 0;
        runs.clear();
        texture = null;
        lastHand = null;
        hand = null;
        sweeps = true;
    }

    void hand(@Nullable class_1268 hand) {
        flushRun();
        this.hand = hand;
        sweeps = true;
    }

    /** @param sweeps sweep flag for the geometry routed from here on. */
    void sweeps(boolean sweeps) {
        if (sweeps != this.sweeps) {
            flushRun();
            this.sweeps = sweeps;
        }
    }

    List<Run> runs() {
        flushRun();
        return runs;
    }

    float[] data() {
        return vertexData;
    }

    /** Per-vertex colors parallel to {@link #data} (packed ARGB). */
    int[] colors() {
        return vertexColors;
    }

    int vertices() {
        return vertexCount;
    }

    boolean has(class_1268 hand) {
        for (Run run : runs()) {
            if (run.hand == hand && run.sweeps) return true;
        }
        return false;
    }

    /** Records baked quads, each tinted through its tint index like {@link #part}. */
    void quads(class_4587.class_4665 pose, List<class_777> quads, int[] tintLayers, class_1921 type) {
        if (hand == null || quads.isEmpty() || !beginRun(type)) {
            return;
        }
        Matrix4f matrix = pose.method_23761();
        for (class_777 quad : quads) {
            int tintIndex = quad.comp_3722();
            int tint = tintIndex >= 0 && tintIndex < tintLayers.length
                    ? tintLayers[tintIndex]
                    : -1;
            int light = packLight(SpriteColors.of(quad.comp_3724()), 20047085073957L ^ 0x57844d562322L, tint);
            pose.method_56821(quad.comp_3723().method_68072(), tmpNormal);
            // Only quads facing off this axis count toward the hull.
            boolean worldQuad = quad.comp_3723().method_10166() != class_2350.class_2351.field_11051;
            for (int i = 0; i < 4; i++) {
                Vector3fc v = quad.method_76648(i);
                matrix.transformPosition(v.x(), v.y(), v.z(), tmpPosition);
                long uv = quad.method_76649(i);
                addVertex(tmpPosition, class_5611.method_76641(uv), class_5611.method_76642(uv), light, tmpNormal, worldQuad);
            }
        }
    }

    /** Records a model part and its children, colored from the sprite's color and the tint. */
    void part(class_630 part, class_4587 pose, class_1921 type, @Nullable class_1058 sprite, int tintIndex) {
        if (hand == null || !beginRun(type)) {
            return;
        }
        int color = sprite != null ? SpriteColors.of(sprite) : 0;
        emitPart(part, pose, sprite, packLight(color, 100641982567702L ^ 0x1e3757aa8011L, tintIndex));
    }

    /** Records the quads of a custom shape through {@link #consumer}. */
    void shape(
            class_4587.class_4665 pose,
            class_1921 type,
            class_11659.class_11660 shape
    ) {
        if (hand == null || type.method_23033() != VertexFormat.class_5596.field_27382 || !beginRun(type)) {
            return;
        }
        shape.render(pose, consumer);
        consumer.flush();
    }

    private final class HandVertexConsumer implements class_4588 {
        private boolean active;
        /** Pending vertex, recorded on the next position call or on {@link #flush()}. */
        private float posX, posY, posZ, u, v, red, green = 1, blue;
        private int packedColor = -1;
        private final Vector3f position = new Vector3f();
        private final Vector3f color = new Vector3f();

        public class_4588 method_22912(float x, float y, float z) {
            flush();
            active = true;
            posX = x;
            posY = y;
            posZ = z;
            // Reset to defaults so a vertex never carries data over from the previous one.
            u = v = red = blue = 0;
            green = 1;
            packedColor = -1;
            return this;
        }

        public class_4588 method_1336(int r, int g, int b, int a) {
            packedColor = a << 24 | r << 16 | g << 8 | b;
            return this;
        }

        @Override
        public class_4588 method_39415(int color) {
            packedColor = color;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        // Only position, uv, color and normal are recorded.
        public class_4588 method_60796(int u, int v) {
            return this;
        }

        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.red = x;
            this.green = y;
            this.blue = z;
            return this;
        }

        public class_4588 method_75298(float alpha) {
            return this;
        }

        void flush() {
            if (!active) return;
            active = false;
            addVertex(position.set(posX, posY, posZ), u, v, packedColor & 0xFFFFFF | 0x80 << 24, color.set(red, green, blue), true);
        }
    }

    /**
     * Opens (or extends) the current run, returning whether the geometry should be recorded. Render types without a texture under
     * {@link #TEXTURE_KEY} stay out of the recording.
     */
    private boolean beginRun(class_1921 type) {
        var texture = (class_12247.class_12337) ((RenderTypeAccessor) (Object) type)
                .bellevo$setup()
                .method_75926()
                .get(TEXTURE_KEY);
        if (texture == null) return false;
        if (this.texture != null
            && lastHand == hand && lastSweeps == sweeps) {
            if (this.texture.comp_5226() == texture.comp_5226()) {
                return true;
            }
        }
        flushRun();
        this.texture = texture;
        lastHand = hand;
        lastSweeps = sweeps;
        runStart = vertexCount;
        return true;
    }

    private void emitPart(class_630 part, class_4587 pose, @Nullable class_1058 sprite, int tint) {
        if (!part.field_3665) {
            return;
        }

        var accessor = (ModelPartAccessor) (Object) part;
        pose.method_22903();
        part.method_22703(pose);
        // A part that skips drawing still passes its pose on to its children.
        if (!part.field_38456) {
            class_4587.class_4665 entry = pose.method_23760();
            Matrix4f matrix = entry.method_23761();
            Iterator<class_630.class_628> iterator = accessor.bellevo$cubes().iterator();
            while (iterator.hasNext()) {
                class_630.class_628 cube = iterator.next();
                for (class_630.class_593 quad : cube.field_3649) {
                    entry.method_56821(quad.comp_3185(), tmpNormal);
                    for (class_630.class_618 v : quad.comp_3184()) {
                        matrix.transformPosition(v.method_74250(), v.method_74251(), v.method_74252(), tmpPosition);
                        float u = v.comp_3187(), vv = v.comp_3188();
                        if (sprite != null) {
                            u = sprite.method_4580(u);
                            vv = sprite.method_4570(vv);
                        }
                        addVertex(tmpPosition, u, vv, tint, tmpNormal, true);
                    }
                }
            }
        }
        for (class_630 child : accessor.bellevo$children().values()) {
            emitPart(child, pose, sprite, tint);
        }
        pose.method_22909();
    }

    /** Combines a sprite's color with a tint; without a sprite color the tint's masked bits are used. */
    private static int packLight(int packed, long key, int tag) {
        if (packed == 0) return tag & constant(15359, 0xcc977366ef32d2aL ^ key) | constant(14556, 0x2a718df11755ae0aL ^ key);
        int rgb = SpriteColors.multiply(constant(17504, 0x36b3005bf24fd2b1L ^ key) | packed, tag);
        return rgb | constant(4404, 0x1f4e8d8e551687e0L ^ key);
    }

    /**
     * Closes the current run, keeping it only when it actually drew something.
     */
    private void flushRun() {
        if (texture == null || lastHand == null) {
            texture = null;
            lastHand = null;
            return;
        }
        if (vertexCount > runStart) {
            runs.add(new Run(lastHand, texture, runStart, vertexCount - runStart, lastSweeps));
        }
        texture = null;
        lastHand = null;
    }

    private void addVertex(Vector3f position, float u, float v, int tint, Vector3f normal, boolean inHull) {
        if (vertexCount == vertexColors.length) {
            vertexColors = Arrays.copyOf(vertexColors, vertexColors.length * 2);
            vertexData = Arrays.copyOf(vertexData, vertexData.length * 2);
            vertexSweeps = Arrays.copyOf(vertexSweeps, vertexSweeps.length * 2);
        }
        vertexSweeps[vertexCount] = inHull;
        int base = (vertexCount++) << 3;
        vertexData[base] = position.x;
        vertexData[base + 1] = position.y;
        vertexData[base + 2] = position.z;
        vertexData[base + 3] = u;
        vertexData[base + 4] = v;
        vertexData[base + 5] = normal.x;
        vertexData[base + 6] = normal.y;
        vertexData[base + 7] = normal.z;
        vertexColors[vertexCount - 1] = tint;
    }

    /**
     * Projects the hand's hull vertices through {@code pose} to screen pixels and writes their convex hull into {@code out}. Vertices behind the
     * camera are skipped.
     *
     * @return vertices written into {@code out} as screen-pixel xy pairs, 0 when fewer than 3 points were projected
     */
    int hull(class_1268 hand, Matrix4f pose, float screenW, float screenH, float[] out) {
        float[] matrix = ensureScratch(vertexCount << 1);
        Vector4f clip = new Vector4f();
        int count = 0;
        for (Run run : runs()) {
            if (run.hand != hand) continue;
            for (int v = run.first; v < run.first + run.count; v++) {
                if (vertexSweeps[v]) {
                    int base = v << 3;
                    pose.transform(clip.set(vertexData[base], vertexData[base + 1], vertexData[base + 2], 1));
                    if (clip.w <= 0.0001F) continue;
                    matrix[count << 1] = (clip.x / clip.w * 0.5F + 0.5F) * screenW;
                    matrix[(count << 1) + 1] = (0.5F - clip.y / clip.w * 0.5F) * screenH;
                    count++;
                }
            }
        }
        return count < 3 ? 0 : convexHull(matrix, count, out);
    }

    private float[] ensureScratch(int size) {
        if (scratch.length < size) scratch = new float[Math.max(size, scratch.length * 2)];
        return scratch;
    }

    /**
     * Andrew's monotone chain over interleaved x,y pairs. Writes the hull into {@code hull} without repeating the first point and returns its vertex
     * count, limited by the room in {@code hull}.
     */
    static int convexHull(float[] points, int n, float[] hull) {
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> points[a << 1] == points[b << 1] ? Float.compare(points[(a << 1) + 1], points[(b << 1) + 1]) : Float.compare(points[a << 1], points[b << 1]));
        int[] stack = new int[n << 1];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int idx = order[i];
            while (k >= 2 && cross(points, stack[k - 2], stack[k - 1], idx) <= 0) k--;
            stack[k++] = idx;
        }
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            int idx = order[i];
            while (k >= lower && cross(points, stack[k - 2], stack[k - 1], idx) <= 0) k--;
            stack[k++] = idx;
        }
        int verts = Math.min(k - 1, hull.length >> 1);
        for (int i = 0; i < verts; i++) {
            hull[i << 1] = points[stack[i] << 1];
            hull[(i << 1) + 1] = points[(stack[i] << 1) + 1];
        }
        return verts;
    }

    private static float cross(float[] points, int o, int a, int b) {
        return (points[a << 1] - points[o << 1]) * (points[(b << 1) + 1] - points[(o << 1) + 1]) - (points[(a << 1) + 1] - points[(o << 1) + 1]) * (points[b << 1] - points[o << 1]);
    }

    /**
     * Writes the bounding box of the hand's sweeping runs into {@code out} ({@code minX, minY, minZ, maxX, maxY, maxZ}), false when nothing was
     * recorded for it.
     */
    boolean bounds(class_1268 hand, float[] out) {
        boolean any = false;
        Arrays.fill(out, 0, 3, Float.POSITIVE_INFINITY);
        Arrays.fill(out, 3, 6, Float.NEGATIVE_INFINITY);
        for (Run run : runs()) {
            if (run.hand != hand || !run.sweeps) continue;
            for (int v = run.first; v < run.first + run.count; v++) {
                int base = v << 3;
                for (int axis = 0; axis < 3; axis++) {
                    out[axis] = Math.min(out[axis], vertexData[base + axis]);
                    out[axis + 3] = Math.max(out[axis + 3], vertexData[base + axis]);
                }
                any = true;
            }
        }
        return any;
    }

    /** Decodes and caches one of the int constants in {@link #keyWords}. */
    private static int constant(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x43d6;
        if (INT_CACHE[index] == null) {
            INT_CACHE[index] = (int) (keyWords[index] ^ key);
        }
        return INT_CACHE[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
