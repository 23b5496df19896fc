/*
 * Connects a knife item's model to item rendering through one KnifeHandler. update lets the
 * handler fill a class_10444 state for a stack, and RENDERER, a class_10515 of KnifeAppearance,
 * forwards each render request to the handler's submit. extents copies vectors into a supplier
 * that always returns the same copied array.
 */
package dev.bellevo.loader.fabric.visual;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_10444;
import net.minecraft.class_10515;
import net.minecraft.class_11566;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_811;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class KnifeContract {
    /**
     * Immutable value handed to submit; its fields are neither read nor validated in this class.
     */
    public record KnifeAppearance(int model, String finish, String camo, int great) {}

    public interface KnifeHandler {
        boolean update(class_10444 state, class_1799 stack, class_811 context, @Nullable class_11566 owner);

        void submit(
                @Nullable KnifeAppearance appearance,
                class_811 context,
                class_4587 poseStack,
                class_11659 collector,
                int packedLight,
                int overlayCoords,
                boolean glint,
                int outlineColor
        );
    }

    private static final VisualHooks.EventBus<KnifeHandler> listeners = VisualHooks.EventBus.create();
    /**
     * Shared renderer instance with no state of its own; it looks up the handler through listeners
     * on every call, so it keeps working across installs.
     */
    public static final class_10515<KnifeAppearance> RENDERER = new KnifeRenderer();

    private KnifeContract() {}

    public static AutoCloseable install(KnifeHandler handler) {
        // Only one knife handler at a time; a second install fails while a subscriber remains.
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Knife item contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static boolean update(
            class_10444 state,
            class_1799 stack,
            class_811 context,
            @Nullable class_11566 owner
    ) {
        // Defaults to false through the channel when nothing answers.
        return listeners.invoke(handler -> handler.update(state, stack, context, owner), false);
    }

    /**
     * Copies each vector into a new Vector3f up front, so later changes to source do not show; a
     * two-vector source gives two fresh copies and an empty source an empty array. The supplier
     * returns that same array every time, so a caller that modifies it affects all later reads.
     */
    public static Supplier<Vector3fc[]> extents(Vector3fc[] source) {
        Vector3fc[] copy = new Vector3fc[source.length];
        for (int index = 0; index < source.length; ++index) {
            copy[index] = new Vector3f(source[index]);
        }
        return () -> copy;
    }

    private static final class KnifeRenderer implements class_10515<KnifeAppearance> {
        @Override
        public void method_65694(
                @Nullable KnifeAppearance appearance,
                class_811 context,
                class_4587 poseStack,
                class_11659 collector,
                int packedLight,
                int overlayCoords,
                boolean foil,
                int outlineColor
        ) {
            // The foil flag from the renderer signature arrives as the handler's glint argument.
            listeners.invoke(handler -> {
                handler.submit(
                        appearance,
                        context,
                        poseStack,
                        collector,
                        packedLight,
                        overlayCoords,
                        foil,
                        outlineColor
                );
                return null;
            }, null);
        }

        public void method_72175(Consumer<Vector3fc> consumer) {
        }

        @Override
        public @Nullable KnifeAppearance method_65695(class_1799 stack) {
            return null;
        }
    }
}
