/*
 * Draws expanding rings on the ground where the local player jumps and, when the module's others
 * option is on, where other living entities jump. onJump and preview add circles straight to a
 * shared list. Each frame beginFrame stores the camera matrices and a uniform slice, and render
 * then tracks other entities' take-offs, expires old circles and draws all live ones in one pass
 * whose per-circle data sits in a uniform block with fixed slots. All state is static: install
 * must run before onJump, render or metric reach module, and uninstall releases the GPU objects
 * and empties every collection. Strings and integer constants come from tables filled when the
 * class loads and are read through keyed lookups.
 */
package dev.bellevo.features.jumpcircles;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuQuery;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.visual.PipelineCleanup;
import dev.bellevo.loader.fabric.visual.VisualManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_10789;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Holds only static state and static methods; the private constructor below keeps it from being
 * instantiated.
 */
public final class JumpCircleRenderer {
    /**
     * Filled from the integer table when the class loads, like ringVertexCount below.
     */
    private static final int sphereVertexCount;
    private static final int ringVertexCount;
    /**
     * Added to each circle's y in drawCircles, so a ring sits a little above the height where it
     * was recorded.
     */
    private static final double ringYOffset = 0.015D;
    /**
     * Radius at progress 0: drawCircles sends size * (0.14 + 0.86 * eased), which goes from 0.14
     * of size at birth to the full size at progress 1.
     */
    private static final float minScaleFactor = 0.14F;
    /**
     * Scaled by sqrt(size / 1.2) in drawCircles: at size 1.2 the width stays 0.034, and at size
     * 4.8 it doubles to 0.068.
     */
    private static final float ringBaseWidth = 0.034F;
    /**
     * ringWidth is 0.26 * (0.35 + 0.65 * thickness) * sqrt(size / 1.2); at size 1.2 that gives
     * 0.26 for thickness 1 and 0.091 for thickness 0.
     */
    private static final float ringRadiusScale = 0.26F;
    /**
     * Added to the circle's spin times its eased progress, so that slot value rises by up to 0.18
     * over the circle's life.
     */
    private static final float ringLift = 0.18F;
    /**
     * trackEntity compares the square of this, 4096, with the entity's method_5858 value against
     * the player, and adds no circle beyond it.
     */
    private static final double maxDistance = 64.0D;
    /**
     * Blends premultiplied translucent output with no depth write, no depth test and no culling;
     * drawCircles draws it without a vertex buffer, and binds the target's depth as a sampler
     * instead of attaching it.
     */
    private static final RenderPipeline ringPipeline;
    /**
     * Kept in birth order, so removeFirst in addCircle always drops the oldest circle.
     */
    private static final List<Circle> circles;
    /**
     * Keyed by method_5628 of each tracked entity; updateTracking rebuilds membership every frame
     * from what the world lists.
     */
    private static final Int2ObjectMap<TrackedEntity> trackedEntities;
    /**
     * The world seen by the last render; any change, including to or from null, empties circles
     * and tracked entities.
     */
    private static @Nullable class_638 lastWorld;
    /**
     * Set by beginFrame and reset by render, so a render call with no beginFrame before it draws
     * nothing and clears leftover state.
     */
    private static boolean active;
    private static final Matrix4f viewProjection;
    /**
     * The inverse of viewProjection, written by beginFrame right after the product and uploaded
     * next to it.
     */
    private static final Matrix4f inverseViewProjection;
    /**
     * The camera position from beginFrame; drawCircles sends each circle relative to it, which
     * keeps the floats small far from the origin.
     */
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    /**
     * The slice handed to beginFrame; drawCircles binds it as one of the pipeline's two uniform
     * blocks and draws nothing while it is null.
     */
    private static @Nullable GpuBufferSlice uniformSlice;
    /**
     * Created on the first draw together with uploadBuffer and bound as a uniform block, not as
     * vertex input; uninstall closes it and sets it to null.
     */
    private static GpuBuffer vertexBuffer;
    /**
     * Native memory from MemoryUtil.memAlloc, so uninstall must release it with memFree; it holds
     * the block built each frame before the copy to vertexBuffer.
     */
    private static ByteBuffer uploadBuffer;
    /**
     * The toString of the last logged drawing failure; the same failure repeated every frame is
     * logged only once.
     */
    private static String lastError;
    /**
     * While negative (it starts at -1) circleProgress works out each circle's own age; a value of
     * zero or above would be returned for every circle.
     */
    private static float cachedProgress;
    /**
     * When set, render adds a circle at the player at most once per duration plus 0.4 seconds.
     */
    private static boolean pulseRequested;
    private static long lastPulseNanos;
    /**
     * Chooses whether tracking walks every entity of the world or only its players.
     */
    private static boolean scanEntities;
    /**
     * Turns on GPU timing of the draw; at most one timer query is in flight at a time, held in
     * pendingQuery.
     */
    private static boolean queryEnabled;
    private static @Nullable GpuQuery pendingQuery;
    /**
     * Sum of timed milliseconds and the number of samples in it; both reset after each averaged
     * log line.
     */
    private static double totalGpuMs;
    private static int queryCount;
    static JumpCirclesModule module;
    private static ModuleContext context;
    /**
     * Running counts reported by metric, one for a single name and one for every other name.
     */
    private static int spawnMetric;
    private static int otherMetric;
    public static boolean skipChecks;
    /**
     * Eighteen strings filled at class load; decodeString turns one into its readable form on
     * first use and caches it in decodedStrings.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    /**
     * Thirteen longs from the packed key tables; decodeInt XORs one with its seed and caches the
     * int result in intCache.
     */
    private static final long[] keys;
    private static final Integer[] intCache;
    private static final long bufferSize;

    static {
        // Any failure here is thrown on as is through rethrow, so the class fails to initialise
        // with the original exception, which the JVM wraps unless it is an Error.
        try {
            // XORed into every value read from the key tables and, through decodeInt seeds, into
            // the integer constants.
            long seed = 15977918887149L;
            String[] strings = new String[18];
            int stringIndex = 0;
            String packedStrings = "";
            int packedLength = "".length();
            // Length of the first chunk; each later chunk's length is the character that follows
            // the previous chunk.
            char chunkLength = '\u0011';
            // Starts at -1 because the increment at the top of the loop moves past a length
            // character, which at the very start does not exist.
            int position = -1;
            boolean lastPart = false;
            // two packed tables of length-prefixed chunks
            while (true) {
                position++;
                char[] chars = packedStrings.substring(position, position + chunkLength).toCharArray();
                int charIndex = 0;
                do {
                    // A repeating seven-entry XOR mask, indexed by the character's position within
                    // its chunk.
                    int mask = switch (charIndex % 7) {
                        case 0 -> 101;
                        case 1 -> 127;
                        case 2 -> 12;
                        case 3 -> 122;
                        case 4 -> 126;
                        case 5 -> 100;
                        default -> 18;
                    };
                    chars[charIndex] = (char) (chars[charIndex] ^ mask);
                    charIndex++;
                } while (charIndex < chars.length);
                // Interned, so equal strings from both tables share one instance.
                strings[stringIndex++] = new String(chars).intern();
                // Moves past the chunk; if data remains, the character there gives the next
                // chunk's length and the loop goes on.
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packedStrings.charAt(position);
                    continue;
                }
                // Both tables done: the first table's end switched to the second, and the second's
                // end stops here.
                if (lastPart) {
                    break;
                }
                packedStrings = "";
                packedLength = "".length();
                // The second table starts again at offset 0 with its own first chunk length of 19.
                chunkLength = '\u0013';
                position = -1;
                lastPart = true;
            }
            encodedStrings = strings;
            // Same size as encodedStrings, so the two are read by the same slot index.
            decodedStrings = new String[18];

            long[] values = new long[13];
            int valueIndex = 0;
            String packedKeys = "";
            int keysLength = "".length();
            int offset = 0;
            boolean lastKeys = false;
            // two packed tables of big-endian 8-byte values
            while (true) {
                // Reads eight characters as bytes and assembles them big-endian: the bytes 01 00
                // 00 00 00 00 00 02 give 0x0100000000000002 before the XOR with seed.
                int start = offset;
                offset += 8;
                byte[] bytes = packedKeys.substring(start, offset).getBytes("");
                long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                values[valueIndex++] = value ^ seed;
                // Once a table runs out, the loop switches to the second table, or stops if that
                // was already the second.
                if (offset >= keysLength) {
                    if (lastKeys) {
                        break;
                    }
                    packedKeys = "";
                    keysLength = "".length();
                    offset = 0;
                    lastKeys = true;
                }
            }
            keys = values;
            // Boxed so that null marks a slot decodeInt has not yet filled.
            intCache = new Integer[13];
            sphereVertexCount = decodeInt(5883, seed ^ 0x159f644330fdb76fL);
            ringVertexCount = decodeInt(918, seed ^ 0x259e8b26c6d02200L);
            bufferSize = 0xe88262df02dL ^ seed;
            // The pipeline's location, shaders, two uniform block names and sampler name all come
            // from the string table; drawCircles binds two uniform blocks and one sampler to
            // match.
            ringPipeline = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                    .withLocation(VisualManager.id(
                            decodeString(640539090 - 11502, -640539090 - -6538, (int) seed)
                    ))
                    .withVertexShader(VisualManager.id(
                            decodeString(640539090 - 11494, -640539090 - 9417, (int) seed)
                    ))
                    .withFragmentShader(VisualManager.id(
                            decodeString(640539090 - 11491, 640539090 + 1164, (int) seed)
                    ))
                    .withUniform(
                            decodeString(640539090 - 11496, -640539090 - -17869, (int) seed),
                            class_10789.field_60031
                    )
                    .withUniform(
                            decodeString(640539090 - 11492, -640539090 - 8441, (int) seed),
                            class_10789.field_60031
                    )
                    .withSampler(decodeString(640539090 - 11497, -640539090 - 7866, (int) seed))
                    .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
                    .withDepthWrite(false)
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withCull(false)
                    .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
                    .build();
            // Created last, after every table they might depend on.
            circles = new ArrayList<>();
            trackedEntities = new Int2ObjectOpenHashMap<>();
            viewProjection = new Matrix4f();
            inverseViewProjection = new Matrix4f();
            cachedProgress = -1.0F;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private JumpCircleRenderer() {
    }

    /**
     * Adds a circle only for the local player, only while the module is on and only when
     * method_7325 is false; the key computed here reaches the cap lookup in addCircle.
     */
    public static void onJump(class_1309 entity) {
        long key = 0xba15fc1fe9aL ^ 0x4c89685d6172L;
        if (entity == class_310.method_1551().field_1724 && module.enabled() && !entity.method_7325()) {
            addCircle(key, entity.method_23317(), entity.method_23318(), entity.method_23321());
        }
    }

    /**
     * Unlike onJump, checks neither the module nor the entity, and shifts the circle by the given
     * offsets on x and z only.
     */
    public static void preview(class_1309 entity, double offsetX, double offsetZ) {
        addCircle(0x12cec091c78cL ^ 0x55e6f70d5864L, entity.method_23317() + offsetX, entity.method_23318(),
                entity.method_23321() + offsetZ);
    }

    /**
     * Each circle gets the current nanoTime as its birth and a random spin in [0, 1); the cap
     * comes from the integer table.
     */
    private static void addCircle(long key, double x, double y, double z) {
        // drop the oldest circle once the cap is reached
        if (circles.size() >= decodeInt(12215, 0x3dea4c070a30e528L ^ key)) {
            // Removing one at a time keeps the list at the cap as long as each add runs through
            // here.
            circles.removeFirst();
        }
        circles.add(new Circle(x, y, z, System.nanoTime(), ThreadLocalRandom.current().nextFloat()));
    }

    /**
     * Runs once per frame from render, before old circles are dropped and the rest drawn.
     */
    private static void updateTracking(class_310 client, long key, class_638 world) {
        long entityKey = key ^ 0x62bbe929f4f5L;
        if (module.others.enabled() && client.field_1724 != null) {
            // Counts the entities handled this frame so the prune below runs only when the map has
            // more entries than were seen.
            int trackedCount = 0;
            if (scanEntities) {
                for (class_1297 entity : world.method_18112()) {
                    if (entity instanceof class_1309 living && entity != client.field_1724) {
                        trackEntity(client.field_1724, living, entityKey);
                        trackedCount++;
                    }
                }
            } else {
                for (class_742 player : world.method_18456()) {
                    if (player != client.field_1724) {
                        trackEntity(client.field_1724, player, entityKey);
                        trackedCount++;
                    }
                }
            }
            // With five entries and four entities seen, the one not marked visible this frame
            // belongs to an entity that is no longer listed and is removed.
            if (trackedEntities.size() > trackedCount) {
                // entries not touched this frame belong to entities that are gone
                trackedEntities.values().removeIf(entry -> !entry.visible);
            }
            // Resets the marks after pruning, so on the next frame only entities passed to
            // trackEntity again count as present; swapping these two steps would drop everything.
            for (TrackedEntity entry : trackedEntities.values()) {
                entry.visible = false;
            }
            return;
        }
        // Others option off, or no player: nothing is tracked until it comes back.
        trackedEntities.clear();
    }

    /**
     * Records a new entity and returns, then on each later call looks at it at most once per
     * change of field_6012.
     */
    private static void trackEntity(class_746 player, class_1309 entity, long key) {
        TrackedEntity tracked = trackedEntities.get(entity.method_5628());
        if (tracked == null) {
            trackedEntities.put(entity.method_5628(), new TrackedEntity(entity));
            return;
        }
        tracked.visible = true;
        // Several frames can fall within one tick; with field_6012 unchanged the last state still
        // holds.
        if (entity.field_6012 == tracked.lastAge) {
            return;
        }
        tracked.lastAge = entity.field_6012;
        boolean onGround = entity.method_24828();
        // Standing refreshes the take-off position and cancels any pending jump.
        if (onGround) {
            tracked.stand(entity);
        } else if (tracked.onGround) {
            // left the ground since the last tick
            tracked.jumpAge = entity.field_6012;
            tracked.jumped = true;
        }
        tracked.onGround = onGround;
        // From here on the entity is in the air after leaving the ground.
        if (!tracked.jumped || onGround) {
            return;
        }
        // Measured from the last grounded y: above 0.08 counts as a jump, below -0.08 as a fall
        // from an edge that gets no circle.
        double deltaY = entity.method_23318() - tracked.lastY;
        if (deltaY > 0.08) {
            tracked.jumped = false;
            // A circle needs every check here to pass, including field_6235 no greater than 0 and
            // the entity within maxDistance of the player.
            if (!entity.method_5756(player) && !entity.method_7325() && !entity.method_5765()
                    && !entity.method_5799() && !entity.method_6128() && entity.field_6235 <= 0
                    && !(entity.method_5858(player) > maxDistance * maxDistance)) {
                // The circle goes at the take-off position, not at the entity's current one.
                addCircle(key ^ 0x55c10cdc1f88L, tracked.lastX, tracked.lastY, tracked.lastZ);
            }
            return;
        }
        if (deltaY < -0.08) {
            tracked.jumped = false;
            return;
        }
        // Neither rose nor fell enough: after jumping at age 100, the check at age 105 gives 5 > 4
        // and the pending jump is cancelled.
        if (entity.field_6012 - tracked.jumpAge > 4) {
            tracked.jumped = false;
        }
    }

    /**
     * Drops circles and tracking state but keeps GPU objects, so drawing can resume without new
     * buffers.
     */
    public static void clear() {
        circles.clear();
        trackedEntities.clear();
    }

    /**
     * Must run before render in the same frame; when the module is off it only clears active, and
     * render then clears any leftover circles.
     */
    public static void beginFrame(class_4184 camera, Matrix4fc modelMatrix, Matrix4fc projectionMatrix, GpuBufferSlice uniforms) {
        active = module.enabled();
        if (!active) {
            return;
        } else {
            // projection times model, so points are transformed by the model matrix first.
            viewProjection.set(projectionMatrix).mul(modelMatrix);
            viewProjection.invert(inverseViewProjection);
            class_243 position = camera.method_71156();
            cameraX = position.field_1352;
            cameraY = position.field_1351;
            cameraZ = position.field_1350;
            uniformSlice = uniforms;
        }
    }

    /**
     * The keys made here from the local seed go to updateTracking, addCircle and drawCircles for
     * their table lookups.
     */
    public static void render() {
        long seed = 87306216548809L;
        long drawKey = seed ^ 0x63399af127c8L;
        long trackingKey = seed ^ 0x3f35426f5d5cL;
        long pulseKey = seed ^ 0x84fa79ab621L;
        // Reads and resets active in one step, so each beginFrame allows at most one drawing
        // render.
        boolean wasActive = active;
        active = false;
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world != lastWorld) {
            lastWorld = world;
            clear();
        }

        if (wasActive && world != null) {
            updateTracking(client, trackingKey, world);
            long now = System.nanoTime();
            float duration = module.duration.floatValue();
            // With duration 1.5 a pulse circle comes at most every 1.9 seconds, that is 1.9e9
            // nanoseconds.
            if (pulseRequested && client.field_1724 != null && now - lastPulseNanos > (long) ((duration + 0.4F) * 1E09F)) {
                lastPulseNanos = now;
                addCircle(pulseKey, client.field_1724.method_23317(), client.field_1724.method_23318(),
                        client.field_1724.method_23321());
            }

            // Drops circles whose progress has reached 1: with duration 2, a circle born 2.5
            // seconds ago has progress 1.25 and is removed.
            circles.removeIf(circle -> circleProgress(circle, now, duration) >= 1.0F);
            // Drawing is skipped for the frame when no circle remains or the pipeline does not
            // compile to a valid state.
            if (circles.isEmpty() || !RenderSystem.getDevice().precompilePipeline(ringPipeline).isValid()) {
                return;
            }

            // A failed draw is counted through metric and logged once per distinct message, so it
            // does not stop the next frame's render.
            try {
                drawCircles(client, drawKey, now, duration);
            } catch (Throwable e) {
                metric(decodeString(-1878626310 - -457, 1878626310 + 13069, (int) seed));
                String error = e.toString();
                // log each distinct failure only once
                if (!error.equals(lastError)) {
                    lastError = error;
                    VisualManager.LOGGER.error(decodeString(-1878626310 - -466, -1878626310 - 4120, (int) seed), e);
                }
            }
            return;
        }

        // An inactive or worldless frame discards leftover state, so circles do not reappear when
        // drawing resumes.
        if (!circles.isEmpty() || !trackedEntities.isEmpty()) {
            clear();
        }
    }

    /**
     * Builds one uniform block with all circles and draws them in one pass over the main target's
     * colour.
     */
    private static void drawCircles(class_310 client, long key, long now, float duration) {
        long labelKey = key ^ 0x99172ca4cbdL;
        long queryKey = key ^ 0x70836aa474abL;
        long bufferLabelKey = key ^ 0x6c72d0bdb0bcL;
        long channelKey = key ^ 0x5bfdbe05c918L;
        class_276 framebuffer = client.method_1522();
        GpuTextureView colorView = framebuffer.method_71639();
        GpuTextureView depthView = framebuffer.method_71640();
        // Without both target views or a uniform slice from beginFrame, nothing is drawn this
        // frame.
        if (colorView == null || depthView == null || uniformSlice == null) {
            return;
        }

        JumpCirclesModule settings = module;
        // The module's mode and colour decide the palette's primary, secondary and accent colours.
        GlowColor palette = GlowColor.resolve(settings.mode.get(), settings.color.argb());
        float size = settings.size.floatValue();
        float thickness = settings.thickness.floatValue();
        float baseWidth = ringBaseWidth * (float) Math.sqrt(size / 1.2F);
        float ringWidth = ringRadiusScale * (0.35F + 0.65F * thickness) * (float) Math.sqrt(size / 1.2F);
        // Created once and kept across frames; the usage flags and the upload size come from the
        // integer table, the buffer size from bufferSize.
        if (vertexBuffer == null) {
            vertexBuffer = RenderSystem.getDevice().createBuffer(
                    VisualManager.label(() -> decodeString(-632674890 - -(char) -16134, -632674890 - -27434, (int) bufferLabelKey)),
                    decodeInt(20156, 0x1af6a2ed01ff95c5L ^ key), bufferSize);
            uploadBuffer = MemoryUtil.memAlloc(decodeInt(23567, 0x5bab6180f4aa877dL ^ key));
        }

        // Block layout: two matrices, then framebuffer width, height, circle count and ringWidth,
        // then one vec4 each for the primary, secondary and accent colour, then two vec4 per
        // circle slot.
        Std140Builder builder = Std140Builder.intoBuffer(uploadBuffer.clear())
                .putMat4f(viewProjection)
                .putMat4f(inverseViewProjection)
                .putVec4(framebuffer.field_1482, framebuffer.field_1481, circles.size(), ringWidth)
                .putVec4(channelByte(palette.primary, decodeInt(31001, 0xc6084b57894a26dL ^ key), channelKey),
                        channelByte(palette.primary, decodeInt(19231, 0x7fc67f62cd3d9068L ^ key), channelKey),
                        channelByte(palette.primary, 0, channelKey), thickness)
                .putVec4(channelByte(palette.secondary, decodeInt(31786, 0x5c7cf1657a0d2759L ^ key), channelKey),
                        channelByte(palette.secondary, decodeInt(981, 0x6968f838b1fdd8aaL ^ key), channelKey),
                        channelByte(palette.secondary, 0, channelKey), 0.0F)
                .putVec4(channelByte(palette.accent, decodeInt(31786, 0x5c7cf1657a0d2759L ^ key), channelKey),
                        channelByte(palette.accent, decodeInt(981, 0x6968f838b1fdd8aaL ^ key), channelKey),
                        channelByte(palette.accent, 0, channelKey), 0.0F);
        // fixed number of slots; unused ones are zeroed
        for (int index = 0; index < decodeInt(27397, 0x3c1c9ba75302b070L ^ key); index++) {
            if (index < circles.size()) {
                Circle circle = circles.get(index);
                float progress = circleProgress(circle, now, duration);
                // Cubic ease-out: at progress 0.5 it is 1 - 0.125 = 0.875, so the radius is
                // already size * (0.14 + 0.86 * 0.875) = 0.8925 of size.
                float eased = 1.0F - (1.0F - progress) * (1.0F - progress) * (1.0F - progress);
                float radius = size * (minScaleFactor + 0.86F * eased);
                // Full strength by progress 0.07; fadeOut stays 1 until 0.38 and reaches 0 at 1,
                // so at 0.69 it is 0.5.
                float fadeIn = smoothstep(0.0F, 0.07F, progress);
                float fadeOut = 1.0F - smoothstep(0.38F, 1.0F, progress);
                // Position relative to the camera with radius, then half the base width shrinking
                // to a quarter at progress 1, alpha, progress and the lifted spin.
                builder.putVec4((float) (circle.x() - cameraX), (float) (circle.y() + ringYOffset - cameraY),
                                (float) (circle.z() - cameraZ), radius)
                        .putVec4(baseWidth * 0.5F * (1.0F - 0.5F * progress), fadeIn * fadeOut, progress,
                                circle.spin() + ringLift * eased);
            } else {
                builder.putVec4(0.0F, 0.0F, 0.0F, 0.0F).putVec4(0.0F, 0.0F, 0.0F, 0.0F);
            }
        }

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        // The whole block is written into vertexBuffer every frame before the pass reads it.
        encoder.writeToBuffer(vertexBuffer.slice(), builder.get());
        // Timing starts only when enabled and when the previous query's result has been read.
        GpuQuery query = queryEnabled ? beginTimerQuery(encoder, queryKey) : null;
        try {
            // Attaches colour only; the target's depth is bound as a sampler below rather than
            // used as an attachment.
            try (RenderPass pass = encoder.createRenderPass(
                    () -> decodeString(2017298370 - 27934, -2017298370 - -17386, (int) labelKey),
                    colorView, OptionalInt.empty())) {
                pass.setPipeline(ringPipeline);
                // Binds the default uniforms before the two blocks of this pipeline.
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform(decodeString(184022280 - (char) -24834, 184022280 - (char) -4996, (int) key), uniformSlice);
                pass.setUniform(decodeString(184022280 - (char) -24833, -184022280 - -(char) -6392, (int) key), vertexBuffer);
                pass.bindTexture(decodeString(184022280 - (char) -24848, 184022280 - 31397, (int) key), depthView,
                        RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                // No vertex buffer is set: the count is the number of circles times a per-circle
                // count from the table.
                pass.draw(0, circles.size() * decodeInt(28025, 0x726c76f28b723602L ^ key));
                metric(decodeString(184022280 - (char) -24831, -184022280 - -(char) -17188, (int) key));
            }
        } finally {
            if (query != null) {
                encoder.timerQueryEnd(query);
                pendingQuery = query;
            }
        }
    }

    /**
     * Returns a started query, or null when the last one has no result yet, in which case this
     * frame goes untimed and the old query stays pending.
     */
    private static @Nullable GpuQuery beginTimerQuery(CommandEncoder commandEncoder, long key) {
        if (pendingQuery != null) {
            OptionalLong timerValue = pendingQuery.getValue();
            // previous result not ready yet: skip timing this frame
            if (timerValue.isEmpty()) {
                return null;
            }
            pendingQuery.close();
            pendingQuery = null;
            // Results are in nanoseconds: 2,500,000 adds 2.5 ms.
            totalGpuMs += timerValue.getAsLong() / 1E06;
            queryCount++;
            // After a count from the table, logs the average time per frame with the current
            // circle count and starts a new average.
            if (queryCount == decodeInt(24794, 0x677bc796e8ef4f01L ^ key)) {
                VisualManager.LOGGER.info(decodeString(1616093100 - 32008, -1616093100 - -28471, (int) key),
                        String.format(Locale.ROOT, decodeString(1616093100 - 32002, -1616093100 - -28502, (int) key),
                                totalGpuMs / queryCount), circles.size());
                totalGpuMs = 0.0;
                queryCount = 0;
            }
        }
        return commandEncoder.timerQueryBegin();
    }

    /**
     * Seconds since birth divided by duration: a circle born 0.75 seconds ago with duration 1.5 is
     * at 0.5.
     */
    private static float circleProgress(Circle circle, long currentTime, float duration) {
        if (cachedProgress >= 0.0F) {
            return cachedProgress;
        }
        return (currentTime - circle.born()) / 1E09F / duration;
    }

    /**
     * Clamped cubic Hermite step: with edges 0 and 0.07, x = 0.035 gives t = 0.5 and a result of
     * 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Shifts one channel of the ARGB colour into the low bits, masks it with the table's mask and
     * divides by 255.
     */
    private static float channelByte(int argb, int shift, long key) {
        return (argb >>> shift & decodeInt(20621, 0x613ded47105d42e4L ^ key)) / 255.0F;
    }

    /**
     * Must run before onJump, render or metric, which read module and context without installing
     * them.
     */
    public static void install(JumpCirclesModule module, ModuleContext context) {
        JumpCircleRenderer.module = module;
        JumpCircleRenderer.context = context;
    }

    /**
     * Does nothing before install; the table name counts in spawnMetric, any other in otherMetric,
     * and the count after the increment is reported, so the third call with another name reports
     * 3.
     */
    public static void metric(String name) {
        long seed = 61572703275615L;
        if (context != null) {
            context.metric(name, name.equals(
                    decodeString(52165860 - (char) -5487, -52165860 - -(char) -14187, (int) seed))
                    ? (double) ++spawnMetric : ++otherMetric);
        }
    }

    /**
     * Each release sits in its own try, so one failure does not stop the others, and finally
     * always clears the field.
     */
    public static void uninstall() {
        long seed = 137238815566586L;
        int failures = 0;
        try {
            if (ringPipeline != null) {
                PipelineCleanup.release(ringPipeline);
            }
        } catch (Exception e) {
            failures++;
        }

        try {
            if (pendingQuery != null) {
                pendingQuery.close();
            }
        } catch (Exception e) {
            failures++;
        } finally {
            pendingQuery = null;
        }

        try {
            if (vertexBuffer != null) {
                vertexBuffer.close();
            }
        } catch (Exception e) {
            failures++;
        } finally {
            vertexBuffer = null;
        }

        try {
            if (uploadBuffer != null) {
                MemoryUtil.memFree(uploadBuffer);
            }
        } catch (Exception e) {
            failures++;
        } finally {
            uploadBuffer = null;
        }

        // State is reset even when a release failed; the exception comes only after everything has
        // been cleared.
        clear();
        lastWorld = null;
        active = false;
        module = null;
        context = null;
        if (failures != 0) {
            throw new IllegalStateException(
                    decodeString(1725536550 + 6607, -1725536550 - 26138, (int) seed));
        }
    }

    /**
     * The slot is index XOR seed XOR a constant, masked to 16 bits; each slot is worked out once
     * and then served from decodedStrings.
     */
    private static String decodeString(int index, int offset, int seed) {
        int encodedStringKey = (index ^ seed ^ 22536) & 65535;
        if (decodedStrings[encodedStringKey] == null) {
            char[] chars = encodedStrings[encodedStringKey].toCharArray();
            int prefixKey;
            // The first character's low byte picks the prefix key; each of the 256 byte values has
            // a case, with 255 taken by default.
            switch (chars[0] & 255) {
                case 0 -> {
                    prefixKey = 99;
                }
                case 1 -> {
                    prefixKey = 201;
                }
                case 2 -> {
                    prefixKey = 98;
                }
                case 3 -> {
                    prefixKey = 197;
                }
                case 4 -> {
                    prefixKey = 176;
                }
                case 5 -> {
                    prefixKey = 243;
                }
                case 6 -> {
                    prefixKey = 168;
                }
                case 7 -> {
                    prefixKey = 181;
                }
                case 8 -> {
                    prefixKey = 169;
                }
                case 9 -> {
                    prefixKey = 48;
                }
                case 10 -> {
                    prefixKey = 166;
                }
                case 11 -> {
                    prefixKey = 75;
                }
                case 12 -> {
                    prefixKey = 190;
                }
                case 13 -> {
                    prefixKey = 85;
                }
                case 14 -> {
                    prefixKey = 94;
                }
                case 15 -> {
                    prefixKey = 123;
                }
                case 16 -> {
                    prefixKey = 32;
                }
                case 17 -> {
                    prefixKey = 229;
                }
                case 18 -> {
                    prefixKey = 27;
                }
                case 19 -> {
                    prefixKey = 152;
                }
                case 20 -> {
                    prefixKey = 182;
                }
                case 21 -> {
                    prefixKey = 162;
                }
                case 22 -> {
                    prefixKey = 150;
                }
                case 23 -> {
                    prefixKey = 206;
                }
                case 24 -> {
                    prefixKey = 184;
                }
                case 25 -> {
                    prefixKey = 31;
                }
                case 26 -> {
                    prefixKey = 21;
                }
                case 27 -> {
                    prefixKey = 47;
                }
                case 28 -> {
                    prefixKey = 223;
                }
                case 29 -> {
                    prefixKey = 70;
                }
                case 30 -> {
                    prefixKey = 39;
                }
                case 31 -> {
                    prefixKey = 148;
                }
                case 32 -> {
                    prefixKey = 158;
                }
                case 33 -> {
                    prefixKey = 16;
                }
                case 34 -> {
                    prefixKey = 103;
                }
                case 35 -> {
                    prefixKey = 247;
                }
                case 36 -> {
                    prefixKey = 163;
                }
                case 37 -> {
                    prefixKey = 6;
                }
                case 38 -> {
                    prefixKey = 154;
                }
                case 39 -> {
                    prefixKey = 29;
                }
                case 40 -> {
                    prefixKey = 36;
                }
                case 41 -> {
                    prefixKey = 78;
                }
                case 42 -> {
                    prefixKey = 159;
                }
                case 43 -> {
                    prefixKey = 218;
                }
                case 44 -> {
                    prefixKey = 46;
                }
                case 45 -> {
                    prefixKey = 186;
                }
                case 46 -> {
                    prefixKey = 120;
                }
                case 47 -> {
                    prefixKey = 76;
                }
                case 48 -> {
                    prefixKey = 209;
                }
                case 49 -> {
                    prefixKey = 44;
                }
                case 50 -> {
                    prefixKey = 173;
                }
                case 51 -> {
                    prefixKey = 33;
                }
                case 52 -> {
                    prefixKey = 3;
                }
                case 53 -> {
                    prefixKey = 118;
                }
                case 54 -> {
                    prefixKey = 195;
                }
                case 55 -> {
                    prefixKey = 231;
                }
                case 56 -> {
                    prefixKey = 245;
                }
                case 57 -> {
                    prefixKey = 151;
                }
                case 58 -> {
                    prefixKey = 185;
                }
                case 59 -> {
                    prefixKey = 126;
                }
                case 60 -> {
                    prefixKey = 56;
                }
                case 61 -> {
                    prefixKey = 107;
                }
                case 62 -> {
                    prefixKey = 93;
                }
                case 63 -> {
                    prefixKey = 22;
                }
                case 64 -> {
                    prefixKey = 87;
                }
                case 65 -> {
                    prefixKey = 232;
                }
                case 66 -> {
                    prefixKey = 205;
                }
                case 67 -> {
                    prefixKey = 251;
                }
                case 68 -> {
                    prefixKey = 224;
                }
                case 69 -> {
                    prefixKey = 215;
                }
                case 70 -> {
                    prefixKey = 7;
                }
                case 71 -> {
                    prefixKey = 62;
                }
                case 72 -> {
                    prefixKey = 108;
                }
                case 73 -> {
                    prefixKey = 104;
                }
                case 74 -> {
                    prefixKey = 235;
                }
                case 75 -> {
                    prefixKey = 110;
                }
                case 76 -> {
                    prefixKey = 140;
                }
                case 77 -> {
                    prefixKey = 10;
                }
                case 78 -> {
                    prefixKey = 59;
                }
                case 79 -> {
                    prefixKey = 213;
                }
                case 80 -> {
                    prefixKey = 41;
                }
                case 81 -> {
                    prefixKey = 135;
                }
                case 82 -> {
                    prefixKey = 175;
                }
                case 83 -> {
                    prefixKey = 109;
                }
                case 84 -> {
                    prefixKey = 100;
                }
                case 85 -> {
                    prefixKey = 248;
                }
                case 86 -> {
                    prefixKey = 208;
                }
                case 87 -> {
                    prefixKey = 52;
                }
                case 88 -> {
                    prefixKey = 132;
                }
                case 89 -> {
                    prefixKey = 114;
                }
                case 90 -> {
                    prefixKey = 149;
                }
                case 91 -> {
                    prefixKey = 179;
                }
                case 92 -> {
                    prefixKey = 233;
                }
                case 93 -> {
                    prefixKey = 249;
                }
                case 94 -> {
                    prefixKey = 11;
                }
                case 95 -> {
                    prefixKey = 171;
                }
                case 96 -> {
                    prefixKey = 124;
                }
                case 97 -> {
                    prefixKey = 222;
                }
                case 98 -> {
                    prefixKey = 106;
                }
                case 99 -> {
                    prefixKey = 136;
                }
                case 100 -> {
                    prefixKey = 28;
                }
                case 101 -> {
                    prefixKey = 51;
                }
                case 102 -> {
                    prefixKey = 187;
                }
                case 103 -> {
                    prefixKey = 113;
                }
                case 104 -> {
                    prefixKey = 147;
                }
                case 105 -> {
                    prefixKey = 134;
                }
                case 106 -> {
                    prefixKey = 139;
                }
                case 107 -> {
                    prefixKey = 128;
                }
                case 108 -> {
                    prefixKey = 1;
                }
                case 109 -> {
                    prefixKey = 212;
                }
                case 110 -> {
                    prefixKey = 194;
                }
                case 111 -> {
                    prefixKey = 144;
                }
                case 112 -> {
                    prefixKey = 43;
                }
                case 113 -> {
                    prefixKey = 183;
                }
                case 114 -> {
                    prefixKey = 63;
                }
                case 115 -> {
                    prefixKey = 34;
                }
                case 116 -> {
                    prefixKey = 112;
                }
                case 117 -> {
                    prefixKey = 58;
                }
                case 118 -> {
                    prefixKey = 4;
                }
                case 119 -> {
                    prefixKey = 95;
                }
                case 120 -> {
                    prefixKey = 49;
                }
                case 121 -> {
                    prefixKey = 50;
                }
                case 122 -> {
                    prefixKey = 196;
                }
                case 123 -> {
                    prefixKey = 250;
                }
                case 124 -> {
                    prefixKey = 133;
                }
                case 125 -> {
                    prefixKey = 228;
                }
                case 126 -> {
                    prefixKey = 204;
                }
                case 127 -> {
                    prefixKey = 97;
                }
                case 128 -> {
                    prefixKey = 90;
                }
                case 129 -> {
                    prefixKey = 161;
                }
                case 130 -> {
                    prefixKey = 157;
                }
                case 131 -> {
                    prefixKey = 67;
                }
                case 132 -> {
                    prefixKey = 14;
                }
                case 133 -> {
                    prefixKey = 37;
                }
                case 134 -> {
                    prefixKey = 189;
                }
                case 135 -> {
                    prefixKey = 160;
                }
                case 136 -> {
                    prefixKey = 0;
                }
                case 137 -> {
                    prefixKey = 71;
                }
                case 138 -> {
                    prefixKey = 146;
                }
                case 139 -> {
                    prefixKey = 167;
                }
                case 140 -> {
                    prefixKey = 236;
                }
                case 141 -> {
                    prefixKey = 105;
                }
                case 142 -> {
                    prefixKey = 35;
                }
                case 143 -> {
                    prefixKey = 127;
                }
                case 144 -> {
                    prefixKey = 192;
                }
                case 145 -> {
                    prefixKey = 191;
                }
                case 146 -> {
                    prefixKey = 60;
                }
                case 147 -> {
                    prefixKey = 19;
                }
                case 148 -> {
                    prefixKey = 145;
                }
                case 149 -> {
                    prefixKey = 2;
                }
                case 150 -> {
                    prefixKey = 240;
                }
                case 151 -> {
                    prefixKey = 164;
                }
                case 152 -> {
                    prefixKey = 217;
                }
                case 153 -> {
                    prefixKey = 210;
                }
                case 154 -> {
                    prefixKey = 143;
                }
                case 155 -> {
                    prefixKey = 13;
                }
                case 156 -> {
                    prefixKey = 130;
                }
                case 157 -> {
                    prefixKey = 69;
                }
                case 158 -> {
                    prefixKey = 174;
                }
                case 159 -> {
                    prefixKey = 40;
                }
                case 160 -> {
                    prefixKey = 230;
                }
                case 161 -> {
                    prefixKey = 42;
                }
                case 162 -> {
                    prefixKey = 156;
                }
                case 163 -> {
                    prefixKey = 89;
                }
                case 164 -> {
                    prefixKey = 207;
                }
                case 165 -> {
                    prefixKey = 137;
                }
                case 166 -> {
                    prefixKey = 202;
                }
                case 167 -> {
                    prefixKey = 57;
                }
                case 168 -> {
                    prefixKey = 153;
                }
                case 169 -> {
                    prefixKey = 199;
                }
                case 170 -> {
                    prefixKey = 225;
                }
                case 171 -> {
                    prefixKey = 38;
                }
                case 172 -> {
                    prefixKey = 241;
                }
                case 173 -> {
                    prefixKey = 155;
                }
                case 174 -> {
                    prefixKey = 253;
                }
                case 175 -> {
                    prefixKey = 15;
                }
                case 176 -> {
                    prefixKey = 198;
                }
                case 177 -> {
                    prefixKey = 227;
                }
                case 178 -> {
                    prefixKey = 65;
                }
                case 179 -> {
                    prefixKey = 203;
                }
                case 180 -> {
                    prefixKey = 244;
                }
                case 181 -> {
                    prefixKey = 188;
                }
                case 182 -> {
                    prefixKey = 170;
                }
                case 183 -> {
                    prefixKey = 252;
                }
                case 184 -> {
                    prefixKey = 193;
                }
                case 185 -> {
                    prefixKey = 142;
                }
                case 186 -> {
                    prefixKey = 12;
                }
                case 187 -> {
                    prefixKey = 115;
                }
                case 188 -> {
                    prefixKey = 101;
                }
                case 189 -> {
                    prefixKey = 45;
                }
                case 190 -> {
                    prefixKey = 61;
                }
                case 191 -> {
                    prefixKey = 81;
                }
                case 192 -> {
                    prefixKey = 214;
                }
                case 193 -> {
                    prefixKey = 96;
                }
                case 194 -> {
                    prefixKey = 165;
                }
                case 195 -> {
                    prefixKey = 18;
                }
                case 196 -> {
                    prefixKey = 24;
                }
                case 197 -> {
                    prefixKey = 83;
                }
                case 198 -> {
                    prefixKey = 54;
                }
                case 199 -> {
                    prefixKey = 237;
                }
                case 200 -> {
                    prefixKey = 221;
                }
                case 201 -> {
                    prefixKey = 72;
                }
                case 202 -> {
                    prefixKey = 68;
                }
                case 203 -> {
                    prefixKey = 92;
                }
                case 204 -> {
                    prefixKey = 84;
                }
                case 205 -> {
                    prefixKey = 122;
                }
                case 206 -> {
                    prefixKey = 25;
                }
                case 207 -> {
                    prefixKey = 220;
                }
                case 208 -> {
                    prefixKey = 219;
                }
                case 209 -> {
                    prefixKey = 64;
                }
                case 210 -> {
                    prefixKey = 211;
                }
                case 211 -> {
                    prefixKey = 77;
                }
                case 212 -> {
                    prefixKey = 254;
                }
                case 213 -> {
                    prefixKey = 73;
                }
                case 214 -> {
                    prefixKey = 238;
                }
                case 215 -> {
                    prefixKey = 30;
                }
                case 216 -> {
                    prefixKey = 17;
                }
                case 217 -> {
                    prefixKey = 125;
                }
                case 218 -> {
                    prefixKey = 239;
                }
                case 219 -> {
                    prefixKey = 55;
                }
                case 220 -> {
                    prefixKey = 111;
                }
                case 221 -> {
                    prefixKey = 80;
                }
                case 222 -> {
                    prefixKey = 20;
                }
                case 223 -> {
                    prefixKey = 79;
                }
                case 224 -> {
                    prefixKey = 116;
                }
                case 225 -> {
                    prefixKey = 246;
                }
                case 226 -> {
                    prefixKey = 226;
                }
                case 227 -> {
                    prefixKey = 53;
                }
                case 228 -> {
                    prefixKey = 66;
                }
                case 229 -> {
                    prefixKey = 8;
                }
                case 230 -> {
                    prefixKey = 102;
                }
                case 231 -> {
                    prefixKey = 216;
                }
                case 232 -> {
                    prefixKey = 172;
                }
                case 233 -> {
                    prefixKey = 74;
                }
                case 234 -> {
                    prefixKey = 180;
                }
                case 235 -> {
                    prefixKey = 242;
                }
                case 236 -> {
                    prefixKey = 5;
                }
                case 237 -> {
                    prefixKey = 121;
                }
                case 238 -> {
                    prefixKey = 119;
                }
                case 239 -> {
                    prefixKey = 234;
                }
                case 240 -> {
                    prefixKey = 255;
                }
                case 241 -> {
                    prefixKey = 86;
                }
                case 242 -> {
                    prefixKey = 141;
                }
                case 243 -> {
                    prefixKey = 9;
                }
                case 244 -> {
                    prefixKey = 177;
                }
                case 245 -> {
                    prefixKey = 131;
                }
                case 246 -> {
                    prefixKey = 178;
                }
                case 247 -> {
                    prefixKey = 117;
                }
                case 248 -> {
                    prefixKey = 129;
                }
                case 249 -> {
                    prefixKey = 88;
                }
                case 250 -> {
                    prefixKey = 91;
                }
                case 251 -> {
                    prefixKey = 26;
                }
                case 252 -> {
                    prefixKey = 23;
                }
                case 253 -> {
                    prefixKey = 200;
                }
                case 254 -> {
                    prefixKey = 138;
                }
                default -> {
                    prefixKey = 82;
                }
            }

            int leftKey = prefixKey;
            int rightKey = prefixKey;
            // The low byte of offset XOR seed gives the key for even characters and the next byte
            // the key for odd ones, each minus prefixKey modulo 256: 10 - 30 is -20 and becomes
            // 236.
            int keySelector = offset ^ seed;
            leftKey = (keySelector & 255) - prefixKey;
            if (leftKey < 0) {
                leftKey += 256;
            }

            rightKey = ((keySelector & '\uffff') >>> 8) - prefixKey;
            if (rightKey < 0) {
                rightKey += 256;
            }

            // Each key is rotated right by 3 within 8 bits and XORed with the character it just
            // produced, so every character depends on all earlier ones at the same parity.
            for(int charIndex = 0; charIndex < chars.length; ++charIndex) {
                if (charIndex % 2 == 0) {
                    chars[charIndex] = (char)(chars[charIndex] ^ leftKey);
                    leftKey = ((leftKey >>> 3 | leftKey << 5) ^ chars[charIndex]) & 255;
                } else {
                    chars[charIndex] = (char)(chars[charIndex] ^ rightKey);
                    rightKey = ((rightKey >>> 3 | rightKey << 5) ^ chars[charIndex]) & 255;
                }
            }

            decodedStrings[encodedStringKey] = (new String(chars)).intern();
        }

        return decodedStrings[encodedStringKey];
    }

    /**
     * The slot is index XOR the low 15 bits of seed XOR a constant; the cached value is that
     * slot's key XOR seed, cut to an int.
     */
    private static int decodeInt(int index, long seed) {
        long _seed = seed;
        int encodedIntegerKey = index ^ (int)(_seed & 32767L) ^ 21874;

        if (intCache[encodedIntegerKey] == null) {
            intCache[encodedIntegerKey] = (int)(keys[encodedIntegerKey] ^ seed);
        }

        return intCache[encodedIntegerKey];
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave without a throws clause;
     * the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * born is a System.nanoTime value and spin a random float in [0, 1) from addCircle.
     */
    private record Circle(double x, double y, double z, long born, float spin) {
    }

    /**
     * Per-entity jump state kept between ticks by trackEntity.
     */
    private static final class TrackedEntity {
        double lastX;
        double lastY;
        double lastZ;
        boolean onGround;
        boolean jumped;
        int jumpAge;
        int lastAge;
        boolean visible;

        /**
         * New entries start visible, so the prune in updateTracking keeps them on the frame they
         * are added.
         */
        TrackedEntity(class_1309 entity) {
            this.visible = true;
            this.stand(entity);
            this.onGround = entity.method_24828();
            this.lastAge = entity.field_6012;
        }

        /**
         * Stores the grounded position that a later jump is measured from and where its circle is
         * placed, and cancels any pending jump.
         */
        void stand(class_1309 entity) {
            this.lastX = entity.method_23317();
            this.lastY = entity.method_23318();
            this.lastZ = entity.method_23321();
            this.jumped = false;
        }
    }
}
