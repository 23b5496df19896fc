/*
 * Forwards camera, avatar, input, picking and world-render events to at most one GameListener in a
 * private channel, and install rejects a second listener while one is subscribed. Events that only
 * notify return null from their lambda. Queries give invoke a second argument: the caller's
 * original value, false, 1.0 or null. Camera position and rotation return nothing; the caller's
 * holder array is passed through so the listener writes its result into it.
 */
package dev.bellevo.loader.fabric.visual;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10185;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_572;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

public final class GameHooks {
    /**
     * Static and shared by every entry point; install is the only place that adds to it.
     */
    private static final VisualHooks.EventBus<GameListener> listeners = VisualHooks.EventBus.create();

    /**
     * A second install while subscribers() is non-zero throws IllegalStateException rather than
     * adding another handler.
     */
    public static AutoCloseable install(GameListener handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public interface GameListener {
        void cameraPosition(class_1297 camera, boolean renderArms, float delta, double[] holder);

        void cameraRotation(class_1297 camera, float delta, float[] holder);

        float cameraDistance(class_1297 camera, boolean renderArms, float delta, float original);

        void avatarState(class_11890 feature, class_10055 state, float delta);

        class_243 avatarOffset(class_10055 state, class_243 original);

        void avatarAttitude(class_10055 state, class_4587 poses);

        void humanoid(class_572<?> model, class_10034 state);

        class_238 bounds(class_1297 entity, class_238 original);

        class_241 drivingInput(class_241 original);

        class_241 moveInput(class_310 minecraft, class_241 original, class_10185 keys);

        class_10185 keyInput(class_310 minecraft, class_10185 original);

        void worldStart(class_4184 camera, Matrix4f view, Matrix4f projection);

        void worldEnd();

        boolean cockpit();

        boolean capturing();

        boolean applies(class_1297 entity);

        class_243 view(class_1297 entity);

        class_243 eye(class_1297 entity, class_243 original);

        class_239 pick(class_1297 vehicle, float delta, Supplier<class_239> original);

        boolean inClosedCabin(class_10055 state);

        void render(WorldRenderContext context);

        void renderSheets();

        float fov(float original);

        double mouseScale();

        boolean touchAttack();

        boolean touchUse();

        boolean blockAttackHold();

        void keyState(class_304 binding, boolean active);

        boolean skipSecondaryFrame();

        void mainFrame(Args arguments);
    }

    /**
     * The holder array carries the result: the listener overwrites its elements and the caller
     * reads them back, so the caller decides its length and element order.
     */
    public static void cameraPosition(class_1297 camera, boolean renderArms, float delta, double[] holder) {
        listeners.invoke(handler -> {
            handler.cameraPosition(camera, renderArms, delta, holder);
            return null;
        }, null);
    }

    /**
     * Uses the same holder pattern as cameraPosition, with a float array for the rotation.
     */
    public static void cameraRotation(class_1297 camera, float delta, float[] holder) {
        listeners.invoke(handler -> {
            handler.cameraRotation(camera, delta, holder);
            return null;
        }, null);
    }

    /**
     * original goes both to the listener and to invoke, so a listener that leaves the distance
     * alone can return it unchanged.
     */
    public static float cameraDistance(class_1297 camera, boolean renderArms, float delta, float original) {
        return listeners.invoke(handler -> handler.cameraDistance(camera, renderArms, delta, original), original);
    }

    public static void avatarState(class_11890 feature, class_10055 state, float delta) {
        listeners.invoke(handler -> {
            handler.avatarState(feature, state, delta);
            return null;
        }, null);
    }

    public static class_243 avatarOffset(class_10055 state, class_243 original) {
        return listeners.invoke(handler -> handler.avatarOffset(state, original), original);
    }

    public static void avatarAttitude(class_10055 state, class_4587 poses) {
        listeners.invoke(handler -> {
            handler.avatarAttitude(state, poses);
            return null;
        }, null);
    }

    public static void humanoid(class_572<?> model, class_10034 state) {
        listeners.invoke(handler -> {
            handler.humanoid(model, state);
            return null;
        }, null);
    }

    public static class_238 bounds(class_1297 entity, class_238 original) {
        return listeners.invoke(handler -> handler.bounds(entity, original), original);
    }

    public static class_241 drivingInput(class_241 original) {
        return listeners.invoke(handler -> handler.drivingInput(original), original);
    }

    /**
     * The key snapshot is passed alongside the original vector, so a listener can derive movement
     * from keys. keyInput below is the hook that returns a snapshot of its own.
     */
    public static class_241 moveInput(class_310 minecraft, class_241 original, class_10185 keys) {
        return listeners.invoke(handler -> handler.moveInput(minecraft, original, keys), original);
    }

    public static class_10185 keyInput(class_310 minecraft, class_10185 original) {
        return listeners.invoke(handler -> handler.keyInput(minecraft, original), original);
    }

    public static void worldStart(class_4184 camera, Matrix4f view, Matrix4f projection) {
        listeners.invoke(handler -> {
            handler.worldStart(camera, view, projection);
            return null;
        }, null);
    }

    public static void worldEnd() {
        listeners.invoke(handler -> {
            handler.worldEnd();
            return null;
        }, null);
    }

    /**
     * Flag queries such as this one give invoke false as their second argument.
     */
    public static boolean cockpit() {
        return listeners.invoke(GameListener::cockpit, false);
    }

    public static boolean capturing() {
        return listeners.invoke(GameListener::capturing, false);
    }

    public static boolean applies(class_1297 entity) {
        return listeners.invoke(handler -> handler.applies(entity), false);
    }

    /**
     * No original vector exists for this query, so null is what invoke receives; callers should be
     * ready for a null result.
     */
    public static class_243 view(class_1297 entity) {
        return listeners.invoke(handler -> handler.view(entity), null);
    }

    public static class_243 eye(class_1297 entity, class_243 original) {
        return listeners.invoke(handler -> handler.eye(entity, original), original);
    }

    /**
     * original.get() runs before invoke on every call, even when a listener supplies its own hit,
     * so the caller's pick is always computed. The Supplier itself also goes to the listener,
     * which may call it again.
     */
    public static class_239 pick(class_1297 vehicle, float delta, Supplier<class_239> original) {
        return listeners.invoke(handler -> handler.pick(vehicle, delta, original), original.get());
    }

    public static boolean inClosedCabin(class_10055 state) {
        return listeners.invoke(handler -> handler.inClosedCabin(state), false);
    }

    public static void render(WorldRenderContext context) {
        listeners.invoke(handler -> {
            handler.render(context);
            return null;
        }, null);
    }

    public static void renderSheets() {
        listeners.invoke(handler -> {
            handler.renderSheets();
            return null;
        }, null);
    }

    public static float fov(float original) {
        return listeners.invoke(handler -> handler.fov(original), original);
    }

    /**
     * 1.0 is the second argument here, the factor that leaves a scaled value as it is.
     */
    public static double mouseScale() {
        return listeners.invoke(GameListener::mouseScale, 1.0d);
    }

    public static boolean touchAttack() {
        return listeners.invoke(GameListener::touchAttack, false);
    }

    public static boolean touchUse() {
        return listeners.invoke(GameListener::touchUse, false);
    }

    public static boolean blockAttackHold() {
        return listeners.invoke(GameListener::blockAttackHold, false);
    }

    /**
     * Nothing is returned, so this can only notify the listener of a binding's state, not change
     * it here.
     */
    public static void keyState(class_304 binding, boolean active) {
        listeners.invoke(handler -> {
            handler.keyState(binding, active);
            return null;
        }, null);
    }

    public static boolean skipSecondaryFrame() {
        return listeners.invoke(GameListener::skipSecondaryFrame, false);
    }

    /**
     * Args is the Mixin bundle of an intercepted call's arguments; the listener may set its
     * entries in place, which is how this void hook alters that call.
     */
    public static void mainFrame(Args arguments) {
        listeners.invoke(handler -> {
            handler.mainFrame(arguments);
            return null;
        }, null);
    }
}
