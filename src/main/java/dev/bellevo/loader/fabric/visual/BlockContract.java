/*
 * Single-owner contract that forwards block placement, destruction, server-update and block-change
 * events, section copy and mesh notices, per-frame rendering and position-following queries to one
 * BlockHandler. Event forwards pass null as the channel default and ignore any result, while the
 * follow queries default to false. The section-data calls hideIn and both lightIn overloads go
 * through invokeReadOnly; every other call uses invoke.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_11658;
import net.minecraft.class_11661;
import net.minecraft.class_1269;
import net.minecraft.class_1750;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_4587;
import net.minecraft.class_7522;

public final class BlockContract {
    private static final VisualHooks.EventBus<BlockHandler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(BlockHandler handler) {
        // Refuses a second owner while the channel still counts any subscriber; the returned
        // closer comes from subscribe.
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    /**
     * Each bracket call is a separate forward; nothing here checks that placeEnded follows a
     * matching placeStarted, so a handler must tolerate unpaired calls.
     */
    public static void placeStarted(class_1750 context) {
        listeners.invoke(handler -> {
            handler.placeStarted(context);
            return null;
        }, null);
    }

    public static void placeEnded(class_1750 context, class_1269 result) {
        listeners.invoke(handler -> {
            handler.placeEnded(context, result);
            return null;
        }, null);
    }

    public static void blockChanged(class_2338 pos, class_2680 old, class_2680 now) {
        listeners.invoke(handler -> {
            handler.blockChanged(pos, old, now);
            return null;
        }, null);
    }

    public static void destroyStarted(class_2338 pos) {
        listeners.invoke(handler -> {
            handler.destroyStarted(pos);
            return null;
        }, null);
    }

    /**
     * Carries no position, so a handler that needs one has to keep it from the preceding
     * destroyStarted.
     */
    public static void destroyEnded(boolean destroyed) {
        listeners.invoke(handler -> {
            handler.destroyEnded(destroyed);
            return null;
        }, null);
    }

    /**
     * Unlike the destroy pair, both server-update calls carry the position, so a handler can match
     * start and end by pos.
     */
    public static void serverUpdateStarted(class_2338 pos) {
        listeners.invoke(handler -> {
            handler.serverUpdateStarted(pos);
            return null;
        }, null);
    }

    public static void serverUpdateEnded(class_2338 pos) {
        listeners.invoke(handler -> {
            handler.serverUpdateEnded(pos);
            return null;
        }, null);
    }

    public static void hideIn(
            class_7522<class_2680> states,
            int minSectionX,
            int minSectionY,
            int minSectionZ
    ) {
        // Returns nothing, so anything the handler does has to act on the passed states container
        // or on its own state.
        listeners.invokeReadOnly(handler -> {
            handler.hideIn(states, minSectionX, minSectionY, minSectionZ);
            return null;
        }, null);
    }

    public static SectionLightSnapshot lightIn(
            int startX,
            int startY,
            int startZ
    ) {
        // null is the default passed to the channel, so callers must accept a null snapshot.
        return listeners.invokeReadOnly(
                handler -> handler.lightIn(startX, startY, startZ),
                null
        );
    }

    public static void lightIn(
            class_2804[] lighting,
            int minSectionX,
            int minSectionY,
            int minSectionZ
    ) {
        // Array overload that returns nothing, so results can only come back through the handler
        // writing into lighting.
        listeners.invokeReadOnly(handler -> {
            handler.lightIn(lighting, minSectionX, minSectionY, minSectionZ);
            return null;
        }, null);
    }

    /**
     * Section notices pass only section coordinates, leaving it to the handler to look up any data
     * it needs.
     */
    public static void sectionCopied(int sectionX, int sectionY, int sectionZ) {
        listeners.invoke(handler -> {
            handler.sectionCopied(sectionX, sectionY, sectionZ);
            return null;
        }, null);
    }

    public static void sectionMeshed(int sectionX, int sectionY, int sectionZ) {
        listeners.invoke(handler -> {
            handler.sectionMeshed(sectionX, sectionY, sectionZ);
            return null;
        }, null);
    }

    /**
     * Forwarded with no arguments, so any per-frame bookkeeping lives in the handler.
     */
    public static void beginFrame() {
        listeners.invoke(handler -> {
            handler.beginFrame();
            return null;
        }, null);
    }

    /**
     * Passes the pose stack, render state and storage through unchanged; what gets drawn is
     * decided entirely by the handler.
     */
    public static void submit(
            class_4587 poseStack,
            class_11658 state,
            class_11661 storage
    ) {
        listeners.invoke(handler -> {
            handler.submit(poseStack, state, storage);
            return null;
        }, null);
    }

    /**
     * position is passed by reference, so whatever the handler writes there is what the caller
     * sees; the result defaults to false.
     */
    public static boolean follow(class_2338 target, double[] position) {
        return listeners.invoke(handler -> handler.follow(target, position), false);
    }

    /**
     * Overload that takes a pose stack and source coordinates instead of an output array, also
     * defaulting to false.
     */
    public static boolean follow(
            class_2338 target,
            class_4587 poseStack,
            double sourceX,
            double sourceY,
            double sourceZ
    ) {
        return listeners.invoke(
                handler -> handler.follow(target, poseStack, sourceX, sourceY, sourceZ),
                false
        );
    }

    /**
     * Each method matches the static forward of the same name and receives its arguments
     * unchanged.
     */
    public interface BlockHandler {
        void placeStarted(class_1750 context);

        void placeEnded(class_1750 context, class_1269 result);

        void blockChanged(class_2338 pos, class_2680 old, class_2680 now);

        void destroyStarted(class_2338 pos);

        void destroyEnded(boolean destroyed);

        void serverUpdateStarted(class_2338 pos);

        void serverUpdateEnded(class_2338 pos);

        void hideIn(
                class_7522<class_2680> states,
                int minSectionX,
                int minSectionY,
                int minSectionZ
        );

        SectionLightSnapshot lightIn(
                int startX,
                int startY,
                int startZ
        );

        void lightIn(
                class_2804[] lighting,
                int minSectionX,
                int minSectionY,
                int minSectionZ
        );

        void sectionCopied(int sectionX, int sectionY, int sectionZ);

        void sectionMeshed(int sectionX, int sectionY, int sectionZ);

        void beginFrame();

        void submit(
                class_4587 poseStack,
                class_11658 state,
                class_11661 storage
        );

        boolean follow(class_2338 target, double[] position);

        boolean follow(
                class_2338 target,
                class_4587 poseStack,
                double sourceX,
                double sourceY,
                double sourceZ
        );
    }
}
