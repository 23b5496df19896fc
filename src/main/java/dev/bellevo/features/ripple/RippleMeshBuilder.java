/*
 * Collects transformed model geometry into flat, growable buffers: positions, texture coordinates
 * and normals go into a float array, and a parallel int array holds the body index of each vertex.
 * Callers choose a body with body() and then feed parts through part() or baked quads through
 * quads(). Each of these first asks updateRun for the render type's texture, which keeps or
 * replaces the open run; addVertex then appends one vertex per corner. runs() closes the open run
 * before returning the list of TextureRun slices, and data(), slots() and vertices() expose the
 * raw buffers. reset() clears the counters and runs but keeps the arrays, so capacity is reused.
 */
package dev.bellevo.features.ripple;

import dev.bellevo.loader.fabric.mixin.ModelPartAccessor;
import dev.bellevo.loader.fabric.mixin.RenderTypeAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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

/**
 * Mutable cursor state (currentBody, currentTexture, runStart, vertexCount) carries from one call
 * to the next, so the order of body, part, quads and runs calls decides which run and body each
 * vertex lands in.
 */
final class RippleMeshBuilder {
    /**
     * Set once in the static initializer through decodeInt, after keyTable and decodeCache exist.
     */
    static final int INITIAL_CAPACITY;
    /**
     * Key for looking up the texture entry in a render type's setup map inside updateRun; a render
     * type with no entry under it is skipped.
     */
    private static final String renderTypeKey;
    /**
     * Longs that decodeInt XORs with a token to produce its int results.
     */
    private static final long[] keyTable;
    /**
     * Lazily filled memo of decodeInt results, indexed the same way as keyTable.
     */
    private static final Integer[] decodeCache;

    // Decodes the lookup key and the constant table read by decodeInt.
    static {
        String decodedKey;
        long[] decodedKeys;
        long seed;
        // getBytes(String) declares a checked UnsupportedEncodingException; the catch below
        // rethrows any failure unchanged through sneakyThrow, so class initialization fails
        // instead of leaving the fields unset.
        try {
            char[] chars = "".toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] target = chars;
            int decoded;
            if (length <= 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            decode:
            while (true) {
                if (decoded != 0) {
                    if (limit <= position) {
                        decodedKey = new String(target).intern();
                        seed = 1775466022491L;
                        long[] longs = new long[4];
                        int slot = 0;
                        String packed = "";
                        int packedLength = "".length();
                        int offset = 0;
                        unpack:
                        while (true) {
                            int start = offset;
                            offset += 8;
                            byte[] bytes = packed.substring(start, offset).getBytes("");
                            long[] out = longs;
                            int outIndex = slot;
                            slot++;
                            // Packs eight bytes big-endian into one long, masking each with 0xff
                            // so sign extension cannot spill into the higher bytes, then XORs it
                            // with seed before storing it in the next slot of longs.
                            long word = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                                    | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                                    | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                            int stage = -1;
                            while (true) {
                                long value = word ^ seed;
                                switch (stage) {
                                    case 0:
                                        out[outIndex] = value;
                                        if (offset >= packedLength) {
                                            decodedKeys = longs;
                                            break decode;
                                        }
                                        break;
                                    default:
                                        out[outIndex] = value;
                                        if (offset >= packedLength) {
                                            packed = "";
                                            packedLength = "".length();
                                            offset = 0;
                                            break;
                                        }
                                        continue unpack;
                                }
                                int nextStart = offset;
                                offset += 8;
                                byte[] nextBytes = packed.substring(nextStart, offset).getBytes("");
                                out = longs;
                                outIndex = slot;
                                slot++;
                                word = (nextBytes[0] & 0xffL) << 56 | (nextBytes[1] & 0xffL) << 48 | (nextBytes[2] & 0xffL) << 40
                                        | (nextBytes[3] & 0xffL) << 32 | (nextBytes[4] & 0xffL) << 24
                                        | (nextBytes[5] & 0xffL) << 16 | (nextBytes[6] & 0xffL) << 8 | nextBytes[7] & 0xffL;
                                stage = 0;
                            }
                        }
                    }
                    decoded = 0;
                    continue;
                }
                char[] chunk = target;
                int charIndex = position;
                while (true) {
                    char ch = chunk[charIndex];
                    int mask;
                    // Each character is XORed with one of seven masks chosen by its position
                    // modulo 7, so the mask sequence repeats every seven characters.
                    switch (position % 7) {
                        case 0:
                            mask = 58;
                            break;
                        case 1:
                            mask = 26;
                            break;
                        case 2:
                            mask = 7;
                            break;
                        case 3:
                            mask = 80;
                            break;
                        case 4:
                            mask = 23;
                            break;
                        case 5:
                            mask = 95;
                            break;
                        default:
                            mask = 98;
                            break;
                    }
                    chunk[charIndex] = (char) (ch ^ mask);
                    position++;
                    if (limit != 0) {
                        decoded = 1;
                        break;
                    }
                    chunk = target;
                    charIndex = limit;
                }
            }
            renderTypeKey = decodedKey;
            keyTable = decodedKeys;
            decodeCache = new Integer[4];
            // Must run after keyTable and decodeCache are assigned, because decodeInt reads both.
            INITIAL_CAPACITY = decodeInt(22755, seed ^ 0x60671d559fec4b27L);
        } catch (Throwable var7) {
            throw sneakyThrow(var7);
        }
    }

    /**
     * Interleaved per-vertex floats: x, y, z, u, v, then three normal components. Vertex n starts
     * at n times the stride from decodeInt. The array doubles together with vertexSlots.
     */
    private float[] vertexData;
    /**
     * One body index per vertex, parallel to vertexData; its length is the capacity that addVertex
     * compares vertexCount against.
     */
    private int[] vertexSlots;
    /**
     * Vertices written so far, which is also the slot the next vertex goes into.
     */
    private int vertexCount;
    /**
     * One (start, count) slice per {@link class_12247.class_12337}, in submission order.
     */
    private final List<TextureRun> runs;
    /**
     * The body index stamped on each collected vertex, or -1 when none is set.
     */
    private int currentBody;
    /**
     * The {@link class_12247.class_12337} the current part samples, or {@code null} if unknown.
     */
    private class_12247.@Nullable class_12337 currentTexture;
    /**
     * Value of vertexCount when the open run began; flushRun records vertexCount minus this as the
     * run's length.
     */
    private int runStart;
    /**
     * Scratch vectors reused for every corner; addVertex copies their components into vertexData
     * right away, so overwriting them on the next corner does no harm.
     */
    private final Vector3f tmpPos;
    private final Vector3f tmpNormal;

    /**
     * currentBody starts at -1, so part and quads ignore all input until body() supplies an index
     * of zero or more.
     */
    RippleMeshBuilder() {
        this.vertexData = new float[32768];
        this.vertexSlots = new int[4096];
        this.runs = new ArrayList<>();
        this.currentBody = -1;
        this.tmpPos = new Vector3f();
        this.tmpNormal = new Vector3f();
    }

    /**
     * Arrays are kept and never shrink. runStart is not cleared, but with currentTexture null the
     * next accepted updateRun sets it before any vertex is written.
     */
    void reset() {
        this.vertexCount = 0;
        this.runs.clear();
        this.currentTexture = null;
        this.currentBody = -1;
    }

    /**
     * A negative index turns collection off, since part and quads both require currentBody >= 0.
     */
    void body(int index) {
        this.currentBody = index;
    }

    /**
     * Closes the open run so its vertices appear in the list. The internal list itself is
     * returned, so a later reset() empties it. Because flushRun clears currentTexture, geometry
     * added after this call starts a new run.
     */
    List<TextureRun> runs() {
        long v = 0x285549f218a6L ^ 0x325a74198db5L;
        this.flushRun((int) (v >>> 32), (int) (v << 32 >>> 48), (short) (int) (v << 48 >>> 48));
        return this.runs;
    }

    /**
     * The reference changes whenever addVertex grows the buffers, so it should be fetched after
     * collection ends; only the first vertices() times the stride entries are meaningful.
     */
    float[] data() {
        return this.vertexData;
    }

    int[] slots() {
        return this.vertexSlots;
    }

    int vertices() {
        return this.vertexCount;
    }

    /**
     * Collects nothing when no body is set, the list is empty, or updateRun rejects the render
     * type. The normal is computed once per quad through the pose's normal transform and shared by
     * its four corners. Each corner position goes through the pose matrix, and its packed long UV
     * is split into u and v by class_5611.
     */
    void quads(class_4587.class_4665 pose, List<class_777> quads, class_1921 renderType) {
        long seed = 130659357821598L;
        long packed = seed ^ 0x487567f6dc0cL;
        int keyHigh = (int) (packed >>> 48);
        int keyMid = (int) (packed << 16 >>> 48);
        int keyLow = (int) (packed << 32 >>> 32);
        long vertexKey = seed ^ 0x3efb06c7e76L;
        if (this.currentBody >= 0 && !quads.isEmpty() && this.updateRun((short) keyHigh, renderType, (char) keyMid, keyLow)) {
            Matrix4f m = pose.method_23761();

            for (class_777 quad : quads) {
                pose.method_56821(quad.comp_3723().method_68072(), this.tmpNormal);

                for (int i = 0; i < 4; i++) {
                    Vector3fc p = quad.method_76648(i);
                    m.transformPosition(p.x(), p.y(), p.z(), this.tmpPos);
                    long uv = quad.method_76649(i);
                    this.addVertex(this.tmpPos, class_5611.method_76641(uv), class_5611.method_76642(uv), vertexKey, this.tmpNormal);
                }
            }
        }
    }

    /**
     * Same gating as quads, except an empty part is not rejected early; the recursive walk through
     * the part and its children is left to collectPart.
     */
    void part(class_630 model, class_4587 poseStack, class_1921 renderType, @Nullable class_1058 sprite) {
        long seed = 64588577788565L;
        long packed = seed ^ 0x41ed4568407L;
        int keyHigh = (int) (packed >>> 48);
        int keyMid = (int) (packed << 16 >>> 48);
        int keyLow = (int) (packed << 32 >>> 32);
        long partKey = seed ^ 0x71a081d9c75eL;
        if (this.currentBody >= 0 && this.updateRun((short) keyHigh, renderType, (char) keyMid, keyLow)) {
            this.collectPart(partKey, model, poseStack, sprite);
        }
    }

    /**
     * Walks one part and then its children with the same poseStack. When bypass is false and
     * field_3665 is false, it returns before any push, so the part and its whole subtree add
     * nothing and the stack stays balanced. A sprite, when given, remaps each corner's UV into its
     * region.
     */
    private void collectPart(long key, class_630 model, @Nullable class_4587 poseStack, class_1058 sprite) {
        long vertexKey = key ^ 0x3e248215e123L;
        long childKey = key ^ 0L;
        boolean bypass = AnimMath.bypass;
        class_630 target = model;
        if (!bypass) {
            if (!target.field_3665) {
                return;
            }
            target = model;
        }
        ModelPartAccessor accessor = (ModelPartAccessor) target;
        Iterator iterator;
        collect:
        {
            drawCubes:
            {
                class_4587 stack;
                pose:
                {
                    // When key is above one and bypass is false, the pose is pushed and the part's
                    // own transform applied. The pop happens only after all children, so every
                    // descendant inherits this part's transform.
                    if (key > 1L) {
                        stack = poseStack;
                        if (bypass) {
                            break pose;
                        }
                        stack.method_22903();
                        model.method_22703(poseStack);
                    }
                    // A set field_38456 skips this part's cubes but still falls through to its
                    // children.
                    if (model.field_38456) {
                        break drawCubes;
                    }
                    stack = poseStack;
                }
                // Matrix and normal transform are read once, after the push, so every cube of this
                // part shares the accumulated transform.
                class_4587.class_4665 entry = stack.method_23760();
                Matrix4f m = entry.method_23761();
                Iterator cubes = accessor.bellevo$cubes().iterator();
                cubeLoop:
                while (cubes.hasNext()) {
                    iterator = cubes;
                    if (bypass) {
                        break collect;
                    }
                    Object current = iterator.next();
                    cubeFaces:
                    while (true) {
                        class_630.class_593[] faces = ((class_630.class_628) current).field_3649;
                        int faceCount = faces.length;
                        faceScan:
                        while (true) {
                            int start = 0;
                            while (true) {
                                int faceIndex = start;
                                while (true) {
                                    if (faceIndex < faceCount) {
                                        class_630.class_593 face = faces[faceIndex];
                                        // The face normal is transformed once per face and reused
                                        // for each of its corners.
                                        entry.method_56821(face.comp_3185(), this.tmpNormal);
                                        class_630.class_618[] corners = face.comp_3184();
                                        int cornerCount = corners.length;
                                        if (bypass) {
                                            continue cubeLoop;
                                        }
                                        start = 0;
                                        if (key < 1L) {
                                            break;
                                        }
                                        int cornerIndex = start;
                                        while (cornerIndex < cornerCount) {
                                            class_630.class_618 v = corners[cornerIndex];
                                            current = m;
                                            if (bypass) {
                                                continue cubeFaces;
                                            }
                                            // Corner position in the part's space is transformed
                                            // by the pose matrix into tmpPos.
                                            current = ((Matrix4f) current).transformPosition(v.method_74250(), v.method_74251(), v.method_74252(), this.tmpPos);
                                            if (key < 0L) {
                                                continue cubeFaces;
                                            }
                                            boolean skip = bypass;
                                            float u = v.comp_3187();
                                            float vv = v.comp_3188();
                                            if (key > 1L) {
                                                if (!skip) {
                                                    class_1058 atlas = sprite;
                                                    if (key >= 1L) {
                                                        // With a null sprite, u and vv stay as the model's
                                                        // raw coordinates; otherwise both are mapped through
                                                        // the sprite's method_4580 and method_4570.
                                                        if (atlas != null) {
                                                            u = sprite.method_4580(u);
                                                            atlas = sprite;
                                                            vv = atlas.method_4570(vv);
                                                        }
                                                    } else {
                                                        vv = atlas.method_4570(vv);
                                                    }
                                                    this.addVertex(this.tmpPos, u, vv, vertexKey, this.tmpNormal);
                                                    // The corner index only advances after a vertex has
                                                    // been written, which ends the corner loop once
                                                    // every corner of the face is emitted.
                                                    cornerIndex++;
                                                }
                                                skip = bypass;
                                            }
                                            if (skip) {
                                                break;
                                            }
                                        }
                                        faceIndex++;
                                        if (key < 0L) {
                                            continue faceScan;
                                        }
                                        if (!bypass) {
                                            continue;
                                        }
                                    }
                                    if (key >= 0L && bypass) {
                                        break cubeLoop;
                                    }
                                    continue cubeLoop;
                                }
                            }
                        }
                    }
                }
            }
            // Children are visited only after all cubes of this part are emitted.
            iterator = accessor.bellevo$children().values().iterator();
        }

        Iterator childIterator = iterator;
        while (true) {
            Object next = null;
            int done;
            if (childIterator.hasNext()) {
                next = childIterator.next();
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    class_630 child = (class_630) next;
                    if (key > 0L) {
                        if (bypass) {
                            return;
                        }
                        // Each child receives childKey, which equals key because it is XORed with
                        // zero, and the same stack, so it builds on the parent's pushed pose.
                        this.collectPart(childKey, child, poseStack, sprite);
                    }
                    if (bypass) {
                        done = 1;
                        continue;
                    }
                    break;
                }
                next = poseStack;
                if (key >= 0L) {
                    ((class_4587) next).method_22909();
                    return;
                }
                done = 0;
            }
        }
    }

    /**
     * Returns false when the render type has no texture under renderTypeKey, which tells the
     * caller to skip its geometry. If the open run's texture has the same comp_5226 as the new
     * one, the run simply continues. Otherwise the open run is flushed, the new texture becomes
     * current, and runStart moves to vertexCount.
     */
    private boolean updateRun(short keyHigh, class_1921 renderType, char keyMid, int keyLow) {
        // The three arguments are the split halves of one long; they are reassembled here and
        // XORed to derive the parts that are passed on to flushRun.
        long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ 0x24afda814381L;
        int flushHigh = (int) (key >>> 32);
        int flushMid = (int) (key << 32 >>> 48);
        int flushLow = (int) (key << 48 >>> 48);
        int flag = AnimMath.bypass ? 1 : 0;
        class_12247.class_12337 texture = (class_12247.class_12337) ((RenderTypeAccessor) renderType).bellevo$setup()
                .method_75926().get(renderTypeKey);
        class_12247.class_12337 compared = texture;
        RippleMeshBuilder builder;
        int start;
        if (flag == 0) {
            if (compared == null) {
                return false;
            }
            builder = this;
            if (flag != 0) {
                start = this.vertexCount;
                builder.runStart = start;
                return true;
            }
            compared = builder.currentTexture;
        }
        if (compared != null) {
            builder = this;
            start = flag;
            if (keyMid >= '\0') {
                if (start == 0) {
                    // Runs are compared by comp_5226 rather than by identity. For parts A and B
                    // sharing that value and then C with a different one, starting from zero
                    // vertices: A opens a run at 0, B extends it, and C flushes it with a count
                    // equal to the vertices of A and B, then opens a new run at the current
                    // vertexCount.
                    if (builder.currentTexture.comp_5226() == texture.comp_5226()) {
                        return true;
                    }
                    this.flushRun(flushHigh, flushMid, (short) flushLow);
                    this.currentTexture = texture;
                    builder = this;
                }
                start = this.vertexCount;
            }
        } else {
            this.flushRun(flushHigh, flushMid, (short) flushLow);
            this.currentTexture = texture;
            builder = this;
            start = this.vertexCount;
        }
        builder.runStart = start;
        return true;
    }

    /**
     * Adds a TextureRun only when a texture is open, keyLow is negative, and at least one vertex
     * was written since runStart, so empty runs are dropped. For example, runStart 100 and
     * vertexCount 148 give TextureRun(texture, 100, 48). currentTexture is cleared in every case.
     */
    private void flushRun(int keyHigh, int keyMid, short keyLow) {
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        boolean bypass = AnimMath.bypass;
        RippleMeshBuilder builder = this;
        if (!bypass) {
            if (builder.currentTexture != null) {
                builder = this;
                if (!bypass) {
                    int end = builder.vertexCount;
                    if (keyLow < 0 && end > this.runStart) {
                        this.runs.add(new TextureRun(this.currentTexture, this.runStart, this.vertexCount - this.runStart));
                    }
                    builder = this;
                }
            } else {
                builder = this;
            }
        }
        builder.currentTexture = null;
    }

    /**
     * When key is positive and bypass is false, a full buffer is detected by vertexCount equal to
     * vertexSlots.length. Both arrays then double together, so their size ratio stays fixed. The
     * vertex's float offset is vertexCount times a stride from decodeInt, and eight floats are
     * written from that offset.
     */
    private void addVertex(Vector3f position, float u, float v, long key, Vector3f normal) {
        int factor = AnimMath.bypass ? 1 : 0;
        int i = this.vertexCount;
        scale:
        {
            if (key > 0L) {
                if (factor != 0) {
                    break scale;
                }
                factor = this.vertexSlots.length;
            }
            if (key >= 0L) {
                if (i == factor) {
                    this.vertexSlots = Arrays.copyOf(this.vertexSlots, this.vertexSlots.length * 2);
                    this.vertexData = Arrays.copyOf(this.vertexData, this.vertexData.length * 2);
                }
                i = this.vertexCount;
                factor = decodeInt(25665, 0x3729e626ee920534L ^ key);
            }
            i *= factor;
        }
        this.vertexData[i] = position.x;
        this.vertexData[i + 1] = position.y;
        this.vertexData[i + 2] = position.z;
        this.vertexData[i + 3] = u;
        this.vertexData[i + 4] = v;
        this.vertexData[i + 5] = normal.x;
        // The offsets of the last two normal components come from decodeInt instead of literals.
        this.vertexData[i + decodeInt(18072, 0x545552c5567827ecL ^ key)] = normal.y;
        this.vertexData[i + decodeInt(19982, 0x7ebd166ac32aaf78L ^ key)] = normal.z;
        // vertexSlots is indexed by the raw vertex count, not the scaled float offset, giving one
        // entry per vertex.
        this.vertexSlots[this.vertexCount] = this.currentBody;
        this.vertexCount++;
    }

    /**
     * The index is seed XOR the low 15 bits of token XOR 0x159f, and it must land inside the
     * four-entry tables, otherwise array indexing throws. The result is that keyTable entry XOR
     * token, truncated to int and cached, so later calls with the same index return the cached
     * value.
     */
    private static int decodeInt(int seed, long token) {
        int index = seed ^ (int) (token & 32767L);
        int table = 0x159f;
        index ^= table;
        if (decodeCache[index] == null) {
            decodeCache[index] = (int) (keyTable[index] ^ token);
        }

        return decodeCache[index];
    }

    /**
     * The unchecked cast to T lets any throwable, checked or not, escape without a throws clause.
     * The method never returns normally; its return type only lets callers write throw
     * sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * One texture's slice of the buffers: first is the index of its first vertex, and count is the
     * number of consecutive vertices in data() and slots().
     */
    static record TextureRun(class_12247.class_12337 texture, int first, int count) {
    }
}
