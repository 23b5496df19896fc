package dev.bellevo.features.afterglow;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bellevo.blur.RenderPipelines;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.mixin.LivingEntityRendererInvoker;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.PipelineCleanup;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.resource.IrisShaderCheck;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10275;
import net.minecraft.class_1109;
import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
import net.minecraft.class_1569;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_922;
import net.minecraft.class_9909;
import net.minecraft.class_9960;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class AfterglowRenderer {
    private static final RenderStateDataKey<AfterglowState> dataKey;
    private static final float baseDistance = 1.45F;
    private static final float edgeFade = 0.08F;
    private static final float settleOffset = 0.05F;
    private static final float lengthScale = 5.0F;
    private static final float minSamples = 14.0F;
    private static final float maxSamples = 200.0F;
    private static final float entryLifetime = 8.0F;
    private static final float dissolveTime = 0.55F;
    private static final float fullScale = 1.0F;
    private static final class_3414 wooshSound;
    private static final long seed;
    private static final Int2ObjectOpenHashMap<AfterglowState> activeGlows;
    private static final Int2FloatOpenHashMap damageTimes;
    private static final AfterglowBuffer buffer;
    private static final class_5819 random;
    private static final Vector3f scratchVector;
    private static long lastFrameNanos;
    private static long lastSoundNanos;
    private static float elapsed;
    private static @Nullable class_638 level;
    private static float freezeAmount;
    private static boolean timingEnabled;
    private static double timingTotal;
    private static int timingSamples;
    private static final float[] currentColor;
    private static final float[] targetColor;
    private static float glowLevel;
    private static boolean initialized;
    private static float firstPacked;
    private static float secondPacked;
    private static float accentPacked;
    private static final Set<class_10017> extractedEntities;
    static AfterglowModule module;
    private static ModuleContext context;
    private static int primaryMetric;
    private static int secondaryMetric;
    public static int sharedState;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    private static final long[] numberTable;
    private static final Integer[] intCache;
    private static final long[] longTable;
    private static final Long[] longCache;

    private AfterglowRenderer() {
    }

    public static void beginFrame() {
        long key = 13299038777744L;
        long colorKey = key ^ 0x7dbd6b1e4888L;
        if (GameHooks.claimed(stringAt(1820038020 - 13063, -1820038020 - -20167, (int) key))) {
            return;
        }
        long l = System.nanoTime();
        float dt = lastFrameNanos != 0L && l - lastFrameNanos < 500_000_000L ? Math.min((l - lastFrameNanos) / 1.0E9F, 0.1F) : 0.0F;
        lastFrameNanos = l;
        elapsed += dt;
        class_310 client = class_310.method_1551();
        AfterglowModule module = AfterglowRenderer.module;
        if (client.field_1687 != level) {
            level = client.field_1687;
            activeGlows.clear();
            damageTimes.clear();
            buffer.clear();
        }
        if (!module.enabled()) {
            activeGlows.clear();
            initialized = false;
        } else {
            updateColors(module, dt, colorKey);
        }
        Iterator<AfterglowState> iterator = activeGlows.values().iterator();
        while (iterator.hasNext()) {
            AfterglowState active = iterator.next();
            if (!active.dissolving) {
                class_1309 entity = active.entity;
                if (entity.method_31481()) {
                    if (active.renderState == null || active.finished() || entity == client.field_1724) {
                        iterator.remove();
                        continue;
                    }
                    active.dissolving = true;
                } else if (!entity.method_29504() && !active.preview) {
                    iterator.remove();
                    continue;
                }
            }
            updateEntry(active, module, dt);
            if (active.preview && active.age >= active.duration + dissolveTime + fullScale) {
                iterator.remove();
                continue;
            }
            if (active.dissolving && active.finished()) {
                iterator.remove();
            }
        }
        buffer.update(dt, elapsed);
        Iterator<Int2FloatMap.Entry> damage = damageTimes.int2FloatEntrySet().iterator();
        while (damage.hasNext()) {
            if (elapsed - damage.next().getFloatValue() > entryLifetime) {
                damage.remove();
            }
        }
        if (timingEnabled && (!activeGlows.isEmpty() || buffer.activeCount > 0)) {
            timingTotal += (System.nanoTime() - l) / 1_000_000.0D;
            if (++timingSamples == 120) {
                VisualManager.LOGGER.info(stringAt(1820038020 - 13061, 1820038020 - 17944, (int) key),
                        String.format(Locale.ROOT, stringAt(1820038020 - 13075, -1820038020 - -13515, (int) key), timingTotal / timingSamples),
                        activeGlows.size(), buffer.activeCount);
                timingTotal = 0.0D;
                timingSamples = 0;
            }
        }
    }

    private static void updateEntry(AfterglowState active, AfterglowModule module, float dt) {
        boolean mc = AfterglowMenu.guard;
        if (mc) {
            active.age = freezeAmount + dt;
            return;
        }
        active.age = freezeAmount >= 0.0F ? freezeAmount * active.duration : active.age + dt;
        float duration = active.duration;
        float progress = Math.clamp(active.age / duration, 0.0F, 1.0F);
        if (active.preview && active.age > duration + dissolveTime) {
            float dissolve = Math.clamp((active.age - duration - dissolveTime) / fullScale, 0.0F, 1.0F);
            float fade = 1.0F - dissolve * dissolve * (3.0F - 2.0F * dissolve);
            active.fadeLevel = Math.min(fade, 0.999F);
            active.alpha = easeCurve(fade);
            active.edgeSoftness = smoothstep(0.0F, 0.3F, fade);
            active.glow = 0.6F * wobble(fade);
            return;
        }

        active.fadeLevel = progress;
        active.alpha = easeCurve(progress);
        active.edgeSoftness = smoothstep(0.0F, 0.14F, progress);
        active.glow = wobble(progress);
        spawnParticles(active, module, dt);
    }

    private static float easeCurve(float progress) {
        float alpha = Math.clamp((progress - edgeFade) / 0.92F, 0.0F, 1.0F);
        float eased = alpha * alpha * (3.0F - 2.0F * alpha);
        return -settleOffset + 1.051F * eased;
    }

    private static float wobble(float progress) {
        float ramp = Math.clamp(progress / 0.2F, 0.0F, 1.0F);
        float pulse = class_3532.method_15374(ramp * 3.1415927F);
        return pulse * pulse * (1.0F - 0.4F * ramp);
    }

    private static void updateColors(AfterglowModule module, float dt, long key) {
        long writeKey = key ^ 0x474bda110bffL;
        long packKey = key ^ 0x61442fb852caL;
        boolean mc = AfterglowMenu.guard;
        GlowColor color = GlowColor.resolve(module.colorSetting.get(), module.zoomLag.argb());
        writeColor(targetColor, 0, color.primary, writeKey);
        writeColor(targetColor, 3, color.secondary, writeKey);
        writeColor(targetColor, intAt(28482, 0x4d83fc16ff7d445aL ^ key), color.accent, writeKey);
        float t = initialized ? 1.0F - (float) Math.exp(-dt * 3.5) : 1.0F;
        for (int i = 0; i < currentColor.length; i++) {
            currentColor[i] += (targetColor[i] - currentColor[i]) * t;
            if (mc) {
                return;
            }
        }

        glowLevel += (module.closeEase.floatValue() - glowLevel) * t;
        initialized = true;
        firstPacked = packColor(currentColor, packKey, 0);
        secondPacked = packColor(currentColor, packKey, 3);
        accentPacked = packColor(currentColor, packKey, intAt(12948, 0x2e02127ad0669989L ^ key));
    }

    private static void spawnParticles(AfterglowState active, AfterglowModule module, float dt) {
        boolean spawnAll = AfterglowMenu.guard;
        if (!spawnAll && active.count == 0) {
            return;
        }
        float[] plan = active.samples;
        if (!spawnAll && plan == null) {
            float cover = Math.clamp(active.sizeFactor * lengthScale, minSamples, maxSamples);
            active.plan(Math.round(cover * module.sensorSize.floatValue()), random);
            plan = active.samples;
        }
        if (plan == null || active.particles == 0) {
            return;
        }
        float step = 1.0F + 0.6F * active.glow;
        if (spawnAll) {
            // Single step; the bound is compared against the sign of the freeze amount
            int freezeSign = freezeAmount > 0.0F ? 1 : freezeAmount == 0.0F ? 0 : -1;
            if (freezeSign < active.particles && plan[active.cursor * 4 + 3] <= active.alpha) {
                emitParticle(active, plan, active.cursor++, step);
            }
            return;
        }
        if (freezeAmount >= 0.0F) {
            // Frozen: sample random points near the current alpha threshold
            for (int quota = Math.round((float) active.particles * dt / active.duration * (1.0F + random.method_43057())); quota > 0; --quota) {
                int index = random.method_43048(active.particles);
                if (Math.abs(plan[index * 4 + 3] - active.alpha) < 0.12F) {
                    emitParticle(active, plan, index, step);
                }
            }
            return;
        }
        while (active.cursor < active.particles && plan[active.cursor * 4 + 3] <= active.alpha) {
            emitParticle(active, plan, active.cursor++, step);
        }
    }

    private static void emitParticle(AfterglowState active, float[] plan, int index, float boost) {
        boolean mc = AfterglowMenu.guard;
        int sample = (int) plan[index * 4];
        if (!mc) {
            if (sample >= active.count) {
                return;
            }
            active.point(sample, plan[index * 4 + 1], plan[index * 4 + 2], scratchVector);
        }
        double x = active.originX + scratchVector.x;
        double y = active.originY + scratchVector.y;
        double z = active.originZ + scratchVector.z;
        float nx = active.normal(sample, 0);
        float ny = active.normal(sample, 1);
        float nz = active.normal(sample, 2);

        if (mc) {
            buffer.emit(active.glowColor, x, y, z, nx, ny, nz, 1.0F);
            return;
        }
        buffer.emit(active.glowColor, x, y, z, nx, ny, nz, boost);
        if (random.method_43056()) {
            buffer.emit(AfterglowPreset.FAINT, x, y, z, nx, ny, nz, 1.0F);
        }
    }

    public static void addPass(class_9909 graph, class_9960 taskPool, GpuBufferSlice timeUniform) {
        if (GameHooks.claimed(stringAt(-304475610 - -29671, 304475610 - (char) -23494, (int) 29703689377766L))) {
            return;
        }
        if (buffer.activeCount > 0) {
            buffer.addPass(graph, taskPool, timeUniform, currentColor, glowLevel, elapsed);
        }
    }

    public static void extract(class_1297 entity, class_10017 renderState) {
        long key = 84929280123111L;
        long eligibleKey = key ^ 0xf9eac9257d3L;
        long soundKey = key ^ 0x5f315dc6c4eeL;
        AfterglowModule module = AfterglowRenderer.module;
        if (!module.enabled() || !(entity instanceof class_1309 living) || !(renderState instanceof class_10042 living2)) {
            return;
        }
        AfterglowState active = activeGlows.get(living.method_5628());
        if (active == null || active.entity != living) {
            // Start tracking a newly dead entity
            if (!living.method_29504() || !isEligible(living, module, eligibleKey) || !pipelinesReady())
                return;

            active = new AfterglowState(living, (living.method_5628() * 625341585 ^ 0x5f356495) & 0xffffff, AfterglowPreset.byName(module.preset.get()));
            active.duration = baseDistance / module.openEase.floatValue();
            activeGlows.put(living.method_5628(), active);
            updateEntry(active, module, 0.0F);

            if (module.elapsed.enabled()) {
                playPoofSound(living, module.openEase.floatValue(), soundKey);
            }
        }

        active.renderState = renderState;
        active.originX = renderState.field_53325;
        active.originY = renderState.field_53326;
        active.originZ = renderState.field_53327;
        if (active.count == 0) {
            active.pitch = 0.0F;
            active.scale = Math.max(renderState.field_53330, 0.2F);
        }
        active.yaw = (180.0F - living2.field_53446) * 0.017453292F;
        if (active.preview) {
            living2.field_53449 = active.age <= active.duration + dissolveTime ? active.age * 20.0F : 0.0F;
        }
        if (module.active.enabled()) {
            active.flipAngle = Math.min(1.0F, class_3532.method_15355(Math.max(0.0F, (living2.field_53449 - 1.0F) / 20.0F * 1.6F))) * getFlipDegrees(living) * 0.017453292F;
        } else {
            living2.field_53449 = 0.0F;
            active.flipAngle = 0.0F;
        }
        living2.field_53460 = false;
        renderState.field_53335 = false;
        extractedEntities.add(renderState);
        renderState.setData(dataKey, active);
    }

    public static boolean beginSubmit(class_10017 renderState, double x, double y, double z) {
        AfterglowState active = renderState.getData(dataKey);
        if (active == null) {
            return false;
        }
        if (active.finished()) {
            return true;
        }
        active.submitX = (float) x;
        active.submitY = (float) y;
        active.submitZ = (float) z;
        return false;
    }

    public static boolean dissolving(class_10017 renderState) {
        return renderState.getData(dataKey) != null;
    }

    public static class_11659 collector(class_10017 renderState, class_11659 base) {
        AfterglowState active = renderState.getData(dataKey);
        return active == null ? base : new SwappingRenderer(base, base, active);
    }

    public static List<class_10017.class_11680> shadow(class_10017 renderState, List<class_10017.class_11680> shadows) {
        AfterglowState active = renderState.getData(dataKey);
        return active == null ? shadows : active.shadow(shadows);
    }

    public static void submitGhosts(class_898 dispatcher, class_11658 camera, class_4587 matrices, class_11659 submit) {
        if (activeGlows.isEmpty()) {
            return;
        }
        class_243 cameraPos = camera.field_63082.field_63078;
        Iterator<AfterglowState> iterator = activeGlows.values().iterator();
        while (iterator.hasNext()) {
            AfterglowState active = iterator.next();
            class_10017 ghost = active.renderState;
            if (!active.dissolving || ghost == null || active.finished()) {
                continue;
            }
            ghost.field_61821 = 0;
            dispatcher.method_72976(ghost, camera.field_63082, ghost.field_53325 - cameraPos.field_1352,
                    ghost.field_53326 - cameraPos.field_1351,
                    ghost.field_53327 - cameraPos.field_1350, matrices, submit);
        }
    }

    public static boolean hidesPoof(class_1309 entity) {
        return module.enabled() && activeGlows.containsKey(entity.method_5628());
    }

    public static boolean preview(class_1309 entity) {
        long key = 58550342439746L;
        long soundKey = key ^ 0x274f2e08b74bL;
        AfterglowModule module = AfterglowRenderer.module;
        if (!pipelinesReady()) {
            return false;
        }
        AfterglowState active = new AfterglowState(entity, (entity.method_5628() * 625341585 ^ 0x5f356495 ^ random.method_43048(65536)) & 0xffffff, AfterglowPreset.byName(module.preset.get()));
        active.duration = baseDistance / module.openEase.floatValue();
        active.preview = true;
        activeGlows.put(entity.method_5628(), active);
        updateEntry(active, module, 0.0F);

        if (module.elapsed.enabled()) {
            lastSoundNanos = 0L;
            playPoofSound(entity, module.openEase.floatValue(), soundKey);
        }
        return true;
    }

    public static boolean previewReady() {
        return pipelinesReady();
    }

    public static float previewLength() {
        return baseDistance / module.openEase.floatValue() + dissolveTime + fullScale;
    }

    public static float previewGone() {
        return baseDistance / module.openEase.floatValue() + dissolveTime;
    }

    public static void previewEnd(class_1309 entity) {
        AfterglowState active = activeGlows.get(entity.method_5628());
        if (active != null && active.preview) {
            activeGlows.remove(entity.method_5628());
        }
    }

    public static void onDamage(@Nullable class_1297 target, int attackerId) {
        class_310 client = class_310.method_1551();
        if (target == null || client.field_1724 == null || attackerId != client.field_1724.method_5628() || target == client.field_1724) {
            return;
        }
        damageTimes.put(target.method_5628(), elapsed);
    }

    private static boolean isEligible(class_1309 entity, AfterglowModule module, long key) {
        boolean mc = AfterglowMenu.guard;
        if (mc) {
            return entity instanceof class_1510;
        }
        if (entity instanceof class_1510 || entity instanceof class_1528 || entity instanceof class_10275 || entity instanceof class_1531) {
            return false;
        }
        boolean player = entity instanceof class_11890;
        String string = module.targetMode.get();
        byte b0 = -1;
        switch (string.hashCode()) {
            case -2099245599:
                if (string.equals(stringAt(-1895796480 - -30168, -1895796480 - -24948, (int) key))) {
                    b0 = 1;
                }
                break;
            case 1171085714:
                if (string.equals(stringAt(-1895796480 - -30172, -1895796480 - -11828, (int) key))) {
                    b0 = 0;
                }
                break;
            default:
                break;
        }
        boolean include;
        switch (b0) {
            case 0:
                include = player;
                break;
            case 1:
                include = player || entity instanceof class_1569;
                break;
            default:
                include = true;
                break;
        }
        if (!include) {
            return false;
        }
        if (!module.secondaryEnabled.enabled()) {
            return true;
        }
        return recentlyHurt(entity);
    }

    private static void playPoofSound(class_1309 entity, float openEase, long key) {
        boolean mc = AfterglowMenu.guard;
        long l = System.nanoTime();
        if (!mc && l - lastSoundNanos < longAt(23084, 0x704a677944594796L ^ key)) {
            return;
        }
        lastSoundNanos = l;
        float pitch = Math.clamp((0.94F + random.method_43057() * 0.12F) * (float) Math.sqrt(openEase), 0.75F, 1.35F);
        class_310.method_1551().method_1483().method_4873(new class_1109(wooshSound, entity.method_5634(), 0.8F, pitch, class_5819.method_43047(), entity.method_23317(), entity.method_23318() + entity.method_17682() * 0.6D, entity.method_23321()));
    }

    private static boolean pipelinesReady() {
        boolean mc = AfterglowMenu.guard;
        GpuDevice device = RenderSystem.getDevice();
        boolean inUse = IrisShaderCheck.inUse();
        if (mc) {
            return inUse && device.precompilePipeline(RenderPipelines.AFTERGLOW_EMISSIVE).isValid();
        }
        return !inUse && device.precompilePipeline(RenderPipelines.AFTERGLOW).isValid()
                && device.precompilePipeline(RenderPipelines.AFTERGLOW_TRANSLUCENT).isValid()
                && device.precompilePipeline(RenderPipelines.AFTERGLOW_EMISSIVE).isValid();
    }

    private static boolean recentlyHurt(class_1309 entity) {
        boolean mc = AfterglowMenu.guard;
        boolean result = damageTimes.containsKey(entity.method_5628());
        if (mc) {
            return result;
        }
        return result && elapsed - damageTimes.get(entity.method_5628()) <= entryLifetime;
    }

    private static float getFlipDegrees(class_1309 entity) {
        boolean mc = AfterglowMenu.guard;
        class_897<?, ?> renderer = class_310.method_1551().method_1561().method_3953(entity);
        if (!mc && !(renderer instanceof class_922)) {
            return 90.0F;
        }
        return ((LivingEntityRendererInvoker) (class_922) (Object) renderer).bellevo$flipDegrees();
    }

    static float packedFirst() {
        return firstPacked;
    }

    static float packedSecond() {
        return secondPacked;
    }

    static float packedAccent() {
        return accentPacked;
    }

    static float glow() {
        return glowLevel;
    }

    public static void setFreeze(float progress) {
        freezeAmount = progress < 0.0F ? -1.0F : Math.min(progress, 0.999F);
    }

    public static void setTiming(boolean enabled) {
        timingEnabled = enabled;
        timingTotal = 0.0D;
        timingSamples = 0;
        buffer.setTiming(enabled);
    }

    static float smoothstep(float edge0, float edge1, float value) {
        float alpha = Math.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return alpha * alpha * (3.0F - 2.0F * alpha);
    }

    private static void writeColor(float[] values, int offset, int color, long key) {
        values[offset] = (color >> intAt(21371, 0x3f874d7d4590f398L ^ key) & intAt(31611, 0x755069d892c2db9bL ^ key)) / 255.0F;
        values[offset + 1] = (color >> intAt(10661, 0x34105123d42c0943L ^ key) & intAt(28644, 0x70a16d8e714d4f00L ^ key)) / 255.0F;
        values[offset + 2] = (color & intAt(28644, 0x70a16d8e714d4f00L ^ key)) / 255.0F;
    }

    private static float packColor(float[] values, long key, int offset) {
        int red = Math.round(Math.clamp(values[offset], 0.0F, 1.0F) * 255.0F);
        int green = Math.round(Math.clamp(values[offset + 1], 0.0F, 1.0F) * 255.0F);
        int blue = Math.round(Math.clamp(values[offset + 2], 0.0F, 1.0F) * 255.0F);
        return red << intAt(2996, 0xc53f5e461567264L ^ key) | green << intAt(13917, 0x7c6dea3a18104f89L ^ key) | blue;
    }

    private static void clearExtracted() {
        boolean mc = AfterglowMenu.guard;
        Iterator<class_10017> iterator = extractedEntities.iterator();
        while (iterator.hasNext()) {
            class_10017 renderState = iterator.next();
            if (mc) {
                return;
            }
            renderState.setData(dataKey, null);
        }
        extractedEntities.clear();
    }

    public static void install(AfterglowModule module, ModuleContext ctx) {
        AfterglowRenderer.module = module;
        context = ctx;
    }

    public static void metric(String path) {
        long key = 97238887637192L;
        if (context != null) {
            context.metric(path, path.equals(stringAt(828100260 - (char) -25220, 828100260 - 28743, (int) key)) ? (double) ++primaryMetric : ++secondaryMetric);
        }
    }

    public static void uninstall() {
        long key = 77312196918833L;
        int failures = 0;
        try { buffer.releaseInstanceResources(); } catch (Exception ignored) { failures++; }
        try { PipelineCleanup.release(RenderPipelines.AFTERGLOW); } catch (Exception ignored) { failures++; }
        try { PipelineCleanup.release(RenderPipelines.AFTERGLOW_TRANSLUCENT); } catch (Exception ignored) { failures++; }
        try { PipelineCleanup.release(RenderPipelines.AFTERGLOW_EMISSIVE); } catch (Exception ignored) { failures++; }
        try { PipelineCleanup.release(RenderPipelines.AMBIENCE); } catch (Exception ignored) { failures++; }

        activeGlows.clear();
        damageTimes.clear();
        level = null;
        clearExtracted();

        module = null;
        context = null;
        lastFrameNanos = 0L;
        initialized = false;
        if (failures != 0) throw new IllegalStateException(stringAt(-1509402120 - -21991, -1509402120 - -(char) -30463, (int) key));
    }

    static {
        try {
            long key = 125714005270352L;
            long labelKey = key ^ 0x26df9350f9e6L;
            // String table: two blobs of length-prefixed chunks, each masked by position
            String[] strings = new String[10];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            char chunk = '\u0007';
            int pos = -1;
            boolean lastBlob = false;
            while (true) {
                pos++;
                char[] chars = blob.substring(pos, pos + chunk).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0: mask = 31; break;
                        case 1: mask = 30; break;
                        case 2: mask = 42; break;
                        case 3: mask = 8; break;
                        case 4: mask = 49; break;
                        case 5: mask = 119; break;
                        default: mask = 113; break;
                    }
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                strings[count++] = new String(chars).intern();
                if ((pos += chunk) < blobLength) {
                    chunk = blob.charAt(pos);
                    continue;
                }
                if (lastBlob) {
                    break;
                }
                lastBlob = true;
                blob = "";
                blobLength = "".length();
                chunk = '\u0005';
                pos = -1;
            }
            encodedStrings = strings;
            decodedStrings = new String[10];

            // Number table: two blobs of 8-byte big-endian values
            long[] n = new long[8];
            int numberCount = 0;
            String numberBlob = "";
            int numberLength = "".length();
            int offset = 0;
            boolean lastNumberBlob = false;
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = numberBlob.substring(start, offset).getBytes("");
                n[numberCount++] = ((bytes[0] & 255L) << 56
                        | (bytes[1] & 255L) << 48
                        | (bytes[2] & 255L) << 40
                        | (bytes[3] & 255L) << 32
                        | (bytes[4] & 255L) << 24
                        | (bytes[5] & 255L) << 16
                        | (bytes[6] & 255L) << 8
                        | bytes[7] & 255L)
                        ^ key;
                if (offset < numberLength) {
                    continue;
                }
                if (lastNumberBlob) {
                    break;
                }
                lastNumberBlob = true;
                numberBlob = "";
                numberLength = "".length();
                offset = 0;
            }
            numberTable = n;
            intCache = new Integer[8];

            long[] longs = new long[2];
            int longCount = 0;
            String longBlob = "";
            int longBlobLength = "".length();
            int longOffset = 0;
            do {
                int start = longOffset;
                longOffset += 8;
                byte[] bytes = longBlob.substring(start, longOffset).getBytes("");
                longs[longCount++] = ((bytes[0] & 255L) << 56
                        | (bytes[1] & 255L) << 48
                        | (bytes[2] & 255L) << 40
                        | (bytes[3] & 255L) << 32
                        | (bytes[4] & 255L) << 24
                        | (bytes[5] & 255L) << 16
                        | (bytes[6] & 255L) << 8
                        | bytes[7] & 255L)
                        ^ key;
            } while (longOffset < longBlobLength);
            longTable = longs;
            longCache = new Long[2];
            seed = longAt(2026, key ^ 0x15816ab94176108L);
            dataKey = RenderStateDataKey.create(
                VisualManager.label(() -> stringAt(-2114945520 - 1716, 2114945520 + 30101, (int) labelKey)));
            wooshSound = class_3414.method_47908(
                VisualManager.id(stringAt(312470880 + (char) -24231, -312470880 + -(char) -14942, (int) key)));
            activeGlows = new Int2ObjectOpenHashMap<>();
            damageTimes = new Int2FloatOpenHashMap();
            buffer = new AfterglowBuffer();
            random = class_5819.method_43047();
            scratchVector = new Vector3f();
            freezeAmount = -1.0F;
            currentColor = new float[9];
            targetColor = new float[9];
            extractedEntities = Collections.newSetFromMap(new WeakHashMap<>());
        } catch (Throwable t) {
            throw sneak(t);
        }
    }

    private static String stringAt(int index, int cKey, int tKey) {
        int slot = (index ^ tKey ^ 4584) & 65535;
        if (decodedStrings[slot] == null) {
            char[] str = encodedStrings[slot].toCharArray();
            int seed;
            switch (str[0] & 255) {
                case 0: seed = 147; break;
                case 1: seed = 120; break;
                case 2: seed = 71; break;
                case 3: seed = 254; break;
                case 4: seed = 4; break;
                case 5: seed = 75; break;
                case 6: seed = 166; break;
                case 7: seed = 35; break;
                case 8: seed = 122; break;
                case 9: seed = 229; break;
                case 10: seed = 33; break;
                case 11: seed = 105; break;
                case 12: seed = 188; break;
                case 13: seed = 146; break;
                case 14: seed = 101; break;
                case 15: seed = 240; break;
                case 16: seed = 213; break;
                case 17: seed = 244; break;
                case 18: seed = 251; break;
                case 19: seed = 185; break;
                case 20: seed = 129; break;
                case 21: seed = 180; break;
                case 22: seed = 84; break;
                case 23: seed = 106; break;
                case 24: seed = 189; break;
                case 25: seed = 215; break;
                case 26: seed = 154; break;
                case 27: seed = 245; break;
                case 28: seed = 61; break;
                case 29: seed = 143; break;
                case 30: seed = 91; break;
                case 31: seed = 199; break;
                case 32: seed = 172; break;
                case 33: seed = 225; break;
                case 34: seed = 248; break;
                case 35: seed = 232; break;
                case 36: seed = 27; break;
                case 37: seed = 108; break;
                case 38: seed = 1; break;
                case 39: seed = 110; break;
                case 40: seed = 163; break;
                case 41: seed = 196; break;
                case 42: seed = 3; break;
                case 43: seed = 140; break;
                case 44: seed = 6; break;
                case 45: seed = 226; break;
                case 46: seed = 92; break;
                case 47: seed = 74; break;
                case 48: seed = 107; break;
                case 49: seed = 162; break;
                case 50: seed = 12; break;
                case 51: seed = 39; break;
                case 52: seed = 144; break;
                case 53: seed = 174; break;
                case 54: seed = 216; break;
                case 55: seed = 124; break;
                case 56: seed = 136; break;
                case 57: seed = 167; break;
                case 58: seed = 164; break;
                case 59: seed = 54; break;
                case 60: seed = 94; break;
                case 61: seed = 20; break;
                case 62: seed = 178; break;
                case 63: seed = 145; break;
                case 64: seed = 66; break;
                case 65: seed = 42; break;
                case 66: seed = 197; break;
                case 67: seed = 34; break;
                case 68: seed = 56; break;
                case 69: seed = 10; break;
                case 70: seed = 252; break;
                case 71: seed = 132; break;
                case 72: seed = 142; break;
                case 73: seed = 43; break;
                case 74: seed = 169; break;
                case 75: seed = 191; break;
                case 76: seed = 30; break;
                case 77: seed = 194; break;
                case 78: seed = 15; break;
                case 79: seed = 183; break;
                case 80: seed = 220; break;
                case 81: seed = 40; break;
                case 82: seed = 137; break;
                case 83: seed = 209; break;
                case 84: seed = 127; break;
                case 85: seed = 212; break;
                case 86: seed = 119; break;
                case 87: seed = 206; break;
                case 88: seed = 179; break;
                case 89: seed = 121; break;
                case 90: seed = 83; break;
                case 91: seed = 8; break;
                case 92: seed = 153; break;
                case 93: seed = 60; break;
                case 94: seed = 85; break;
                case 95: seed = 97; break;
                case 96: seed = 148; break;
                case 97: seed = 109; break;
                case 98: seed = 227; break;
                case 99: seed = 18; break;
                case 100: seed = 116; break;
                case 101: seed = 176; break;
                case 102: seed = 93; break;
                case 103: seed = 207; break;
                case 104: seed = 170; break;
                case 105: seed = 19; break;
                case 106: seed = 126; break;
                case 107: seed = 72; break;
                case 108: seed = 152; break;
                case 109: seed = 157; break;
                case 110: seed = 21; break;
                case 111: seed = 150; break;
                case 112: seed = 139; break;
                case 113: seed = 201; break;
                case 114: seed = 128; break;
                case 115: seed = 219; break;
                case 116: seed = 86; break;
                case 117: seed = 59; break;
                case 118: seed = 184; break;
                case 119: seed = 131; break;
                case 120: seed = 50; break;
                case 121: seed = 62; break;
                case 122: seed = 231; break;
                case 123: seed = 158; break;
                case 124: seed = 102; break;
                case 125: seed = 64; break;
                case 126: seed = 79; break;
                case 127: seed = 186; break;
                case 128: seed = 44; break;
                case 129: seed = 82; break;
                case 130: seed = 253; break;
                case 131: seed = 89; break;
                case 132: seed = 24; break;
                case 133: seed = 233; break;
                case 134: seed = 246; break;
                case 135: seed = 141; break;
                case 136: seed = 234; break;
                case 137: seed = 134; break;
                case 138: seed = 200; break;
                case 139: seed = 224; break;
                case 140: seed = 237; break;
                case 141: seed = 26; break;
                case 142: seed = 41; break;
                case 143: seed = 161; break;
                case 144: seed = 9; break;
                case 145: seed = 192; break;
                case 146: seed = 11; break;
                case 147: seed = 38; break;
                case 148: seed = 78; break;
                case 149: seed = 80; break;
                case 150: seed = 14; break;
                case 151: seed = 68; break;
                case 152: seed = 65; break;
                case 153: seed = 195; break;
                case 154: seed = 235; break;
                case 155: seed = 138; break;
                case 156: seed = 51; break;
                case 157: seed = 46; break;
                case 158: seed = 57; break;
                case 159: seed = 221; break;
                case 160: seed = 67; break;
                case 161: seed = 238; break;
                case 162: seed = 13; break;
                case 163: seed = 214; break;
                case 164: seed = 29; break;
                case 165: seed = 218; break;
                case 166: seed = 182; break;
                case 167: seed = 159; break;
                case 168: seed = 249; break;
                case 169: seed = 156; break;
                case 170: seed = 165; break;
                case 171: seed = 31; break;
                case 172: seed = 111; break;
                case 173: seed = 36; break;
                case 174: seed = 5; break;
                case 175: seed = 32; break;
                case 176: seed = 113; break;
                case 177: seed = 168; break;
                case 178: seed = 155; break;
                case 179: seed = 95; break;
                case 180: seed = 241; break;
                case 181: seed = 133; break;
                case 182: seed = 49; break;
                case 183: seed = 149; break;
                case 184: seed = 223; break;
                case 185: seed = 104; break;
                case 186: seed = 228; break;
                case 187: seed = 48; break;
                case 188: seed = 112; break;
                case 189: seed = 187; break;
                case 190: seed = 52; break;
                case 191: seed = 103; break;
                case 192: seed = 117; break;
                case 193: seed = 243; break;
                case 194: seed = 70; break;
                case 195: seed = 242; break;
                case 196: seed = 204; break;
                case 197: seed = 135; break;
                case 198: seed = 81; break;
                case 199: seed = 202; break;
                case 200: seed = 47; break;
                case 201: seed = 190; break;
                case 202: seed = 77; break;
                case 203: seed = 210; break;
                case 204: seed = 58; break;
                case 205: seed = 239; break;
                case 206: seed = 69; break;
                case 207: seed = 25; break;
                case 208: seed = 247; break;
                case 209: seed = 53; break;
                case 210: seed = 55; break;
                case 211: seed = 123; break;
                case 212: seed = 175; break;
                case 213: seed = 217; break;
                case 214: seed = 76; break;
                case 215: seed = 236; break;
                case 216: seed = 23; break;
                case 217: seed = 250; break;
                case 218: seed = 2; break;
                case 219: seed = 100; break;
                case 220: seed = 181; break;
                case 221: seed = 17; break;
                case 222: seed = 73; break;
                case 223: seed = 28; break;
                case 224: seed = 88; break;
                case 225: seed = 205; break;
                case 226: seed = 7; break;
                case 227: seed = 16; break;
                case 228: seed = 208; break;
                case 229: seed = 151; break;
                case 230: seed = 211; break;
                case 231: seed = 125; break;
                case 232: seed = 130; break;
                case 233: seed = 193; break;
                case 234: seed = 118; break;
                case 235: seed = 99; break;
                case 236: seed = 98; break;
                case 237: seed = 255; break;
                case 238: seed = 222; break;
                case 239: seed = 45; break;
                case 240: seed = 63; break;
                case 241: seed = 96; break;
                case 242: seed = 160; break;
                case 243: seed = 230; break;
                case 244: seed = 173; break;
                case 245: seed = 115; break;
                case 246: seed = 114; break;
                case 247: seed = 0; break;
                case 248: seed = 171; break;
                case 249: seed = 177; break;
                case 250: seed = 198; break;
                case 251: seed = 203; break;
                case 252: seed = 37; break;
                case 253: seed = 90; break;
                case 254: seed = 22; break;
                default: seed = 87;
            }
            int f = seed;
            int mix = cKey ^ tKey;
            int gL = (mix & 255) - f;
            if (gL < 0) gL += 256;
            int gR = ((mix & 65535) >>> 8) - f;
            if (gR < 0) gR += 256;
            for (int i = 0; i < str.length; i++) {
                if (i % 2 == 0) {
                    str[i] = (char) (str[i] ^ gL);
                    gL = ((gL >>> 3 | gL << 5) ^ str[i]) & 255;
                } else {
                    str[i] = (char) (str[i] ^ gR);
                    gR = ((gR >>> 3 | gR << 5) ^ str[i]) & 255;
                }
            }
            decodedStrings[slot] = new String(str).intern();
        }
        return decodedStrings[slot];
    }

    private static int intAt(int table, long mask) {
        int key = table ^ (int) (mask & 0x7FFF) ^ 4613;
        if (intCache[key] == null) intCache[key] = (int) (numberTable[key] ^ mask);
        return intCache[key];
    }

    private static long longAt(int seed, long key1) {
        int key = (seed ^ (int) key1 ^ 31155) & 32767;
        if (longCache[key] == null) {
            longCache[key] = longTable[key] ^ key1;
        }
        return longCache[key];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneak(Throwable t) throws T { throw (T) t; }
}
