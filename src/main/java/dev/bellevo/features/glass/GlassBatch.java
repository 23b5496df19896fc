/*
 * Gathers textured quads, from lists of baked quads or from a tree of model parts, into flat
 * vertex arrays for later drawing. Quads are transformed by the current pose and written vertex by
 * vertex with position, UV, normal and the quad's UV bounds, while light and packed overlay and
 * flag values go into parallel int arrays. Consecutive quads whose render type carries the same
 * texture setup form one GlassRun, and a run is closed when that setup changes or when runs() is
 * called. Callers reset() first, add geometry through quads() and part(), then read runs() before
 * data(), lights(), meta() and vertices(). Much of the branching turns on the shared
 * GlassStudio.disabled flag.
 */
package dev.bellevo.features.glass;

import dev.bellevo.loader.fabric.mixin.ModelPartAccessor;
import dev.bellevo.loader.fabric.mixin.RenderTypeAccessor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1058;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_5611;
import net.minecraft.class_630;
import net.minecraft.class_777;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

final class GlassBatch {
    private static final String layerKey;
    static final int FLOATS_PER_VERTEX;
    static final int FLAG_ONE = 1;
    static final int FLAG_TWO;
    static final int FLAG_THREE;
    /**
     * Grown by emitQuad together with lightData and metaData; its length stays a fixed multiple of
     * theirs, and only the blocks of the first vertexCount vertices are meaningful.
     */
    private float[] vertexData = new float[49152];
    /**
     * One light value per vertex, indexed by vertex number, as is metaData.
     */
    private int[] lightData = new int[4096];
    private int[] metaData = new int[4096];
    /**
     * Number of vertices written since the last reset, which is also the index the next vertex
     * goes to.
     */
    private int vertexCount;
    private final List<GlassRun> runList = new ArrayList<>();
    /**
     * Texture setup of the run being built, or null when no run is open; set by matchesRenderType
     * and cleared by flushRun.
     */
    private class_12247.@Nullable class_12337 currentTexture;
    /**
     * Vertex index where the open run began; the run's count is vertexCount minus this.
     */
    private int runStart;
    /**
     * Scratch objects reused for every quad: positionBuffer holds x, y, z for four vertices and
     * uvBuffer holds u, v for four, so no per-quad objects are created.
     */
    private final Vector3f tmpPosition = new Vector3f();
    private final Vector3f tmpNormal = new Vector3f();
    private final float[] uvBuffer = new float[8];
    private final float[] positionBuffer = new float[12];

    /**
     * The grown arrays are kept, so a reused batch does not reallocate; runStart is left alone
     * because matchesRenderType sets it whenever a run opens, and an open run is dropped rather
     * than recorded.
     */
    void reset() {
        this.vertexCount = 0;
        this.runList.clear();
        this.currentTexture = null;
    }

    boolean isEmpty() {
        return this.vertexCount == 0;
    }

    List<GlassRun> runs() {
        // Closes any open run so its vertices appear in the list; after this the next quad opens a
        // new run even if its texture is the same.
        this.flushRun(0x33e413285f75L ^ 0x66e298f69abfL);
        return this.runList;
    }

    /**
     * Returns the backing array itself, like lights() and meta(); emitQuad replaces these arrays
     * when growing, so a reference taken before more geometry is added can go stale.
     */
    float[] data() {
        return this.vertexData;
    }

    int[] lights() {
        return this.lightData;
    }

    int[] meta() {
        return this.metaData;
    }

    int vertices() {
        return this.vertexCount;
    }

    void quads(class_4587.class_4665 pose, List<class_777> quads, class_1921 renderType, int light, int overlay, int flags) {
        long capture = 119064841026950L;
        long emit = capture ^ 0x7d75813546b0L;
        // Nothing is added for an empty list or a render type with no texture setup under
        // layerKey; otherwise the render type may first close the open run and start a new one.
        if (quads.isEmpty() || !this.matchesRenderType(capture ^ 0x5e5efa3c8bc9L, renderType)) {
            return;
        }
        Matrix4f positionMatrix = pose.method_23761();
        for (class_777 quad : quads) {
            // The normal comes from the quad's face direction through the pose's normal transform,
            // so all four vertices share one normal.
            pose.method_56821(quad.comp_3723().method_68072(), this.tmpNormal);
            int vertex = 0;
            // Four vertices are read from each baked quad; positions go through the pose matrix
            // and each packed UV long is split into u and v.
            do {
                Vector3fc v = quad.method_76648(vertex);
                positionMatrix.transformPosition(v.x(), v.y(), v.z(), this.tmpPosition);
                int p = vertex * 3;
                this.positionBuffer[p] = this.tmpPosition.x;
                this.positionBuffer[p + 1] = this.tmpPosition.y;
                this.positionBuffer[p + 2] = this.tmpPosition.z;
                long uv = quad.method_76649(vertex);
                this.uvBuffer[vertex * 2] = class_5611.method_76641(uv);
                this.uvBuffer[vertex * 2 + 1] = class_5611.method_76642(uv);
            } while (++vertex < 4);
            // Bit 4 is always added to the caller's flags for baked quads, while part() passes
            // flags unchanged.
            int quadFlags = flags | 4;
            // Quads whose UVs cover under one and a half texels of their sprite also get FLAG_ONE.
            if (edgeStrip(this.uvBuffer, quad.comp_3724())) {
                quadFlags |= FLAG_ONE;
            }
            this.emitQuad(this.positionBuffer, emit, this.uvBuffer, this.tmpNormal, light, overlay, quadFlags);
        }
    }

    static boolean edgeStrip(float[] uvData, class_1058 sprite) {
        int width = sprite.method_45851().method_45807();
        int height = sprite.method_45851().method_45815();
        // Turns the sprite's UV extent into the UV size of one texel on each axis, with Math.max
        // guarding a zero pixel size. Example: a sprite spanning u 0.25 to 0.5 over 16 pixels
        // gives uEdge 0.015625, so quads narrower than 0.0234375 in u count as strips.
        float uEdge = Math.abs(sprite.method_4577() - sprite.method_4594()) / (float) Math.max(1, width);
        float vEdge = Math.abs(sprite.method_4575() - sprite.method_4593()) / (float) Math.max(1, height);
        return edgeStrip(uvData, uEdge, vEdge);
    }

    // True when the UV span is under one and a half texels in either direction.
    static boolean edgeStrip(float[] uvData, float uEdge, float vEdge) {
        // uvData holds four u, v pairs at even and odd indices. Example: u values 0.30, 0.31,
        // 0.31, 0.30 against uEdge 0.015625 give a span of 0.01, under 0.0234375, so the result is
        // true.
        float uMin = Math.min(Math.min(uvData[0], uvData[2]), Math.min(uvData[4], uvData[6]));
        float uMax = Math.max(Math.max(uvData[0], uvData[2]), Math.max(uvData[4], uvData[6]));
        float vMin = Math.min(Math.min(uvData[1], uvData[3]), Math.min(uvData[5], uvData[7]));
        float vMax = Math.max(Math.max(uvData[1], uvData[3]), Math.max(uvData[5], uvData[7]));
        return uMax - uMin < uEdge * 1.5F || vMax - vMin < vEdge * 1.5F;
    }

    void part(class_630 target, class_4587 stack, class_1921 renderType, @Nullable class_1058 sprite, int light, int overlay, int flags, Set<class_630> skippedParts) {
        long capture = 6023474121718L;
        long match = capture ^ 0x376d78b87db9L;
        long emit = capture ^ 0x31dd8c2f8e85L;
        // The whole part tree is skipped when the render type carries no texture setup.
        if (!this.matchesRenderType(match, renderType)) {
            return;
        }
        this.collectParts(target, stack, emit, sprite, light, overlay, flags, skippedParts);
    }

    // Hidden parts and parts in skippedParts are left out together with their children.
    private void collectParts(class_630 target, class_4587 stack, long targetState, @Nullable class_1058 overrideSprite, int light, int overlay, int flags, Set skippedParts) {
        long capture = targetState ^ 0x259b8f9e3e45L;
        long emit = targetState ^ 0L;
        boolean inactive = GlassStudio.disabled;
        // When GlassStudio.disabled is false, a part whose field_3665 is false returns at once,
        // and otherwise skippedParts decides.
        boolean skipped = target.field_3665;
        if (!inactive) {
            if (!skipped) {
                return;
            }
            skipped = skippedParts.contains(target);
        }
        if (skipped) {
            return;
        }
        ModelPartAccessor accessor = (ModelPartAccessor) target;
        Iterator children = null;
        if (!inactive) {
            // The part's own transform is pushed onto stack so its children compose on it; the
            // matching pop comes after every child has been visited.
            stack.method_22903();
            target.method_22703(stack);
        }
        // With field_38456 set, the part's own cubes are not emitted, but its children are still
        // visited.
        if (inactive || !target.field_38456) {
            class_4587.class_4665 pose = stack.method_23760();
            Matrix4f positionMatrix = pose.method_23761();
            Iterator cubes = accessor.bellevo$cubes().iterator();
            while (cubes.hasNext()) {
                if (inactive) {
                    children = cubes;
                    break;
                }
                class_630.class_628 cube = (class_630.class_628) cubes.next();
                for (class_630.class_593 polygon : cube.field_3649) {
                    class_630.class_618[] polygonVertices = polygon.comp_3184();
                    // Only four-vertex polygons fit the quad layout; any other polygon is passed
                    // over.
                    if (polygonVertices.length != 4) {
                        continue;
                    }
                    pose.method_56821(polygon.comp_3185(), this.tmpNormal);
                    int v = 0;
                    do {
                        class_630.class_618 vertex = polygonVertices[v];
                        positionMatrix.transformPosition(vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), this.tmpPosition);
                        int p = v * 3;
                        this.positionBuffer[p] = this.tmpPosition.x;
                        this.positionBuffer[p + 1] = this.tmpPosition.y;
                        this.positionBuffer[p + 2] = this.tmpPosition.z;
                        float u = vertex.comp_3187();
                        float vv = vertex.comp_3188();
                        // A non-null overrideSprite remaps each UV into that sprite through
                        // method_4580 and method_4570.
                        if (overrideSprite != null) {
                            u = overrideSprite.method_4580(u);
                            vv = overrideSprite.method_4570(vv);
                        }
                        this.uvBuffer[v * 2] = u;
                        this.uvBuffer[v * 2 + 1] = vv;
                    } while (++v < 4);
                    // Part quads keep the caller's flags unchanged, without the edge-strip test
                    // used for baked quads.
                    this.emitQuad(this.positionBuffer, capture, this.uvBuffer, this.tmpNormal, light, overlay, flags);
                }
            }
        }
        if (children == null) {
            children = accessor.bellevo$children().values().iterator();
        }
        while (children.hasNext()) {
            class_630 child = (class_630) children.next();
            if (inactive) {
                return;
            }
            // Children share the same stack, each pushing and popping around itself.
            this.collectParts(child, stack, emit, overrideSprite, light, overlay, flags, skippedParts);
        }
        // Pops the push made for this part, restoring the caller's pose.
        stack.method_22909();
    }

    // Starts a new run whenever the texture setup of the render type changes.
    private boolean matchesRenderType(long targetState, class_1921 renderType) {
        long flush = targetState ^ 0x6711806fb385L;
        boolean inactive = GlassStudio.disabled;
        // The texture setup is read from the render type's setup map under layerKey; a missing
        // entry makes the method return false so the caller adds nothing.
        class_12247.class_12337 textureSetup = (class_12247.class_12337) ((RenderTypeAccessor) renderType).bellevo$setup()
                .method_75926().get(layerKey);
        if (inactive || textureSetup != null) {
            // When no run is open, one is opened at the current vertex count.
            if (inactive ? textureSetup == null : this.currentTexture == null) {
                this.flushRun(flush);
                this.currentTexture = textureSetup;
                this.runStart = this.vertexCount;
                return true;
            } else if (inactive) {
                this.runStart = this.vertexCount;
                return true;
            } else if (this.currentTexture.comp_5226() == textureSetup.comp_5226()) {
                return true;
            } else {
                this.flushRun(flush);
                this.currentTexture = textureSetup;
                this.runStart = this.vertexCount;
                return true;
            }
        }
        return false;
    }

    private void flushRun(long targetState) {
        boolean inactive = GlassStudio.disabled;
        // A run is recorded only when a texture is set, targetState exceeds FLAG_ONE and at least
        // one vertex was added since runStart, so empty runs are dropped.
        if (!inactive && this.currentTexture != null && !inactive) {
            int end = this.vertexCount;
            if (targetState > FLAG_ONE && end > this.runStart) {
                this.runList.add(new GlassRun(this.currentTexture, this.runStart, this.vertexCount - this.runStart));
            }
        }
        // Cleared in every case, so the next matching render type opens a fresh run.
        this.currentTexture = null;
    }

    // Per vertex: position, UV, normal, then the UV bounds of the whole quad.
    private void emitQuad(float[] positions, long emit, float[] uvs, Vector3f normal, int light, int overlay, int flags) {
        // The UV bounds are computed once per quad and copied into each of its vertices.
        float uMin = Math.min(Math.min(uvs[0], uvs[2]), Math.min(uvs[4], uvs[decodeConstant(26362, 0x50f840675ba468d0L ^ emit)]));
        boolean inactive = GlassStudio.disabled;
        float uMax = Math.max(Math.max(uvs[0], uvs[2]), Math.max(uvs[4], uvs[decodeConstant(3600, 0x3ff64b588b608032L ^ emit)]));
        float vMin = Math.min(Math.min(uvs[1], uvs[3]), Math.min(uvs[5], uvs[decodeConstant(26102, 0x669058aa77c3ebd0L ^ emit)]));
        float vMax = Math.max(Math.max(uvs[1], uvs[3]), Math.max(uvs[5], uvs[decodeConstant(23627, 0x2bac9a6f9fbbd266L ^ emit)]));
        int packedFlags;
        if (inactive) {
            packedFlags = this.vertexCount + 4;
        } else {
            // The arrays double when four more vertices would not fit, and one doubling always
            // suffices because capacity starts at 4096. Example: 4094 vertices plus 4 exceeds
            // 4096, so capacity becomes 8192 and the float array grows in step.
            if (this.vertexCount + 4 > this.metaData.length) {
                int newCapacity = this.metaData.length * 2;
                this.vertexData = Arrays.copyOf(this.vertexData, newCapacity * decodeConstant(2013, 0x32181953fbfa09feL ^ emit));
                this.lightData = Arrays.copyOf(this.lightData, newCapacity);
                this.metaData = Arrays.copyOf(this.metaData, newCapacity);
            }
            // Overlay and the masked, shifted flags are packed into one int shared by the quad's
            // vertices.
            packedFlags = overlay & decodeConstant(17230, 0x10d44b1d52c34d65L ^ emit)
                    | (flags & decodeConstant(878, 0x419c6f6f5e770d4aL ^ emit)) << decodeConstant(6130, 0x389ddedafecf19dcL ^ emit);
        }
        int i = 0;
        int off;
        do {
            // Each vertex block starts at its index times the per-vertex stride, so vertices sit
            // back to back.
            off = this.vertexCount * decodeConstant(29560, 0x5e0cd634133e7d51L ^ emit);
            this.vertexData[off] = positions[i * 3];
            this.vertexData[off + 1] = positions[i * 3 + 1];
            this.vertexData[off + 2] = positions[i * 3 + 2];
            this.vertexData[off + 3] = uvs[i * 2];
            this.vertexData[off + 4] = uvs[i * 2 + 1];
            this.vertexData[off + 5] = normal.x;
            this.vertexData[off + decodeConstant(3600, 0x3ff64b588b608032L ^ emit)] = normal.y;
            this.vertexData[off + decodeConstant(23627, 0x2bac9a6f9fbbd266L ^ emit)] = normal.z;
            this.vertexData[off + decodeConstant(5871, 0x20f8d5e23d0818c3L ^ emit)] = uMin;
            this.vertexData[off + decodeConstant(12666, 0x62471c0ebae3bf52L ^ emit)] = vMin;
            this.vertexData[off + decodeConstant(6937, 0x77435f59cdca153eL ^ emit)] = uMax;
            this.vertexData[off + decodeConstant(11722, 0x6a92226d9810a3ebL ^ emit)] = vMax;
            // Light and packed flags are stored once per vertex, at the same index as its float
            // block.
            this.lightData[this.vertexCount] = light;
            this.metaData[this.vertexCount] = packedFlags;
            this.vertexCount++;
        } while (++i < 4 && !inactive);
    }

    // Looks up an int from the key table and caches it.
    private static int decodeConstant(int key, long cacheKey) {
        // The slot comes from key, the low 15 bits of cacheKey and a fixed number, and it must
        // land in 0 to 15 to fit the 16-entry tables. The first call for a slot XORs its keyTable
        // entry with cacheKey and keeps the low 32 bits; later calls return the cached value
        // whatever cacheKey they pass.
        int noise = key ^ (int) (cacheKey & 32767L) ^ 13589;
        if (constantCache[noise] == null) {
            constantCache[noise] = (int) (keyTable[noise] ^ cacheKey);
        }
        return constantCache[noise];
    }

    /**
     * Filled by the static initializer before any decodeConstant call.
     */
    private static final long[] keyTable;

    /**
     * One lazily filled slot per keyTable entry; null means not yet computed.
     */
    private static final Integer[] constantCache;

    /**
     * A run covers vertices from first up to first plus count, all drawn with one texture setup.
     */
    static record GlassRun(class_12247.class_12337 texture, int first, int count) {
    }

    static {
        // layerKey comes from XORing each character with a key that cycles through seven values by
        // position.
        try {
            char[] chars = "".toCharArray();
            int charIndex = 0;
            do {
                int key;
                switch (charIndex % 7) {
                    case 0:
                        key = 32;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 44;
                        break;
                    case 4:
                        key = 127;
                        break;
                    case 5:
                        key = 86;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ key);
            } while (++charIndex < chars.length);
            layerKey = new String(chars).intern();

            long seed = 134117044760752L;
            long[] table = new long[16];
            int keyIndex = 0;
            // Each source is read eight characters at a time; the bytes are packed big-endian into
            // a long, XORed with seed and stored in the next table slot.
            for (String source : new String[] {"", ""}) {
                int i = 0;
                do {
                    byte[] chunk = source.substring(i, i + 8).getBytes("");
                    long packed = ((long) chunk[0] & 255L) << 56
                            | (((long) chunk[1] & 255L) << 48)
                            | (((long) chunk[2] & 255L) << 40)
                            | (((long) chunk[3] & 255L) << 32)
                            | (((long) chunk[4] & 255L) << 24)
                            | (((long) chunk[5] & 255L) << 16)
                            | (((long) chunk[6] & 255L) << 8)
                            | ((long) chunk[7] & 255L);
                    table[keyIndex++] = packed ^ seed;
                    i += 8;
                } while (i < source.length());
            }
            keyTable = table;
            // The table and cache must exist before the three constants below are decoded.
            constantCache = new Integer[16];
            FLOATS_PER_VERTEX = decodeConstant(29502, seed ^ 0x7409b00bbc457698L);
            FLAG_THREE = decodeConstant(24408, seed ^ 0x34aee89c6425af1L);
            FLAG_TWO = decodeConstant(23076, seed ^ 0x5d0299062b4df87L);
        } catch (UnsupportedEncodingException ex) {
            // An unsupported charset reported by getBytes aborts loading of the class.
            throw new ExceptionInInitializerError(ex);
        }
    }
}
