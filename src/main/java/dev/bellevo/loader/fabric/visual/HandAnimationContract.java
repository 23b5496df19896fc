/*
 * Routes a per-hand choice through the HandSelector channel and accepts only one of five fixed
 * names, falling back otherwise.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_1268;

public final class HandAnimationContract {
    private static final VisualHooks.EventBus<HandSelector> providers = VisualHooks.EventBus.create();

    private HandAnimationContract() {}

    public static AutoCloseable install(HandSelector provider) {
        return providers.subscribe(0, provider);
    }

    public static String select(class_1268 hand, String fallback) {
        String chosen = providers.invoke(provider -> provider.select(hand, fallback), fallback);
        // Any other string, for example "SPIN", yields fallback, so callers only ever see one of
        // these five names or their own fallback.
        return switch (chosen) {
            case "VANILLA", "SMOOTH", "CHOP", "SLASH", "PUNCH" -> chosen;
            default -> fallback;
        };
    }

    @FunctionalInterface
    public interface HandSelector {
        String select(class_1268 hand, String fallback);
    }
}
