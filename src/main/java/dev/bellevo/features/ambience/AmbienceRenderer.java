package dev.bellevo.features.ambience;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuQuery;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.blur.RenderPipelines;
import dev.bellevo.blur.VertexLayouts;
import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.OptionalLong;

import net.minecraft.class_12206;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_9909;
import net.minecraft.class_9916;
import net.minecraft.class_9925;
import net.minecraft.class_9960;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * AmbienceRenderer — visual layer: fade timing, colour smoothing, CPU depth sort and the frame-graph pass.
 */
public final class AmbienceRenderer {

    private static final float FADE_TIME = 1.6f;
    /** Base particle count per block of radius, before profile and amount scaling. */
    private static final float PARTICLE_RANGE = 15.0f;

    private static final AmbienceSwarm particles = new AmbienceSwarm();
    private static final AmbienceSwarm.SimContext uniforms = new AmbienceSwarm.SimContext();

    private static long lastFrameNanos = 0L;
    /** Accumulated frame time; never reset. */
    private static float elapsedTime = 0.0f;

    /** Master enable fade and its smoothstep-eased value. */
    private static float fadeTarget = 0.0f;
    private static float smoothFade = 0.0f;

    /** Alpha scale driven by the camera submersion type (smoothed). */
    private static float underwaterFade = 1.0f;

    private static class_638 lastWorld = null;
    private static double lastCameraX, lastCameraY, lastCameraZ;

    /** How long the local player has held still (for the density ramp). */
    private static float motionTime = 0.0f;

    private static boolean initialized = false;

    private static float fogDensity = 0.0f;
    private static float tintRed = 0.0f;
    private static float tintGreen = 0.0f;
    private static float tintBlue = 0.0f;
    private static float lightLevel = 0.0f;
    private static float windPhase = 0.0f;
    private static float dustAmount = 0.0f;

    private static final float[] currentColors = new float[9];
    private static final float[] targetColors = new float[9];

    private static final int VERTEX_SIZE = VertexLayouts.AMBIENCE_VERTEX_SIZE;

    /** Bytes per particle: one quad of four vertices. */
    private static final int PARTICLE_STRIDE = VERTEX_SIZE * 4;
    private static long[] sortKeys = new long[256];
    private static ByteBuffer vertexBuffer;
    private static int visibleCount = 0;

    private static GpuBuffer vertexGpuBuffer;
    private static GpuBuffer uniformGpuBuffer;
    private static ByteBuffer uniformData;
    private static String lastError;

    /** Timer-query profiling. */
    private static boolean timingEnabled = false;
    private static GpuQuery timerQuery = null;
    private static double totalQueryMs = 0.0;
    private static double totalCpuMs = 0.0;
    private static int sampleCount = 0;

    static AmbienceModule module;
    private static ModuleContext context;

    private static int metricHits;
    private static int metricMisses;

    private AmbienceRenderer() {
    }

    public static void addPass(class_9909 frameGraphBuilder, class_9960 target, GpuBufferSlice fogSlice) {
        long seed = 91531811038056L;
        long visibleKey = seed ^ 0x3bd80361f636L;
        long colorKey = seed ^ 0x703e1abb419L;
        long uniformKey = seed ^ 0x212884a8a2ffL;
        long renderKey = seed ^ 0x4e2b000c0d3bL ^ 0x822a4eae8a9L;
        long fadeKey = seed ^ 0x28aec822027fL;
        if (dev.bellevo.loader.fabric.modules.GameHooks.claimed(
                decodeString(-1763022570 - -(char) -28232, -1763022570 - -7790, (int) seed))) return;
        long renderStart = System.nanoTime();

        boolean running = lastFrameNanos != 0L && renderStart - lastFrameNanos < 500000000L;
        float dt = running
                ? Math.min((float) (renderStart - lastFrameNanos) / 1.0E9f, 0.1f) : 0.0f;
        lastFrameNanos = renderStart;
        // Accumulated clock that keeps advancing across swarm resets.
        elapsedTime += dt;

        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world != lastWorld) {
            particles.clear();
            lastWorld = world;
            initialized = false;
        }

        AmbienceModule m = module;
        float targetFade = m.enabled() ? 1.0f : 0.0f;
        fadeTarget = running
                ? approach(fadeTarget, fadeKey, targetFade, dt / FADE_TIME) : targetFade;
        float eased = fadeTarget * fadeTarget * (3.0f - 2.0f * fadeTarget);
        smoothFade = eased;

        // Disabled / no world: clear the swarm and schedule no pass.
        if (world == null || eased <= 0.0f) {
            particles.clear();
            initialized = false;
            return;
        }

        class_4184 camera = client.field_1773.method_19418();
        float tickDelta = client.method_61966().method_60637(false);
        // Ease toward 1 while the camera submersion type matches; snap on the first frame.
        boolean submerged = camera.method_19334() == class_5636.field_27888;
        underwaterFade = approach(underwaterFade, fadeKey, submerged ? 1.0f : 0.0f, initialized ? dt / 0.4f : 1.0f);
        ParticleProfile profile = ParticleProfile.byName(m.profile.get());

        updateColors(colorKey, m, dt);
        updateUniforms(world, camera, m, tickDelta, dt, uniformKey);

        // Resize the swarm to the profile's particle count, then step the simulation.
        particles.populate(profile, particleSize(profile, m.amount.floatValue()));
        particles.update(uniforms, dt);

        initialized = true;
        visibleCount = underwaterFade > 0.0f ? collectVisible(visibleKey, camera) : 0;

        if (timingEnabled) {
            totalCpuMs += (System.nanoTime() - renderStart) / 1.0E6;
        }
        if (visibleCount == 0 || !isPipelineValid()) {
            return;
        }

        // One deferred task that draws the sorted particles into the frame graph's colour target.
        class_9916 frameGraph = frameGraphBuilder.method_61911(
                decodeString(-1763022570 - -(char) -28242, 1763022570 - 12281, (int) seed));
        class_9925 readColor;
        if (target.field_53094 != null) {
            target.field_53094 = frameGraph.method_61933(target.field_53094);
            frameGraph.method_61928(target.field_53091);
            readColor = target.field_53094;
        } else {
            target.field_53091 = frameGraph.method_61933(target.field_53091);
            readColor = target.field_53091;
        }
        class_9925 sceneTarget = target.field_53091;

        int vertexCount = visibleCount;
        frameGraph.method_61929(() -> {
            // Rebind the fog uniforms for this pass.
            RenderSystem.setShaderFog(fogSlice);
            renderParticles((class_276) readColor.get(), renderKey, (class_276) sceneTarget.get(), vertexCount);
        });
    }

    private static void updateColors(long key, AmbienceModule m, float dt) {
        long colorKey = key ^ 0x59d05e0f8e32L;
        GlowColor palette = GlowColor.resolve(m.palette.get(), m.color.argb());
        setColor(targetColors, 0, palette.primary, colorKey);
        setColor(targetColors, 3, palette.secondary, colorKey);
        setColor(targetColors, decodeInt(5212, 0x7c7ef234a68abd7dL ^ key), palette.accent, colorKey);

        // Exponential smoothing; the first frame after a reset snaps.
        float blend = initialized ? 1.0f - (float) Math.exp(-dt * 3.5) : 1.0f;
        for (int slot = 0; slot < currentColors.length; slot++) {
            currentColors[slot] += (targetColors[slot] - currentColors[slot]) * blend;
        }

        fogDensity += (m.size.floatValue() - fogDensity) * blend;
        tintRed += (m.haze.floatValue() - tintRed) * blend;
        tintBlue += (m.radius.floatValue() - tintBlue) * blend;
        tintGreen += ((m.depthBlend.enabled() ? 1.0f : 0.0f) - tintGreen) * blend;
        lightLevel += (m.lighting.floatValue() - lightLevel) * blend;
        dustAmount += (m.twinkle.floatValue() - dustAmount) * blend;
        windPhase += (m.wind.floatValue() - windPhase) * blend;
    }

    private static void updateUniforms(class_638 world, class_4184 camera, AmbienceModule m, float tickDelta,
                                       float dt, long key) {
        class_243 pos = camera.method_71156();
        uniforms.world = world;
        uniforms.centerX = pos.field_1352;
        uniforms.centerY = pos.field_1351;
        uniforms.centerZ = pos.field_1350;

        uniforms.radiusH = tintBlue;
        uniforms.radiusV = Math.max(4.0f, tintBlue * 0.38f);
        uniforms.windSpeed = elapsedTime;
        uniforms.timeScale = lightLevel;
        uniforms.turbulence = world.method_8430(tickDelta);
        uniforms.ambientFloor = windPhase;
        uniforms.raining = m.rain.enabled();

        // Daylight factor from the camera environment, only where the dimension type flag allows it.
        if (world.method_8597().comp_642()) {
            float daylight = camera.method_75756().method_75689(class_12206.field_64340, tickDelta);
            uniforms.lightFactor = AmbienceSwarm.smoothstep(-0.12f, 0.32f, class_3532.method_15362(daylight * 0.017453292f));
        } else {
            uniforms.lightFactor = 0.0f;
        }

        // Coherent wind gusts shared by every particle.
        float gustTime = elapsedTime * 0.013f + 0.9f * class_3532.method_15374(elapsedTime * 0.031f);
        float gustStrength = (0.65f + 0.35f * class_3532.method_15374(elapsedTime * 0.047f + 1.3f)) * (1.0f + 0.8f * uniforms.turbulence);
        uniforms.gustX = class_3532.method_15362(gustTime) * gustStrength;
        uniforms.gustZ = class_3532.method_15374(gustTime) * gustStrength;

        // Nearby non-spectator players, up to a fixed count.
        AmbienceSwarm.SimContext ctx = uniforms;
        ctx.entityCount = 0;
        double clearBand = tintBlue + 4.0;
        for (class_1657 other : world.method_18456()) {
            if (ctx.entityCount == decodeInt(5176, 0x6417b2032ae3abf6L ^ key)) {
                break;
            }
            class_243 entityPos = other.method_30950(tickDelta);
            if (!other.method_7325() && entityPos.method_1025(pos) <= clearBand * clearBand) {
                int slot = ctx.entityCount++;
                ctx.entityX[slot] = entityPos.field_1352;
                ctx.entityY[slot] = entityPos.field_1351;
                ctx.entityZ[slot] = entityPos.field_1350;
                ctx.entityHeight[slot] = other.method_17682();
                ctx.entityVelX[slot] = (float) (other.method_23317() - other.field_6014) * 20.0f;
                ctx.entityVelY[slot] = (float) (other.method_23318() - other.field_6036) * 20.0f;
                ctx.entityVelZ[slot] = (float) (other.method_23321() - other.field_5969) * 20.0f;
            }
        }

        // Stillness clock: while the local player stands still the density ramps in between 2 and 6
        // seconds; any movement resets it to 0.
        class_1657 self = class_310.method_1551().field_1724;
        boolean standingStill = self != null
                && Math.abs(self.method_23317() - self.field_6014)
                + Math.abs(self.method_23318() - self.field_6036)
                + Math.abs(self.method_23321() - self.field_5969) < 0.01;
        motionTime = standingStill ? motionTime + dt : 0.0f;
        uniforms.density = m.gather.enabled() ? AmbienceSwarm.smoothstep(2.0f, 6.0f, motionTime) : 0.0f;

        // The player's position as the swarm's target.
        if (self != null) {
            class_243 feetK = self.method_30950(tickDelta);
            uniforms.targetX = feetK.field_1352;
            uniforms.targetY = feetK.field_1351;
            uniforms.targetZ = feetK.field_1350;
        }

        // If the camera jumped far since the last frame, scatter the swarm.
        double shiftX = Math.abs(pos.field_1352 - lastCameraX);
        double shiftY = Math.abs(pos.field_1351 - lastCameraY);
        double shiftZ = Math.abs(pos.field_1350 - lastCameraZ);
        double jump = Math.max(shiftX, Math.max(shiftY, shiftZ));

        if (initialized && jump > Math.max(8.0, tintBlue * 0.5)) {
            particles.scatter();
        }

        lastCameraX = pos.field_1352;
        lastCameraY = pos.field_1351;
        lastCameraZ = pos.field_1350;
    }

    /**
     * Particle count for the profile: radius × base rate × profile factor × amount setting.
     */
    private static int particleSize(ParticleProfile profile, float sizeKnob) {
        return Math.round(uniforms.radiusH * PARTICLE_RANGE * profile.sizeFactor * sizeKnob);
    }

    /**
     * Gathers particles in front of the camera, sorts them far to near, and writes vertex bytes. Returns the
     * number of particles written.
     */
    private static int collectVisible(long key, class_4184 camera) {
        long capacityKey = key ^ 0x3ca2aba2853aL;
        long particleKey = key ^ 0x5254ecb0da2eL;
        AmbienceSwarm swarm = particles;
        Vector3fc look = camera.method_19335();
        float lookX = look.x();
        float lookY = look.y();
        float lookZ = look.z();

        if (sortKeys.length < swarm.count) {
            sortKeys = new long[Math.max(sortKeys.length * 2, swarm.count)];
        }

        // Key = view depth bits (high) | slot index (low), so the sort doubles as an index permutation.
        int visible = 0;
        for (int i = 0; i < swarm.count; i++) {
            if (swarm.brightness[i] <= 0.003f) {
                continue;
            }
            float relX = (float) (swarm.positionX[i] - uniforms.centerX);
            float relY = (float) (swarm.positionY[i] - uniforms.centerY);
            float relZ = (float) (swarm.positionZ[i] - uniforms.centerZ);
            float depth = relX * lookX + relY * lookY + relZ * lookZ;
            // Keep particles whose depth along the view direction is not below a distance-scaled bound.
            float farFade = (float) Math.sqrt(relX * relX + relY * relY + relZ * relZ) * 0.17f - 0.6f;
            if (!(depth < farFade)) {
                sortKeys[visible++] = ((long) Float.floatToRawIntBits(Math.max(depth, 0.0f))
                        << decodeInt(25604, 0x47b75d7430800f02L ^ key)) | i;
            }
        }
        if (visible == 0) {
            return 0;
        }
        Arrays.sort(sortKeys, 0, visible);
        ensureBufferCapacity(visible, capacityKey);

        long vertexAddress = MemoryUtil.memAddress(vertexBuffer);
        // Alpha scale: master fade combined with the submersion fade.
        float scale = smoothFade * underwaterFade;
        for (int rank = 0; rank < visible; rank++) {
            long particleOffset = vertexAddress + rank * (long) PARTICLE_STRIDE;
            writeParticle(particleOffset, particleKey, (int) sortKeys[visible - 1 - rank], scale);
        }
        vertexBuffer.clear().limit(visible * PARTICLE_STRIDE);
        return visible;
    }

    /** Writes one particle's vertex and copies it to the other three vertices of its quad. */
    private static void writeParticle(long vertexPointer, long key, int slot, float brightness) {
        long colorKey = key ^ 0x442e164ee6adL;
        AmbienceSwarm swarm = particles;
        ParticleProfile profile = ParticleProfile.PROFILES.get(swarm.kind[slot]);
        float alpha = swarm.brightness[slot] * brightness;

        // Modes 0 and 1 thin out with rain.
        if (profile.mode == 0 || profile.mode == 1) {
            alpha *= 1.0f - 0.35f * uniforms.turbulence;
        }

        // Pick a colour between two of the three palette stops by the particle's bias.
        float bias = swarm.brightnessBias[slot];
        float ambientLight;
        int tintStart;
        if (bias < 0.6f) {
            tintStart = 0;
            ambientLight = bias / 0.6f;
        } else {
            tintStart = 3;
            ambientLight = (bias - 0.6f) / 0.4f;
        }
        float baseR = currentColors[tintStart] + (currentColors[tintStart + 3] - currentColors[tintStart]) * ambientLight;
        float baseG = currentColors[tintStart + 1] + (currentColors[tintStart + 4] - currentColors[tintStart + 1]) * ambientLight;
        float baseB = currentColors[tintStart + 2] + (currentColors[tintStart + 5] - currentColors[tintStart + 2]) * ambientLight;
        // Glow: pull the colour toward white.
        float glow = profile.glow;
        float colorR = baseR + (1.0f - baseR) * glow;
        float colorG = baseG + (1.0f - baseG) * glow;
        float colorB = baseB + (1.0f - baseB) * glow;

        // Modes 2 and 3 are darkened by the sampled light and shade, down to a per-mode floor.
        if (profile.mode == 2 || profile.mode == 3) {
            float cellShade = Math.max(swarm.lightSample[slot] * 0.9f, swarm.ambientLight[slot] * (0.25f + 0.75f * uniforms.lightFactor));
            float shadowFloor = profile.mode == 2 ? 0.85f : 0.7f;
            float litFactor = shadowFloor + (1.0f - shadowFloor) * cellShade;
            colorR *= litFactor;
            colorG *= litFactor;
            colorB *= litFactor;
        }

        // Per-particle phase for twinkle and pulse.
        float phaseRad = swarm.heading[slot] + elapsedTime * swarm.wobbleRate[slot];
        float glowWeight = 1.0f;
        float intensity = 0.0f;
        switch (profile.mode) {
            case 0 -> glowWeight = 1.0f - dustAmount * 0.55f * (0.5f + 0.5f * class_3532.method_15374(phaseRad));
            case 1 -> {
                glowWeight = 1.0f - dustAmount * 0.45f;
                intensity = dustAmount * 1.4f * (float) Math.pow(0.5f + 0.5f * class_3532.method_15374(phaseRad * 1.6f), 12.0);
            }
            case 2 -> intensity = 0.58f + 0.16f * swarm.phase[slot];
            case 3 -> intensity = dustAmount * 0.9f * (float) Math.pow(0.5f + 0.5f * class_3532.method_15374(phaseRad * 1.3f), 28.0);
            default -> {
            }
        }
        float sizeBase = swarm.sizeScale[slot] * fogDensity;
        double y = swarm.positionY[slot];
        int state = swarm.state[slot];
        if (profile.mode == 3 && state == 2) {
            float grow = (float) Math.sqrt(Math.max(0.0f, swarm.launchTimer[slot] / swarm.flightSpeed[slot]));
            sizeBase *= grow;
        } else if (state == 3) {
            y += 0.008 * class_3532.method_15374(elapsedTime * 2.2f + swarm.heading[slot]);
        }
        boolean sparkShape = profile.mode == 2;

        float originX = (float) (swarm.positionX[slot] - uniforms.centerX);
        float originY = (float) (y - uniforms.centerY);
        float originZ = (float) (swarm.positionZ[slot] - uniforms.centerZ);

        MemoryUtil.memPutFloat(vertexPointer, originX);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(14995, 0x36949f4c97bf04caL ^ key), originY);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(20513, 0x46f10da2cdbfee6dL ^ key), originZ);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(28173, 0xfa5309f6661d04aL ^ key), sizeBase);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(25411, 0x4bdc31c553775d01L ^ key), profile.mode);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(22066, 0xffed9633575e87dL ^ key), swarm.turnAngle[slot]);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(25624, 0xf235c295e75a56L ^ key), swarm.phase[slot]);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(6023, 0x6381bd0ddefe29c4L ^ key), intensity);

        // Orientation is only written for mode 2; others get the identity (0, 0, 0, 1).
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(5909, 0x5c042b3e01db2958L ^ key), sparkShape ? swarm.quatX[slot] : 0.0f);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(19540, 0x6fc45a2a229a721dL ^ key), sparkShape ? swarm.quatY[slot] : 0.0f);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(31775, 0x605203866ec3c25fL ^ key), sparkShape ? swarm.quatZ[slot] : 0.0f);
        MemoryUtil.memPutFloat(vertexPointer + decodeLong(25121, 0x2b20d75e2f13dc60L ^ key), sparkShape ? swarm.quatW[slot] : 1.0f);

        // Two colours per vertex: the lit body and an overlay from the unlit palette colour.
        writeColor(vertexPointer + decodeLong(4823, 0x362c0375fed92c9dL ^ key), colorR, colorG, colorKey, colorB,
                alpha * profile.opacity * Math.min(glowWeight, 1.0f));
        writeColor(vertexPointer + decodeLong(26967, 0x3e6a99601ffb571fL ^ key), baseR, baseG, colorKey, baseB,
                alpha * profile.overlayOpacity * glowWeight);

        // Replicate vertex 0 into the remaining three vertices of the quad.
        MemoryUtil.memCopy(vertexPointer, vertexPointer + VERTEX_SIZE, VERTEX_SIZE);
        MemoryUtil.memCopy(vertexPointer, vertexPointer + VERTEX_SIZE * decodeLong(5322, 0x79b9099def72a8cL ^ key), VERTEX_SIZE);
        MemoryUtil.memCopy(vertexPointer, vertexPointer + VERTEX_SIZE * decodeLong(21447, 0x46a7aa75eed96d83L ^ key), VERTEX_SIZE);
    }

    /** Writes an RGBA colour as four bytes. */
    private static void writeColor(long addr, float r, float g, long key, float b, float a) {
        MemoryUtil.memPutByte(addr, (byte) toByte(r));
        MemoryUtil.memPutByte(addr + 1L, (byte) toByte(g));
        MemoryUtil.memPutByte(addr + decodeLong(8784, 0x26be863452107aa7L ^ key), (byte) toByte(b));
        MemoryUtil.memPutByte(addr + decodeLong(28477, 0x8879655d055b7dbL ^ key), (byte) toByte(a));
    }

    private static int toByte(float v) {
        return Math.round(Math.clamp(v, 0.0f, 1.0f) * 255.0f);
    }

    /**
     * Grow-only reallocation of the CPU-side vertex staging buffer.
     */
    private static void ensureBufferCapacity(int count, long key) {
        int floor = count * PARTICLE_STRIDE;
        if (vertexBuffer != null && vertexBuffer.capacity() >= floor) {
            return;
        }
        int sh = vertexBuffer != null
                ? vertexBuffer.capacity() * 2
                : decodeInt(26847, 0x5975c2cdc64a06e9L ^ key) * PARTICLE_STRIDE;
        vertexBuffer = vertexBuffer != null
                ? MemoryUtil.memRealloc(vertexBuffer, Math.max(floor, sh))
                : MemoryUtil.memAlloc(Math.max(floor, sh));
    }

    /**
     * Whether the ambience pipeline compiled.
     */
    private static boolean isPipelineValid() {
        return RenderSystem.getDevice().precompilePipeline(RenderPipelines.AMBIENCE).isValid();
    }

    /**
     * Uploads the staged vertices and parameters, then draws the particles as indexed quads into the colour
     * target, sampling the depth texture of the scene target.
     */
    private static void renderParticles(class_276 sourceFb, long key, class_276 staticDepth, int particleCount) {
        long timerKey = key ^ 0x3bcb8bde3e0fL;
        long passLabelKey = key ^ 0x73815c2316efL;
        long bufferKey = key ^ 0x456650d70d1cL;
        try {
            GpuTextureView srcColor = sourceFb.method_71639();
            GpuTextureView depthView = staticDepth.method_71640();
            if (srcColor == null || depthView == null) {
                return;
            }
            GpuDevice device = RenderSystem.getDevice();
            CommandEncoder encoder = device.createCommandEncoder();
            ensureBuffers(device, particleCount * PARTICLE_STRIDE, bufferKey);

            // Upload the staging buffer into the GPU buffer each frame.
            encoder.writeToBuffer(vertexGpuBuffer.slice(0L, (long) particleCount * PARTICLE_STRIDE), vertexBuffer);

            // Three vec4 rows: near/far and a constant, viewport size and a constant, smoothed settings.
            Std140Builder u = Std140Builder.intoBuffer(uniformData.clear())
                    .putVec4(0.05f, class_310.method_1551().field_1773.method_32796(), 0.3f, 0.0f)
                    .putVec4(srcColor.getWidth(0), srcColor.getHeight(0), 0.9f, 0.0f)
                    .putVec4(tintRed, tintGreen, dustAmount, 0.0f);
            encoder.writeToBuffer(uniformGpuBuffer.slice(), u.get());

            GpuBufferSlice shaderUniforms = RenderSystem.getDynamicUniforms().method_71106(
                    RenderSystem.getModelViewMatrix(), new Vector4f(1.0f),
                    new Vector3f(), new Matrix4f());
            RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
            GpuBuffer indexBuffer = indices.method_68274(particleCount * decodeInt(15210, 0x2d763b07269943cdL ^ key));

            GpuQuery timer = timingEnabled ? pollTimerQuery(timerKey, encoder) : null;
            try (RenderPass pass = encoder.createRenderPass(() ->
                    decodeString(1848611280 - (char) -30703, -1848611280 - -32297, (int) passLabelKey),
                    srcColor, OptionalInt.empty())) {
                pass.setPipeline(RenderPipelines.AMBIENCE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform(decodeString(839634420 + 20833, -839634420 - 19264, (int) key), shaderUniforms);
                pass.setUniform(decodeString(839634420 + 20841, 839634420 + (char) -29995, (int) key), uniformGpuBuffer);
                pass.bindTexture(decodeString(839634420 + 20843, -839634420 - 23918, (int) key), depthView,
                        RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                pass.setVertexBuffer(0, vertexGpuBuffer);
                pass.setIndexBuffer(indexBuffer, indices.method_31924());
                pass.drawIndexed(0, 0, particleCount * decodeInt(15210, 0x2d763b07269943cdL ^ key), 1);
                metric(decodeString(839634420 + 20835, -839634420 - 28476, (int) key));
            } finally {
                if (timer != null) {
                    encoder.timerQueryEnd(timer);
                    timerQuery = timer;
                }
            }
        } catch (Throwable t) {
            metric(decodeString(839634420 + 20829, -839634420 + -(char) -23786, (int) key));
            String message = t.toString();
            if (!message.equals(lastError)) {
                lastError = message;
                dev.bellevo.loader.fabric.visual.VisualManager.LOGGER.error(
                        decodeString(839634420 + 20838, 839634420 + 14152, (int) key), t);
            }
        }
    }

    /**
     * Creates the parameter buffer once and replaces the vertex buffer with a doubled size when it is too small.
     */
    private static void ensureBuffers(GpuDevice device, int needed, long key) {
        long paramsLabelKey = key ^ 0x48afd7200dafL;
        long particlesLabelKey = key ^ 0x3f01f7ed2f28L;
        if (uniformGpuBuffer == null) {
            uniformGpuBuffer = device.createBuffer(
                    dev.bellevo.loader.fabric.visual.VisualManager.label(() -> decodeString(
                            -1241888250 - -(char) -10782, -1241757180 + -(char) -7725, (int) paramsLabelKey)),
                    decodeInt(27932, 0x39c8c5d47adb98acL ^ key),
                    decodeLong(15203, 0x47765dd770d0c1b0L ^ key));
            uniformData = MemoryUtil.memAlloc(decodeInt(27774, 0xfc9760f0fa319ccL ^ key));
        }

        if (vertexGpuBuffer != null && vertexGpuBuffer.size() >= (long) needed) {
            return;
        }
        long size = decodeLong(4672, 0x7393ba8af8a1688eL ^ key);
        while (size < (long) needed) {
            size <<= 1;
        }
        if (vertexGpuBuffer != null) {
            vertexGpuBuffer.close();
        }
        vertexGpuBuffer = device.createBuffer(
                dev.bellevo.loader.fabric.visual.VisualManager.label(() -> decodeString(
                        -1791595830 - 11619, -1791595830 - 2754, (int) particlesLabelKey)),
                decodeInt(22713, 0x7be82da33fa92d08L ^ key),
                size);
    }

    /**
     * Enables or disables timer-query profiling and resets the running totals.
     */
    public static void setTiming(boolean enabled) {
        timingEnabled = enabled;
        totalQueryMs = 0.0;
        totalCpuMs = 0.0;
        sampleCount = 0;
    }

    /**
     * Reads the pending timer query (returns null while its value is not ready), logs averages every fixed number
     * of samples, and begins a new query.
     */
    private static GpuQuery pollTimerQuery(long key, CommandEncoder encoder) {
        if (timerQuery != null) {
            OptionalLong value = timerQuery.getValue();
            if (value.isEmpty()) {
                return null;
            }
            timerQuery.close();
            timerQuery = null;
            totalQueryMs += value.getAsLong() / 1.0E6;
            sampleCount++;
            if (sampleCount == decodeInt(21557, 0x3d4f77250d87129eL ^ key)) {
                dev.bellevo.loader.fabric.visual.VisualManager.LOGGER.info(
                        decodeString(-1177401810 - 9432, -1177401810 - 16734, (int) key),
                        String.format(Locale.ROOT, decodeString(-1177401810 - 9437, 1177401810 + 13564, (int) key),
                                totalCpuMs / sampleCount),
                        String.format(Locale.ROOT, decodeString(-1177401810 - 9425, 1177401810 + 7815, (int) key),
                                totalQueryMs / sampleCount),
                        particles.count, visibleCount, module.profile.get());
                totalQueryMs = 0.0;
                totalCpuMs = 0.0;
                sampleCount = 0;
            }
        }
        return encoder.timerQueryBegin();
    }

    private static void setColor(float[] target, int startIndex, int argb, long key) {
        target[startIndex] = (argb >> decodeInt(16470, 0x1dd34c18664be74aL ^ key)
                & decodeInt(20394, 0x7989a896740968baL ^ key)) / 255.0f;
        target[startIndex + 1] = (argb >> decodeInt(2017, 0x503b40a6db2420f7L ^ key)
                & decodeInt(23288, 0x4afe52814557de7L ^ key)) / 255.0f;
        target[startIndex + 2] = (argb & decodeInt(23288, 0x4afe52814557de7L ^ key)) / 255.0f;
    }

    /** Moves {@code current} toward {@code target} by at most {@code step}. */
    private static float approach(float current, long key, float target, float step) {
        if (current < target) {
            return Math.min(target, current + step);
        }
        return Math.max(target, current - step);
    }

    public static void install(AmbienceModule m, ModuleContext ctx) {
        module = m;
        context = ctx;
    }

    /**
     * Reports a metric: one path name counts as a hit, every other name as a miss.
     */
    public static void metric(String path) {
        long key = 109422228142208L;
        if (context != null) {
            context.metric(path, path.equals(decodeString(653646090 + 18456, -653646090 - 31924, (int) key))
                    ? (double) ++metricHits : ++metricMisses);
        }
    }

    public static void uninstall() {
        long key = 8493953685328L;
        int errors = 0;
        try {
            dev.bellevo.loader.fabric.visual.PipelineCleanup.release(RenderPipelines.AMBIENCE);
        } catch (Exception e) {
            errors++;
        }
        try {
            if (timerQuery != null) {
                timerQuery.close();
            }
        } catch (Exception e) {
            errors++;
        } finally {
            timerQuery = null;
        }
        try {
            if (vertexGpuBuffer != null) {
                vertexGpuBuffer.close();
            }
        } catch (Exception e) {
            errors++;
        } finally {
            vertexGpuBuffer = null;
        }
        try {
            if (uniformGpuBuffer != null) {
                uniformGpuBuffer.close();
            }
        } catch (Exception e) {
            errors++;
        } finally {
            uniformGpuBuffer = null;
        }
        try {
            if (vertexBuffer != null) {
                MemoryUtil.memFree(vertexBuffer);
            }
        } catch (Exception e) {
            errors++;
        } finally {
            vertexBuffer = null;
        }
        try {
            if (uniformData != null) {
                MemoryUtil.memFree(uniformData);
            }
        } catch (Exception e) {
            errors++;
        } finally {
            uniformData = null;
        }
        particles.clear();
        lastWorld = null;
        module = null;
        context = null;
        lastFrameNanos = 0L;
        initialized = false;
        if (errors != 0) {
            throw new IllegalStateException(
                    decodeString(1491576600 + (char) -22554, -1491576600 + -(char) -10088, (int) key));
        }
    }

    private static final String[] stringTable;
    private static final String[] stringCache;
    private static final long[] keyTable;
    private static final Integer[] intCache;
    private static final long[] longKeys;
    private static final Long[] longCache;
    public static int branchFlag;

    /** Decodes and caches an entry of the encrypted string table. */
    private static String decodeString(int macroStart, int macroEnd, int callsite) {
        int index = (macroStart ^ callsite ^ 0xffffd9aa) & 0xffff;
        if (stringCache[index] == null) {
            char[] chars = stringTable[index].toCharArray();
            int phase = switch (chars[0] & 0xff) {
                case 0 -> 193;
                case 1 -> 97;
                case 2 -> 143;
                case 3 -> 184;
                case 4 -> 199;
                case 5 -> 132;
                case 6 -> 166;
                case 7 -> 94;
                case 8 -> 28;
                case 9 -> 55;
                case 10 -> 208;
                case 11 -> 183;
                case 12 -> 210;
                case 13 -> 235;
                case 14 -> 134;
                case 15 -> 29;
                case 16 -> 225;
                case 17 -> 140;
                case 18 -> 175;
                case 19 -> 185;
                case 20 -> 144;
                case 21 -> 80;
                case 22 -> 66;
                case 23 -> 147;
                case 24 -> 177;
                case 25 -> 36;
                case 26 -> 40;
                case 27 -> 114;
                case 28 -> 131;
                case 29 -> 151;
                case 30 -> 245;
                case 31 -> 242;
                case 32 -> 19;
                case 33 -> 39;
                case 34 -> 181;
                case 35 -> 190;
                case 36 -> 5;
                case 37 -> 156;
                case 38 -> 91;
                case 39 -> 32;
                case 40 -> 63;
                case 41 -> 170;
                case 42 -> 129;
                case 43 -> 222;
                case 44 -> 150;
                case 45 -> 188;
                case 46 -> 250;
                case 47 -> 90;
                case 48 -> 41;
                case 49 -> 254;
                case 50 -> 10;
                case 51 -> 192;
                case 52 -> 73;
                case 53 -> 31;
                case 54 -> 8;
                case 55 -> 186;
                case 56 -> 243;
                case 57 -> 88;
                case 58 -> 122;
                case 59 -> 13;
                case 60 -> 125;
                case 61 -> 57;
                case 62 -> 78;
                case 63 -> 149;
                case 64 -> 204;
                case 65 -> 104;
                case 66 -> 106;
                case 67 -> 205;
                case 68 -> 155;
                case 69 -> 126;
                case 70 -> 115;
                case 71 -> 75;
                case 72 -> 52;
                case 73 -> 218;
                case 74 -> 202;
                case 75 -> 77;
                case 76 -> 228;
                case 77 -> 200;
                case 78 -> 203;
                case 79 -> 209;
                case 80 -> 92;
                case 81 -> 244;
                case 82 -> 47;
                case 83 -> 4;
                case 84 -> 62;
                case 85 -> 162;
                case 86 -> 117;
                case 87 -> 2;
                case 88 -> 15;
                case 89 -> 153;
                case 90 -> 164;
                case 91 -> 198;
                case 92 -> 38;
                case 93 -> 255;
                case 94 -> 107;
                case 95 -> 195;
                case 96 -> 95;
                case 97 -> 58;
                case 98 -> 171;
                case 99 -> 6;
                case 100 -> 48;
                case 101 -> 145;
                case 102 -> 33;
                case 103 -> 59;
                case 104 -> 109;
                case 105 -> 221;
                case 106 -> 169;
                case 107 -> 206;
                case 108 -> 141;
                case 109 -> 191;
                case 110 -> 25;
                case 111 -> 215;
                case 112 -> 216;
                case 113 -> 223;
                case 114 -> 248;
                case 115 -> 12;
                case 116 -> 220;
                case 117 -> 196;
                case 118 -> 89;
                case 119 -> 182;
                case 120 -> 81;
                case 121 -> 44;
                case 122 -> 121;
                case 123 -> 103;
                case 124 -> 179;
                case 125 -> 17;
                case 126 -> 43;
                case 127 -> 102;
                case 128 -> 187;
                case 129 -> 133;
                case 130 -> 120;
                case 131 -> 96;
                case 132 -> 214;
                case 133 -> 46;
                case 134 -> 93;
                case 135 -> 197;
                case 136 -> 252;
                case 137 -> 154;
                case 138 -> 249;
                case 139 -> 110;
                case 140 -> 11;
                case 141 -> 135;
                case 142 -> 26;
                case 143 -> 240;
                case 144 -> 241;
                case 145 -> 174;
                case 146 -> 22;
                case 147 -> 50;
                case 148 -> 138;
                case 149 -> 127;
                case 150 -> 167;
                case 151 -> 247;
                case 152 -> 16;
                case 153 -> 201;
                case 154 -> 101;
                case 155 -> 173;
                case 156 -> 124;
                case 157 -> 67;
                case 158 -> 119;
                case 159 -> 98;
                case 160 -> 42;
                case 161 -> 70;
                case 162 -> 87;
                case 163 -> 233;
                case 164 -> 238;
                case 165 -> 35;
                case 166 -> 112;
                case 167 -> 23;
                case 168 -> 168;
                case 169 -> 213;
                case 170 -> 54;
                case 171 -> 219;
                case 172 -> 178;
                case 173 -> 236;
                case 174 -> 176;
                case 175 -> 253;
                case 176 -> 130;
                case 177 -> 76;
                case 178 -> 3;
                case 179 -> 224;
                case 180 -> 146;
                case 181 -> 246;
                case 182 -> 68;
                case 183 -> 0;
                case 184 -> 21;
                case 185 -> 231;
                case 186 -> 7;
                case 187 -> 60;
                case 188 -> 137;
                case 189 -> 9;
                case 190 -> 128;
                case 191 -> 37;
                case 192 -> 123;
                case 193 -> 105;
                case 194 -> 227;
                case 195 -> 159;
                case 196 -> 108;
                case 197 -> 251;
                case 198 -> 158;
                case 199 -> 142;
                case 200 -> 82;
                case 201 -> 157;
                case 202 -> 53;
                case 203 -> 113;
                case 204 -> 100;
                case 205 -> 34;
                case 206 -> 180;
                case 207 -> 194;
                case 208 -> 83;
                case 209 -> 64;
                case 210 -> 139;
                case 211 -> 148;
                case 212 -> 230;
                case 213 -> 84;
                case 214 -> 116;
                case 215 -> 79;
                case 216 -> 136;
                case 217 -> 20;
                case 218 -> 51;
                case 219 -> 24;
                case 220 -> 207;
                case 221 -> 18;
                case 222 -> 49;
                case 223 -> 152;
                case 224 -> 239;
                case 225 -> 30;
                case 226 -> 56;
                case 227 -> 1;
                case 228 -> 72;
                case 229 -> 234;
                case 230 -> 211;
                case 231 -> 217;
                case 232 -> 99;
                case 233 -> 61;
                case 234 -> 189;
                case 235 -> 86;
                case 236 -> 14;
                case 237 -> 163;
                case 238 -> 118;
                case 239 -> 161;
                case 240 -> 172;
                case 241 -> 45;
                case 242 -> 69;
                case 243 -> 111;
                case 244 -> 232;
                case 245 -> 237;
                case 246 -> 74;
                case 247 -> 160;
                case 248 -> 226;
                case 249 -> 212;
                case 250 -> 165;
                case 251 -> 229;
                case 252 -> 85;
                case 253 -> 65;
                case 254 -> 71;
                default -> 27;
            };
            int shift = macroEnd ^ callsite;
            int low = (shift & 255) - phase;
            if (low < 0) low += 256;
            int high = ((shift & 65535) >>> 8) - phase;
            if (high < 0) high += 256;
            for (int i = 0; i < chars.length; i++) {
                if ((i & 1) == 0) {
                    chars[i] ^= low;
                    low = (chars[i] ^ ((low >>> 3) | (low << 5))) & 255;
                } else {
                    chars[i] ^= high;
                    high = (chars[i] ^ ((high >>> 3) | (high << 5))) & 255;
                }
            }
            stringCache[index] = new String(chars).intern();
        }
        return stringCache[index];
    }

    /** Decodes and caches an encrypted int constant. */
    private static int decodeInt(int macroStart, long callsite) {
        int k = macroStart ^ (int) (callsite & 0x7fffL) ^ 0x3e54;
        if (intCache[k] == null) {
            intCache[k] = (int) (keyTable[k] ^ callsite);
        }
        return intCache[k];
    }

    /** Decodes and caches an encrypted long constant. */
    private static long decodeLong(int macroStart, long callsite) {
        int k = (macroStart ^ (int) callsite ^ 0x3138) & 0x7fff;
        if (longCache[k] == null) {
            longCache[k] = longKeys[k] ^ callsite;
        }
        return longCache[k];
    }

    static {
        try {
            // String table: two length-prefixed chunk streams, each chunk XOR-masked with a 7-entry cycle.
            String[] table = new String[16];
            int tableCount = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u000f';
            int pos = -1;
            boolean secondData = false;
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask = switch (i % 7) {
                        case 0 -> 59;
                        case 1 -> 111;
                        case 2 -> 81;
                        case 3 -> 26;
                        case 4 -> 125;
                        case 5 -> 45;
                        default -> 72;
                    };
                    chars[i] = (char) (chars[i] ^ mask);
                }
                table[tableCount++] = new String(chars).intern();
                if ((pos += chunkLength) < dataLength) {
                    chunkLength = data.charAt(pos);
                    continue;
                }
                if (secondData) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\u0004';
                pos = -1;
                secondData = true;
            }
            stringTable = table;
            stringCache = new String[16];

            // Int constants: big-endian 8-byte blocks from two data strings, XOR-ed with the table key.
            long tableKey = 58420056379085L;
            long[] ints = new long[14];
            int intCount = 0;
            String intData = "";
            int intDataLength = "".length();
            int intOffset = 0;
            boolean secondIntData = false;
            while (true) {
                int start = intOffset;
                intOffset += 8;
                byte[] bytes = intData.substring(start, intOffset).getBytes("");
                ints[intCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ tableKey;
                if (intOffset < intDataLength) {
                    continue;
                }
                if (secondIntData) {
                    break;
                }
                intData = "";
                intDataLength = "".length();
                intOffset = 0;
                secondIntData = true;
            }
            keyTable = ints;
            intCache = new Integer[14];

            // Long constants, same layout.
            long[] longs = new long[19];
            int longCount = 0;
            String longData = "";
            int longDataLength = "".length();
            int longOffset = 0;
            boolean secondLongData = false;
            while (true) {
                int start = longOffset;
                longOffset += 8;
                byte[] bytes = longData.substring(start, longOffset).getBytes("");
                longs[longCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ tableKey;
                if (longOffset < longDataLength) {
                    continue;
                }
                if (secondLongData) {
                    break;
                }
                longData = "";
                longDataLength = "".length();
                longOffset = 0;
                secondLongData = true;
            }
            longKeys = longs;
            longCache = new Long[19];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
