/*
 * Runs a companion spider for the SPIDER skin preset, as one timeline shared through static
 * fields. A key press either starts placing, which spawns a SpiderEntity from the hand, or starts
 * retrieving, when an existing spider is within 6 blocks and its saved key matches getWorldKey.
 * tick advances the phase and ticks counters, plays sounds at fixed times, moves the spider
 * against collisions and saves changes through a lazily loaded SkinStore entry chosen by a hashed
 * identity string. extract, attach, handPose, visual and web read the same counters plus the
 * partial tick to pose the arms, record the hand position and place the spider and web line each
 * frame.
 */
package dev.bellevo.features.skins3d;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_5218;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;

import dev.bellevo.loader.fabric.visual.VisualManager;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class SpiderSkinHandler {
    /**
     * Scratch matrix and vector reused by every attach call, so computing the hand point allocates
     * nothing per frame.
     */
    private static final Matrix4f transform = new Matrix4f();
    private static final Vector3f scratchVec = new Vector3f();
    @Nullable
    private static SkinStore skinStore;

    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;

    private static final int keyHash = 2;

    private static final double REACH_DISTANCE = 6.0;

    // how long a position reported by attach() is trusted
    private static final long ATTACH_POS_TIMEOUT_NANOS = 150_000_000L;

    /**
     * Compared by identity in tick to detect a level change. It is also the source of getWorldKey,
     * so it must be set before a session's key is compared.
     */
    private static @Nullable class_638 lastLevel;
    /**
     * Hex digest of the current identity string, or empty with no session; a new digest means a
     * different store entry.
     */
    private static String worldKey = "";
    /**
     * ticks counts ticks elapsed in the current phase and is reset to 0 whenever a phase starts or
     * is cancelled.
     */
    private static int phase; // 0 idle / 1 placing / 2 retrieving
    private static int ticks;
    /**
     * Only ever cleared in the shown code. While true, tick skips all work and progressSeconds
     * drops the partial tick, which freezes the animation on a whole tick.
     */
    private static boolean suppressed;
    /**
     * World-space hand point written by attach during rendering, with attachNanos as its
     * timestamp; getHandPosition uses it only while it is fresh.
     */
    private static @Nullable class_243 attachPos;
    private static long attachNanos;
    /**
     * Spider position captured when retrieval starts. It is the start of the flight arc and the
     * target of the web, and it is cleared when retrieval ends or is cancelled.
     */
    private static @Nullable class_243 targetPos;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private SpiderSkinHandler() {}

    /**
     * With no session this returns false. During an action the result comes from
     * ArmPoseSolver.bare for the current phase and progress; when idle it is true while a spider
     * exists, whatever its world key.
     */
    public static boolean unmasked() {
        if (session == null) {
            return false;
        }
        if (phase != 0) {
            return ArmPoseSolver.bare(animationPhase(), progressSeconds(partialTick()));
        }
        return session.spider != null;
    }

    /**
     * Every listed condition must hold: a player and a level exist, the player passes method_5805
     * and fails method_7325, the module is enabled with the SPIDER preset, and
     * SkinPreset.spiderTexture accepts the player's skin texture.
     */
    static boolean active() {
        class_310 client = class_310.method_1551();
        return client.field_1724 != null && client.field_1687 != null && client.field_1724.method_5805() && !client.field_1724.method_7325() && Skins3DRenderer.moduleInstance.enabled() && Skins3DRenderer.moduleInstance.preset() == SkinPreset.SPIDER && SkinPreset.spiderTexture(client.field_1724.method_52814().comp_1626().comp_3627());
    }

    /**
     * The key is consumed, returning true, whenever it matches and no screen or overlay is open,
     * even if startAction then refuses to start anything.
     */
    public static boolean onKey(int keyCode) {
        class_310 client = class_310.method_1551();
        if (Skins3DRenderer.moduleInstance.toggleKey.matches(keyCode) && client.field_1755 == null && client.method_18506() == null && active()) {
            startAction();
            return true;
        }
        return false;
    }

    /**
     * Ignored without a session or while a timeline runs, so repeated presses can't restart or
     * stack phases.
     */
    private static void startAction() {
        if (session == null || phase != 0) {
            return;
        }
        class_310 client = class_310.method_1551();

        @Nullable
        SpiderEntity spider = session.spider;
        // No spider yet, so begin placing; the spider itself appears later, in tick at 1.85 s.
        if (spider == null) {
            phase = 1;
            ticks = 0;
            return;
        }
        // The spider's saved key is the world key it was spawned in. In another world the distance
        // becomes infinite and the message is sent without a distance.
        boolean ownWorld = session.key.equals(getWorldKey());

        // Reference point 0.05 above the spider's feet, used for both the reach test and the
        // retrieval target; extract aims at the same offset.
        class_243 handCenter = new class_243(spider.posX, spider.posY + 0.05, spider.posZ);
        double distance = ownWorld ? client.field_1724.method_73189().method_1022(handCenter) : Double.POSITIVE_INFINITY;

        // Refuses when the world differs, the point is more than 6 blocks from the player, or
        // isNearBlock fails. The action-bar message includes the distance rounded to whole blocks,
        // for example 7.4 becomes 7.
        if (!ownWorld || distance > REACH_DISTANCE || !isNearBlock(handCenter)) {
            client.field_1724.method_7353(ownWorld ? class_2561.method_43469(decodeString(204731340 - (char) -18889, 204731340 - (char) -26352, -204675481), Math.round(distance)) : class_2561.method_43471(decodeString(204731340 - (char) -18898, -204731340 - -(char) -3770, -204675481)), true);
            return;
        }
        // An airborne spider can't be retrieved; the press does nothing, and no message is shown.
        if (!spider.grounded) {
            return;
        }
        phase = 2;
        targetPos = handCenter;
        ticks = 0;
    }

    /**
     * Runs method_17742 from the player's eye to the point. A result of type field_1333 counts as
     * reachable; otherwise the hit must lie within 0.35 of the point.
     */
    private static boolean isNearBlock(class_243 handPos) {
        class_310 client = class_310.method_1551();
        class_243 eye = client.field_1724.method_33571();
        class_239 block = client.field_1687.method_17742(new class_3959(eye, handPos, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
        if (block.method_17783() == class_239.class_240.field_1333) {
            return true;
        }
        // Squared distances avoid a square root: a hit 0.3 away gives 0.09, below 0.1225, so it
        // passes, while 0.4 away gives 0.16 and fails.
        return block.method_17784().method_1025(handPos) < 0.35 * 0.35;
    }

    /**
     * Order matters: leave when the level or player is gone, refresh the session on a level
     * change, skip while method_1493 is true or suppressed is set, preload models, cancel if the
     * preset stopped applying, advance the timeline, then move the spider.
     */
    public static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            if (lastLevel != null) {
                leave();
            }
            return;
        }
        // Any new level object triggers refreshSession, including a switch between levels that
        // share the same identity hash.
        if (client.field_1687 != lastLevel) {
            refreshSession(client);
        }
        if (session == null || client.method_1493() || suppressed) {
            return;
        }
        if (Skins3DRenderer.moduleInstance.enabled() && Skins3DRenderer.moduleInstance.preset() == SkinPreset.SPIDER) {
            // Requests the texture and both models every tick while the preset is active, so they
            // are loaded before placing or rendering needs them.
            ModelLoader.get(SkinPreset.SPIDER_TEXTURE, false);

            ModelLoader.model(SkinPreset.SPIDER_MODEL);
            ModelLoader.model(SkinPreset.SPIDER_RESTING_MODEL);
        }

        // Losing active() mid-action, for example by switching preset, resets the timeline without
        // touching the spider.
        if (phase != 0 && !active()) {
            cancelAction();
        }
        if (phase == 1) {
            // tickNow is the count before the increment and ticks the count after: isAtTick uses
            // the former, and the threshold checks use the latter.
            int tickNow = ticks++;
            // With 20 ticks per second, 0.30 s is tick 6, so this sound fires when tickNow is 5;
            // the 0.95 s sound fires when tickNow is 18.
            if (isAtTick(tickNow, 0.30f)) {
                playSound(0.35f, 0.85f);
            }
            if (isAtTick(tickNow, 0.95f)) {
                playSound(0.5f, 1.35f);
            }
            // Spawns once, at ticks of 37 or more (1.85 s); the null check keeps it from repeating
            // on later ticks.
            if (ticks >= secondsToTicks(1.85f) && session.spider == null) {
                spawnSpider(client);
            }
            // Placing ends at 46 ticks (2.3 s), which leaves 9 ticks of follow-through after the
            // spawn.
            if (ticks >= secondsToTicks(2.3f)) {
                phase = 0;
            }
        } else if (phase == 2) {
            int tickNow = ticks++;
            if (isAtTick(tickNow, 0.30f)) {
                playSoundAt(class_3417.field_14596, 0.6f, 1.75f);
            }
            // The spider is removed and saved at 12 ticks (0.6 s), the same moment visual stops
            // drawing it and its flight ends.
            if (ticks >= secondsToTicks(0.6f) && session.spider != null) {
                session.spider = null;
                saveStore();
                playSound(0.45f, 1.6f);
            }
            if (isAtTick(tickNow, 1.35f)) {
                playSound(0.55f, 1.0f);
            }
            // Retrieval ends at 39 ticks (1.95 s); clearing targetPos here keeps a stale target
            // out of the next retrieval.
            if (ticks >= secondsToTicks(1.95f)) {
                phase = 0;
                targetPos = null;
            }
        }

        @Nullable
        SpiderEntity spider = session.spider;
        // Movement runs only for an existing spider that isn't being retrieved, is in the current
        // world key and passes method_22340 at its block position; otherwise it stays frozen where
        // it was saved.
        if (spider == null || phase == 2 || !session.key.equals(getWorldKey()) || !client.field_1687.method_22340(class_2338.method_49637(spider.posX, spider.posY, spider.posZ))) {
            return;
        }
        // Saved before the step so a landing or lift-off can be detected and persisted below.
        boolean wasGrounded = spider.grounded;
        spider.tick((x, y, z, motionX, motionY, motionZ) -> {
            // Collision box 0.41 wide on x, 0.54 on z and 0.075 tall, centred on the spider's x
            // and z with its bottom at y.
            class_238 box = new class_238(x - 0.205, y, z - 0.27, x + 0.205, y + 0.075, z + 0.27);
            // method_20736 receives the proposed motion and box, a null entity and no extra
            // shapes; its returned vector is handed back as the adjusted motion.
            class_243 moved = class_1297.method_20736(null, new class_243(motionX, motionY, motionZ), box, client.field_1687, List.of());
            return new SpiderEntity.Position(moved.field_1352, moved.field_1351, moved.field_1350);
        });
        // A spider that falls more than 32 blocks below method_31607 is deleted and saved, and the
        // phase is reset.
        if (spider.posY < client.field_1687.method_31607() - 32) {
            session.spider = null;
            phase = 0;
            saveStore();
        } else if (wasGrounded != spider.grounded) saveStore();
    }

    private static void spawnSpider(class_310 client) {
        // The hand point comes from a recent attach if there is one; otherwise it is estimated.
        class_243 hand = getHandPosition(1.0f);
        double radians = Math.toRadians(client.field_1724.field_6283);
        // Horizontal speed is 0.20 along the facing yaw, plus 0.13 upward. With field_6283 at 90
        // the velocity is about (-0.2, 0.13, 0).
        class_243 velocity = new class_243(-Math.sin(radians) * 0.20, 0.13, Math.cos(radians) * 0.20);
        // Records the current world key with the spider, so later ticks and renders can tell
        // whether the player is in the same world.
        session.key = getWorldKey();
        // Starts 0.1 below the hand point, with its yaw set to the negated player yaw converted to
        // radians.
        session.spider = new SpiderEntity(hand.field_1352, hand.field_1351 - 0.1, hand.field_1350, velocity.field_1352, velocity.field_1351, velocity.field_1350, (float) Math.toRadians(-client.field_1724.field_6283));
        saveStore();
        playSoundAt(class_3417.field_14873, 0.35f, 1.25f);
    }

    /**
     * 20 ticks per second, rounded to the nearest tick: 1.85 s becomes 37 and 0.95 s becomes 19.
     */
    private static int secondsToTicks(float seconds) {
        return Math.round(seconds * 20f);
    }

    // true only on the tick at which the given time is reached
    private static boolean isAtTick(int tickNow, float seconds) {
        // Holds for exactly one tickNow, one below the converted count. For 0.95 s that count is
        // 19, so only tickNow 18 passes.
        return tickNow < secondsToTicks(seconds) && tickNow + 1 >= secondsToTicks(seconds);
    }

    private static void playSound(float volume, float pitch) {
        // Shorthand for playSoundAt with the sound from class_3417.field_14581, which comp_349
        // unwraps and the code casts to class_3414.
        playSoundAt((class_3414) class_3417.field_14581.comp_349(), volume, pitch);
    }

    /**
     * Plays at the player's position, 0.2 below method_23320, in category field_15248. Without a
     * level or player it returns silently.
     */
    private static void playSoundAt(class_3414 event, float volume, float pitch) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        client.field_1687.method_8486(client.field_1724.method_23317(), client.field_1724.method_23320() - 0.2, client.field_1724.method_23321(), event, class_3419.field_15248, volume, pitch, false);
    }

    /**
     * Store entry for the current identity, holding the spider and its world key. It is null
     * outside a world, which makes most methods return early.
     */
    private static SkinStore.@Nullable WorldSkin session;

    /**
     * Cancels any action first, then builds an identity from the first available source: the path
     * from method_1576, the address from method_1558, or the connection's method_10755.
     */
    private static void refreshSession(class_310 client) {
        cancelAction();
        String identity;
        if (client.method_1576() != null) {
            identity = decodeString(355592910 - 2434, 355592910 - 2703, -355583306) + client.method_1576().method_27050(class_5218.field_24188).toAbsolutePath().normalize();
        } else if (client.method_1558() != null) {
            // The address is trimmed and lower-cased with Locale.ROOT, so case and spacing
            // variants of one address share one entry.
            identity = decodeString(355592910 - 2436, 355592910 - 22248, -355583306) + client.method_1558().field_3761.trim().toLowerCase(Locale.ROOT);
        } else {
            identity = decodeString(355592910 - 2438, 355592910 - 15992, -355583306) + client.field_1724.field_3944.method_48296().method_10755();
        }
        try {
            // The identity's UTF-8 bytes are digested and written as lowercase hex; this string
            // selects the store entry.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance(decodeString(355592910 - 2433, -355592910 - -8628, -355583306)).digest(identity.getBytes(StandardCharsets.UTF_8)));
            // Loads once per process. A failed load is logged and play continues with whatever the
            // store then holds.
            if (skinStore == null) {
                skinStore = new SkinStore(FabricLoader.getInstance().getConfigDir().resolve(decodeString(355592910 - 2432, -355592910 - -3117, -355583306)));
                try {
                    skinStore.load();
                } catch (IOException exception) {
                    VisualManager.LOGGER.warn(decodeString(355592910 - 2435, -355592910 - 3288, -355583306), exception);
                }
            }
            // The previous entry is saved before switching, so a spider placed in the last world
            // is kept. An unchanged hash keeps the same session object.
            if (!hash.equals(worldKey)) {
                saveStore();
                worldKey = hash;
                session = skinStore.world(worldKey);
            }
            // Updated even when the hash is unchanged, so getWorldKey follows the new level while
            // the session stays the same.
            lastLevel = client.field_1687;
        } catch (NoSuchAlgorithmException exception) {
            // The algorithm name is fixed, so a missing algorithm is rethrown as an unchecked
            // error rather than handled.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Key of lastLevel from method_27983().method_29177(), or an empty string before any level.
     * Comparing it with session.key decides whether the spider is in the current level.
     */
    private static String getWorldKey() {
        if (lastLevel == null) {
            return "";
        }
        return lastLevel.method_27983().method_29177().toString();
    }

    /**
     * Resets only the timeline and leaves the spider in place. Cancelling placing before 1.85 s
     * spawns nothing, and cancelling retrieval before 0.6 s leaves the spider where it was.
     */
    public static void cancelAction() {
        phase = 0;
        ticks = 0;
        suppressed = false;
        targetPos = null;
    }

    /**
     * Saves before clearing the session, so the current entry is written out. attachPos is cleared
     * so a hand point from the old level can't be reused.
     */
    public static void leave() {
        cancelAction();
        saveStore();
        lastLevel = null;
        session = null;
        worldKey = "";
        attachPos = null;
    }

    /**
     * Does nothing before the store exists. Write failures are logged and never rethrown, so a
     * save can't interrupt tick.
     */
    private static void saveStore() {
        if (skinStore == null) {
            return;
        }
        try {
            skinStore.save();
        } catch (IOException exception) {
            VisualManager.LOGGER.warn(decodeString(-891144930 - 14763, 891144930 + (char) -22480, 891166860), exception);
        }
    }

    /**
     * Maps the phase to the animation variant: 1 for placing, 2 for retrieving and 0 otherwise.
     */
    private static int animationPhase() {
        if (phase == 1) {
            return 1;
        }
        return phase == 2 ? 2 : 0;
    }

    private static float progressSeconds(float partialTicks) {
        // Seconds into the phase, including the frame's partial tick: 12 ticks with a partial of
        // 0.5 give 0.625 s.
        return (ticks + (suppressed ? 0.0F : partialTicks)) / 20.0F;
    }

    private static float partialTick() {
        return class_310.method_1551().method_61966().method_60637(false);
    }

    /**
     * Does nothing when idle. Otherwise it writes the variant and progress into anim, frees
     * whichever hands the timeline uses and, during retrieval, aims toward the spider.
     */
    static void extract(class_10055 state, AnimationState anim) {
        if (phase == 0 || session == null) {
            return;
        }
        anim.variant = animationPhase();
        anim.airTime = progressSeconds(partialTick());
        float progress = anim.airTime;
        // The right hand is busy for the first 2.0 s of placing or the first 1.7 s of retrieving.
        // The left hand is busy only during retrieval, between 0.6 and 1.7 s.
        boolean rightBusy = phase == 1 ? progress < 2.0F : progress < 1.7F;
        boolean leftBusy = phase == 2 && progress > 0.6F && progress < 1.7F;
        if (rightBusy) {
            state.field_55305.method_65605();
            state.field_63601 = class_1799.field_8037;
            state.field_55304 = class_572.class_573.field_3409;
            // Left-arm animation stays on when field_63604 is not positive or field_53408 isn't
            // field_6183.
            anim.leftEnabled = state.field_63604 <= 0.0F || state.field_53408 != class_1306.field_6183;
        }
        if (leftBusy) {
            state.field_55307.method_65605();
            state.field_63602 = class_1799.field_8037;
            state.field_55306 = class_572.class_573.field_3409;
            anim.rightEnabled = state.field_63604 <= 0.0F || state.field_53408 != class_1306.field_6182;
        }
        SpiderEntity spider = session.spider;
        if (phase == 2 && spider != null) {
            // Aim origin 1.3 times the render scale above the state's position, pointed at the
            // same spot 0.05 above the spider used in startAction.
            class_243 chest = new class_243(state.field_53325, state.field_53326 + 1.3 * state.field_53453, state.field_53327);
            Vector3f direction = toModelSpace(new class_243(spider.posX, spider.posY + 0.05, spider.posZ).method_1020(chest), state.field_53446).normalize();
            anim.axis[0] = direction.x;
            anim.axis[1] = direction.y;
            anim.axis[2] = direction.z;
            // turn is the horizontal angle of the direction clamped to ±1.1 radians; yaw is its
            // elevation clamped between -0.6 and 1.0.
            anim.turn = Math.clamp((float) Math.atan2(-direction.x, -direction.z), -1.1F, 1.1F);
            anim.yaw = Math.clamp((float) Math.atan2(direction.y, Math.hypot(direction.x, direction.z)), -0.6F, 1.0F);
        }
    }

    /**
     * Acts only for the render state whose field_53528 matches the local player's method_5628, so
     * other players never move the recorded hand point.
     */
    static void attach(class_591 model, class_10055 state, ArmPoseSolver.PoseResult pose, PoseBuffer frame, Vector3f point) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || state.field_53528 != client.field_1724.method_5628()) {
            return;
        }
        if (pose.hasTransform) {
            // pose.recoilApplied selects the resting model instead of the normal one. The model
            // part is then shown and given the pose's translation, rotation and scale.
            SkinModel.Loaded loaded = ModelLoader.model(pose.recoilApplied ? SkinPreset.SPIDER_RESTING_MODEL : SkinPreset.SPIDER_MODEL);
            if (loaded != null) {
                class_630 part = model.field_3394;
                Skins3DRenderer.set(part, loaded.parts[0]);
                part.field_3665 = true;
                part.field_3657 = pose.transX;
                part.field_3656 = pose.transY;
                part.field_3655 = pose.transZ;
                part.field_3654 = pose.rotX;
                part.field_3675 = pose.rotY;
                part.field_3674 = pose.rotZ;
                part.field_37938 = pose.scaleX;
                part.field_37939 = pose.scaleY;
                part.field_37940 = pose.scaleZ;
            }
        }
        // Moves the given point by bone 6's translation and ZYX rotation from the frame, giving
        // the hand point in model space.
        int bone = 6;
        transform.translation(frame.posX[bone], frame.posY[bone], frame.posZ[bone]).rotateZYX(frame.angleZ[bone], frame.angleY[bone], frame.angleX[bone])
                .transformPosition(scratchVec.set(point));
        // model units to blocks, then rotate by body yaw into world space
        double x = -scratchVec.x / 16.0F * 0.9375;
        // Model units are sixteenths of a block, scaled by 0.9375. y is flipped and shifted by
        // 1.501, so a model y of 0 lands about 1.407 blocks above the state's y.
        double y = -(scratchVec.y / 16.0F - 1.501) * 0.9375;
        double z = scratchVec.z / 16.0F * 0.9375;
        // The angle is 180 minus body yaw: at a body yaw of 180 it is 0, and x and z pass through
        // unchanged.
        double yawRadians = Math.toRadians(180.0F - state.field_53446);
        double cos = Math.cos(yawRadians);
        double sin = Math.sin(yawRadians);
        double rotatedX = x * cos + z * sin;
        double rotatedZ = -x * sin + z * cos;
        double scale = state.field_53453;
        // Sneaking lowers the point by 0.125 blocks times the render scale.
        double sneakOffset = state.field_53410 ? -0.125 * scale : 0.0;
        attachPos = new class_243(state.field_53325 + rotatedX * scale, state.field_53326 + sneakOffset + y * scale,
                state.field_53327 + rotatedZ * scale);
        // Stamped with System.nanoTime, which getHandPosition compares against the 150 ms limit.
        attachNanos = System.nanoTime();
    }

    /**
     * Inverse of attach's mapping: it rotates the world offset by the opposite angle, then negates
     * x and y to match model axes. At a body yaw of 180, (1, 2, 3) becomes (-1, -2, 3).
     */
    private static Vector3f toModelSpace(class_243 offset, float bodyYaw) {
        double radians = -Math.toRadians(180.0F - bodyYaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double rotatedX = offset.field_1352 * cos + offset.field_1350 * sin;
        double rotatedZ = -offset.field_1352 * sin + offset.field_1350 * cos;
        return new Vector3f((float) -rotatedX, (float) -offset.field_1351, (float) rotatedZ);
    }

    private static class_243 getHandPosition(float partialTicks) {
        class_310 client = class_310.method_1551();
        // A hand point recorded by attach within the last 150 ms wins; otherwise, for example with
        // the model not drawn, a position is estimated.
        if (attachPos != null && System.nanoTime() - attachNanos < ATTACH_POS_TIMEOUT_NANOS) {
            return attachPos;
        }
        class_243 forward = facing();
        // forward turned 90 degrees in the horizontal plane, so a negative multiple moves the
        // estimate 0.25 to the side.
        class_243 side = new class_243(-forward.field_1350, 0.0, forward.field_1352);
        // The estimate starts at the interpolated position, rises 1.05 if method_18276 holds and
        // 1.3 otherwise, scaled by handHeightScale, then moves 0.45 forward.
        class_243 hand = client.field_1724.method_30950(partialTicks)
                .method_1031(0.0, (client.field_1724.method_18276() ? 1.05 : 1.3) * handHeightScale(), 0.0)
                .method_1019(forward.method_1021(0.45)).method_1019(side.method_1021(-0.25));
        class_243 eye = client.field_1724.method_5836(partialTicks);
        class_239 hit = client.field_1687.method_17742(new class_3959(eye, hand,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
        // If the query from the eye to the estimate hits something, it returns the point 45% of
        // the way from the eye to the hit, keeping it short of the obstacle.
        return hit.method_17783() != class_239.class_240.field_1333
                ? eye.method_35590(hit.method_17784(), 0.45) : hand;
    }

    /**
     * Adds to the arm's current rotations rather than replacing them, so it must run after the
     * base pose is set. It does nothing when idle or inactive.
     */
    public static void handPose(class_630 arm) {
        if (phase == 0 || !active()) {
            return;
        }
        float progress = progressSeconds(partialTick());
        if (phase == 1) {
            // Placing raises the arm over the first 0.95 s. At 0.475 s, t is 0.5, inside the hold,
            // so field_3654 drops by 1.1.
            float raise = envelope(progress / 0.95F, 0.3F, 0.25F);
            arm.field_3654 -= 1.1F * raise;
            arm.field_3674 -= 0.25F * raise;
            // A second envelope from 1.6 s to 2.1 s adds the release swing.
            float release = envelope((progress - 1.6F) / 0.5F, 0.4F, 0.6F);
            arm.field_3654 -= 0.5F * release;
        } else {
            // Retrieval reaches over 0 to 0.6 s, then pulls from 0.6 to 1.95 s, matching the
            // spider's removal and the end of the phase.
            float reach = envelope(progress / 0.6F, 0.3F, 0.3F);
            arm.field_3654 -= 0.35F * reach;
            float pull = envelope((progress - 0.6F) / 1.35F, 0.3F, 0.35F);
            arm.field_3654 -= 1.0F * pull;
            arm.field_3674 -= 0.2F * pull;
        }
    }

    // 0 outside (0, 1); eases up over the first "rise" part, holds at 1, eases down over the last "fall" part
    private static float envelope(float t, float rise, float fall) {
        if (t <= 0.0F || t >= 1.0F) {
            return 0.0F;
        }
        if (t < rise) {
            // Example: t of 0.15 with a rise of 0.3 gives smoothstep(0.5), which is 0.5.
            return smoothstep(t / rise);
        }
        if (!(t > 1.0F - fall)) {
            return 1.0F;
        }
        // Mirrors the rise: with a fall of 0.25, t of 0.875 gives smoothstep(0.5), which is 0.5.
        return smoothstep((1.0F - t) / fall);
    }

    private static float smoothstep(float value) {
        float clamped = Math.clamp(value, 0.0F, 1.0F);
        // Clamps to [0, 1], then computes 3x² − 2x³: 0.25 gives 0.15625, and 0.5 gives 0.5.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * True only while idle with a grounded spider; attach uses this kind of state to choose the
     * resting model.
     */
    static boolean resting() {
        return phase == 0 && session != null && session.spider != null && session.spider.grounded;
    }

    /**
     * Returns null with no session, player or spider, or when the spider's key differs from the
     * current world key. Otherwise it gives the spider's pose for this frame.
     */
    static @Nullable SpiderVisual visual(float partialTicks) {
        class_310 client = class_310.method_1551();
        if (session == null || client.field_1724 == null) {
            return null;
        }
        SpiderEntity spider = session.spider;
        if (spider == null || !session.key.equals(getWorldKey())) {
            return null;
        }
        if (phase == 2) {
            float progress = progressSeconds(partialTicks);
            float flightStart = 0.34F;
            // From 0.6 s the spider is hidden, because tick removes it at that point; before 0.34
            // s the normal interpolated pose is used.
            if (progress >= 0.6F) {
                return null;
            }
            if (progress >= flightStart) {
                // Flight maps 0.34 to 0.6 s onto 0 to 1. At 0.47 s, flight is 0.5, the spin is
                // 2.75 radians added to yaw, pitch is −0.65 and roll peaks at 0.6.
                float flight = Math.clamp((progress - flightStart) / (0.6F - flightStart), 0.0F, 1.0F);
                return new SpiderVisual(false, flightPosition(flight, partialTicks), spider.yaw + 5.5F * flight, -1.3F * flight,
                        0.6F * (float) Math.sin(Math.PI * flight), 1.0F);
            }
        }
        // Interpolates each coordinate and angle from its previous value to its current one by the
        // partial tick, for smooth motion between ticks.
        return new SpiderVisual(false, new class_243(lerp(spider.prevX, spider.posX, partialTicks), lerp(spider.prevY, spider.posY, partialTicks), lerp(spider.prevZ, spider.posZ, partialTicks)),
                (float) lerp(spider.prevYaw, spider.yaw, partialTicks), (float) lerp(spider.prevPitch, spider.pitch, partialTicks), (float) lerp(spider.prevRoll, spider.roll, partialTicks), 1.0F);
    }

    // arc from the spider's resting spot back to the hand
    private static class_243 flightPosition(float progress, float partialTicks) {
        // Falls back to the spider's current position when targetPos is null; callers check that a
        // spider exists first.
        class_243 start = targetPos != null ? targetPos : new class_243(session.spider.posX, session.spider.posY, session.spider.posZ);
        class_243 end = getHandPosition(partialTicks).method_1031(0.0, -0.12, 0.0);
        // Ease-out: a progress of 0.5 gives 0.75, so the spider covers most of the path early.
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        // The control point sits above the midpoint by 0.35 plus 0.08 times the distance: at 5
        // blocks that is 0.75 above.
        class_243 control = start.method_35590(end, 0.5)
                .method_1031(0.0, 0.35 + 0.08 * start.method_1022(end), 0.0);
        // Quadratic Bézier built by nested interpolation: the point along start→control and the
        // point along control→end are blended by the same eased value.
        return start.method_35590(control, eased).method_35590(control.method_35590(end, eased), eased);
    }

    /**
     * A web line exists only during retrieval, from 0.3 to about 0.65 s, and it always starts at
     * the hand.
     */
    static @Nullable WebLine web(float partialTicks) {
        if (phase != 2 || session == null || session.spider == null) {
            return null;
        }
        float progress = progressSeconds(partialTicks);
        if (progress < 0.3F || progress > 0.65000004F) {
            return null;
        }
        float flightStart = 0.34F;
        // Over 0.3 to 0.34 s the web end shoots from the hand to targetPos: at 0.32 s, shoot is
        // 0.5, so the end is halfway there.
        float shoot = Math.clamp((progress - 0.3F) / 0.04F, 0.0F, 1.0F);
        class_243 hand = getHandPosition(partialTicks);
        // From 0.34 s on, the end follows the spider's flight arc, so the web stays attached to
        // the spider as it flies.
        class_243 end = progress < flightStart ? hand.method_35590(targetPos != null ? targetPos : hand, shoot)
                : flightPosition(Math.clamp((progress - flightStart) / (0.6F - flightStart), 0.0F, 1.0F), partialTicks);
        // Full strength until 0.6 s, then a linear fade to 0 at 0.65 s: at 0.625 s the strength is
        // 0.5.
        float strength = 1.0F - Math.clamp((progress - 0.6F) / 0.05F, 0.0F, 1.0F);
        return new WebLine(hand, end, strength);
    }

    /**
     * Linear interpolation; a delta of 0 returns start and 1 returns end.
     */
    private static double lerp(double start, double end, double delta) {
        return start + (end - start) * delta;
    }

    /**
     * Horizontal unit vector from the player's field_6283 in degrees: 0 gives (0, 0, 1), and 90
     * gives about (-1, 0, 0).
     */
    private static class_243 facing() {
        double radians = Math.toRadians(class_310.method_1551().field_1724.field_6283);
        return new class_243(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /**
     * Uses the preset's handHeight only when presetScale is enabled; otherwise the scale is 1.
     */
    private static double handHeightScale() {
        return Skins3DRenderer.moduleInstance.presetScale.enabled() ? SkinPreset.SPIDER.handHeight : 1.0;
    }

    /**
     * encodedStrings holds nine packed entries. decodedStrings caches each decoded result by the
     * same slot, so each is decoded once.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        String[] unpacked = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\r';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            // Each character is XORed with a seven-entry mask that repeats by index, so character
            // 7 uses the same mask as character 0.
            do {
                int mask;
                switch (index % 7) {
                    case 0:  mask = 80;  break;
                    case 1:  mask = 8;   break;
                    case 2:  mask = 54;  break;
                    case 3:  mask = 31;  break;
                    case 4:  mask = 110; break;
                    case 5:  mask = 43;  break;
                    default: mask = 60;  break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            unpacked[count++] = new String(chars).intern();
            // After each segment, the next character gives the next segment's length. When the
            // string is used up, a second block is read once, and lastBlock stops the loop after
            // it.
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = '\u001c';
            position = -1;
            lastBlock = true;
        }
        encodedStrings = unpacked;
        decodedStrings = new String[9];
    }

    private static String decodeString(int byteCount, int mixer, int xorSeed) {
        // The slot comes from the low 16 bits of byteCount XOR xorSeed XOR a fixed constant.
        // Repeat calls return the cached string without decoding again.
        int slotIndex = (byteCount ^ xorSeed ^ 0xffffdbfa) & 0xFFFF;
        if (decodedStrings[slotIndex] == null) {
            char[] chars = encodedStrings[slotIndex].toCharArray();
            int baseOffset;
            // The low byte of the entry's first character selects an offset from a fixed 256-entry
            // table.
            switch (chars[0] & 255) {
                case 0:     baseOffset = 253; break;
                case 1:     baseOffset = 50;  break;
                case 2:     baseOffset = 34;  break;
                case 3:     baseOffset = 163; break;
                case 4:     baseOffset = 84;  break;
                case 5:     baseOffset = 18;  break;
                case 6:     baseOffset = 110; break;
                case 7:     baseOffset = 130; break;
                case 8:     baseOffset = 98;  break;
                case 9:     baseOffset = 104; break;
                case 10:    baseOffset = 11;  break;
                case 11:    baseOffset = 218; break;
                case 12:    baseOffset = 192; break;
                case 13:    baseOffset = 62;  break;
                case 14:    baseOffset = 184; break;
                case 15:    baseOffset = 52;  break;
                case 16:    baseOffset = 156; break;
                case 17:    baseOffset = 139; break;
                case 18:    baseOffset = 175; break;
                case 19:    baseOffset = 148; break;
                case 20:    baseOffset = 134; break;
                case 21:    baseOffset = 54;  break;
                case 22:    baseOffset = 47;  break;
                case 23:    baseOffset = 71;  break;
                case 24:    baseOffset = 216; break;
                case 25:    baseOffset = 220; break;
                case 26:    baseOffset = 91;  break;
                case 27:    baseOffset = 146; break;
                case 28:    baseOffset = 28;  break;
                case 29:    baseOffset = 64;  break;
                case 30:    baseOffset = 254; break;
                case 31:    baseOffset = 65;  break;
                case 32:    baseOffset = 247; break;
                case 33:    baseOffset = 249; break;
                case 34:    baseOffset = 122; break;
                case 35:    baseOffset = 235; break;
                case 36:    baseOffset = 38;  break;
                case 37:    baseOffset = 67;  break;
                case 38:    baseOffset = 22;  break;
                case 39:    baseOffset = 58;  break;
                case 40:    baseOffset = 57;  break;
                case 41:    baseOffset = 120; break;
                case 42:    baseOffset = 208; break;
                case 43:    baseOffset = 117; break;
                case 44:    baseOffset = 227; break;
                case 45:    baseOffset = 59;  break;
                case 46:    baseOffset = 179; break;
                case 47:    baseOffset = 191; break;
                case 48:    baseOffset = 86;  break;
                case 49:    baseOffset = 153; break;
                case 50:    baseOffset = 178; break;
                case 51:    baseOffset = 46;  break;
                case 52:    baseOffset = 174; break;
                case 53:    baseOffset = 180; break;
                case 54:    baseOffset = 188; break;
                case 55:    baseOffset = 94;  break;
                case 56:    baseOffset = 32;  break;
                case 57:    baseOffset = 213; break;
                case 58:    baseOffset = 41;  break;
                case 59:    baseOffset = 23;  break;
                case 60:    baseOffset = 4;   break;
                case 61:    baseOffset = 168; break;
                case 62:    baseOffset = 141; break;
                case 63:    baseOffset = 0;   break;
                case 64:    baseOffset = 194; break;
                case 65:    baseOffset = 228; break;
                case 66:    baseOffset = 44;  break;
                case 67:    baseOffset = 182; break;
                case 68:    baseOffset = 207; break;
                case 69:    baseOffset = 196; break;
                case 70:    baseOffset = 14;  break;
                case 71:    baseOffset = 82;  break;
                case 72:    baseOffset = 248; break;
                case 73:    baseOffset = 56;  break;
                case 74:    baseOffset = 48;  break;
                case 75:    baseOffset = 27;  break;
                case 76:    baseOffset = 177; break;
                case 77:    baseOffset = 222; break;
                case 78:    baseOffset = 103; break;
                case 79:    baseOffset = 16;  break;
                case 80:    baseOffset = 133; break;
                case 81:    baseOffset = 244; break;
                case 82:    baseOffset = 172; break;
                case 83:    baseOffset = 78;  break;
                case 84:    baseOffset = 75;  break;
                case 85:    baseOffset = 136; break;
                case 86:    baseOffset = 242; break;
                case 87:    baseOffset = 234; break;
                case 88:    baseOffset = 77;  break;
                case 89:    baseOffset = 99;  break;
                case 90:    baseOffset = 164; break;
                case 91:    baseOffset = 243; break;
                case 92:    baseOffset = 142; break;
                case 93:    baseOffset = 106; break;
                case 94:    baseOffset = 30;  break;
                case 95:    baseOffset = 137; break;
                case 96:    baseOffset = 112; break;
                case 97:    baseOffset = 35;  break;
                case 98:    baseOffset = 80;  break;
                case 99:    baseOffset = 238; break;
                case 100:   baseOffset = 204; break;
                case 101:   baseOffset = 90;  break;
                case 102:   baseOffset = 111; break;
                case 103:   baseOffset = 72;  break;
                case 104:   baseOffset = 83;  break;
                case 105:   baseOffset = 5;   break;
                case 106:   baseOffset = 115; break;
                case 107:   baseOffset = 206; break;
                case 108:   baseOffset = 169; break;
                case 109:   baseOffset = 53;  break;
                case 110:   baseOffset = 116; break;
                case 111:   baseOffset = 9;   break;
                case 112:   baseOffset = 73;  break;
                case 113:   baseOffset = 66;  break;
                case 114:   baseOffset = 236; break;
                case 115:   baseOffset = 231; break;
                case 116:   baseOffset = 193; break;
                case 117:   baseOffset = 195; break;
                case 118:   baseOffset = 13;  break;
                case 119:   baseOffset = 209; break;
                case 120:   baseOffset = 151; break;
                case 121:   baseOffset = 232; break;
                case 122:   baseOffset = 40;  break;
                case 123:   baseOffset = 140; break;
                case 124:   baseOffset = 39;  break;
                case 125:   baseOffset = 109; break;
                case 126:   baseOffset = 119; break;
                case 127:   baseOffset = 128; break;
                case 128:   baseOffset = 237; break;
                case 129:   baseOffset = 69;  break;
                case 130:   baseOffset = 233; break;
                case 131:   baseOffset = 88;  break;
                case 132:   baseOffset = 252; break;
                case 133:   baseOffset = 113; break;
                case 134:   baseOffset = 223; break;
                case 135:   baseOffset = 92;  break;
                case 136:   baseOffset = 24;  break;
                case 137:   baseOffset = 7;   break;
                case 138:   baseOffset = 159; break;
                case 139:   baseOffset = 17;  break;
                case 140:   baseOffset = 49;  break;
                case 141:   baseOffset = 79;  break;
                case 142:   baseOffset = 147; break;
                case 143:   baseOffset = 51;  break;
                case 144:   baseOffset = 189; break;
                case 145:   baseOffset = 76;  break;
                case 146:   baseOffset = 240; break;
                case 147:   baseOffset = 126; break;
                case 148:   baseOffset = 118; break;
                case 149:   baseOffset = 162; break;
                case 150:   baseOffset = 10;  break;
                case 151:   baseOffset = 19;  break;
                case 152:   baseOffset = 20;  break;
                case 153:   baseOffset = 239; break;
                case 154:   baseOffset = 160; break;
                case 155:   baseOffset = 33;  break;
                case 156:   baseOffset = 25;  break;
                case 157:   baseOffset = 217; break;
                case 158:   baseOffset = 123; break;
                case 159:   baseOffset = 138; break;
                case 160:   baseOffset = 150; break;
                case 161:   baseOffset = 8;   break;
                case 162:   baseOffset = 250; break;
                case 163:   baseOffset = 74;  break;
                case 164:   baseOffset = 166; break;
                case 165:   baseOffset = 37;  break;
                case 166:   baseOffset = 203; break;
                case 167:   baseOffset = 225; break;
                case 168:   baseOffset = 198; break;
                case 169:   baseOffset = 12;  break;
                case 170:   baseOffset = 171; break;
                case 171:   baseOffset = 200; break;
                case 172:   baseOffset = 230; break;
                case 173:   baseOffset = 246; break;
                case 174:   baseOffset = 15;  break;
                case 175:   baseOffset = 241; break;
                case 176:   baseOffset = 201; break;
                case 177:   baseOffset = 145; break;
                case 178:   baseOffset = 187; break;
                case 179:   baseOffset = 226; break;
                case 180:   baseOffset = 105; break;
                case 181:   baseOffset = 89;  break;
                case 182:   baseOffset = 55;  break;
                case 183:   baseOffset = 101; break;
                case 184:   baseOffset = 165; break;
                case 185:   baseOffset = 149; break;
                case 186:   baseOffset = 132; break;
                case 187:   baseOffset = 42;  break;
                case 188:   baseOffset = 81;  break;
                case 189:   baseOffset = 125; break;
                case 190:   baseOffset = 135; break;
                case 191:   baseOffset = 173; break;
                case 192:   baseOffset = 210; break;
                case 193:   baseOffset = 36;  break;
                case 194:   baseOffset = 219; break;
                case 195:   baseOffset = 167; break;
                case 196:   baseOffset = 185; break;
                case 197:   baseOffset = 31;  break;
                case 198:   baseOffset = 190; break;
                case 199:   baseOffset = 251; break;
                case 200:   baseOffset = 97;  break;
                case 201:   baseOffset = 144; break;
                case 202:   baseOffset = 70;  break;
                case 203:   baseOffset = 93;  break;
                case 204:   baseOffset = 202; break;
                case 205:   baseOffset = 6;   break;
                case 206:   baseOffset = 60;  break;
                case 207:   baseOffset = 224; break;
                case 208:   baseOffset = 129; break;
                case 209:   baseOffset = 143; break;
                case 210:   baseOffset = 199; break;
                case 211:   baseOffset = 212; break;
                case 212:   baseOffset = 255; break;
                case 213:   baseOffset = 85;  break;
                case 214:   baseOffset = 87;  break;
                case 215:   baseOffset = 121; break;
                case 216:   baseOffset = 215; break;
                case 217:   baseOffset = 181; break;
                case 218:   baseOffset = 161; break;
                case 219:   baseOffset = 170; break;
                case 220:   baseOffset = 43;  break;
                case 221:   baseOffset = 127; break;
                case 222:   baseOffset = 245; break;
                case 223:   baseOffset = 21;  break;
                case 224:   baseOffset = 107; break;
                case 225:   baseOffset = 131; break;
                case 226:   baseOffset = 211; break;
                case 227:   baseOffset = 108; break;
                case 228:   baseOffset = 102; break;
                case 229:   baseOffset = 197; break;
                case 230:   baseOffset = 45;  break;
                case 231:   baseOffset = 95;  break;
                case 232:   baseOffset = 2;   break;
                case 233:   baseOffset = 157; break;
                case 234:   baseOffset = 154; break;
                case 235:   baseOffset = 124; break;
                case 236:   baseOffset = 100; break;
                case 237:   baseOffset = 26;  break;
                case 238:   baseOffset = 229; break;
                case 239:   baseOffset = 205; break;
                case 240:   baseOffset = 61;  break;
                case 241:   baseOffset = 1;   break;
                case 242:   baseOffset = 114; break;
                case 243:   baseOffset = 68;  break;
                case 244:   baseOffset = 96;  break;
                case 245:   baseOffset = 214; break;
                case 246:   baseOffset = 29;  break;
                case 247:   baseOffset = 186; break;
                case 248:   baseOffset = 183; break;
                case 249:   baseOffset = 3;   break;
                case 250:   baseOffset = 158; break;
                case 251:   baseOffset = 155; break;
                case 252:   baseOffset = 152; break;
                case 253:   baseOffset = 221; break;
                case 254:   baseOffset = 176; break;
                default:    baseOffset = 63;  break;
            }
            int offset = baseOffset;

            // The low and second bytes of mixer XOR xorSeed form two keys, each reduced by the
            // offset and wrapped into 0 to 255. For example, a low byte of 16 with an offset of 32
            // gives −16, then 240.
            int keyRaw = mixer ^ xorSeed;
            int keyLow = (keyRaw & 255) - offset;

            if (keyLow < 0) {
                keyLow += 256;
            }
            int keyHigh = ((keyRaw & 65535) >>> 8) - offset;
            if (keyHigh < 0) {
                keyHigh += 256;
            }

            // Even positions use keyLow and odd positions keyHigh. After each character, its key
            // is rotated right by 3 within eight bits (1 becomes 32) and XORed with the decoded
            // character, so each key depends on the characters before it.
            for (int c = 0; c < chars.length; c++) {
                if (c % 2 == 0) {
                    chars[c] = (char) (chars[c] ^ keyLow);
                    keyLow = ((keyLow >>> 3 | keyLow << 5) ^ chars[c]) & 0xFF;
                } else {
                    chars[c] = (char) (chars[c] ^ keyHigh);
                    keyHigh = ((keyHigh >>> 3 | keyHigh << 5) ^ chars[c]) & 255;
                }
            }
            decodedStrings[slotIndex] = new String(chars).intern();
        }
        return decodedStrings[slotIndex];
    }

    /**
     * Frame pose returned by visual. The values built here always pass shell as false and squash
     * as 1.0.
     */
    record SpiderVisual(boolean shell, class_243 position, float yaw, float pitch, float roll, float squash) {
    }

    /**
     * Web segment from the hand to its end, with a strength between 0 and 1.
     */
    record WebLine(class_243 from, class_243 to, float strength) {
    }
}
