/*
 * Loads a packed mesh resource in the background and turns it into off-heap buffers for rendering.
 * load schedules readModel on AsyncTaskRunner. readModel reads the resource and checks a four byte
 * header, then parses a JSON metadata block with Gson. It inflates the compressed body, rebuilds
 * delta-coded vertex channels and indices, and decodes the trailing image blobs into mip chains
 * through decodeTexture and downsampleNormals. JSON keys, resource paths, messages and many
 * integer constants come from decodeString and decodeKey, which lazily fill static caches from
 * tables built in the static initializer. Each MeshModel owns its MemoryUtil buffers until
 * releaseCpu frees them.
 */
package dev.bellevo.features.mount;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

/**
 * Instances are created only by readModel through the private constructor. vertexBuffer,
 * indexBuffer and TextureSet.mipBuffers are the only fields that change afterwards, when
 * releaseCpu frees and nulls them.
 */
public final class MeshModel {
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    /**
     * Assigned in the static initializer from decodeKey. Constants decoded with identical
     * arguments hold identical values: FLAG_C, STATE_C and MODE_C share one call pattern, and so
     * do FLAG_E and MODE_E, FLAG_G and MODE_G, FLAG_F and MODE_F, FLAG_H and MODE_H, FLAG_I and
     * MODE_I, FLAG_J and MODE_J, and FLAG_D and MODE_D.
     */
    public static final int FLAG_C;
    public static final int FLAG_D;
    public static final int FLAG_E;
    public static final int FLAG_F;
    public static final int FLAG_G;
    public static final int FLAG_H;
    public static final int FLAG_I;
    public static final int FLAG_J;
    public static final int FLAG_K;
    public static final int FLAG_L;
    public static final int FLAG_M;
    public static final int FLAG_N;
    public static final int FLAG_O;
    public static final int FLAG_P;
    public static final int FLAG_Q;
    public static final int FLAG_R;
    /**
     * MODE_A and MODE_B are literal constants; the other MODE values are decoded in the static
     * initializer.
     */
    public static final int MODE_A = 0;
    public static final int MODE_B = 1;
    public static final int MODE_C;
    public static final int MODE_D;
    public static final int MODE_E;
    public static final int MODE_F;
    public static final int MODE_G;
    public static final int MODE_H;
    public static final int MODE_I;
    public static final int MODE_J;
    /**
     * STATE_IDLE and STATE_ACTIVE are literal; STATE_C and STATE_D are decoded, and STATE_C equals
     * FLAG_C because both use the same decodeKey arguments.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_C;
    public static final int STATE_D;

    /**
     * The name given to load, which is also spliced into the resource path that readModel opens.
     */
    public final String name;
    /**
     * minBounds and maxBounds are read from metadata. readModel uses indices 0 to 2 of each to
     * turn 16-bit position channels back into floats, so each must hold at least three values.
     */
    public final float[] minBounds;
    public final float[] maxBounds;
    /**
     * Materials appear in metadata order, and each MeshPart refers to them by an int.
     */
    public final List<Material> materials;
    public final List<MeshPart> meshParts;
    public final List<TextureSet> textureSets;
    /**
     * A natively ordered MemoryUtil buffer that has been flipped so it is ready to read. It is
     * null after releaseCpu, so callers must not touch it after freeing.
     */
    public ByteBuffer vertexBuffer;
    /**
     * Holds indexCount ints in native order, rebuilt from delta-coded values. It is null after
     * releaseCpu.
     */
    public ByteBuffer indexBuffer;
    /**
     * Both counts come straight from metadata and size the channel arrays and the index buffer
     * before any data is read.
     */
    public final int vertexCount;
    public final int indexCount;
    /**
     * Read from the info object chosen at the end of readModel, as are boundsCenter and
     * boundsExtent.
     */
    public final int flags;
    public final float[] boundsCenter;
    public final float[] boundsExtent;

    /**
     * Built once in the static initializer with 48 slots. decodeString indexes into it.
     */
    private static final String[] ENCODED_STRINGS;
    /**
     * Lazy cache parallel to ENCODED_STRINGS. A slot stays null until decodeString first computes
     * it.
     */
    private static final String[] DECODED_STRINGS;
    /**
     * 36 masked longs indexed by decodeKey.
     */
    private static final long[] ENCODED_LONGS;
    /**
     * Lazy cache of decodeKey results. It uses Integer so that null can mark a slot not yet
     * computed.
     */
    private static final Integer[] DECODED_INTS;

    static {
        // The whole initializer runs inside one try. Any throwable is rethrown unchanged through
        // sneakyThrow, and the JVM then reports the class as failed to initialize.
        try {
            // Length-prefixed chunks of the string table, each char scrambled by its position
            String[] strings = new String[48];
            // Next free slot in strings. It is incremented once per decoded chunk.
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            // The first chunk's length is fixed here. Each later length is read from the char just
            // before that chunk.
            int chunkLength = 23;
            int pos = 0;
            boolean lastBlob = false;
            while (true) {
                char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
                int index = 0;
                do {
                    int xor;
                    // The XOR key cycles with period 7 over the chunk position, so index 8 uses
                    // the index 1 key of 106. Applying XOR twice restores the input, which is why
                    // the same table can scramble and unscramble.
                    switch (index % 7) {
                        case 0:
                            xor = 16;
                            break;
                        case 1:
                            xor = 106;
                            break;
                        case 2:
                            xor = 115;
                            break;
                        case 3:
                            xor = 81;
                            break;
                        case 4:
                            xor = 109;
                            break;
                        case 5:
                            xor = 31;
                            break;
                        default:
                            xor = 51;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ xor);
                    index++;
                } while (index < chars.length);
                // Interning makes equal strings decoded from different chunks share one instance.
                strings[count++] = new String(chars).intern();
                pos += chunkLength;
                // While data remains, the char at pos gives the next chunk's length, and pos skips
                // past it before the next substring is taken.
                if (pos < blobLength) {
                    chunkLength = blob.charAt(pos);
                    pos++;
                    continue;
                }
                // lastBlob allows exactly two passes. The second pass restarts at position 0 of a
                // second blob with an initial chunk length of 10.
                if (lastBlob)
                    break;
                lastBlob = true;
                blob = "";
                blobLength = "".length();
                chunkLength = 10;
                pos = 0;
            }
            ENCODED_STRINGS = strings;
            // Sized like ENCODED_STRINGS, so any index that is valid for the table is also valid
            // for the cache.
            DECODED_STRINGS = new String[48];

            // Big-endian 8 byte groups, each masked with the seed
            long seed = 138608947283635L;
            // Sized to 36 to match DECODED_INTS.
            long[] longs = new long[36];
            int longCount = 0;
            String data = "";
            int dataLength = "".length();
            int offset = 0;
            boolean lastData = false;
            while (true) {
                byte[] bytes = data.substring(offset, offset + 8).getBytes("");
                offset += 8;
                // Eight bytes are assembled big-endian, with the first byte most significant, and
                // then XORed with the seed. If the bytes are seven zeros followed by 0x01, the
                // stored long is 1 ^ seed.
                longs[longCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seed;
                // Reading continues while unread bytes remain. Otherwise the loop either switches
                // once to the second data string or stops, as in the string pass above.
                if (offset < dataLength)
                    continue;
                if (lastData)
                    break;
                lastData = true;
                data = "";
                dataLength = "".length();
                offset = 0;
            }
            ENCODED_LONGS = longs;
            DECODED_INTS = new Integer[36];

            // Each constant's key is seed XOR a literal. decodeKey picks a slot from its first
            // argument and the low 15 bits of that key, and then unmasks the slot's long with the
            // same key.
            FLAG_E = decodeKey(32246, seed ^ 0x369948767edafe90L);
            FLAG_R = decodeKey(23693, seed ^ 0x2738d99f2d6ddfe2L);
            FLAG_J = decodeKey(30806, seed ^ 0x1a93c4bf9b447b3fL);
            FLAG_I = decodeKey(9073, seed ^ 0x7bd31759601da012L);
            FLAG_O = decodeKey(18818, seed ^ 0x2c4728b504264af3L);
            MODE_G = decodeKey(21625, seed ^ 0x3d220e760932d70bL);
            MODE_F = decodeKey(16202, seed ^ 0x1dda2db59a713c39L);
            FLAG_Q = decodeKey(1016, seed ^ 0x5169e158a5630081L);
            STATE_D = decodeKey(27189, seed ^ 0x25b75c311995e96cL);
            FLAG_K = decodeKey(1370, seed ^ 0x784f541fe8bf8634L);
            STATE_C = decodeKey(22158, seed ^ 0x2709174a4299d5f3L);
            // FLAG_C repeats STATE_C's arguments, so it reads the same cached slot and gets the
            // same value, as MODE_C does below.
            FLAG_C = decodeKey(22158, seed ^ 0x2709174a4299d5f3L);
            FLAG_N = decodeKey(17736, seed ^ 0x1746b2422edc629L);
            FLAG_G = decodeKey(21625, seed ^ 0x3d220e760932d70bL);
            FLAG_P = decodeKey(5322, seed ^ 0x25340d5ef1bb17baL);
            MODE_E = decodeKey(32246, seed ^ 0x369948767edafe90L);
            FLAG_D = decodeKey(21203, seed ^ 0x20b528ba23f7d1b8L);
            FLAG_H = decodeKey(1568, seed ^ 0x6c4bc2dcca368544L);
            MODE_H = decodeKey(1568, seed ^ 0x6c4bc2dcca368544L);
            MODE_I = decodeKey(9073, seed ^ 0x7bd31759601da012L);
            FLAG_M = decodeKey(18082, seed ^ 0x31e112b061e345d9L);
            MODE_D = decodeKey(21203, seed ^ 0x20b528ba23f7d1b8L);
            FLAG_F = decodeKey(16202, seed ^ 0x1dda2db59a713c39L);
            MODE_C = decodeKey(22158, seed ^ 0x2709174a4299d5f3L);
            FLAG_L = decodeKey(1997, seed ^ 0x3a011c5c911684b2L);
            MODE_J = decodeKey(30806, seed ^ 0x1a93c4bf9b447b3fL);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * alpha holds 2, 1 or 0, depending on which decoded mode string the JSON alphaMode matched in
     * readMaterial. The float arrays come from readFloats, and every other component is read
     * directly from JSON.
     */
    public record Material(String name, int cls, float[] base, float metal, float rough, float coat, float[] emissive, float gain, int alpha, float cutoff, float normalScale, float tint, int texBase, int texMr, int texNormal, int texEmissive) {
    }

    /**
     * baseVertex and vertexCount select the run of per-vertex channel entries that readModel
     * writes for this part. firstIndex and indexCount are stored as read.
     */
    public record MeshPart(int material, int part, int baseVertex, int vertexCount, int firstIndex, int indexCount) {
    }

    /**
     * Level 0 of mipBuffers is width by height at four bytes per pixel, and each later level
     * halves both sides down to a minimum of 1. releaseCpu frees the array's buffers and nulls it.
     */
    public static final class TextureSet {
        public final int width;
        public final int height;
        public final String name;
        public ByteBuffer[] mipBuffers;

        /**
         * Stores the mip array reference as given. The TextureSet then owns those buffers for
         * releaseCpu.
         */
        TextureSet(int width, int height, String name, ByteBuffer[] mipBuffers) {
            this.width = width;
            this.height = height;
            this.name = name;
            this.mipBuffers = mipBuffers;
        }
    }

    /**
     * Stores every argument by reference, with no copying, so the arrays and lists built in
     * readModel become this instance's state.
     */
    private MeshModel(String name, float[] minBounds, float[] maxBounds, List<Material> materials, List<MeshPart> meshParts, List<TextureSet> textureSets, ByteBuffer vertexBuffer, ByteBuffer indexBuffer, int vertexCount, int indexCount, int flags, float[] boundsCenter, float[] boundsExtent) {
        this.name = name;
        this.minBounds = minBounds;
        this.maxBounds = maxBounds;
        this.materials = materials;
        this.meshParts = meshParts;
        this.textureSets = textureSets;
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.vertexCount = vertexCount;
        this.indexCount = indexCount;
        this.flags = flags;
        this.boundsCenter = boundsCenter;
        this.boundsExtent = boundsExtent;
    }

    /**
     * Runs readModel on AsyncTaskRunner and returns that runner's future. Any Exception is wrapped
     * in an IllegalStateException whose message is a decoded prefix followed by the model name,
     * with the original exception as its cause.
     */
    public static CompletableFuture<MeshModel> load(String name) {
        // Captured by the lambda. Inside, it is XORed with another literal to form the key for
        // readModel, and its low 32 bits serve as the decodeString seed for the error message.
        long key = 0x73f4da56b80eL ^ 0x140eecf44cdcL;
        return AsyncTaskRunner.submit(() -> {
            long readKey = key ^ 0x6502ac993dc6L;
            try {
                return readModel(readKey, name);
            } catch (Exception e) {
                throw new IllegalStateException(decodeString(916572510 + (char) -7415, -916703580 - -(char) -11228, (int) key) + name, e);
            }
        });
    }

    /**
     * Frees the off-heap vertex, index and mip buffers and nulls their references. A second call
     * finds the nulls and frees nothing. JSON-derived state such as materials and meshParts
     * remains usable afterwards.
     */
    public void releaseCpu() {
        if (vertexBuffer != null) MemoryUtil.memFree(vertexBuffer);
        if (indexBuffer != null) MemoryUtil.memFree(indexBuffer);
        vertexBuffer = null;
        indexBuffer = null;
        // Textures whose mip array is already null are skipped, so the loop can run again after an
        // earlier release.
        for (TextureSet tex : textureSets) {
            if (tex.mipBuffers == null) continue;
            for (ByteBuffer buf : tex.mipBuffers)
                MemoryUtil.memFree(buf);
            tex.mipBuffers = null;
        }
    }

    /**
     * Reads the whole resource into memory, checks the header, parses the metadata JSON and
     * inflates the body. It then decodes vertices, indices and textures in the exact order the
     * file stores them, since the body and the file buffer are both consumed sequentially.
     */
    private static MeshModel readModel(long key, String name) throws IOException, DataFormatException {
        // floatsKey is split into its upper 48 bits and its low 16 bits. Both parts are handed to
        // every readFloats call.
        long floatsKey = key ^ 0x74f2aff42590L;
        long floatsSeed = floatsKey >>> 16;
        int floatsSalt = (int) (floatsKey << 48 >>> 48);
        // materialKey and textureKey are derived from the incoming key for readMaterial and
        // decodeTexture respectively.
        long materialKey = key ^ 0x1a90f84548dL;
        long textureKey = key ^ 0x4db659f20782L;
        // The setting is read once here. When it is true, several loops below stop early or are
        // skipped.
        boolean flag = SpecRegistry.RenderSettings.enabled;
        // The path is a decoded prefix, the model name and a decoded suffix, resolved against
        // MeshModel's class. getResourceAsStream returns null when nothing is found.
        InputStream stream = MeshModel.class.getResourceAsStream(decodeString(-1707317820 + -(char) -11206, -1707317820 + -(char) -17547, (int) key) + name + decodeString(-1707317820 + -(char) -11203, 1707317820 + (char) -8493, (int) key));
        byte[] compressed;
        try {
            // A missing resource becomes an IOException whose message is a decoded string plus the
            // name, which load then wraps.
            if (!flag && stream == null)
                throw new IOException(decodeString(-1707317820 + -(char) -11259, -1707317820 + -(char) -22199, (int) key) + name);
            compressed = stream.readAllBytes();
        } catch (Throwable e) {
            if (!flag && stream != null) {
                try {
                    stream.close();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            throw e;
        }
        // On success the stream is closed here, after the bytes have been read.
        if (!flag && stream != null)
            stream.close();

        // The container's integers are little-endian: a metadata length, the metadata, a raw size,
        // a compressed length, the compressed bytes, and then the texture blobs. The texture blobs
        // are read later from this same buffer position.
        ByteBuffer file = ByteBuffer.wrap(compressed).order(ByteOrder.LITTLE_ENDIAN);
        byte[] header = new byte[4];
        file.get(header);
        // Each of the four header bytes must equal its decoded constant. Any mismatch stops
        // loading with an IOException before the lengths are trusted.
        if (header[0] != decodeKey(736, 0x125abcbf3e0c0e1dL ^ key) || header[1] != decodeKey(24534, 0x3c5a1db4cc815329L ^ key) || header[2] != decodeKey(28908, 0xb2ceb5874307c2bL ^ key) || header[3] != decodeKey(12888, 0x682cd84b0092be85L ^ key))
            throw new IOException(decodeString(-1707317820 + -(char) -11253, -1707317820 + -(char) -19906, (int) key));
        // The length prefix sets the metadata array size. A length beyond the remaining bytes
        // makes file.get throw BufferUnderflowException.
        byte[] metaBytes = new byte[file.getInt()];
        file.get(metaBytes);
        // The metadata is decoded as UTF-8 and parsed into a Gson JsonObject that every later
        // lookup reads from.
        JsonObject meta = new Gson().fromJson(new String(metaBytes, StandardCharsets.UTF_8), JsonObject.class);
        int rawSize = file.getInt();
        byte[] data = new byte[file.getInt()];
        file.get(data);
        // Allocated at the announced uncompressed size. Inflation writes into it in place.
        byte[] raw = new byte[rawSize];
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        int idx = 0;
        // Inflation proceeds until raw is full. It leaves the loop early if the stream finishes or
        // needs more input than data holds.
        while (idx < rawSize) {
            if (flag)
                break;
            if (inflater.finished() || inflater.needsInput())
                break;
            idx += inflater.inflate(raw, idx, rawSize - idx);
        }
        // Releases the Inflater's native resources before the size check can throw.
        inflater.end();
        // A short stream is rejected. If rawSize is 1000 but the compressed data ends after 900
        // bytes, idx is 900 and an IOException is thrown.
        if (idx != rawSize) throw new IOException(decodeString(-1707317820 + -(char) -11251, 1707317820 + (char) -25293, (int) key));
        // The bounds arrays are read before the vertices because position dequantization needs
        // them.
        float[] min = readFloats(floatsSeed, (char) floatsSalt, meta.getAsJsonArray(decodeString(-1707317820 + -(char) -11198, 1707317820 + (char) -22047, (int) key)));
        float[] max = readFloats(floatsSeed, (char) floatsSalt, meta.getAsJsonArray(decodeString(-1707317820 + -(char) -11230, 1707317820 + (char) -26085, (int) key)));
        int vertexCount = meta.get(decodeString(-1707317820 + -(char) -11250, -1707317820 + -(char) -16084, (int) key)).getAsInt();
        int indexCount = meta.get(decodeString(-1707317820 + -(char) -11247, -1707317820 - 29411, (int) key)).getAsInt();
        List<Material> materials = new ArrayList<>();
        // Materials are built in JSON order, so their list positions follow the metadata array.
        for (JsonElement element : meta.getAsJsonArray(decodeString(-1707317820 + -(char) -11245, -1707317820 + -(char) -10009, (int) key)))
            if (flag)
                break;
            else
                materials.add(readMaterial(materialKey, element.getAsJsonObject()));
        List<MeshPart> meshParts = new ArrayList<>();
        // The array is sized by one metadata array and filled once per part entry in the loop
        // below, so that array must have at least as many entries as there are parts.
        float[][] uvRanges = new float[meta.getAsJsonArray(decodeString(-1707317820 + -(char) -11201, 1707317820 + (char) -8104, (int) key)).size()][];
        int partCount = 0;
        for (JsonElement element : meta.getAsJsonArray(decodeString(-1707317820 + -(char) -11238, 1707317820 + (char) -25039, (int) key))) {
            JsonObject p = element.getAsJsonObject();
            // The six integers are read in MeshPart component order. A missing key makes get
            // return null and the following getAsInt throw.
            meshParts.add(new MeshPart(p.get(decodeString(-1707317820 + -(char) -11244, -1707317820 + -(char) -22657, (int) key)).getAsInt(), p.get(decodeString(-1707317820 + -(char) -11200, 1707317820 + (char) -7975, (int) key)).getAsInt(), p.get(decodeString(-1707317820 + -(char) -11210, 1707317820 + 31520, (int) key)).getAsInt(), p.get(decodeString(-1707317820 + -(char) -11209, -1707317820 - 28348, (int) key)).getAsInt(), p.get(decodeString(-1707317820 + -(char) -11233, 1707317820 + (char) -9467, (int) key)).getAsInt(), p.get(decodeString(-1707317820 + -(char) -11236, 1707317820 + (char) -17127, (int) key)).getAsInt()));
            // Each part's range is used below as offsets at indices 0 and 1 and spans at indices 2
            // and 3, so it needs at least four floats.
            uvRanges[partCount++] = readFloats(floatsSeed, (char) floatsSalt, p.getAsJsonArray(decodeString(-1707317820 + -(char) -11243, 1707317820 + 30584, (int) key)));
        }
        // Views the inflated bytes as little-endian, matching the container header.
        ByteBuffer body = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Each 16-bit channel is stored as deltas from the previous vertex
        short[][] channels = new short[decodeKey(24347, 0xa59203e8c8753c4L ^ key)][vertexCount];
        // prev restarts at zero for each channel. The running sum is kept as an int and truncated
        // to short, so the sum wraps silently: deltas 10, 5 and -3 yield 10, 15 and 12.
        for (int i = 0; i < decodeKey(24124, 0x54c3e22c1a3652c0L ^ key); i++) {
            int prev = 0;
            for (int v = 0; v < vertexCount; v++)
                channels[i][v] = (short) (prev += body.getShort());
        }
        // Three bytes per vertex follow the channels, stored plane by plane: all X bytes, then all
        // Y bytes, then all Z bytes.
        byte[] packedX = new byte[vertexCount];
        byte[] packedY = new byte[vertexCount];
        byte[] packedZ = new byte[vertexCount];
        body.get(packedX);
        body.get(packedY);
        body.get(packedZ);
        // Each vertex written below takes 28 bytes: five floats, four bytes from two channels, and
        // three packed bytes plus a zero. The decoded stride therefore has to cover that, or
        // putFloat overflows the buffer.
        ByteBuffer vertices = MemoryUtil.memAlloc(vertexCount * decodeKey(11021, 0x19d59ace3a127c2L ^ key)).order(ByteOrder.nativeOrder());
        // Each scale spreads a masked 16-bit value across the bounds. With min 0 and max 65.535
        // the scale is 0.001, so a stored 1000 becomes 1.0.
        float scaleX = (max[0] - min[0]) / 65535.f;
        float scaleY = (max[1] - min[1]) / 65535.f;
        float scaleZ = (max[2] - min[2]) / 65535.f;
        // Vertices are written sequentially in part order, covering each part's range. Vertices
        // outside every range are never written, and overlapping ranges are written twice.
        for (int partIndex = 0; partIndex < meshParts.size(); ++partIndex) {
            MeshPart part = meshParts.get(partIndex);
            float[] uvRange = uvRanges[partIndex];
            // A part's UV spans are divided across the 16-bit range in the same way as the
            // positions.
            float uScale = uvRange[2] / 65535.f;
            float vScale = uvRange[3] / 65535.f;
            if (flag)
                break;
            for (int vertex = part.baseVertex(); vertex < part.baseVertex() + part.vertexCount(); ++vertex) {
                // Position components use the masked channels 0 to 2 and the bounds.
                vertices.putFloat(min[0] + (channels[0][vertex] & decodeKey(7434, 0x4522f2e8d16b11d8L ^ key)) * scaleX);
                vertices.putFloat(min[1] + (channels[1][vertex] & decodeKey(26956, 0x6f48cb4dfe54e587L ^ key)) * scaleY);
                vertices.putFloat(min[2] + (channels[2][vertex] & decodeKey(26956, 0x6f48cb4dfe54e587L ^ key)) * scaleZ);
                // Channels 3 and 4 become texture coordinates, using this part's offsets and
                // spans.
                vertices.putFloat(uvRange[0] + (channels[3][vertex] & decodeKey(26956, 0x6f48cb4dfe54e587L ^ key)) * uScale);
                vertices.putFloat(uvRange[1] + (channels[4][vertex] & decodeKey(26956, 0x6f48cb4dfe54e587L ^ key)) * vScale);
                // Two further channels are each emitted as two bytes: the value shifted right by a
                // decoded amount, then the value's low byte.
                int first = channels[5][vertex] & decodeKey(26956, 0x6f48cb4dfe54e587L ^ key);
                int second = channels[decodeKey(6808, 0x47c94f08644f165aL ^ key)][vertex] & decodeKey(26956, 0x6f48cb4dfe54e587L ^ key);
                vertices.put((byte) (first >>> decodeKey(260, 0x3cb6e98df1228dc4L ^ key))).put((byte) first).put((byte) (second >>> decodeKey(260, 0x3cb6e98df1228dc4L ^ key))).put((byte) second);
                // The three packed bytes are written with a zero pad byte, which ends the vertex.
                vertices.put(packedX[vertex]).put(packedY[vertex]).put(packedZ[vertex]).put((byte) 0);
            }
        }
        // Flipping sets the limit to the bytes written and rewinds the position, so consumers read
        // exactly the built vertices.
        vertices.flip();
        ByteBuffer indices = MemoryUtil.memAlloc(indexCount * 4).order(ByteOrder.nativeOrder());
        int index = 0;
        for (int i = 0; i < indexCount; i++) {
            // Indices are delta-coded as a running sum: deltas 0, 1, 1 and 5 yield indices 0, 1, 2
            // and 7.
            index += body.getInt();
            if (flag)
                break;
            indices.putInt(index);
        }
        // Flipped in the same way as the vertex buffer.
        indices.flip();
        List<TextureSet> textures = new ArrayList<>();
        JsonObject info = null;
        // Each texture entry's bytes come from the file buffer directly after the compressed body,
        // in array order. The metadata order therefore has to match the stored order of the blobs.
        for (JsonElement element : meta.getAsJsonArray(decodeString(-1707317820 + -(char) -11207, 1707317820 + (char) -23199, (int) key))) {
            JsonObject tex = element.getAsJsonObject();
            // When the setting is on, the first texture entry itself serves as the info object and
            // no images are decoded.
            if (flag) {
                info = tex;
                break;
            }
            byte[] texData = new byte[tex.get(decodeString(-1707317820 + -(char) -11208, -1707317820 + -(char) -31737, (int) key)).getAsInt()];
            file.get(texData);
            textures.add(decodeTexture(texData, tex.get(decodeString(-1707317820 + -(char) -11205, 1707317820 + (char) -24871, (int) key)).getAsString(), textureKey));
        }
        // The info object is otherwise taken from two nested metadata objects.
        if (info == null)
            info = meta.getAsJsonObject(decodeString(-1707317820 + -(char) -11239, 1707317820 + (char) -27073, (int) key)).getAsJsonObject(decodeString(-1707317820 + -(char) -11254, -1707317820 + -(char) -21494, (int) key));
        // The flags value and two float arrays are read from info and passed, together with
        // everything built above, to the constructor.
        return new MeshModel(name, min, max, materials, meshParts, textures, vertices, indices, vertexCount, indexCount, info.get(decodeString(-1707317820 + -(char) -11196, -1707317820 - 27733, (int) key)).getAsInt(), readFloats(floatsSeed, (char) floatsSalt, info.getAsJsonArray(decodeString(-1707317820 + -(char) -11240, -1707317820 - 32052, (int) key))), readFloats(floatsSeed, (char) floatsSalt, info.getAsJsonArray(decodeString(-1707317820 + -(char) -11256, -1707317820 + -(char) -8437, (int) key))));
    }

    /**
     * Maps one metadata material object onto the Material record. A missing key makes get return
     * null and the following getter throw.
     */
    private static Material readMaterial(long key, JsonObject js) {
        // Splits the derived key into the upper 48 bits and the low 16 bits for readFloats, as
        // readModel does.
        long floatsKey = key ^ 0x755ba070711dL;
        long floatsSeed = floatsKey >>> 16;
        int floatsSalt = (int) (floatsKey << 48 >>> 48);
        String alphaMode = js.get(decodeString(-1782552000 + -(char) -23283, 1782552000 + (char) -15763, (int) key)).getAsString();
        // The alpha value is 2 if alphaMode matches the first decoded string, 1 if it matches the
        // second, and 0 for anything else.
        return new Material(js.get(decodeString(-1782552000 + -(char) -23273, -1782552000 + -(char) -8709, (int) key)).getAsString(), js.get(decodeString(-1782552000 + -(char) -23243, 1782552000 + (char) -14315, (int) key)).getAsInt(), readFloats(floatsSeed, (char) floatsSalt, js.getAsJsonArray(decodeString(-1782552000 + -(char) -23288, -1782552000 + -(char) -7251, (int) key))), js.get(decodeString(-1782552000 + -(char) -23278, -1782552000 + -(char) -12784, (int) key)).getAsFloat(), js.get(decodeString(-1782552000 + -(char) -23264, 1782552000 + 27448, (int) key)).getAsFloat(), js.get(decodeString(-1782552000 + -(char) -23289, -1782552000 + -(char) -9343, (int) key)).getAsFloat(), readFloats(floatsSeed, (char) floatsSalt, js.getAsJsonArray(decodeString(-1782552000 + -(char) -23237, -1782552000 - 32679, (int) key))), js.get(decodeString(-1782552000 + -(char) -23246, -1782552000 - 30679, (int) key)).getAsFloat(), alphaMode.equals(decodeString(-1782552000 + -(char) -23267, -1782552000 + -(char) -18358, (int) key)) ? 2 : alphaMode.equals(decodeString(-1782552000 + -(char) -23285, -1782552000 + -(char) -30587, (int) key)) ? 1 : 0, js.get(decodeString(-1782552000 + -(char) -23286, 1782552000 + (char) -13487, (int) key)).getAsFloat(), js.get(decodeString(-1782552000 + -(char) -23275, -1782552000 + -(char) -26230, (int) key)).getAsFloat(), js.get(decodeString(-1782552000 + -(char) -23295, -1782552000 + -(char) -25994, (int) key)).getAsFloat(), js.get(decodeString(-1782552000 + -(char) -23244, -1782552000 + -(char) -12683, (int) key)).getAsInt(), js.get(decodeString(-1782552000 + -(char) -23268, -1782552000 + -(char) -29323, (int) key)).getAsInt(), js.get(decodeString(-1782552000 + -(char) -23234, -1782552000 + -(char) -16914, (int) key)).getAsInt(), js.get(decodeString(-1782552000 + -(char) -23274, -1782552000 + -(char) -10472, (int) key)).getAsInt());
    }

    /**
     * Copies each JSON element as a float into an array of the same length. An empty JSON array
     * yields an empty float array.
     */
    private static float[] readFloats(long eLong, char expectedChar, JsonArray js) {
        float[] out = new float[js.size()];
        boolean flag = SpecRegistry.RenderSettings.enabled;
        // When the setting is on, the loop stops at once and the array stays all zeros.
        for (int i = 0; i < out.length; i++)
            if (flag)
                break;
            else
                out[i] = js.get(i).getAsFloat();
        return out;
    }

    /**
     * Decodes one embedded image through ImageIO and builds a full mip chain in MemoryUtil
     * buffers. Each level is packed four bytes per pixel from ARGB ints, and each smaller level is
     * produced by downsampleNormals.
     */
    private static TextureSet decodeTexture(byte[] data, String name, long key) throws IOException {
        // Splits the derived key into mipKey, the upper 56 bits, and mipSalt, the low 8 bits.
        // downsampleNormals puts them back together.
        long textureKey = key ^ 0x2526270ae5ddL;
        long mipKey = textureKey >>> 8;
        int mipSalt = (int) (textureKey << 56 >>> 56);
        boolean flag = SpecRegistry.RenderSettings.enabled;
        // ImageIO.read returns null when no registered reader accepts the bytes. That case is
        // turned into an IOException.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (!flag && image == null)
            throw new IOException(decodeString(-1010156490 + -(char) -23020, 1010156490 + 16840, (int) key));
        int width = image.getWidth();
        int height = image.getHeight();
        // getRGB returns row-major ARGB ints with a row stride equal to width, which is the layout
        // downsampleNormals indexes.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        // The level count depends on the smaller side. For a smaller side of 256,
        // numberOfLeadingZeros is 23, so the count is the decoded constant minus 23.
        int mipCount = decodeKey(32450, 0x4d71a81c95f77593L ^ key) - Integer.numberOfLeadingZeros(Math.min(width, height));
        ByteBuffer[] mips = new ByteBuffer[mipCount];
        // Only a texture whose name matches the decoded string is renormalized while being
        // downsampled.
        boolean normalMap = name.equals(decodeString(-1010156490 + -(char) -23049, -1010156490 + -(char) -28803, (int) key));
        int mipWidth = width;
        int mipHeight = height;
        for (int level = 0; level < mipCount; level++) {
            // Each buffer is sized mipWidth times mipHeight times four. The pixels array always
            // has that many entries, because downsampleNormals returns halfWidth times halfHeight
            // values.
            ByteBuffer out = MemoryUtil.memAlloc(mipWidth * mipHeight * 4);
            for (int value : pixels) {
                if (flag)
                    break;
                // Three channels are extracted with decoded shifts, and the third byte is the
                // int's low byte. Every pixel therefore takes exactly four bytes.
                out.put((byte) (value >> decodeKey(4709, 0x7fb8b65521a8993cL ^ key))).put((byte) (value >> decodeKey(4243, 0x6710177e42429bd4L ^ key))).put((byte) value).put((byte) (value >>> decodeKey(14609, 0x6e45c1e3ae8cb242L ^ key)));
            }
            if (!flag) {
                out.flip();
                mips[level] = out;
            }
            // The next level is computed only when another level follows, so no work is wasted
            // after the last buffer.
            if (level + 1 < mipCount) {
                pixels = downsampleNormals(pixels, mipWidth, mipHeight, mipKey, normalMap, (byte) mipSalt);
                // Each side halves but never drops below 1, so 8 by 2 becomes 4 by 1, then 2 by 1,
                // then 1 by 1.
                mipWidth = Math.max(1, mipWidth >> 1);
                mipHeight = Math.max(1, mipHeight >> 1);
            }
            if (flag)
                break;
        }
        // The set records the original image size, not the size of the last mip.
        return new TextureSet(width, height, name, mips);
    }

    // Box-filters a 2x2 block per output pixel; normal maps are renormalized afterwards
    private static int[] downsampleNormals(int[] pixels, int width, int height, long key, boolean normalMap, byte salt) {
        // Puts mipKey and the salt's low 8 bits back together. The shifts through long strip sign
        // extension from a negative byte, so the result equals decodeTexture's textureKey.
        long pixelKey = key << 8 | (long) salt << 56 >>> 56;
        boolean flag = SpecRegistry.RenderSettings.enabled;
        // These halving rules match decodeTexture's, so the output length matches the next
        // buffer's size.
        int halfWidth = Math.max(1, width >> 1);
        int halfHeight = Math.max(1, height >> 1);
        int[] out = new int[halfWidth * halfHeight];
        for (int y = 0; y < halfHeight; y++) {
            // Source coordinates are clamped so odd or single-pixel sides reuse the last row or
            // column. With a width of 1, both x0 and x1 are 0.
            int y0 = Math.min(height - 1, y * 2);
            int y1 = Math.min(height - 1, y * 2 + 1);
            for (int x = 0; x < halfWidth; x++) {
                int x0 = Math.min(width - 1, x * 2);
                int x1 = Math.min(width - 1, x * 2 + 1);
                if (flag)
                    return out;
                int d0 = pixels[y0 * width + x0];
                int d1 = pixels[y0 * width + x1];
                int d2 = pixels[y1 * width + x0];
                int d3 = pixels[y1 * width + x1];
                // Each channel's average adds 2 before shifting right by 2, which rounds to
                // nearest: 10, 11, 11 and 11 sum to 43, and 45 shifted by 2 gives 11.
                int avgA = (d0 >>> decodeKey(19849, 0x46571f0dc9f2a306L ^ pixelKey)) + (d1 >>> decodeKey(19849, 0x46571f0dc9f2a306L ^ pixelKey)) + (d2 >>> decodeKey(19849, 0x46571f0dc9f2a306L ^ pixelKey)) + (d3 >>> decodeKey(19849, 0x46571f0dc9f2a306L ^ pixelKey)) + 2 >> 2;
                int avgR = (d0 >> decodeKey(4378, 0x21258ffbb9aa7f8fL ^ pixelKey) & decodeKey(1847, 0x278f71be581a69a5L ^ pixelKey)) + (d1 >> decodeKey(4378, 0x21258ffbb9aa7f8fL ^ pixelKey) & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d2 >> decodeKey(4378, 0x21258ffbb9aa7f8fL ^ pixelKey) & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d3 >> decodeKey(4378, 0x21258ffbb9aa7f8fL ^ pixelKey) & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + 2 >> 2;
                int avgG = (d0 >> decodeKey(260, 0x3cb6811d8fda6f9bL ^ pixelKey) & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d1 >> decodeKey(260, 0x3cb6811d8fda6f9bL ^ pixelKey) & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d2 >> decodeKey(260, 0x3cb6811d8fda6f9bL ^ pixelKey) & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d3 >> decodeKey(260, 0x3cb6811d8fda6f9bL ^ pixelKey) & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + 2 >> 2;
                int avgB = (d0 & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d1 & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d2 & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + (d3 & decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey)) + 2 >> 2;
                if (normalMap) {
                    // Maps each channel value v to v / 127.5 - 1, so 0 becomes -1 and 255 becomes
                    // 1.
                    float fx = avgR / 127.5f - 1.f;
                    float fy = avgG / 127.5f - 1.f;
                    float fz = avgB / 127.5f - 1.f;
                    float len = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
                    // Near-zero vectors are left as the plain average, which avoids dividing by
                    // almost nothing.
                    if (len > 0.0001f) {
                        // The unit vector is mapped back to the channel range and clamped, which
                        // guards against rounding past either end.
                        avgR = Math.clamp(Math.round((fx / len + 1.f) * 127.5f), 0, decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey));
                        avgG = Math.clamp(Math.round((fy / len + 1.f) * 127.5f), 0, decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey));
                        avgB = Math.clamp(Math.round((fz / len + 1.f) * 127.5f), 0, decodeKey(4218, 0x259d1725c97efefcL ^ pixelKey));
                    }
                }
                // The four averages are packed back into one int using the same decoded shifts
                // that extracted them.
                out[y * halfWidth + x] = avgA << decodeKey(19849, 0x46571f0dc9f2a306L ^ pixelKey) | avgR << decodeKey(4378, 0x21258ffbb9aa7f8fL ^ pixelKey) | avgG << decodeKey(260, 0x3cb6811d8fda6f9bL ^ pixelKey) | avgB;
            }
        }
        return out;
    }

    // Decodes and caches an entry of the string table
    private static String decodeString(int fullDb, int fallback, int seed) {
        int checksum = (fullDb ^ seed ^ 0x58b5) & 0xFFFF;
        if (DECODED_STRINGS[checksum] == null) {
            char[] chars = ENCODED_STRINGS[checksum].toCharArray();
            // Only the low byte of the first char chooses the case. Any value above the listed
            // cases falls to the default.
            int mask = chars[0] & 0xFF;
            switch (mask) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 198;
                    break;
                case 3:
                    mask = 40;
                    break;
                case 4:
                    mask = 213;
                    break;
                case 5:
                    mask = 168;
                    break;
                case 6:
                    mask = 181;
                    break;
                case 7:
                    mask = 107;
                    break;
                case 8:
                    mask = 105;
                    break;
                case 9:
                    mask = 78;
                    break;
                case 10:
                    mask = 69;
                    break;
                case 11:
                    mask = 162;
                    break;
                case 12:
                    mask = 65;
                    break;
                case 13:
                    mask = 152;
                    break;
                case 14:
                    mask = 212;
                    break;
                case 15:
                    mask = 28;
                    break;
                case 16:
                    mask = 25;
                    break;
                case 17:
                    mask = 237;
                    break;
                case 18:
                    mask = 255;
                    break;
                case 19:
                    mask = 158;
                    break;
                case 20:
                    mask = 220;
                    break;
                case 21:
                    mask = 172;
                    break;
                case 22:
                    mask = 132;
                    break;
                case 23:
                    mask = 86;
                    break;
                case 24:
                    mask = 217;
                    break;
                case 25:
                    mask = 203;
                    break;
                case 26:
                    mask = 14;
                    break;
                case 27:
                    mask = 84;
                    break;
                case 28:
                    mask = 219;
                    break;
                case 29:
                    mask = 55;
                    break;
                case 30:
                    mask = 207;
                    break;
                case 31:
                    mask = 15;
                    break;
                case 32:
                    mask = 58;
                    break;
                case 33:
                    mask = 31;
                    break;
                case 34:
                    mask = 236;
                    break;
                case 35:
                    mask = 192;
                    break;
                case 36:
                    mask = 117;
                    break;
                case 37:
                    mask = 53;
                    break;
                case 38:
                    mask = 42;
                    break;
                case 39:
                    mask = 231;
                    break;
                case 40:
                    mask = 68;
                    break;
                case 41:
                    mask = 109;
                    break;
                case 42:
                    mask = 34;
                    break;
                case 43:
                    mask = 120;
                    break;
                case 44:
                    mask = 97;
                    break;
                case 45:
                    mask = 83;
                    break;
                case 46:
                    mask = 54;
                    break;
                case 47:
                    mask = 108;
                    break;
                case 48:
                    mask = 235;
                    break;
                case 49:
                    mask = 228;
                    break;
                case 50:
                    mask = 200;
                    break;
                case 51:
                    mask = 75;
                    break;
                case 52:
                    mask = 210;
                    break;
                case 53:
                    mask = 193;
                    break;
                case 54:
                    mask = 88;
                    break;
                case 55:
                    mask = 159;
                    break;
                case 56:
                    mask = 227;
                    break;
                case 57:
                    mask = 141;
                    break;
                case 58:
                    mask = 129;
                    break;
                case 59:
                    mask = 8;
                    break;
                case 60:
                    mask = 87;
                    break;
                case 61:
                    mask = 19;
                    break;
                case 62:
                    mask = 1;
                    break;
                case 63:
                    mask = 37;
                    break;
                case 64:
                    mask = 147;
                    break;
                case 65:
                    mask = 247;
                    break;
                case 66:
                    mask = 139;
                    break;
                case 67:
                    mask = 214;
                    break;
                case 68:
                    mask = 164;
                    break;
                case 69:
                    mask = 71;
                    break;
                case 70:
                    mask = 94;
                    break;
                case 71:
                    mask = 186;
                    break;
                case 72:
                    mask = 45;
                    break;
                case 73:
                    mask = 153;
                    break;
                case 74:
                    mask = 150;
                    break;
                case 75:
                    mask = 163;
                    break;
                case 76:
                    mask = 26;
                    break;
                case 77:
                    mask = 218;
                    break;
                case 78:
                    mask = 136;
                    break;
                case 79:
                    mask = 62;
                    break;
                case 80:
                    mask = 187;
                    break;
                case 81:
                    mask = 154;
                    break;
                case 82:
                    mask = 126;
                    break;
                case 83:
                    mask = 250;
                    break;
                case 84:
                    mask = 221;
                    break;
                case 85:
                    mask = 23;
                    break;
                case 86:
                    mask = 240;
                    break;
                case 87:
                    mask = 197;
                    break;
                case 88:
                    mask = 103;
                    break;
                case 89:
                    mask = 72;
                    break;
                case 90:
                    mask = 11;
                    break;
                case 91:
                    mask = 4;
                    break;
                case 92:
                    mask = 149;
                    break;
                case 93:
                    mask = 113;
                    break;
                case 94:
                    mask = 82;
                    break;
                case 95:
                    mask = 143;
                    break;
                case 96:
                    mask = 243;
                    break;
                case 97:
                    mask = 223;
                    break;
                case 98:
                    mask = 254;
                    break;
                case 99:
                    mask = 233;
                    break;
                case 100:
                    mask = 161;
                    break;
                case 101:
                    mask = 32;
                    break;
                case 102:
                    mask = 253;
                    break;
                case 103:
                    mask = 64;
                    break;
                case 104:
                    mask = 174;
                    break;
                case 105:
                    mask = 21;
                    break;
                case 106:
                    mask = 234;
                    break;
                case 107:
                    mask = 12;
                    break;
                case 108:
                    mask = 241;
                    break;
                case 109:
                    mask = 114;
                    break;
                case 110:
                    mask = 16;
                    break;
                case 111:
                    mask = 222;
                    break;
                case 112:
                    mask = 89;
                    break;
                case 113:
                    mask = 232;
                    break;
                case 114:
                    mask = 92;
                    break;
                case 115:
                    mask = 135;
                    break;
                case 116:
                    mask = 30;
                    break;
                case 117:
                    mask = 0;
                    break;
                case 118:
                    mask = 93;
                    break;
                case 119:
                    mask = 190;
                    break;
                case 120:
                    mask = 35;
                    break;
                case 121:
                    mask = 123;
                    break;
                case 122:
                    mask = 98;
                    break;
                case 123:
                    mask = 85;
                    break;
                case 124:
                    mask = 146;
                    break;
                case 125:
                    mask = 128;
                    break;
                case 126:
                    mask = 226;
                    break;
                case 127:
                    mask = 145;
                    break;
                case 128:
                    mask = 157;
                    break;
                case 129:
                    mask = 101;
                    break;
                case 130:
                    mask = 170;
                    break;
                case 131:
                    mask = 99;
                    break;
                case 132:
                    mask = 191;
                    break;
                case 133:
                    mask = 208;
                    break;
                case 134:
                    mask = 215;
                    break;
                case 135:
                    mask = 115;
                    break;
                case 136:
                    mask = 127;
                    break;
                case 137:
                    mask = 91;
                    break;
                case 138:
                    mask = 57;
                    break;
                case 139:
                    mask = 195;
                    break;
                case 140:
                    mask = 10;
                    break;
                case 141:
                    mask = 216;
                    break;
                case 142:
                    mask = 39;
                    break;
                case 143:
                    mask = 111;
                    break;
                case 144:
                    mask = 80;
                    break;
                case 145:
                    mask = 188;
                    break;
                case 146:
                    mask = 38;
                    break;
                case 147:
                    mask = 173;
                    break;
                case 148:
                    mask = 76;
                    break;
                case 149:
                    mask = 122;
                    break;
                case 150:
                    mask = 142;
                    break;
                case 151:
                    mask = 90;
                    break;
                case 152:
                    mask = 48;
                    break;
                case 153:
                    mask = 73;
                    break;
                case 154:
                    mask = 125;
                    break;
                case 155:
                    mask = 60;
                    break;
                case 156:
                    mask = 148;
                    break;
                case 157:
                    mask = 169;
                    break;
                case 158:
                    mask = 131;
                    break;
                case 159:
                    mask = 156;
                    break;
                case 160:
                    mask = 61;
                    break;
                case 161:
                    mask = 140;
                    break;
                case 162:
                    mask = 44;
                    break;
                case 163:
                    mask = 166;
                    break;
                case 164:
                    mask = 137;
                    break;
                case 165:
                    mask = 22;
                    break;
                case 166:
                    mask = 178;
                    break;
                case 167:
                    mask = 165;
                    break;
                case 168:
                    mask = 175;
                    break;
                case 169:
                    mask = 9;
                    break;
                case 170:
                    mask = 79;
                    break;
                case 171:
                    mask = 5;
                    break;
                case 172:
                    mask = 130;
                    break;
                case 173:
                    mask = 36;
                    break;
                case 174:
                    mask = 29;
                    break;
                case 175:
                    mask = 47;
                    break;
                case 176:
                    mask = 20;
                    break;
                case 177:
                    mask = 133;
                    break;
                case 178:
                    mask = 209;
                    break;
                case 179:
                    mask = 112;
                    break;
                case 180:
                    mask = 95;
                    break;
                case 181:
                    mask = 225;
                    break;
                case 182:
                    mask = 7;
                    break;
                case 183:
                    mask = 96;
                    break;
                case 184:
                    mask = 3;
                    break;
                case 185:
                    mask = 49;
                    break;
                case 186:
                    mask = 119;
                    break;
                case 187:
                    mask = 160;
                    break;
                case 188:
                    mask = 138;
                    break;
                case 189:
                    mask = 2;
                    break;
                case 190:
                    mask = 176;
                    break;
                case 191:
                    mask = 251;
                    break;
                case 192:
                    mask = 211;
                    break;
                case 193:
                    mask = 194;
                    break;
                case 194:
                    mask = 67;
                    break;
                case 195:
                    mask = 183;
                    break;
                case 196:
                    mask = 242;
                    break;
                case 197:
                    mask = 102;
                    break;
                case 198:
                    mask = 244;
                    break;
                case 199:
                    mask = 50;
                    break;
                case 200:
                    mask = 116;
                    break;
                case 201:
                    mask = 144;
                    break;
                case 202:
                    mask = 252;
                    break;
                case 203:
                    mask = 118;
                    break;
                case 204:
                    mask = 239;
                    break;
                case 205:
                    mask = 238;
                    break;
                case 206:
                    mask = 100;
                    break;
                case 207:
                    mask = 6;
                    break;
                case 208:
                    mask = 229;
                    break;
                case 209:
                    mask = 155;
                    break;
                case 210:
                    mask = 41;
                    break;
                case 211:
                    mask = 104;
                    break;
                case 212:
                    mask = 205;
                    break;
                case 213:
                    mask = 17;
                    break;
                case 214:
                    mask = 199;
                    break;
                case 215:
                    mask = 151;
                    break;
                case 216:
                    mask = 189;
                    break;
                case 217:
                    mask = 121;
                    break;
                case 218:
                    mask = 171;
                    break;
                case 219:
                    mask = 81;
                    break;
                case 220:
                    mask = 224;
                    break;
                case 221:
                    mask = 248;
                    break;
                case 222:
                    mask = 206;
                    break;
                case 223:
                    mask = 185;
                    break;
                case 224:
                    mask = 201;
                    break;
                case 225:
                    mask = 204;
                    break;
                case 226:
                    mask = 182;
                    break;
                case 227:
                    mask = 184;
                    break;
                case 228:
                    mask = 124;
                    break;
                case 229:
                    mask = 13;
                    break;
                case 230:
                    mask = 167;
                    break;
                case 231:
                    mask = 230;
                    break;
                case 232:
                    mask = 110;
                    break;
                case 233:
                    mask = 77;
                    break;
                case 234:
                    mask = 63;
                    break;
                case 235:
                    mask = 180;
                    break;
                case 236:
                    mask = 66;
                    break;
                case 237:
                    mask = 33;
                    break;
                case 238:
                    mask = 52;
                    break;
                case 239:
                    mask = 56;
                    break;
                case 240:
                    mask = 74;
                    break;
                case 241:
                    mask = 245;
                    break;
                case 242:
                    mask = 27;
                    break;
                case 243:
                    mask = 177;
                    break;
                case 244:
                    mask = 179;
                    break;
                case 245:
                    mask = 202;
                    break;
                case 246:
                    mask = 249;
                    break;
                case 247:
                    mask = 59;
                    break;
                case 248:
                    mask = 70;
                    break;
                case 249:
                    mask = 51;
                    break;
                case 250:
                    mask = 18;
                    break;
                case 251:
                    mask = 46;
                    break;
                case 252:
                    mask = 246;
                    break;
                case 253:
                    mask = 196;
                    break;
                case 254:
                    mask = 43;
                    break;
                default:
                    mask = 134;
            }
            // Both starting keys come from fallback XOR seed, less the mask modulo 256. For
            // example, a low byte of 10 with a mask of 24 gives 10 - 24 = -14, which becomes 242.
            int b1 = (fallback ^ seed) & 0xFF;
            b1 -= mask;
            if (b1 < 0) b1 += 256;
            int b2 = ((fallback ^ seed) & 0xFFFF) >>> 8;
            b2 -= mask;
            if (b2 < 0) b2 += 256;
            // Even positions use b1 and odd positions use b2. Each key then evolves from the char
            // it just decoded, so each output char depends on every earlier char in its lane.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ b1);
                    // The expression rotates the key right by 3 within 8 bits and XORs it with the
                    // decoded char. A key of 0x01 rotates to 0x20 before the XOR.
                    b1 = ((b1 >>> 3 | b1 << 5) ^ chars[i]) & 0xFF;
                } else {
                    chars[i] = (char) (chars[i] ^ b2);
                    b2 = ((b2 >>> 3 | b2 << 5) ^ chars[i]) & 0xFF;
                }
            }
            // Once a slot is cached, later calls with any fallback and seed that reach the same
            // slot return this first result.
            DECODED_STRINGS[checksum] = new String(chars).intern();
        }
        String strings = DECODED_STRINGS[checksum];
        return strings;
    }

    /**
     * The slot is fullDb XOR the key's low 15 bits XOR 0x45c9 and must land in 0 to 35. The value
     * is the low 32 bits of that slot's long XORed with the key.
     */
    private static int decodeKey(int fullDb, long key) {
        int checksum = (fullDb ^ (int) (key & 0x7fff) ^ 0x45c9);
        // The first caller's key determines the cached value, and later calls reaching the same
        // slot return it regardless of their key.
        if (DECODED_INTS[checksum] == null)
            DECODED_INTS[checksum] = (int) (ENCODED_LONGS[checksum] ^ key);
        return DECODED_INTS[checksum];
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable escapes with no checked-exception
        // declaration. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
