/*
 * Runs a client-side vehicle that the player can summon, board, drive and leave. All state is
 * static and split across four helpers: RideState tracks visibility, boarding and riding;
 * VehicleController runs the engine and gears; BikeMotion handles heading and steering; Suspension
 * handles ride height. tick() runs once per client tick and feeds player movement and key input
 * into these helpers in a fixed order, while render and HUD code read interpolated values through
 * the static getters. summon places the vehicle on free ground found by findSeatSpot, interact
 * boards the player along a spline path, dismount picks a drop-off spot, and clear resets
 * everything.
 */
package dev.bellevo.features.mount;

import java.util.ArrayList;
import java.util.List;

import dev.bellevo.features.mount.SpecRegistry.RenderSettings;
import dev.bellevo.features.mount.SpecRegistry.VehicleKind;
import dev.bellevo.features.mount.SpecRegistry.Wheel;
import dev.bellevo.l.ui.Widgets;

import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5498;

import org.joml.Vector3f;

/** Runtime owner for the client-side vehicle. */

public final class MountController {
    /**
     * Visibility, boarding progress, riding flag, yaw and speed; most other decisions in this
     * class branch on its state.
     */
    private static final RideState rideState = new RideState();
    /**
     * Engine state (gear, rpm, throttle, stunt, lean). It is ticked after handling, so it sees
     * this tick's wheel distance and steering.
     */
    private static final VehicleController engine = new VehicleController();
    /**
     * Heading, steering, wheel spin and distance. While parked it is still ticked with the
     * anchor's movement, so the wheels follow the glide after dismounting.
     */
    private static final BikeMotion handling = new BikeMotion();
    /**
     * Ride height, pitch, roll and per-wheel travel. It is ticked last in tick() because it needs
     * the anchor updated on that tick.
     */
    private static final Suspension suspension = new Suspension();
    private static Object unusedHolder;
    /**
     * Compared by identity in tick(), so a change of level object clears all vehicle state before
     * anything else runs.
     */
    private static Object lastLevel;
    /**
     * World position the vehicle rests at. While riding it follows the player, and after leaving
     * it glides toward dismountTarget.
     */
    private static class_243 anchor = class_243.field_1353;
    /**
     * Anchor from the previous tick, used by renderPosition to interpolate between ticks with the
     * partial tick.
     */
    private static class_243 previousAnchor = class_243.field_1353;
    /**
     * Player position from the previous tick, used to get per-tick movement. It is null after
     * clear(), which makes the next delta zero.
     */
    private static class_243 mountPos;
    /**
     * Drop-off spot that the anchor glides to after dismount. It is null when no spot was found or
     * the glide has finished.
     */
    private static class_243 dismountTarget;
    private static String lastStyleId;
    /**
     * Settings for lastStyleId. spec() refreshes the pair only when the configured style id
     * changes.
     */
    private static RenderSettings cachedSpec;
    /**
     * Camera perspective saved when boarding forces first person. A non-null value means
     * restoreOptions still has something to put back.
     */
    private static class_5498 savedOptionsKey;
    /**
     * Counts unpaused ticks while the vehicle is available, so particle spawning can run on every
     * Nth tick.
     */
    private static int tickCounter;
    /**
     * Captured on boarding so that cameraYawOffset starts from the angle between the vehicle
     * heading and the player's look.
     */
    private static float yawOffset;
    /**
     * Last throttle input, one of -1, 0 or 1. It is zeroed on summon, board, dismount and clear,
     * and read by dashboardGear.
     */
    private static float demandInput;
    /**
     * Grows by 0.05 each tick, so it counts seconds at 20 ticks per second.
     */
    private static float indicatorTime;
    /**
     * Recomputed each tick and exposed through wantsHop.
     */
    private static boolean hopPending;
    /**
     * Ensures VehicleEffects.start runs once per boarding. interact resets it.
     */
    private static boolean startSoundPlayed;
    /**
     * Ensures the car boarding sound plays once per boarding. interact resets it.
     */
    private static boolean boardSoundPlayed;
    /**
     * Control points of the boarding spline in vehicle-local space: the player's eye first and the
     * seat eye last.
     */
    private static final List<Vector3f> entryPath = new ArrayList<>();
    private static float[] devCameraOverride;
    private static String lastStyleName = "";
    /**
     * Shown by notice() only while noticeTicks is above zero. tick() counts it down once per tick.
     */
    private static String noticeText = "";
    private static int noticeTicks;
    /**
     * Encoded string and number tables built by the static initialiser. The decoded arrays next to
     * them start empty and act as lazily filled caches.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final long[] encryptedInts;
    private static final Integer[] decryptedInts;

    // String and number constants are stored encoded and decoded here.
    static {
        // Any throwable raised while building the tables is rethrown unchecked, so class
        // initialisation fails instead of leaving the final arrays unassigned.
        try {
            String[] strings = new String[10];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\n';
            int position = -1;
            boolean secondBlock = false;
            while (true) {
                position++;
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    // Each character is XORed with one of seven masks, chosen by its position
                    // modulo 7.
                    switch (index % 7) {
                        case 0: mask = 31; break;
                        case 1: mask = 60; break;
                        case 2: mask = 81; break;
                        case 3: mask = 37; break;
                        case 4: mask = 102; break;
                        case 5: mask = 97; break;
                        default: mask = 48; break;
                    }
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                strings[count++] = new String(chars).intern();
                // The length of the next chunk is stored as the character right after the current
                // chunk, and the position++ at the loop top steps past it.
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                // After the first block is used up, the loop switches once to a second block with
                // its own starting chunk length. Finishing the second block ends the loop.
                if (secondBlock) break;
                secondBlock = true;
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0018';
                position = -1;
            }
            encryptedStrings = strings;
            decryptedStrings = new String[10];
            long intKey = 59135180755015L;
            long[] ints = new long[2];
            int slot = 0;
            String intData = "";
            int intDataLength = "".length();
            int offset = 0;
            do {
                int start = offset;
                offset += 8;
                byte[] bytes = intData.substring(start, offset).getBytes("");
                // Each eight bytes are packed big-endian into a long and XORed with intKey.
                ints[slot++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ intKey;
            } while (offset < intDataLength);
            encryptedInts = ints;
            decryptedInts = new Integer[2];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Never instantiated; every member is static.
     */
    private MountController() {}

    /**
     * Returns the same instance until the configured style id changes. Calling it also updates
     * lastStyleId, which tick() relies on to detect style changes.
     */
    public static RenderSettings spec() {
        String id = FeatureFlags.MOUNT.style.get();
        if (cachedSpec == null || !id.equals(lastStyleId)) {
            lastStyleId = id;
            cachedSpec = SpecRegistry.get(id);
        }
        return cachedSpec;
    }

    public static void tick(class_310 client) {
        // Per-call values derived by XOR from one base are handed to helpers that take a seed
        // parameter.
        long seed = 128796687313692L;
        long boardSoundSeed = seed ^ 0x34956b05fc5bL;
        long hopSeed = seed ^ 0xf35a8f57ac1L;
        long smokeSeed = seed ^ 0x1520e9a6fd7bL;
        long effectsSeed = seed ^ 0x70a1684c72beL;
        // A new level object wipes every piece of vehicle state before it is recorded, so nothing
        // from the previous world carries over.
        if (lastLevel != client.field_1687) { clear(); lastLevel = client.field_1687; }
        // Clearing on every unavailable tick keeps the vehicle gone while the player is in any
        // blocked state (see available).
        if (!available(client)) { clear(); return; }
        // Effects stop but no counters, input or physics advance on these ticks.
        if (client.method_1493()) { VehicleEffects.stop(); return; }
        tickCounter++;
        if (noticeTicks > 0) noticeTicks--;
        String id = FeatureFlags.MOUNT.style.get();
        // On a style change, spec() first refreshes the cache so summon builds with the new
        // settings. A vehicle that was showing is then rebuilt in place. If it was hidden, only
        // the cache changes.
        if (!id.equals(lastStyleId)) {
            boolean wasVisible = rideState.visible();
            spec();
            if (wasVisible) { clear(); summon(); }
        }
        RenderSettings settings = spec();
        // lastStyleName only moves to the new id once StyleCatalog.acquire returns something, so
        // the lookup is retried every tick until it does.
        if (!id.equals(lastStyleName) && StyleCatalog.acquire(settings.id()) != null) lastStyleName = id;
        CockpitState.warmUp();

        // While hidden, mountPos keeps tracking the player, so the first visible tick does not see
        // a large stale movement.
        if (!rideState.visible()) { mountPos = client.field_1724.method_73189(); VehicleEffects.stop(); return; }
        // Player movement since the last tick. It is zero right after clear(), because mountPos is
        // null then.
        class_243 frameDelta = mountPos == null ? class_243.field_1353 : client.field_1724.method_73189().method_1020(mountPos);
        double deltaSq = frameDelta.method_37267();
        // A jump of more than 8 blocks in one tick (64 squared) is treated as a teleport, and the
        // vehicle is removed.
        if (mountPos != null && client.field_1724.method_73189().method_1025(mountPos) > 64.0D) {
            clear();
            return;
        }
        mountPos = client.field_1724.method_73189();
        boolean ready = controlsAvailable(client);
        // Holding this key while riding with controls free leaves the vehicle immediately, before
        // any driving input is applied.
        if (rideState.riding() && ready && client.field_1690.field_1832.method_1434()) dismount();
        boolean enteringNow = entering();
        // Cars play a boarding sound once per boarding, when progress passes 0.62.
        if (enteringNow && !boardSoundPlayed && settings.kind() == VehicleKind.CAR
                && rideState.boarding(1F) > 0.62F) { boardSoundPlayed = true; playSound(class_3417.field_14819, 0.72F, boardSoundSeed, 0.55F); }
        // Engine effects start on the first riding tick after boarding has finished.
        if (rideState.riding() && !enteringNow && !startSoundPlayed) {
            startSoundPlayed = true; VehicleEffects.start(settings);
        }
        // While riding, this ability flag is forced off every tick and the change is sent through
        // method_7355.
        if (rideState.riding() && client.field_1724.method_31549().field_7479) { client.field_1724.method_31549().field_7479 = false; client.field_1724.method_7355(); }

        // Saved before the anchor moves, so renderPosition can interpolate across this tick.
        previousAnchor = anchor;
        // Counts as grounded when the player reports ground contact or the suspension is not
        // airborne; either one is enough.
        boolean grounded = client.field_1724.method_24828() || !suspension.airborne();
        if (rideState.riding()) {
            // Steering is +1 for one key, -1 for the other and 0 for both or neither. It is forced
            // to 0 while boarding or when controls are blocked.
            float steerInput = ready && !enteringNow
                    ? (client.field_1690.field_1913.method_1434() ? 1F : 0F) - (client.field_1690.field_1849.method_1434() ? 1F : 0F) : 0F;
            // While boarding, zero movement is fed in, so the walk to the seat does not turn or
            // spin the wheels.
            handling.tick(0.05F, enteringNow ? 0D : frameDelta.field_1352, enteringNow ? 0D : frameDelta.field_1350, steerInput, grounded,
                    ready && !enteringNow, settings);
            // Speed input is the squared per-tick movement times 20. For example, a 0.3-block step
            // gives 0.09 × 20 = 1.8.
            rideState.tickDriving(0.05F, enteringNow ? 0F : (float) (deltaSq * 20D), handling.yaw(1F), handling.steering(1F), false);
        } else rideState.tick(0.05F, 0F, rideState.yaw(1F), false);
        // Throttle is the forward key minus the back key, so it is -1, 0 or 1. Both keys held
        // cancel to 0.
        float throttle = ready && !enteringNow ? (client.field_1690.field_1894.method_1434() ? 1F : 0F) - (client.field_1690.field_1881.method_1434() ? 1F : 0F) : 0F;
        demandInput = throttle;
        // Kept so a gear change caused by engine.tick can be detected below.
        int previousGear = engine.gear();
        // The engine gets the wheel distance scaled to per second, the steering with its sign
        // flipped, the power setting, whether the gearbox mode matches a decoded mode, and the
        // suspension landing value.
        engine.tick(0.05F, rideState.riding() && !enteringNow, settings, throttle, enteringNow ? 0F : (float) (deltaSq * 20D),
                handling.signedDistance() * 20F, -handling.steering(1F), FeatureFlags.MOUNT.power.floatValue(),
                FeatureFlags.MOUNT.gearbox.is(decryptString(791924940 + 21589, -791924940 - 15236, (int) seed)), suspension.landing(1F));
        // Automatic gear changes play the shift effect and exhaust puff only when controls are
        // free.
        if (engine.gear() != previousGear && ready) { VehicleEffects.shift(); playExhaustSmoke(client, smokeSeed); }
        indicatorTime += 0.05F;
        // A hop is requested only when all of these hold: riding, not boarding, controls free, on
        // the ground, throttle pressed, and hasRoomToMount finding a blocked step with headroom.
        hopPending = rideState.riding() && !enteringNow && ready && client.field_1724.method_24828() && throttle != 0F && hasRoomToMount(client, hopSeed, settings, throttle);

        if (rideState.riding()) {
            float boarding = rideState.boarding(1F);
            // Once boarding is complete, the anchor sticks to the player. Earlier, it eases 36% of
            // the remaining gap per tick, but only after progress passes 0.8 or the player is
            // within 0.3 blocks (0.09 squared). A 1.0-block gap becomes 0.64, then 0.41.
            if (boarding >= 0.999F) anchor = client.field_1724.method_73189();
            else if (boarding > 0.8F || client.field_1724.method_73189().method_1025(anchor) < 0.09D)
                anchor = anchor.method_35590(client.field_1724.method_73189(), 0.36D);
            // Particles spawn only while actually driving, not during boarding.
            if (ready && !enteringNow) spawnEffects(client, deltaSq, effectsSeed, settings);
        } else {
            // After leaving, the anchor closes 22% of the gap to the drop-off spot each tick. It
            // snaps there once within 0.02 blocks (0.0004 squared), and the target is then
            // cleared.
            if (dismountTarget != null) {
                anchor = anchor.method_35590(dismountTarget, 0.22D);
                if (anchor.method_1025(dismountTarget) < 0.0004D) { anchor = dismountTarget; dismountTarget = null; }
            }
            // The parked vehicle's own glide drives the handling, so the wheels roll while it
            // moves to the drop-off spot.
            class_243 delta = anchor.method_1020(previousAnchor);
            handling.tick(0.05F, delta.field_1352, delta.field_1350, 0F, false, false, settings);
            // A parked vehicle more than 128 blocks from the player is removed.
            if (client.field_1724.method_73189().method_1025(anchor) > 128D * 128D) clear();
        }
        // clear() above may have hidden the vehicle, and the suspension must not tick without one.
        if (!rideState.visible()) return;
        // The height source for the suspension is the player's y while riding. Parked, it uses its
        // own smoothed y once ready, or the anchor's y before that.
        suspension.tick(client, settings, anchor, yaw(1F), rideState.riding() ? client.field_1724.method_73189().field_1351
                : suspension.ready() ? suspension.y(1F) : anchor.field_1351, rideState.riding());
        VehicleEffects.tick(client, rideState.riding() && ready && !enteringNow, settings, engine.rpm(1F),
                engine.throttle(1F), engine.startup(1F), engine.gear(), rideState.speed(), engine.stunt(1F), handling.steering(1F));
    }

    /**
     * The vehicle stays available only while the feature is on, a level and a player exist, and
     * every player state check listed here passes. tick() clears the vehicle as soon as any check
     * fails.
     */
    public static boolean available(class_310 client) {
        return FeatureFlags.MOUNT.enabled() && client.field_1687 != null && client.field_1724 != null && client.field_1724.method_5805()
                && !client.field_1724.method_7325() && !client.field_1724.method_5765() && !client.field_1724.method_6113()
                && !client.field_1724.method_6128() && !client.field_1724.method_5681() && !client.field_1724.method_5869();
    }

    /** Summons the vehicle, or cycles the style while Shift is held. */
    public static void keyAction() {
        // Ignored while a screen or overlay is open, or when the client or mouse checks fail, so
        // the key only acts during normal play.
        class_310 client = class_310.method_1551();
        if (!available(client) || client.field_1755 != null || client.method_18506() != null || !client.method_1569()
                || !client.field_1729.method_1613()) return;
        // Key codes 340 and 344 are the left and right Shift keys in GLFW.
        boolean shift = class_3675.method_15987(client.method_22683(), 340)
                || class_3675.method_15987(client.method_22683(), 344);
        if (shift) cycle();
        else summon();
    }

    /** Enters or leaves the vehicle. */
    public static void boardAction() {
        // Does nothing while controls are blocked or no vehicle is shown, so this key never
        // summons a vehicle.
        if (controlsAvailable(class_310.method_1551()) && rideState.visible()) interact();
    }

    /** Summons, boards or leaves the vehicle depending on its state. */
    public static void interact() {
        long seed = 6564380137859L;
        long pathSeed = seed ^ 0x5d616c9eb46L;
        long noticeKey = seed ^ 0x6bb33afd2727L;
        // The notice key is split into its upper bits and its low 16 bits. showNotice shifts the
        // upper part back by 16 and ORs the low part in, which rebuilds the same value.
        long noticeHigh = noticeKey >>> 16;
        int noticeLow = (int) (noticeKey << 48 >>> 48);
        class_310 client = class_310.method_1551();
        if (!available(client)) return;
        // The order of checks matters: with no vehicle it summons one, while riding it leaves, and
        // otherwise it tries to board.
        if (!rideState.visible()) { summon(); return; }
        if (rideState.riding()) { dismount(); return; }
        RenderSettings settings = spec();
        // The path starts at the player's eye in vehicle-local space. The returned delay depends
        // on the style and on which side the player stands.
        float delay = buildEntryPath(settings, toLocalVector(client.field_1724.method_33571()), pathSeed);
        // If rideState refuses to enter, or canEnter fails, only a notice is shown and no other
        // state changes.
        if (!rideState.enter(canEnter(), delay)) {
            showNotice(noticeHigh, (char) noticeLow, decryptString(-1670093940 - 3035, 1670093940 + 12544, (int) seed));
            return;
        }
        engine.enter(settings);
        // Handling starts facing the way the vehicle already faces, so boarding causes no snap in
        // heading.
        handling.heading(rideState.yaw(1F));
        if (client.field_1724.method_31549().field_7479) { client.field_1724.method_31549().field_7479 = false; client.field_1724.method_7355(); }
        client.field_1724.method_5728(false);
        // wrap(handlingYaw - playerYaw) is the angle between heading and look, so cameraYawOffset
        // starts at exactly that angle. For example, heading 90 and look 60 give a wrap of 30, a
        // yawOffset of 60, and an offset of 30.
        yawOffset = handling.yaw(1F) - RideState.wrap(handling.yaw(1F) - client.field_1724.method_36454());
        demandInput = 0F;
        // Clears the one-shot flags so this boarding plays its own boarding sound and engine
        // start.
        boardSoundPlayed = false;
        startSoundPlayed = false;
        Bootstrap.boot();
        // The current perspective is saved only when the option forces one. restoreOptions puts it
        // back on dismount or clear.
        if (FeatureFlags.MOUNT.firstPerson.enabled()) { savedOptionsKey = client.field_1690.method_31044(); client.field_1690.method_31043(class_5498.field_26664); }
        dismountTarget = null;
        // Restarts movement tracking from the current position, so the first riding tick does not
        // count the walk up to the vehicle.
        mountPos = client.field_1724.method_73189();
        noticeTicks = 0;
    }

    /**
     * Subtracts the vehicle's render position, then rotates around the vertical axis by the ride
     * yaw: x' = dx·cos + dz·sin and z' = −dx·sin + dz·cos. At yaw 90 this gives x' = dz and z' =
     * −dx. The y offset is kept as it is.
     */
    private static Vector3f toLocalVector(class_243 p) {
        class_243 d = p.method_1020(renderPosition(1F));
        double y = Math.toRadians(rideState.yaw(1F)), c = Math.cos(y), s = Math.sin(y);
        return new Vector3f((float) (d.field_1352 * c + d.field_1350 * s), (float) d.field_1351, (float) (-d.field_1352 * s + d.field_1350 * c));
    }

    /**
     * A start with x ≥ 0 approaches from the positive side. Cars pass two door points at halfWidth
     * + 0.14 and halfWidth − 0.16. From the positive side a car goes straight to the seat and
     * returns 1.2. From the negative side it crosses through the mirrored seat and a 40% point and
     * returns 2. Other kinds pass two points at 0.55 and 0.14 out and return 0.85. The result
     * becomes the boarding delay.
     */
    private static float buildEntryPath(RenderSettings settings, Vector3f start, long seed) {
        Vector3f seat = settings.eye(), stand = settings.seat();
        float side = start.x >= 0F ? 1F : -1F;
        entryPath.clear();
        entryPath.add(start);
        if (settings.kind() == VehicleKind.CAR) {
            float z = seat.z + 0.08F;
            entryPath.add(new Vector3f(side * (settings.halfWidth() + 0.14F), seat.y + 0.07F, z));
            entryPath.add(new Vector3f(side * (settings.halfWidth() - 0.16F), seat.y - 0.05F, z - 0.02F));
            if (side > 0F) { entryPath.add(new Vector3f(seat)); return 1.2F; }
            entryPath.add(new Vector3f(-seat.x, seat.y, seat.z));
            entryPath.add(new Vector3f(-seat.x * 0.4F, seat.y - 0.04F, seat.z - 0.01F));
            entryPath.add(new Vector3f(seat));
            return 2F;
        }
        entryPath.add(new Vector3f(side * 0.55F, seat.y + 0.16F, stand.z - 0.02F));
        entryPath.add(new Vector3f(side * 0.14F, seat.y + 0.14F, stand.z + 0.05F));
        entryPath.add(new Vector3f(seat));
        return 0.85F;
    }

    /**
     * True from boarding until progress reaches 1, and only while riding.
     */
    public static boolean entering() { return rideState.riding() && rideState.boarding(1F) < 1F; }

    /** Moves the eye along the boarding path with a Catmull-Rom spline. */
    static Vector3f entryEye(float partialTick, Vector3f out) {
        // With fewer than two points there is no segment, so the final seat eye is used.
        if (entryPath.size() < 2) return out.set(spec().eye());
        float t = Math.clamp(rideState.boarding(partialTick), 0F, 1F);
        // Smoothstep eases in and out: t = 0.25 becomes 0.15625, and t = 0.5 stays 0.5.
        t = t * t * (3F - 2F * t);
        // With 5 points, t = 0.6 gives scaled = 2.4, index 2 and local 0.4. Capping index at size
        // − 2 makes t = 1 land on the last segment with local = 1, not past the end.
        float scaled = t * (entryPath.size() - 1);
        int index = Math.min(entryPath.size() - 2, (int) scaled);
        float local = scaled - index, local2 = local * local, local3 = local2 * local;
        // The outer control points are clamped to the list ends, so the first and last segments
        // repeat their end point.
        Vector3f p0 = entryPath.get(Math.max(0, index - 1)), p1 = entryPath.get(index);
        Vector3f p2 = entryPath.get(index + 1), p3 = entryPath.get(Math.min(entryPath.size() - 1, index + 2));
        return out.set(catmullRom(p0.x, p1.x, p2.x, p3.x, local, local2, local3),
                catmullRom(p0.y, p1.y, p2.y, p3.y, local, local2, local3),
                catmullRom(p0.z, p1.z, p2.z, p3.z, local, local2, local3));
    }

    /**
     * Uniform Catmull-Rom: the result is p1 at t = 0 and p2 at t = 1, with p0 and p3 shaping the
     * tangents.
     */
    private static float catmullRom(float p0, float p1, float p2, float p3, float t, float t2, float t3) {
        return 0.5F * (2F * p1 + (p2 - p0) * t + (2F * p0 - 5F * p1 + 4F * p2 - p3) * t2
                + (3F * p1 - p0 - 3F * p2 + p3) * t3);
    }

    /**
     * While boarding in the perspective that method_31034 accepts, the value read by method_36455
     * is eased toward 8 and written back. The weight is 1 − e^(−5·partialTick), so partialTick 0.5
     * gives about 0.221. From 40, that moves to about 32.9.
     */
    public static void frame(float partialTick) {
        class_310 client = class_310.method_1551();
        if (entering() && client.field_1724 != null && client.field_1690.method_31044().method_31034()) {
            float ease = 1F - (float) Math.exp(-partialTick * 5F);
            client.field_1724.method_36457(client.field_1724.method_36455() + (8F - client.field_1724.method_36455()) * ease);
        }
    }

    /**
     * Stores the array reference as given; null clears the override.
     */
    public static void devCamera(float[] value) { devCameraOverride = value; }

    public static float[] devCamera() { return devCameraOverride; }

    /** Places the vehicle on the first free spot around the player. */
    public static void summon() {
        long seed = 17018388337430L;
        long soundSeed = seed ^ 0x4eccdd338451L;
        long noticeKey = seed ^ 0x61313f8b2db2L;
        long noticeHigh = noticeKey >>> 16;
        int noticeLow = (int) (noticeKey << 48 >>> 48);
        long spotSeed = seed ^ 0x73f683e2f372L;
        long restoreSeed = seed ^ 0x605a2ae7307bL;
        class_310 client = class_310.method_1551();
        if (!available(client)) return;
        RenderSettings settings = spec();
        double reach = Math.max(3.2D, settings.halfLength() * 0.5D + 1.9D);
        class_243 found = findSeatSpot(client, settings, client.field_1724.method_36454(), spotSeed,
                new double[]{0D, 45D, -45D, 90D, -90D, 180D}, reach);
        if (found == null) {
            showNotice(noticeHigh, (char) noticeLow, decryptString(-1727895810 - 2511, -1727895810 - 4499, (int) seed));
            return;
        }
        // Everything after this point runs only once a spot is found. The old vehicle's
        // perspective, engine, suspension and effects are reset before the new one appears.
        restoreOptions(restoreSeed);
        VehicleEffects.stop();
        engine.reset();
        suspension.reset();
        demandInput = 0F;
        // Both anchors are set to the spot, so the first rendered frame does not interpolate from
        // an old location.
        anchor = previousAnchor = found;
        ClearableState.reset();
        dismountTarget = null;
        // The +160 offset matches the footprint angle that findSeatSpot tested, so the placed body
        // faces the way its space was checked.
        float modelYaw = client.field_1724.method_36454() + 160F;
        rideState.summon(modelYaw);
        handling.reset(modelYaw);
        mountPos = client.field_1724.method_73189();
        playSound(class_3417.field_26980, 0.85F, soundSeed, 0.7F);
        // 28 particles on a 1.4-block ring around the spot, at even angles 2π/28 apart.
        if (FeatureFlags.MOUNT.particles.enabled()) for (int i = 0; i < 28; i++) {
            double angle = i * Math.PI * 2D / 28D;
            client.field_1687.method_8406(class_2398.field_11207, found.field_1352 + Math.cos(angle) * 1.4D, found.field_1351 + 0.12D,
                    found.field_1350 + Math.sin(angle) * 1.4D, 0D, 0.022D, 0D);
        }
        noticeTicks = 0;
    }

    // Looks for level ground in the given directions where the body fits and all four wheels touch a block.
    private static class_243 findSeatSpot(class_310 client, RenderSettings settings, float yaw, long seed,
                                          double[] offsets, double distance) {
        for (double offset : offsets) {
            // The point lies at the given distance along yaw + offset: x = px − sin·d and z = pz +
            // cos·d. Yaw 0 with offset 0 puts it straight at pz + d.
            double radians = Math.toRadians(yaw) + Math.toRadians(offset);
            double x = client.field_1724.method_23317() - Math.sin(radians) * distance;
            double z = client.field_1724.method_23321() + Math.cos(radians) * distance;
            // The direction is skipped when method_22340 rejects the block position at the
            // player's height.
            if (!client.field_1687.method_22340(class_2338.method_49637(x, client.field_1724.method_23318(), z))) continue;
            // The ray runs from 1.5 above the player's feet down 4.5 blocks, so it finds ground up
            // to 3 blocks below the feet.
            class_243 start = new class_243(x, client.field_1724.method_23318() + 1.5D, z);
            class_3965 ground = client.field_1687.method_17742(new class_3959(start, start.method_1031(0D, -4.5D, 0D),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1347, client.field_1724));
            // The ray must hit a block on face field_11036 whose fluid state satisfies
            // method_15769. Otherwise the next direction is tried.
            if (ground.method_17783() != class_239.class_240.field_1332 || ground.method_17780() != class_2350.field_11036
                    || !client.field_1687.method_8316(ground.method_17777()).method_15769()) continue;
            class_243 candidate = ground.method_17784();
            double halfWidth = settings.halfWidth(), halfLength = settings.halfLength(), height = settings.height();
            // Axis-aligned bounds of the rotated footprint: |cos|·halfWidth + |sin|·halfLength. At
            // 90 degrees, x spans halfLength and z spans halfWidth.
            double angle = Math.toRadians(yaw) + Math.toRadians(160D), boundsX = Math.abs(Math.cos(angle)) * halfWidth
                    + Math.abs(Math.sin(angle)) * halfLength;
            double boundsZ = Math.abs(Math.sin(angle)) * halfWidth + Math.abs(Math.cos(angle)) * halfLength;
            // The box starts 0.05 above the hit point, so the ground block itself does not count
            // as a collision.
            class_238 body = new class_238(candidate.field_1352 - boundsX, candidate.field_1351 + 0.05D, candidate.field_1350 - boundsZ,
                    candidate.field_1352 + boundsX, candidate.field_1351 + height, candidate.field_1350 + boundsZ);
            boolean ready = client.field_1687.method_8587(client.field_1724, body);
            // Probes at ±72% of the half extents, rotated with the body, cast from 0.25 above down
            // 0.7. One probe missing a block rejects the spot.
            for (int i = 0; i < 4 && ready; i++) {
                double localX = (i % 2 == 0 ? -0.72D : 0.72D) * halfWidth;
                double localZ = (i < 2 ? -0.72D : 0.72D) * halfLength;
                class_243 wheel = candidate.method_1031(localX * Math.cos(angle) - localZ * Math.sin(angle), 0.25D,
                        localX * Math.sin(angle) + localZ * Math.cos(angle));
                ready = client.field_1687.method_17742(new class_3959(wheel, wheel.method_1031(0D, -0.7D, 0D),
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724)).method_17783() == class_239.class_240.field_1332;
            }
            if (ready) return candidate;
        }
        return null;
    }

    /**
     * Reach is max(3.4, halfLength + 0.9); halfLength 3 gives 3.9. It is compared squared. Any
     * visible vehicle the player is not already riding can be entered, provided the player is
     * available.
     */
    public static boolean canEnter() {
        class_310 client = class_310.method_1551();
        double maximum = Math.max(3.4D, spec().halfLength() + 0.9D);
        if (!rideState.visible() || rideState.riding() || !available(client)
                || client.field_1724.method_5707(anchor) > maximum * maximum) return false;
        // Line of sight from the player's eye to a point 0.7 above the anchor. It passes if the
        // ray misses everything or stops within 0.5 blocks of that point (0.25 squared).
        class_243 seat = anchor.method_1031(0D, 0.7D, 0D);
        class_3965 hit = client.field_1687.method_17742(new class_3959(client.field_1724.method_33571(), seat,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
        return hit.method_17783() == class_239.class_240.field_1333 || hit.method_17784().method_1025(seat) < 0.25D;
    }

    /**
     * Does nothing unless riding. Ride and engine state leave first; then a drop-off spot is
     * searched.
     */
    public static void dismount() {
        long seed = 99971246413243L;
        long spotSeed = seed ^ 0x2660bbbe75dfL;
        long restoreSeed = seed ^ 0x35cc12bbb6d6L;
        if (!rideState.riding()) return;
        class_310 client = class_310.method_1551();
        RenderSettings settings = spec();
        rideState.leave();
        engine.leave();
        demandInput = 0F;
        VehicleEffects.stop();
        // Subtracting 160 undoes the +160 that findSeatSpot adds, so the footprint is tested at
        // the current ride yaw. Offset 160 is tried first, then the other directions. The distance
        // is halfLength + 1.1.
        float modelYaw = rideState.yaw(1F) - 160F;
        // When no spot fits, dismountTarget stays null and the vehicle stays at its anchor.
        dismountTarget = findSeatSpot(client, settings, modelYaw, spotSeed,
                new double[]{160D, 0D, -20D, 20D, 90D, -90D}, settings.halfLength() + 1.1D);
        restoreOptions(restoreSeed);
        noticeTicks = 0;
    }

    /**
     * Moves to the next style mode and wraps around: with 3 modes, the last goes to index 0. A
     * style missing from the list gives indexOf −1, which picks the first mode. The vehicle is
     * cleared, then re-summoned in the new style.
     */
    public static void cycle() {
        MountModule module = FeatureFlags.MOUNT;
        List<String> values = module.style.modes();
        String selected = values.get((values.indexOf(module.style.get()) + 1) % values.size());
        clear();
        module.selectStyle(selected);
        spec();
        summon();
    }

    /**
     * Resets ride, engine, suspension, handling and effects, and gives back the camera
     * perspective. anchor, lastLevel and the style caches are left as they are.
     */
    public static void clear() {
        long seed = 0x113759f50486L ^ 0x7e1715efe7ebL;
        rideState.clear();
        engine.reset();
        suspension.reset();
        handling.reset(0F);
        demandInput = 0F;
        yawOffset = 0F;
        VehicleEffects.stop();
        restoreOptions(seed);
        mountPos = null;
        dismountTarget = null;
        noticeTicks = 0;
        ClearableState.reset();
    }

    /**
     * The saved perspective is put back only if the forced one is still active. If the player
     * switched it meanwhile, their choice stays. The saved value is dropped either way.
     */
    private static void restoreOptions(long seed) {
        if (savedOptionsKey == null) return;
        class_310 client = class_310.method_1551();
        if (client.field_1690.method_31044() == class_5498.field_26664)
            client.field_1690.method_31043(savedOptionsKey);
        savedOptionsKey = null;
    }

    private static void spawnEffects(class_310 client, double horizontalDistanceSquared, long seed,
                                     RenderSettings settings) {
        // Spawns nothing when particles are off or the style has no engine.
        if (!FeatureFlags.MOUNT.particles.enabled()) return;
        if (!settings.hasEngine()) return;
        // Tyre smoke from the rear wheels when a non-bike corners hard at speed.
        if (!settings.bike() && Math.abs(handling.steering(1F)) > 0.75F && rideState.speed() > 4.6F
                && tickCounter % 2 == 0) {
            // Wheels 2 and 3 are the rear pair; null entries are skipped.
            for (int i = 2; i < 4; i++) {
                Wheel wheel = settings.wheels()[i];
                if (wheel != null) {
                    class_243 p = worldPoint(wheel.center().x, 0.05F, wheel.center().z);
                    client.field_1687.method_8406(class_2398.field_11204, p.field_1352, p.field_1351, p.field_1350, 0D, 0.01D, 0D);
                }
            }
        }
        // Under load (throttle above 0.45 or stunt above 0.2) exhaust puffs every second tick.
        // Otherwise the interval is a decoded constant.
        int interval = engine.throttle(1F) > 0.45F || engine.stunt(1F) > 0.2F ? 2 : decryptInt(6579, 0x51b8a92610122079L ^ seed);
        if (tickCounter % interval == 0) {
            double yaw = Math.toRadians(yaw(1F));
            for (Vector3f exhaust : settings.exhausts()) {
                class_243 point = worldPoint(exhaust.x, exhaust.y, exhaust.z);
                // Puffs drift opposite to the heading vector (−sin, cos). At full throttle with no
                // stunt, speed is 0.028 + 0.055 = 0.083.
                double speed = 0.028D + engine.throttle(1F) * 0.055D + engine.stunt(1F) * 0.025D;
                client.field_1687.method_8406(class_2398.field_11251, point.field_1352, point.field_1351, point.field_1350,
                        Math.sin(yaw) * speed, 0.012D, -Math.cos(yaw) * speed);
            }
        }
    }

    /** Puffs smoke from the exhausts after a gear change. */
    private static void playExhaustSmoke(class_310 client, long seed) {
        // Skipped below half rpm. Each puff sits 0.05 further back than the exhaust point.
        RenderSettings settings = spec();
        if (!FeatureFlags.MOUNT.particles.enabled() || engine.rpm(1F) < 0.5F) return;
        for (Vector3f exhaust : settings.exhausts()) {
            class_243 point = worldPoint(exhaust.x, exhaust.y, exhaust.z - 0.05F);
            client.field_1687.method_8406(class_2398.field_27783, point.field_1352, point.field_1351, point.field_1350, 0D, 0.003D, 0D);
        }
    }

    /**
     * Uses partial tick 1, i.e. the pose at the end of the current tick.
     */
    private static class_243 worldPoint(float x, float y, float z) { return CockpitState.worldPoint(x, y, z, 1F); }

    /**
     * Returns true only when a step of the player's box, raised 0.07, is blocked at 0.45 or 0.85
     * blocks in the throttle direction, the same step raised 1.15 is free, and 1.25 of headroom
     * above the current box is free. For example, a one-block ledge at 0.45 with clear space above
     * gives true. No obstacle at either distance gives false.
     */
    private static boolean hasRoomToMount(class_310 client, long seed, RenderSettings settings, float throttle) {
        double yaw = Math.toRadians(yaw(1F));
        // Offsets flip sign with throttle, so reversing probes behind the vehicle.
        double forward = -Math.sin(yaw) * throttle, sideways = Math.cos(yaw) * throttle;
        class_238 body = client.field_1724.method_5829();
        for (double distance : new double[]{0.45D, 0.85D}) {
            class_238 step = body.method_989(forward * distance, 0.07D, sideways * distance);
            if (!client.field_1687.method_8587(client.field_1724, step))
                return client.field_1687.method_8587(client.field_1724, body.method_989(forward * distance, 1.15D, sideways * distance))
                        && client.field_1687.method_8587(client.field_1724, body.method_989(0D, 1.25D, 0D));
        }
        return false;
    }

    /**
     * Adds the checks that keyAction uses to available(), along with the method_1493 check that
     * also pauses tick().
     */
    public static boolean controlsAvailable(class_310 client) {
        return available(client) && client.field_1755 == null && client.method_18506() == null
                && !client.method_1493() && client.method_1569()
                && client.field_1729.method_1613();
    }

    /**
     * Scooters only sound the horn. Other kinds play a stunt and post its label, but only when
     * engine.action() accepts it.
     */
    public static void action() {
        long seed = 0x70217cff4843L ^ 0x4fcf7b3977a0L;
        class_310 client = class_310.method_1551();
        if (!mounted() || !controlsAvailable(client)) return;
        RenderSettings settings = spec();
        if (settings.kind() == VehicleKind.SCOOTER) { VehicleEffects.horn(); return; }
        if (engine.action()) { VehicleEffects.stunt(settings); postNotice(actionLabel(), seed); }
    }

    public static void horn() {
        class_310 client = class_310.method_1551();
        if (mounted() && controlsAvailable(client)) VehicleEffects.horn();
    }

    /**
     * When the engine accepts a shift, the gearbox setting is forced to a decoded mode. entering
     * is true when the setting was not in that mode yet. That shift shows a toast; later shifts
     * post a notice with the gear number.
     */
    public static void shift(int delta) {
        long seed = 103489868065132L;
        long noticeKey = seed ^ 0x3054c5a417c8L;
        long noticeHigh = noticeKey >>> 16;
        int noticeLow = (int) (noticeKey << 48 >>> 48);
        long labelSeed = seed ^ 0x61f19b14d68fL;
        long smokeSeed = seed ^ 0x3e1ca5bfbf0bL;
        class_310 client = class_310.method_1551();
        if (!mounted() || !controlsAvailable(client)) return;
        if (engine.shift(delta)) {
            boolean entering = !FeatureFlags.MOUNT.gearbox.is(decryptString(1663933650 - 13694, 1663933650 - 20488, (int) seed));
            FeatureFlags.MOUNT.gearbox.set(decryptString(1663933650 - 13694, 1663933650 - 20488, (int) seed));
            VehicleEffects.shift();
            playExhaustSmoke(client, smokeSeed);
            if (entering) showNotice(noticeHigh, (char) noticeLow, decryptString(1663933650 - 13695, 1663933650 - 25091, (int) seed) + engine.gear());
            else postNotice(decryptString(1663933650 - 13698, -1663933650 - -13882, (int) seed) + engine.gear(), labelSeed);
        }
    }

    /**
     * Returns 1, meaning no scaling, unless mounted, the geared-input option is on, controls are
     * free, the player is on the ground, and the flying ability is off.
     */
    public static float inputScale() {
        long seed = 91068553509959L;
        class_310 client = class_310.method_1551();
        if (!mounted() || !FeatureFlags.MOUNT.gearedInput.enabled() || !controlsAvailable(client) || !client.field_1724.method_24828()
                || client.field_1724.method_31549().field_7479) return 1F;
        return engine.inputScale(FeatureFlags.MOUNT.gearbox.is(decryptString(1933020360 + 9655, 1933020360 + 3353, (int) seed)));
    }

    /**
     * Unlike visible(), this also needs the player to be available right now.
     */
    public static boolean driving() { return mounted() && available(class_310.method_1551()); }

    public static boolean wantsHop() { return hopPending; }

    /**
     * Not driving: input passes through. Controls blocked: zero input. Boarding: the player is
     * steered to the anchor. Otherwise handling remaps the forward component against the player's
     * yaw.
     */
    public static class_241 drivingInput(class_241 input) {
        if (!driving()) return input;
        class_310 client = class_310.method_1551();
        if (!controlsAvailable(client)) return class_241.field_1340;
        if (entering()) {
            // Walk the player towards the seat while boarding.
            class_243 target = anchor.method_1020(client.field_1724.method_73189());
            double distance = target.method_37267();
            // Stops walking once the value is below 0.12. Strength is distance/0.45 capped at 1,
            // so a value of 0.225 gives half strength.
            if (distance < 0.12D) return class_241.field_1340;
            float strength = (float) Math.min(1.0D, distance / 0.45D);
            // The heading to the target relative to the player's yaw, wrapped. A target straight
            // ahead gives raw 0, which becomes (0, strength): pure forward.
            float raw = RideState.wrap((float) Math.toDegrees(Math.atan2(-target.field_1352, target.field_1350))
                    - client.field_1724.method_36454());
            double radians = Math.toRadians(raw);
            return new class_241((float) -Math.sin(radians) * strength, (float) Math.cos(radians) * strength);
        }
        BikeMotion.PlanarVector local = handling.input(input.field_1342, client.field_1724.method_36454());
        return new class_241(local.sideways(), local.forward());
    }

    /**
     * While boarding, the offset fades in by smooth((boarding − 0.08)/0.8). Boarding 0.48 gives
     * smooth(0.5) = 0.5, and the full offset applies from 0.88.
     */
    public static float cameraYawOffset(float partialTick) {
        return !driving() ? 0F : entering() ? (handling.yaw(partialTick) - yawOffset)
                * smooth(Math.clamp((boarding(partialTick) - 0.08F) / 0.8F, 0F, 1F)) : handling.yaw(partialTick) - yawOffset;
    }

    public static float speedKmh(float partialTick) { return driving() ? handling.speedKmh(partialTick) : 0F; }

    /**
     * Shows 0 before startup reaches 0.1, and −1 when rolling backwards or when reverse is held
     * below 2.5 km/h. It shows 0 for neutral when idle under 0.2 km/h, and the engine gear
     * otherwise.
     */
    public static int dashboardGear() {
        if (!driving() || startup(1F) < 0.1F) return 0;
        if (handling.signedDistance() < -0.001F || demandInput < 0F && handling.speedKmh(1F) < 2.5F) return -1;
        return demandInput == 0F && handling.speedKmh(1F) < 0.2F ? 0 : gear();
    }

    /**
     * Picks one of three decoded labels by vehicle kind; every kind except the two named ones uses
     * the default.
     */
    public static String actionLabel() {
        long seed = 106534401789652L;
        return switch (spec().kind()) {
            case STUNT_BIKE -> decryptString(-2033026770 - -(char) -14407, 2033026770 - (char) -9928, (int) seed);
            case SCOOTER -> decryptString(-2033026770 - -(char) -14399, -2033026770 - -(char) -26151, (int) seed);
            default -> decryptString(-2033026770 - -(char) -14400, 2033026770 - (char) -25555, (int) seed);
        };
    }

    public static float throttle(float partialTick) { return engine.throttle(partialTick); }
    public static float rpm(float partialTick) { return engine.rpm(partialTick); }
    public static float startup(float partialTick) { return engine.startup(partialTick); }
    public static float stunt(float partialTick) { return engine.stunt(partialTick); }
    public static float brake(float partialTick) { return engine.brake(partialTick); }
    public static int gear() { return engine.gear(); }
    public static float actionCooldown() { return engine.cooldown(); }
    public static float demand() { return demandInput; }
    public static float indicatorClock() { return indicatorTime; }

    /**
     * Fills the pose each frame from the four helpers. Startup wobble peaks at 0.006 halfway
     * through startup (sin(π·0.5) = 1). Engine shake fades to 0 by speed 3. Non-bikes get a body
     * sway that reaches full size at speed 5.6.
     */
    public static void pose(MountPose output, float partialTick) {
        RenderSettings settings = spec();
        output.yaw = yaw(partialTick);
        output.pitch = suspension.pitch(partialTick);
        output.roll = suspension.roll(partialTick);
        output.forkPitch = Math.clamp(engine.pitch(partialTick), -0.06F, 0.06F);
        output.tilt = engine.bank(partialTick);
        float walk = (float) Math.sin(startup(partialTick) * Math.PI) * (float) Math.sin(time(partialTick) * 32F) * 0.006F;
        float engineShake = settings.hasEngine() && mounted() ? (float) Math.sin(time(partialTick) * 44F) * 0.0014F
                * (1F - Math.min(1F, speed() / 3F)) : 0F;
        output.bodyHeight = engine.heave(partialTick) + walk + engineShake
                + (settings.bike() ? 0F : (float) Math.sin(time(partialTick) * 11F) * 0.004F * Math.min(1F, speed() / 5.6F));
        // This lean offset fades out as boarding completes, through the (1 − boarding) factor.
        float kickstandUp = settings.kind() == VehicleKind.STUNT_BIKE ? 0.15F
                : settings.kind() == VehicleKind.SCOOTER ? -0.075F : 0F;
        output.leanAngle = -engine.lean(partialTick) + kickstandUp * (1F - boarding(partialTick));
        output.rearSpin = settings.kind() == VehicleKind.STUNT_BIKE ? engine.stunt(partialTick) * 0.62F : 0F;
        output.rollRate = handling.steering(partialTick);
        output.steerAngle = handling.angleRadians(settings, partialTick);
        output.crankAngle = handling.crank(partialTick);
        output.pedalOffset = 0F;
        // Four wheel slots are always written, whatever the style's wheel count.
        for (int i = 0; i < 4; i++) {
            output.wheelSpin[i] = handling.spin(i, partialTick);
            output.axleOffset[i] = suspension.travel(i, partialTick);
        }
        // frontSpin receives km/h and wheelieAngle receives rpm.
        output.frontSpin = speedKmh(partialTick);
        output.wheelieAngle = rpm(partialTick);
    }

    private static void playSound(class_3414 sound, float volume, long seed, float pitch) {
        MountModule module = FeatureFlags.MOUNT;
        // Nothing plays when sounds are off or the volume setting is 0. The setting scales the
        // last argument passed to method_4757.
        if (!module.sounds.enabled()) return;
        if (module.volume.floatValue() > 0D)
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4757(sound, volume, pitch * module.volume.floatValue()));
    }

    /**
     * Replaces any notice currently shown and restarts its timer with a decoded duration.
     */
    private static void postNotice(String text, long seed) {
        noticeText = text;
        noticeTicks = decryptInt(3154, 0x387d08cc1a5753d8L ^ seed);
    }

    /**
     * Rebuilds the full key from the high and low parts split by the caller, posts the in-HUD
     * notice, and pushes a toast with the same text.
     */
    private static void showNotice(long seed, char glyph, String fallback) {
        long packed = (seed << 16) | glyph;
        postNotice(fallback, packed ^ 0x51a55eb0c147L);
        dev.bellevo.hud.Toasts.push(FeatureFlags.MOUNT.name(), fallback, FeatureFlags.MOUNT.icon(), false);
    }

    /**
     * Returns an empty string once the countdown has run out.
     */
    public static String notice() { return noticeTicks > 0 ? noticeText : ""; }

    /**
     * Key −1 shows a decoded fallback label; any other key is named by Widgets.
     */
    public static String keyName() {
        return FeatureFlags.MOUNT.key() == -1 ? decryptString(-178386270 - 31000, -178386270 - 13953, (int) 85079185563572L)
                : Widgets.keyName(FeatureFlags.MOUNT.key());
    }

    public static String boardKeyName() { return Widgets.keyName(FeatureFlags.MOUNT.boardKey.key()); }

    /**
     * Disabling the feature hides the vehicle at once, even before tick() gets to clear it.
     */
    public static boolean visible() { return FeatureFlags.MOUNT.enabled() && rideState.visible(); }

    public static boolean mounted() { return visible() && rideState.riding(); }

    public static String style() { return spec().name(); }

    public static boolean bike() { return spec().bike(); }

    /**
     * When fully boarded, the vehicle follows the player's interpolated position. Otherwise it
     * interpolates between the two anchors with a clamped partial tick. Once ready, the suspension
     * replaces y.
     */
    public static class_243 renderPosition(float partialTick) {
        class_310 client = class_310.method_1551();
        class_243 point = mounted() && rideState.boarding(1F) >= 0.999F && client.field_1724 != null
                ? client.field_1724.method_30950(partialTick) : previousAnchor.method_35590(anchor, Math.clamp(partialTick, 0F, 1F));
        return suspension.ready() ? new class_243(point.field_1352, suspension.y(partialTick), point.field_1350) : point;
    }

    public static float yaw(float partialTick) { return rideState.yaw(partialTick); }

    public static float speed() { return rideState.speed(); }

    public static float steering() { return steering(1F); }

    /**
     * Mounted uses the handling's interpolated steering; parked uses the ride state's stored
     * value.
     */
    public static float steering(float partialTick) { return mounted() ? handling.steering(partialTick) : rideState.steering(); }

    public static float boarding(float partialTick) { return rideState.boarding(partialTick); }

    public static float time(float partialTick) { return rideState.time(partialTick); }

    public static float crank(float partialTick) { return handling.crank(partialTick); }

    public static float lean(float partialTick) { return engine.lean(partialTick); }

    /**
     * Smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
     */
    private static float smooth(float progress) { return progress * progress * (3F - 2F * progress); }

    /** Decodes an encoded string constant and caches it. */
    private static String decryptString(int index, int key, int seed) {
        int slot = (index ^ seed ^ 0xffff8e3a) & 0xffff;
        if (decryptedStrings[slot] == null) {
            char[] chars = encryptedStrings[slot].toCharArray();
            int base;
            switch (chars[0] & 0xff) {
                case 0: base = 155; break;
                case 1: base = 121; break;
                case 2: base = 122; break;
                case 3: base = 21; break;
                case 4: base = 183; break;
                case 5: base = 69; break;
                case 6: base = 228; break;
                case 7: base = 13; break;
                case 8: base = 210; break;
                case 9: base = 226; break;
                case 10: base = 211; break;
                case 11: base = 77; break;
                case 12: base = 234; break;
                case 13: base = 200; break;
                case 14: base = 244; break;
                case 15: base = 137; break;
                case 16: base = 70; break;
                case 17: base = 251; break;
                case 18: base = 187; break;
                case 19: base = 238; break;
                case 20: base = 49; break;
                case 21: base = 149; break;
                case 22: base = 173; break;
                case 23: base = 60; break;
                case 24: base = 18; break;
                case 25: base = 138; break;
                case 26: base = 52; break;
                case 27: base = 91; break;
                case 28: base = 153; break;
                case 29: base = 34; break;
                case 30: base = 112; break;
                case 31: base = 16; break;
                case 32: base = 62; break;
                case 33: base = 197; break;
                case 34: base = 5; break;
                case 35: base = 79; break;
                case 36: base = 144; break;
                case 37: base = 151; break;
                case 38: base = 142; break;
                case 39: base = 219; break;
                case 40: base = 209; break;
                case 41: base = 96; break;
                case 42: base = 66; break;
                case 43: base = 215; break;
                case 44: base = 132; break;
                case 45: base = 93; break;
                case 46: base = 170; break;
                case 47: base = 130; break;
                case 48: base = 180; break;
                case 49: base = 42; break;
                case 50: base = 152; break;
                case 51: base = 174; break;
                case 52: base = 216; break;
                case 53: base = 203; break;
                case 54: base = 33; break;
                case 55: base = 83; break;
                case 56: base = 196; break;
                case 57: base = 57; break;
                case 58: base = 14; break;
                case 59: base = 101; break;
                case 60: base = 157; break;
                case 61: base = 88; break;
                case 62: base = 30; break;
                case 63: base = 89; break;
                case 64: base = 99; break;
                case 65: base = 1; break;
                case 66: base = 190; break;
                case 67: base = 43; break;
                case 68: base = 150; break;
                case 69: base = 255; break;
                case 70: base = 207; break;
                case 71: base = 205; break;
                case 72: base = 63; break;
                case 73: base = 162; break;
                case 74: base = 44; break;
                case 75: base = 181; break;
                case 76: base = 117; break;
                case 77: base = 6; break;
                case 78: base = 225; break;
                case 79: base = 103; break;
                case 80: base = 182; break;
                case 81: base = 189; break;
                case 82: base = 161; break;
                case 83: base = 7; break;
                case 84: base = 202; break;
                case 85: base = 38; break;
                case 86: base = 109; break;
                case 87: base = 198; break;
                case 88: base = 55; break;
                case 89: base = 97; break;
                case 90: base = 160; break;
                case 91: base = 111; break;
                case 92: base = 37; break;
                case 93: base = 229; break;
                case 94: base = 184; break;
                case 95: base = 254; break;
                case 96: base = 236; break;
                case 97: base = 0; break;
                case 98: base = 217; break;
                case 99: base = 123; break;
                case 100: base = 227; break;
                case 101: base = 147; break;
                case 102: base = 239; break;
                case 103: base = 163; break;
                case 104: base = 212; break;
                case 105: base = 127; break;
                case 106: base = 136; break;
                case 107: base = 105; break;
                case 108: base = 240; break;
                case 109: base = 140; break;
                case 110: base = 25; break;
                case 111: base = 23; break;
                case 112: base = 17; break;
                case 113: base = 158; break;
                case 114: base = 120; break;
                case 115: base = 68; break;
                case 116: base = 71; break;
                case 117: base = 139; break;
                case 118: base = 241; break;
                case 119: base = 74; break;
                case 120: base = 39; break;
                case 121: base = 233; break;
                case 122: base = 110; break;
                case 123: base = 128; break;
                case 124: base = 214; break;
                case 125: base = 41; break;
                case 126: base = 29; break;
                case 127: base = 2; break;
                case 128: base = 35; break;
                case 129: base = 242; break;
                case 130: base = 194; break;
                case 131: base = 98; break;
                case 132: base = 176; break;
                case 133: base = 148; break;
                case 134: base = 146; break;
                case 135: base = 169; break;
                case 136: base = 208; break;
                case 137: base = 131; break;
                case 138: base = 84; break;
                case 139: base = 159; break;
                case 140: base = 218; break;
                case 141: base = 72; break;
                case 142: base = 177; break;
                case 143: base = 19; break;
                case 144: base = 56; break;
                case 145: base = 86; break;
                case 146: base = 8; break;
                case 147: base = 94; break;
                case 148: base = 171; break;
                case 149: base = 220; break;
                case 150: base = 249; break;
                case 151: base = 10; break;
                case 152: base = 135; break;
                case 153: base = 230; break;
                case 154: base = 191; break;
                case 155: base = 67; break;
                case 156: base = 46; break;
                case 157: base = 231; break;
                case 158: base = 81; break;
                case 159: base = 221; break;
                case 160: base = 235; break;
                case 161: base = 237; break;
                case 162: base = 65; break;
                case 163: base = 195; break;
                case 164: base = 193; break;
                case 165: base = 114; break;
                case 166: base = 118; break;
                case 167: base = 95; break;
                case 168: base = 100; break;
                case 169: base = 51; break;
                case 170: base = 199; break;
                case 171: base = 201; break;
                case 172: base = 47; break;
                case 173: base = 31; break;
                case 174: base = 4; break;
                case 175: base = 11; break;
                case 176: base = 32; break;
                case 177: base = 248; break;
                case 178: base = 213; break;
                case 179: base = 206; break;
                case 180: base = 107; break;
                case 181: base = 48; break;
                case 182: base = 164; break;
                case 183: base = 85; break;
                case 184: base = 15; break;
                case 185: base = 222; break;
                case 186: base = 172; break;
                case 187: base = 104; break;
                case 188: base = 186; break;
                case 189: base = 54; break;
                case 190: base = 133; break;
                case 191: base = 40; break;
                case 192: base = 73; break;
                case 193: base = 223; break;
                case 194: base = 80; break;
                case 195: base = 58; break;
                case 196: base = 24; break;
                case 197: base = 125; break;
                case 198: base = 141; break;
                case 199: base = 64; break;
                case 200: base = 154; break;
                case 201: base = 90; break;
                case 202: base = 87; break;
                case 203: base = 116; break;
                case 204: base = 36; break;
                case 205: base = 20; break;
                case 206: base = 119; break;
                case 207: base = 143; break;
                case 208: base = 204; break;
                case 209: base = 245; break;
                case 210: base = 76; break;
                case 211: base = 179; break;
                case 212: base = 78; break;
                case 213: base = 175; break;
                case 214: base = 188; break;
                case 215: base = 9; break;
                case 216: base = 45; break;
                case 217: base = 82; break;
                case 218: base = 108; break;
                case 219: base = 102; break;
                case 220: base = 27; break;
                case 221: base = 165; break;
                case 222: base = 166; break;
                case 223: base = 168; break;
                case 224: base = 26; break;
                case 225: base = 50; break;
                case 226: base = 247; break;
                case 227: base = 232; break;
                case 228: base = 124; break;
                case 229: base = 92; break;
                case 230: base = 53; break;
                case 231: base = 126; break;
                case 232: base = 185; break;
                case 233: base = 115; break;
                case 234: base = 12; break;
                case 235: base = 61; break;
                case 236: base = 59; break;
                case 237: base = 250; break;
                case 238: base = 252; break;
                case 239: base = 243; break;
                case 240: base = 113; break;
                case 241: base = 145; break;
                case 242: base = 134; break;
                case 243: base = 156; break;
                case 244: base = 75; break;
                case 245: base = 28; break;
                case 246: base = 224; break;
                case 247: base = 192; break;
                case 248: base = 129; break;
                case 249: base = 167; break;
                case 250: base = 178; break;
                case 251: base = 253; break;
                case 252: base = 3; break;
                case 253: base = 22; break;
                case 254: base = 106; break;
                default: base = 246; break;
            }
            int mixed = key ^ seed;
            int evenKey = (mixed & 0xff) - base;
            if (evenKey < 0) evenKey += 256;
            int oddKey = ((mixed & 0xffff) >>> 8) - base;
            if (oddKey < 0) oddKey += 256;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (i % 2 == 0) {
                    chars[i] = (char) (c ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (c ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decryptedStrings[slot] = new String(chars).intern();
        }
        return decryptedStrings[slot];
    }

    /** Decodes an encoded int constant and caches it. */
    private static int decryptInt(int index, long key) {
        int slot = index ^ (int) (key & 0x7fffL) ^ 0x6069;
        if (decryptedInts[slot] == null) {
            decryptedInts[slot] = (int) (encryptedInts[slot] ^ key);
        }
        return decryptedInts[slot];
    }

    /**
     * The unchecked cast lets a checked throwable escape without a throws clause. Declaring a
     * RuntimeException return lets callers write throw sneakyThrow(...), so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
