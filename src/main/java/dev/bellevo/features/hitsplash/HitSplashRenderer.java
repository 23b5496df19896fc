/*
 * Spawns blood decals ("splats") and droplets in world space in reaction to the local player's
 * attacks, damage events and death events, then advances, flares and prunes them each rendered
 * frame. onAttack stores where and how hard the player struck in hitsByEntity; onDamage reads that
 * record to place a splash, and lastHitTimes lets onEntityEvent spray only for entities the player
 * recently hit. beginFrame must precede render in each frame: it captures the camera matrices and
 * sets active, which render consumes and resets, so a frame without beginFrame clears every
 * effect. install must run before any hook, since module is dereferenced without a null check. All
 * state is static, and many fields are package-private so other classes in the package can read
 * them.
 */
package dev.bellevo.features.hitsplash;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.visual.VisualManager;

import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_8110;
import net.minecraft.class_8111;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

// World-space blood: splats on the ground and droplets that fly, land and leave further splats,
// which flare any splat already lying near them. A failing draw is counted in a metric and each
// distinct failure is logged once.
public final class HitSplashRenderer {

    /**
     * Set once in the static initializer from the packed number table.
     */
    static final int flareColor;
    static final int splashColor;
    static final int tickRate;
    private static final int bloodColor;

    /**
     * Downward acceleration in blocks per second squared, applied to each droplet every sub-step.
     */
    private static final float gravity = 22f;
    /**
     * Exponential damping rate: each sub-step multiplies velocity by exp(-0.9 * dt), about 0.978
     * for a 25 ms step.
     */
    private static final float drag = 0.9f;
    /**
     * Seconds a droplet survives in removeExpired before it is dropped, whether or not it has
     * landed.
     */
    private static final float maxAge = 2.5f;

    /**
     * Passed to method_7261 in onAttack when reading the attack charge.
     */
    private static final float half = 0.5f;
    /**
     * Lower clamp on strength in splash, so even an uncharged hit splashes at 30% power.
     */
    static final float minCharge = 0.3f;
    static final float spread = 0.14f;
    /**
     * Power multiplier for critical hits; a full-charge crit gives power 1.3.
     */
    private static final float critScale = 1.3f;

    /**
     * Constant part of Splat.heat, the glow a splat keeps after its initial burst has decayed.
     */
    private static final float baseHeat = 0.32f;
    /**
     * Time constant in seconds of Splat.flare's exponential fade.
     */
    private static final float flareDecay = 0.9f;
    /**
     * Seconds for which an onAttack record still counts as recent in onDamage.
     */
    private static final float hitWindow = 0.8f;
    /**
     * Base flare that a new big or small splat adds to its neighbours, scaled by strength in
     * addSplat.
     */
    private static final float sideFlare = 0.55f;
    private static final float minFlare = 0.08f;
    private static final float fadeTime = 0.8f;
    /**
     * Seconds after a player-caused splash during which a death event still produces a spray.
     */
    private static final float splashWindow = 1.2f;

    private static final double range = 48.0;
    /**
     * How far in blocks the traceHit ray runs past the aimed point, so it can still cross a box
     * behind it.
     */
    private static final double traceDepth = 4.0;

    /**
     * Both lists are kept in insertion order, so index 0 is always the oldest entry; addSplat and
     * addParticle evict from the front.
     */
    static final List<Splat> splats = new ArrayList<>();
    static final List<Particle> particles = new ArrayList<>();
    /**
     * Keyed by the int from method_5628; entries are only overwritten by later hits or dropped by
     * clear.
     */
    private static final Int2ObjectMap<HitInfo> hitsByEntity = new Int2ObjectOpenHashMap<>();
    /**
     * Time of the last splash the player caused on each entity; onEntityEvent removes an entry
     * once it has sprayed for it.
     */
    private static final Int2DoubleMap lastHitTimes = new Int2DoubleOpenHashMap();

    /**
     * World seen by the previous render; when it changes, every effect and record is cleared so
     * nothing carries into another world.
     */
    private static @Nullable class_638 lastWorld;
    /**
     * Effect clock in seconds, advanced only in render while neither paused nor method_1493; every
     * timestamp in this class is compared against it, not against wall time.
     */
    static double time;
    /**
     * Zero means there is no previous frame, so the next frame's dt is 0.
     */
    private static long lastNanos;
    /**
     * Set by beginFrame and reset by render, so render only simulates when beginFrame ran for the
     * same frame.
     */
    private static boolean active;

    /**
     * Per-frame view data captured by beginFrame.
     */
    static final Matrix4f viewProj = new Matrix4f();
    static final Matrix4f invViewProj = new Matrix4f();
    static float projScale;
    static double cameraX, cameraY, cameraZ;
    static @Nullable GpuBufferSlice bufferSlice;

    /**
     * paused freezes the clock and droplets; previewing makes render splash a target every 0.7 s
     * of effect time.
     */
    private static boolean paused;
    private static boolean previewing;
    private static double lastPreview;
    /**
     * toString of the last draw failure that was logged, used to log each distinct failure once.
     */
    private static String lastError;
    static HitSplashModule module;
    private static ModuleContext context;
    /**
     * Running counts passed to ModuleContext.metric by metric.
     */
    private static int hitCount;
    private static int otherCount;

    /**
     * Decoded tables filled once in the static initializer; the two caches are filled lazily, one
     * index at a time.
     */
    private static final String[] packedStrings;
    private static final String[] stringCache;
    private static final long[] packedInts;
    private static final Integer[] intCache;

    // Unpacks the string and number tables that decryptString and decryptInt read from.
    static {
        try {
            String[] strings = new String[4];
            int stringCount = 0;
            String[] stringData = {"", ""};
            // Length of the first segment in each part; after each segment, the next character
            // gives the following segment's length.
            int[] firstLengths = {31, 24};
            for (int part = 0; part < stringData.length; part++) {
                String data = stringData[part];
                int length = data.length();
                int segment = firstLengths[part];
                // Starts at -1 so the first pre-increment lands on 0; each later pre-increment
                // steps over the length character.
                int pos = -1;
                while (true) {
                    pos++;
                    char[] chars = data.substring(pos, pos + segment).toCharArray();
                    for (int n = 0; n < chars.length; n++) {
                        // Each character is XORed with a mask that cycles every 7 positions,
                        // restarting for each segment.
                        chars[n] ^= stringMask(n);
                    }
                    strings[stringCount++] = new String(chars).intern();
                    pos += segment;
                    if (pos >= length) break;
                    segment = data.charAt(pos);
                }
            }
            packedStrings = strings;
            stringCache = new String[4];

            // XOR key applied to every number-table entry, and base from which the keys of the
            // four fields below are derived.
            long longKey = 135794525619007L;
            long[] longs = new long[7];
            int longCount = 0;
            String[] longData = {"", ""};
            for (String data : longData) {
                int length = data.length();
                int pos = 0;
                do {
                    // Each 8-character chunk becomes one long, most significant byte first;
                    // getBytes with a charset name throws the checked UnsupportedEncodingException
                    // rethrown below.
                    byte[] bytes = data.substring(pos, pos + 8).getBytes("");
                    pos += 8;
                    long value = 0L;
                    for (int n = 0; n < 8; n++) {
                        value = value << 8 | bytes[n] & 0xffL;
                    }
                    longs[longCount++] = value ^ longKey;
                } while (pos < length);
            }
            packedInts = longs;
            intCache = new Integer[7];

            // Decoding needs packedInts and intCache assigned first, which is why these fields are
            // set last.
            flareColor = decryptInt(19084, longKey ^ 0x53adc773b4e48cL);
            bloodColor = decryptInt(19773, longKey ^ 0x2da3c4da0b46e33eL);
            splashColor = decryptInt(23256, longKey ^ 0x3ba2dcaa010f74daL);
            tickRate = decryptInt(1380, longKey ^ 0x5228e14f5f222b60L);
        } catch (UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private HitSplashRenderer() {}

    /**
     * Records the local player's hit on a living entity so that a later onDamage can place the
     * splash where the player aimed. The point comes from an 8-block ray along the look vector
     * into the target's box and is stored relative to method_73189, so it follows the target if it
     * moves before the damage arrives. A crit needs a charge above 0.9 together with every listed
     * player-state check.
     */
    public static void onAttack(class_1657 player, class_1297 target) {
        final class_310 client = class_310.method_1551();
        if (player != client.field_1724 || !module.enabled() || !(target instanceof class_1309)) return;
        class_243 eye = player.method_33571();
        class_243 point = traceHit(target.method_5829(), eye, eye.method_1019(player.method_5828(1.0f).method_1021(8.0)));
        float charge = player.method_7261(half);
        boolean crit = charge > 0.9f && player.field_6017 > 0.0 && !player.method_24828() && !player.method_6101()
            && !player.method_5799() && !player.method_74025() && !player.method_5765() && !player.method_5624();
        hitsByEntity.put(target.method_5628(), new HitInfo(time, point.method_1020(target.method_73189()), eye, charge, crit));
    }

    /**
     * Turns a damage event into a splash when the damage is the local player's, or comes from
     * another player within 48 blocks and otherPlayers is enabled. The origin and impact point
     * come from the first source that applies: the recorded attack, a moving causing entity, the
     * source position, the direct entity, and finally the player's eyes. The horizontal direction
     * from origin to point sets the spray heading.
     */
    public static void onDamage(@Nullable class_1297 targetEntity, class_6880<class_8110> type, int causing, int direct, Optional<class_243> sourcePos) {
        final class_310 client = class_310.method_1551();
        final class_746 player = client.field_1724;
        final class_638 world = client.field_1687;
        final HitSplashModule mod = module;

        // Each hook checks enabled first, so module must be installed before any of them runs.
        if (!mod.enabled() || player == null || world == null) return;
        if (!(targetEntity instanceof class_1309 target) || targetEntity == player || targetEntity instanceof class_1531
            || targetEntity.method_5756(player)) return;

        HitInfo hit = hitsByEntity.get(targetEntity.method_5628());
        boolean recent = hit != null && time - hit.hitTime < hitWindow;

        // Negative ids mean no entity, so the world lookup is skipped.
        class_1297 directEntity = causing >= 0 ? world.method_8469(causing) : null;
        class_1297 causingEntity = direct >= 0 ? world.method_8469(direct) : null;

        // Damage with no entities at all still counts as the player's only when a recent attack
        // was recorded and the type matches field_42348.
        boolean mine = directEntity == player || (causing < 0 && direct < 0 && recent && type.method_40225(class_8111.field_42348));
        // 48 * 48 = 2304 is compared against a squared distance, so the limit is 48 blocks.
        boolean fromOther = !mine && mod.otherPlayers.enabled()
            && directEntity instanceof class_1657 other && other != player && other.method_5858(player) < 48.0 * 48.0;
        if (!mine && !fromOther) return;

        class_238 bb = target.method_5829();
        class_243 origin;
        class_243 point;
        float charge = 1.0f;
        boolean crit = false;
        // recent implies hit is non-null, so the recorded offset, eye, charge and crit are reused
        // and the splash lands where the player aimed.
        if (mine && recent && (causingEntity == null || causingEntity == player)) {
            point = target.method_73189().method_1019(hit.offset);
            origin = hit.eye;
            charge = hit.charge;
            crit = hit.crit;
        } else if (causingEntity != null && causingEntity != directEntity) {
            class_243 m = causingEntity.method_18798();
            origin = causingEntity.method_73189().method_1020(m.method_1021(3.0));
            point = traceHit(bb, origin, causingEntity.method_73189().method_1019(m.method_1021(2.0)));
        } else if (sourcePos.isPresent()) {
            origin = sourcePos.get();
            point = traceHit(bb, origin, bb.method_1005());
        } else if (directEntity != null) {
            origin = directEntity.method_33571();
            point = traceHit(bb, origin, bb.method_1005());
        } else {
            origin = player.method_33571();
            point = traceHit(bb, origin, bb.method_1005());
        }

        // Only the horizontal components are used, because splats lie flat and droplets are
        // rotated in the xz plane.
        double dx = point.field_1352 - origin.field_1352;
        double dz = point.field_1350 - origin.field_1350;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double nx, nz;
        // With no horizontal separation, the target's yaw supplies the heading; a yaw of 0 gives
        // nx = 0, nz = 1.
        if (horiz < 0.001) {
            double yaw = Math.toRadians(target.method_36454());
            nx = -Math.sin(yaw);
            nz = Math.cos(yaw);
        } else {
            nx = dx / horiz;
            nz = dz / horiz;
        }

        splash(world, target, point, nx, nz, charge, crit ? critScale : 1.0f);
        // Only the player's own hits arm the death spray in onEntityEvent.
        if (mine) lastHitTimes.put(targetEntity.method_5628(), time);
    }

    /**
     * Sprays blood when an entity reports status 3, but only within splashWindow of a
     * player-caused splash on it. The heading runs from the recorded attacker eye to the box
     * centre and defaults to +x when no record exists or the eye is straight above.
     */
    public static void onEntityEvent(@Nullable class_1297 entity, byte status) {
        final HitSplashModule mod = module;
        if (status != 3 || !(entity instanceof class_1309 target) || !mod.enabled()) return;

        double lastHit = lastHitTimes.getOrDefault(entity.method_5628(), Double.NEGATIVE_INFINITY);
        final class_638 world = class_310.method_1551().field_1687;
        if (world == null || time - lastHit > splashWindow) return;

        // Removing the entry means a repeated status-3 event within the window does not spray
        // twice.
        lastHitTimes.remove(entity.method_5628());
        HitInfo hit = hitsByEntity.get(entity.method_5628());
        class_243 center = target.method_5829().method_1005();
        double nx = 1.0, nz = 0.0;
        if (hit != null) {
            double dx = center.field_1352 - hit.eye.field_1352;
            double dz = center.field_1350 - hit.eye.field_1350;
            double horiz = Math.sqrt(dx * dx + dz * dz);
            if (horiz > 0.001) {
                nx = dx / horiz;
                nz = dz / horiz;
            }
        }
        // The constant key is mixed again inside spawnSpray to index the number table.
        spawnSpray(world, target, 0x28e36b88ef84L ^ 0x453187a1e2d2L, center, nx, nz);
    }

    // Where the hit went into the silhouette: the surface point nearest the shot, held to the torso
    // band, if the ray reaches the box; otherwise a point on the body pushed half a width towards
    // the origin.
    private static class_243 traceHit(class_238 bb, class_243 origin, class_243 nearest) {
        // The torso band runs from 42% to 82% of the box height; for a 1.8-tall box at y = 64 the
        // hit is clamped to 64.756 to 65.476.
        double height = bb.field_1325 - bb.field_1322;
        double lowY = bb.field_1322 + height * 0.42;
        double highY = bb.field_1322 + height * 0.82;
        // Skips the ray when origin and aim point coincide, since the direction could not be
        // normalised.
        if (origin.method_1025(nearest) > 1e-06) {
            // The box is grown by 0.05 so grazing rays still register; the ray starts at origin
            // and ends traceDepth past the aim point.
            Optional<class_243> hit = bb.method_1014(0.05).method_992(origin,
                origin.method_1019(nearest.method_1020(origin).method_1029().method_1021(origin.method_1022(nearest) + traceDepth)));
            if (hit.isPresent()) {
                class_243 point = hit.get();
                return new class_243(point.field_1352, Math.clamp(point.field_1351, lowY, highY), point.field_1350);
            }
        }
        // The fallback anchor sits at the horizontal centre of the box, 62% of the way up.
        class_243 anchor = new class_243((bb.field_1323 + bb.field_1320) * 0.5, bb.field_1322 + (bb.field_1325 - bb.field_1322) * 0.62,
            (bb.field_1321 + bb.field_1324) * 0.5);
        double dx = origin.field_1352 - anchor.field_1352;
        double dz = origin.field_1350 - anchor.field_1350;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz < 0.001) return anchor;
        // Pushes by half the box's x-width towards the origin; a 0.6-wide box moves the point 0.3
        // blocks out.
        double push = (bb.field_1320 - bb.field_1323) * 0.5;
        return anchor.method_1031(dx / horiz * push, 0.0, dz / horiz * push);
    }

    /**
     * Emits one hit's worth of blood: a ground splat near the feet, a flash at the impact point,
     * and a fan of droplets. power = clamp(strength, 0.3, 1) * scale, so a crit at full charge
     * gives 1.3 and an uncharged normal hit 0.3. The heading (nx, nz) must be a unit vector, since
     * droplet velocities are rotations of it.
     */
    static void splash(class_638 world, class_1309 entity, class_243 pos, double nx, double nz, float strength, float scale) {
        final HitSplashModule mod = module;
        long particleKey = 90889729139995L ^ 0xa1f5c817020L;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float size = mod.size.floatValue();
        float power = Math.clamp(strength, minCharge, 1.0f) * scale;

        class_243 feet = entity.method_73189();
        // The ground splat is placed 0.1 blocks back along the heading from the feet.
        double gx = feet.field_1352 - nx * 0.1;
        double gz = feet.field_1350 - nz * 0.1;
        // The search starts 0.3 above the feet so a floor at exactly foot height is still found.
        double groundY = findGroundY(world, gx, feet.field_1351 + 0.3, gz);

        // A splat on the ground just behind the feet, facing away from the hit.
        if (!Double.isNaN(groundY)) {
            float angle = (float) Math.atan2(-nz, -nx) + (float) random.nextGaussian() * 0.6f;
            // Splat size is 0.5 * size * (0.72 + 0.28 * min(power, 1.2)): power 1 gives 0.5 *
            // size, power 0.3 gives 0.402 * size.
            float flank = Math.min(power, 1.2f);
            addSplat(new Splat(gx, groundY, gz, 0.5f * size * (0.72f + 0.28f * flank), angle, random.nextInt(4), random.nextBoolean(), true, power));
        }

        // The flash at the point of impact.
        addParticle(particleKey, new Particle(pos.field_1352, pos.field_1351, pos.field_1350, 0, 0, 0, 0.08f * size * (0.7f + 0.3f * power), power, true));

        // Droplets mostly keep the heading of the hit, with a lobe to each side and some thrown back.
        int count = Math.round((6 + 4 * random.nextFloat()) * Math.min(power, 1.3f));
        // Speeds scale with the square root of size, so larger settings throw blood farther, but
        // less than in proportion.
        float vScale = (float) Math.sqrt(size);

        // The count is round((6 to 10) * min(power, 1.3)): 2 or 3 droplets at power 0.3, and 8 to
        // 13 at 1.3.
        for (int i = 0; i < count; i++) {
            float pick = random.nextFloat();
            double angle;
            float speed;
            // 25% go forward within about 0.45 rad, 45% go to either side around ±1.45 rad, and
            // the remaining 30% go backward around π.
            if (pick < 0.25f) {
                angle = random.nextGaussian() * 0.45;
                speed = 2.4f + 2.4f * random.nextFloat();
            } else if (pick < 0.7f) {
                angle = (random.nextBoolean() ? 1 : -1) * (1.45 + random.nextGaussian() * 0.4);
                speed = 1.8f + 1.8f * random.nextFloat();
            } else {
                angle = Math.PI + random.nextGaussian() * 0.55;
                speed = 1.4f + 1.6f * random.nextFloat();
            }
            double cosA = Math.cos(angle);
            double sinA = Math.sin(angle);
            // Rotates the heading (nx, nz) by angle in the xz plane before scaling by speed.
            double velX = (nx * cosA - nz * sinA) * speed * vScale;
            double velZ = (nx * sinA + nz * cosA) * speed * vScale;
            double velY = 0.8 + 2.0 * random.nextDouble();
            float pSize = (0.028f + 0.027f * random.nextFloat()) * size;
            addParticle(particleKey, new Particle(pos.field_1352 + random.nextGaussian() * 0.04, pos.field_1351 + random.nextGaussian() * 0.04, pos.field_1350 + random.nextGaussian() * 0.04, velX, velY, velZ, pSize, power, false));
        }
    }

    /**
     * Death spray: an oversized ground splat at the feet, a large flash, and droplets spread
     * evenly around a full circle. The droplet count comes from the number table through a key
     * derived from the caller's key.
     */
    private static void spawnSpray(class_638 world, class_1309 entity, long key, class_243 pos, double nx, double nz) {
        long particleKey = key ^ 0x35645aac986dL;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float size = module.size.floatValue();

        class_243 feet = entity.method_73189();
        double groundY = findGroundY(world, feet.field_1352, feet.field_1351 + 0.3, feet.field_1350);
        // Splat strength 1.4 makes this splat glow and flare its neighbours more than an ordinary
        // hit.
        if (!Double.isNaN(groundY)) addSplat(new Splat(feet.field_1352, groundY, feet.field_1350, 0.5f * size * 1.3f, (float) Math.atan2(nz, nx), random.nextInt(4), random.nextBoolean(), true, 1.4f));
        addParticle(particleKey, new Particle(pos.field_1352, pos.field_1351, pos.field_1350, 0, 0, 0, 0.2f * size, 1.4f, true));
        int droplets = decryptInt(25753, 0x3487d181c03c04f5L ^ key);
        for (int i = 0; i < droplets; i++) {
            // Slot i of droplets is jittered by up to 0.6 of a slot, so the ring stays even but
            // not regular.
            double angle = (i + random.nextDouble() * 0.6) / droplets * Math.PI * 2.0;
            float speed = (1.8f + 1.4f * random.nextFloat()) * (float) Math.sqrt(size);
            addParticle(particleKey, new Particle(pos.field_1352, pos.field_1351, pos.field_1350, Math.cos(angle) * speed, 1.6 + 1.6 * random.nextDouble(), Math.sin(angle) * speed, (0.03f + 0.025f * random.nextFloat()) * size, 1.2f, false));
        }
    }

    // Height of a dry upward face at most four blocks below the point, or NaN.
    private static double findGroundY(class_638 world, double x, double y, double z) {
        // NaN tells callers to skip the ground splat, for example over a drop deeper than 4 blocks
        // or a fluid surface.
        class_243 top = new class_243(x, y, z);
        class_243 bottom = top.method_1031(0.0, -4.0, 0.0);
        class_3965 ground = world.method_17742(new class_3959(top, bottom, class_3959.class_3960.field_17558, class_3959.class_242.field_1347, class_3726.method_16194()));
        return ground.method_17783() == class_239.class_240.field_1332 && ground.method_17780() == class_2350.field_11036 && world.method_8316(ground.method_17777()).method_15769()
            ? ground.method_17784().field_1351 : Double.NaN;
    }

    // The oldest particle makes way once the list is full.
    private static void addParticle(long key, Particle particle) {
        // The cap comes from the number table.
        if (particles.size() >= decryptInt(30650, 0x7b6bd5b6bd590fb9L ^ key)) {
            particles.removeFirst();
        }
        // Stamped here so callers need not set spawnTime; removeExpired ages particles from it.
        particle.spawnTime = time;
        particles.add(particle);
    }

    /**
     * Stamps the splat's start time, flares every earlier splat within 1.6 blocks horizontally and
     * 1 block vertically, then appends it, evicting the oldest once 128 are held. The boost is the
     * base flare times exp(-d² / 1.28) added to the neighbour's current decayed flare and capped
     * at 2.5; a big splat of strength 1 lying 0.8 blocks away adds 0.55 * exp(-0.5) ≈ 0.33.
     * Neighbours are flared before the append, so a splat never flares itself.
     */
    static void addSplat(Splat splat) {
        splat.startTime = time;
        float intensity = (splat.big ? sideFlare : minFlare) * Math.min(splat.strength, 1.3f);
        for (Splat other : splats) {
            double dx = other.x - splat.x;
            double dz = other.z - splat.z;
            double dist = dx * dx + dz * dz;
            if (dist < 2.560000076293946 && Math.abs(other.y - splat.y) < 1.0) {
                other.intensity = Math.min(other.flare(time) + intensity * (float) Math.exp(-dist / 1.280000038146973), 2.5f);
                other.flareTime = time;
            }
        }

        if (splats.size() >= 128) splats.removeFirst();
        splats.add(splat);
    }

    /**
     * Captures this frame's matrices, camera position and buffer slice and arms render; when the
     * module is disabled, active stays false and render clears everything.
     */
    public static void beginFrame(class_4184 camera, Matrix4fc projection, Matrix4fc modelView, GpuBufferSlice slice) {
        active = module.enabled();
        if (!active) return;
        // viewProj becomes modelView multiplied by projection; its inverse goes into invViewProj,
        // and projScale stores modelView's m11.
        viewProj.set(modelView).mul(projection);
        viewProj.invert(invViewProj);
        projScale = modelView.m11();
        class_243 pos = camera.method_71156();
        cameraX = pos.field_1352;
        cameraY = pos.field_1351;
        cameraZ = pos.field_1350;
        bufferSlice = slice;
    }

    /**
     * Per-frame driver: resets on a world change or a frame without beginFrame, advances the clock
     * and droplets, optionally previews a hit, prunes, then draws through ConfigStore.
     */
    public static void render() {
        long key = 68704788641583L;

        // active is read and reset together, so each beginFrame arms exactly one render.
        boolean first = active;
        active = false;

        final class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world != lastWorld) {
            lastWorld = world;
            clear();
        }
        if (!first || world == null) {
            if (!splats.isEmpty() || !particles.isEmpty()) {
                clear();
            }
            // Resetting lastNanos stops the first frame back from seeing the whole gap as its dt.
            lastNanos = 0;
            return;
        }

        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a 250 ms hitch advances effects by only 0.1 s.
        float dt = lastNanos == 0 ? 0.0f : Math.min((now - lastNanos) / 1.0e9f, 0.1f);
        lastNanos = now;

        if (!paused && !client.method_1493()) {
            time += dt;
            updateParticles(world, dt);
        }

        if (previewing && client.field_1724 != null && time - lastPreview > 0.7) {
            lastPreview = time;
            findHitTarget(client, world, false);
        }

        // Expired entries are pruned before the empty check, so the draw is skipped once the last
        // effect ends.
        removeExpired(key ^ 0x60daf250eb9L);
        if (splats.isEmpty() && particles.isEmpty()) return;

        try {
            ConfigStore.draw(client);
        } catch (Throwable t) {
            // Each distinct failure is logged once; every failure is counted.
            metric(decryptString(1803261060 - (char) -20050, -1803129990 + -(char) -1785, (int) key));
            String id = t.toString();
            if (!id.equals(lastError)) {
                lastError = id;
                VisualManager.LOGGER.error(decryptString(1803261060 - (char) -20051, 1803261060 - (char) -19368, (int) key), t);
            }
        }
    }

    /**
     * Advances every moving droplet by dt in equal sub-steps; flashes and landed droplets are
     * skipped.
     */
    private static void updateParticles(class_638 world, float dt) {
        if (particles.isEmpty()) return;
        if (dt <= 0.0f) return;
        // Sub-steps of at most 25 ms, however long the frame was.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.025f));
        // dt = 0.1 gives 4 steps of 0.025 s; a 16 ms frame gives a single step.
        float dtStep = dt / steps;

        for (int i = 0; i < steps; i++) {
            Iterator<Particle> iterator = particles.iterator();
            while (iterator.hasNext()) {
                Particle p = iterator.next();
                if (p.crit) continue;
                if (p.landed) continue;
                simulateParticle(world, p, dtStep);
            }
        }
    }

    // Moves a droplet one step; on a dry floor it lands and leaves a splat, on a ceiling or wall it
    // bounces off, and in a fluid it stops.
    private static void simulateParticle(class_638 world, Particle p, float dtStep) {
        // Gravity is applied before drag, and the ray then runs from the old position to the new
        // one, so a droplet cannot pass through a block within one step.
        p.velY -= gravity * dtStep;
        double damp = Math.exp(-drag * dtStep);
        p.velX *= damp; p.velY *= damp; p.velZ *= damp;
        class_243 prev = new class_243(p.x, p.y, p.z);
        class_243 next = prev.method_1031(p.velX * dtStep, p.velY * dtStep, p.velZ * dtStep);

        class_3965 clip = world.method_17742(new class_3959(prev, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1347, class_3726.method_16194()));
        if (clip.method_17783() != class_239.class_240.field_1332) {
            p.x = next.field_1352; p.y = next.field_1351; p.z = next.field_1350;
            return;
        }
        class_243 hit = clip.method_17784();
        // When the method_15769 check on the hit block's fluid state fails, the droplet stops
        // without leaving a splat.
        boolean solid = world.method_8316(clip.method_17777()).method_15769();
        if (!solid) {
            p.landed = true;
            return;
        }
        class_2350 face = clip.method_17780();
        switch (face) {
            case field_11036 -> {
                p.landed = true;
                double speed = Math.sqrt(p.velX * p.velX + p.velZ * p.velZ);
                ThreadLocalRandom random = ThreadLocalRandom.current();
                // Splat size is p.size * (2.7 + 0.45 * horizontal speed); frames 4 to 7 and big =
                // false mark landed droplets, with the droplet's glow carried over as strength.
                addSplat(new Splat(hit.field_1352, hit.field_1351, hit.field_1350, p.size * (2.7f + 0.45f * (float) speed), (float) Math.atan2(p.velZ, p.velX), 4 + random.nextInt(4), random.nextBoolean(), false, p.glow));
            }
            case field_11033 -> {
                // Kept 0.01 below a ceiling and sent downward at 30% of its vertical speed.
                p.x = hit.field_1352; p.y = hit.field_1351 - 0.01; p.z = hit.field_1350;
                p.velY = -Math.abs(p.velY) * 0.3;
            }
            default -> {
                // Nudged 0.01 off the wall, then the speed into the wall is reflected at 15% and
                // the sideways speed halved; for a face on axis field_11048 it is velX that
                // reverses.
                p.x = hit.field_1352 + face.method_10148() * 0.01;
                p.y = hit.field_1351;
                p.z = hit.field_1350 + face.method_10165() * 0.01;
                if (face.method_10166() == class_2350.class_2351.field_11048) {
                    p.velX = -p.velX * 0.15;
                    p.velZ *= 0.5;
                } else {
                    p.velZ = -p.velZ * 0.15;
                    p.velX *= 0.5;
                }
            }
        }
    }

    /**
     * Drops landed or aged-out particles and fully faded splats, then starts fading the oldest
     * live splats while more than the table-given cap remain. Particles below y = -512 are also
     * dropped, so droplets falling out of the world do not linger.
     */
    private static void removeExpired(long key) {
        particles.removeIf(p -> p.landed || time - p.spawnTime > (p.crit ? Particle.critDelay : maxAge) || p.y < -512.0);
        float fadeOut = module.lifetime.floatValue();
        splats.removeIf(s -> s.life(time, fadeOut) >= 1.0f);

        // Past the cap, the oldest live splats start fading.
        int alive = 0;
        // Only splats with no deathTime count towards the cap; those already fading leave on their
        // own.
        for (Splat s : splats) if (s.deathTime < 0) alive++;
        // Walks from the oldest, marking splats until the live count reaches the cap.
        for (int i = 0; i < splats.size() && alive > decryptInt(26077, 0x768a76bd81f5f172L ^ key); i++) {
            Splat s = splats.get(i);
            if (s.deathTime < 0.0) {
                s.deathTime = time;
                alive--;
            }
        }
    }

    /**
     * Splashes entity as if hit from target at full charge; the 1e-3 floor on the horizontal
     * distance prevents a division by zero when target is directly above or below.
     */
    public static void previewHit(class_1309 entity, class_243 target, boolean crit) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return;
        class_243 point = traceHit(entity.method_5829(), target, entity.method_5829().method_1005());
        double dx = point.field_1352 - target.field_1352;
        double dz = point.field_1350 - target.field_1350;
        double horiz = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0e-3);
        splash(world, entity, point, dx / horiz, dz / horiz, 1.0f, crit ? critScale : 1.0f);
    }

    /**
     * Death spray on entity with a heading from from to the box centre, floored like previewHit to
     * avoid dividing by zero.
     */
    public static void previewKill(class_1309 entity, class_243 from) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return;
        class_243 center = entity.method_5829().method_1005();
        double dx = center.field_1352 - from.field_1352;
        double dz = center.field_1350 - from.field_1350;
        double horiz = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0e-3);
        spawnSpray(world, entity, 0xe79737e912bL ^ 0x63ab9f579c7dL, center, dx / horiz, dz / horiz);
    }

    /**
     * Drops every effect and both hit records; the clock and settings are left untouched.
     */
    public static void clear() {
        splats.clear();
        particles.clear();
        hitsByEntity.clear();
        lastHitTimes.clear();
    }

    // Splashes the entity under the crosshair, or else the nearest living entity within eight blocks.
    private static void findHitTarget(class_310 client, class_638 world, boolean crit) {
        class_746 player = client.field_1724;
        if (player == null) return;

        class_1309 target = null;
        if (client.field_1765 instanceof class_3966 entityHit && entityHit.method_17782() instanceof class_1309 living) {
            target = living;
        } else {
            // best holds a squared distance, so 64 means eight blocks.
            double best = 64.0;
            for (class_1297 e : world.method_18112()) {
                if (e instanceof class_1309 living && e != player && !(e instanceof class_1531) && e.method_5858(player) < best) {
                    best = e.method_5858(player);
                    target = living;
                }
            }
        }
        if (target == null) return;

        class_243 eye = player.method_33571();
        class_243 point = traceHit(target.method_5829(), eye, target.method_5829().method_1005());
        double dx = point.field_1352 - eye.field_1352;
        double dz = point.field_1350 - eye.field_1350;
        double horiz = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0e-3);
        splash(world, target, point, dx / horiz, dz / horiz, 1.0f, crit ? critScale : 1.0f);
        // Recorded like a real attack, so a death event that follows also sprays.
        lastHitTimes.put(target.method_5628(), time);
        hitsByEntity.put(target.method_5628(), new HitInfo(time, point.method_1020(target.method_73189()), eye, 1.0f, crit));
    }

    /**
     * Hermite step from 0 to 1 between edge0 and edge1; x halfway between the edges gives 0.5.
     */
    static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    public static void install(HitSplashModule instance, ModuleContext ctx) {
        module = instance;
        context = ctx;
    }

    /**
     * Reports name with a running count: hitCount when name equals a string-table entry,
     * otherCount otherwise. Without a context, nothing is reported and neither counter advances,
     * since the increments sit inside the call.
     */
    public static void metric(String name) {
        long key = 56095229664281L;
        final ModuleContext ctx = context;
        if (ctx != null) {
            ctx.metric(name, name.equals(decryptString(1338224700 - 26202, 1338224700 - (char) -27050, (int) key)) ? (double) ++hitCount : ++otherCount);
        }
    }

    /**
     * Clears every effect and drops module and context, so the hooks must not run again until
     * install is called.
     */
    public static void uninstall() {
        long key = 123467045321003L;
        boolean failed = false;
        clear();
        lastWorld = null;
        active = false;
        module = null;
        context = null;
        lastNanos = 0;
        if (failed) {
            throw new IllegalStateException(decryptString(379578720 - (char) -17265, -379578720 - -(char) -28121, (int) key));
        }
    }

    // Decodes an entry of the packed string table, caching the result.
    private static String decryptString(int id, int mix, int key) {
        // The low 16 bits of id ^ key ^ the constant give the table index.
        int index = (id ^ key ^ 0xffff95fa) & 0xffff;
        if (stringCache[index] == null) {
            char[] chars = packedStrings[index].toCharArray();
            // Even- and odd-position characters each get their own running key, seeded from mix ^
            // key minus a substitution of the first character's low byte, wrapped into 0..255.
            int seed = substitution(chars[0] & 0xff);
            int mixed = mix ^ key;
            int even = (mixed & 0xff) - seed;
            if (even < 0) {
                even += 256;
            }
            int odd = ((mixed & 0xffff) >>> 8) - seed;
            if (odd < 0) {
                odd += 256;
            }
            for (int n = 0; n < chars.length; n++) {
                if (n % 2 == 0) {
                    chars[n] = (char) (chars[n] ^ even);
                    // Each key is rotated right by 3 within a byte and mixed with the decoded
                    // character, so every character's mask depends on those before it.
                    even = ((even >>> 3 | even << 5) ^ chars[n]) & 0xff;
                } else {
                    chars[n] = (char) (chars[n] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[n]) & 0xff;
                }
            }
            stringCache[index] = new String(chars).intern();
        }
        return stringCache[index];
    }

    // Decodes an entry of the packed number table, caching the result.
    private static int decryptInt(int id, long key) {
        // The index is id XOR the key's low 15 bits XOR the constant; the entry XOR key, truncated
        // to int, is the value.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x6d39;
        if (intCache[index] == null) {
            intCache[index] = (int) (packedInts[index] ^ key);
        }
        return intCache[index];
    }

    /**
     * Cyclic mask used by the static initializer to decode string segments.
     */
    private static int stringMask(int position) {
        return switch (position % 7) {
            case 0 -> 55;
            case 1 -> 22;
            case 2 -> 45;
            case 3 -> 111;
            case 4 -> 105;
            case 5 -> 109;
            default -> 23;
        };
    }

    /**
     * Byte-to-byte mapping that seeds decryptString's running keys.
     */
    private static int substitution(int value) {
        return switch (value) {
            case 0 -> 238; case 1 -> 103; case 2 -> 133; case 3 -> 114; case 4 -> 31; case 5 -> 12; case 6 -> 112; case 7 -> 163;
            case 8 -> 111; case 9 -> 228; case 10 -> 88; case 11 -> 3; case 12 -> 40; case 13 -> 173; case 14 -> 64; case 15 -> 232;
            case 16 -> 187; case 17 -> 36; case 18 -> 13; case 19 -> 108; case 20 -> 38; case 21 -> 56; case 22 -> 211; case 23 -> 233;
            case 24 -> 224; case 25 -> 217; case 26 -> 4; case 27 -> 1; case 28 -> 105; case 29 -> 235; case 30 -> 172; case 31 -> 169;
            case 32 -> 182; case 33 -> 28; case 34 -> 179; case 35 -> 43; case 36 -> 20; case 37 -> 10; case 38 -> 26; case 39 -> 223;
            case 40 -> 177; case 41 -> 85; case 42 -> 60; case 43 -> 252; case 44 -> 250; case 45 -> 102; case 46 -> 166; case 47 -> 149;
            case 48 -> 212; case 49 -> 190; case 50 -> 22; case 51 -> 55; case 52 -> 175; case 53 -> 226; case 54 -> 72; case 55 -> 16;
            case 56 -> 2; case 57 -> 142; case 58 -> 225; case 59 -> 144; case 60 -> 227; case 61 -> 117; case 62 -> 6; case 63 -> 138;
            case 64 -> 204; case 65 -> 255; case 66 -> 78; case 67 -> 151; case 68 -> 125; case 69 -> 107; case 70 -> 150; case 71 -> 8;
            case 72 -> 44; case 73 -> 148; case 74 -> 209; case 75 -> 155; case 76 -> 53; case 77 -> 146; case 78 -> 140; case 79 -> 87;
            case 80 -> 127; case 81 -> 176; case 82 -> 134; case 83 -> 249; case 84 -> 203; case 85 -> 110; case 86 -> 152; case 87 -> 116;
            case 88 -> 153; case 89 -> 193; case 90 -> 45; case 91 -> 201; case 92 -> 101; case 93 -> 5; case 94 -> 84; case 95 -> 136;
            case 96 -> 181; case 97 -> 67; case 98 -> 132; case 99 -> 214; case 100 -> 71; case 101 -> 33; case 102 -> 202; case 103 -> 11;
            case 104 -> 39; case 105 -> 98; case 106 -> 9; case 107 -> 83; case 108 -> 244; case 109 -> 75; case 110 -> 158; case 111 -> 247;
            case 112 -> 95; case 113 -> 165; case 114 -> 29; case 115 -> 57; case 116 -> 25; case 117 -> 124; case 118 -> 200; case 119 -> 89;
            case 120 -> 184; case 121 -> 128; case 122 -> 79; case 123 -> 197; case 124 -> 27; case 125 -> 59; case 126 -> 93; case 127 -> 141;
            case 128 -> 23; case 129 -> 126; case 130 -> 14; case 131 -> 137; case 132 -> 70; case 133 -> 222; case 134 -> 76; case 135 -> 80;
            case 136 -> 236; case 137 -> 104; case 138 -> 65; case 139 -> 52; case 140 -> 119; case 141 -> 97; case 142 -> 145; case 143 -> 118;
            case 144 -> 49; case 145 -> 19; case 146 -> 206; case 147 -> 243; case 148 -> 122; case 149 -> 245; case 150 -> 196; case 151 -> 194;
            case 152 -> 129; case 153 -> 237; case 154 -> 147; case 155 -> 162; case 156 -> 180; case 157 -> 215; case 158 -> 168; case 159 -> 73;
            case 160 -> 231; case 161 -> 54; case 162 -> 221; case 163 -> 35; case 164 -> 42; case 165 -> 62; case 166 -> 160; case 167 -> 86;
            case 168 -> 41; case 169 -> 61; case 170 -> 159; case 171 -> 120; case 172 -> 185; case 173 -> 15; case 174 -> 198; case 175 -> 157;
            case 176 -> 210; case 177 -> 192; case 178 -> 81; case 179 -> 213; case 180 -> 74; case 181 -> 183; case 182 -> 32; case 183 -> 66;
            case 184 -> 216; case 185 -> 96; case 186 -> 24; case 187 -> 135; case 188 -> 207; case 189 -> 208; case 190 -> 30; case 191 -> 167;
            case 192 -> 205; case 193 -> 186; case 194 -> 77; case 195 -> 220; case 196 -> 48; case 197 -> 199; case 198 -> 170; case 199 -> 246;
            case 200 -> 131; case 201 -> 254; case 202 -> 195; case 203 -> 99; case 204 -> 123; case 205 -> 0; case 206 -> 100; case 207 -> 251;
            case 208 -> 191; case 209 -> 92; case 210 -> 109; case 211 -> 248; case 212 -> 189; case 213 -> 164; case 214 -> 229; case 215 -> 171;
            case 216 -> 18; case 217 -> 7; case 218 -> 219; case 219 -> 143; case 220 -> 230; case 221 -> 161; case 222 -> 241; case 223 -> 58;
            case 224 -> 154; case 225 -> 21; case 226 -> 17; case 227 -> 130; case 228 -> 106; case 229 -> 239; case 230 -> 234; case 231 -> 34;
            case 232 -> 51; case 233 -> 63; case 234 -> 91; case 235 -> 82; case 236 -> 242; case 237 -> 50; case 238 -> 253; case 239 -> 47;
            case 240 -> 68; case 241 -> 156; case 242 -> 37; case 243 -> 90; case 244 -> 218; case 245 -> 94; case 246 -> 240; case 247 -> 121;
            case 248 -> 178; case 249 -> 46; case 250 -> 113; case 251 -> 139; case 252 -> 69; case 253 -> 188; case 254 -> 115;
            default -> 174;
        };
    }

    /**
     * offset is relative to the target's method_73189 position at the time of the hit, and eye is
     * the attacker's eye position.
     */
    private record HitInfo(double hitTime, class_243 offset, class_243 eye, float charge, boolean crit) {
        public double at() {
            return hitTime;
        }
    }

    // A flying droplet, or the short-lived flash at the point of impact.
    static final class Particle {
        /**
         * Lifetime in seconds of a flash (crit = true) in removeExpired; flashes are never moved
         * by updateParticles.
         */
        static final float critDelay = 0.16f;
        double x, y, z;
        double velX, velY, velZ;
        final float size;
        /**
         * Carried over as the strength of the splat a droplet leaves on landing.
         */
        final float glow;
        final boolean crit;
        double spawnTime;
        boolean landed;

        Particle(double x, double y, double z, double velX, double velY, double velZ, float size, float glow, boolean crit) {
            this.x = x; this.y = y; this.z = z;
            this.velX = velX; this.velY = velY; this.velZ = velZ;
            this.size = size;
            this.glow = glow;
            this.crit = crit;
        }
    }

    // A blood stain lying on a surface.
    static final class Splat {
        final double x, y, z;
        final float size;
        /**
         * Precomputed from the angle so rotation needs no trigonometry later.
         */
        final float cosAngle, sinAngle;
        // Frame variant, plus 8 when mirrored.
        final int frameIndex;
        /**
         * Hit and death splats are big; splats left by droplets are not, which cuts their heat to
         * 45% and their flare on neighbours to minFlare.
         */
        final boolean big;
        final float strength;
        double startTime;
        /**
         * Flare added by neighbouring splats, decaying from flareTime.
         */
        float intensity;
        double flareTime;
        // Negative while the splat has not started fading out.
        double deathTime = -1.0;

        Splat(double x, double y, double z, float size, float angle, int frame, boolean flipped, boolean big, float strength) {
            this.x = x; this.y = y; this.z = z;
            this.size = size;
            this.cosAngle = (float) Math.cos(angle);
            this.sinAngle = (float) Math.sin(angle);
            this.frameIndex = frame + (flipped ? 8 : 0);
            this.big = big;
            this.strength = strength;
        }

        float flare(double time) {
            return intensity * (float) Math.exp(-(time - flareTime) / flareDecay);
        }

        /**
         * Returns 0 at birth and 1 when due for removal, normally age / lifetime. Once deathTime
         * is set it jumps to at least 0.7 and climbs 0.3 over 0.5 s, so a splat marked at life 0.2
         * is gone half a second later.
         */
        float life(double time, float lifetimeSeconds) {
            float life = (float) ((time - startTime) / lifetimeSeconds);
            return deathTime < 0 ? life : Math.max(life, 0.7f) + (float) (time - deathTime) / 0.5f * 0.3f;
        }

        float heat(double time, float lifetimeSeconds) {
            float age = (float) (time - startTime);
            float life = life(time, lifetimeSeconds);
            // At birth the base term is 0.32 + 0.68 = 1 plus any flare, scaled by strength, and it
            // fades to zero as life goes from 0.55 to 1.
            return (baseHeat + 0.68f * (float) Math.exp(-age / 1.3f) + flare(time)) * strength * (big ? 1.0f : 0.45f) * (1.0f - smoothstep(0.55f, 1.0f, life));
        }
    }
}
