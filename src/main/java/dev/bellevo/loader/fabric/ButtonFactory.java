/*
 * Starts the vanilla buttons of the loader's plain screens; callers set bounds and build.
 */
package dev.bellevo.loader.fabric;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

final class ButtonFactory {
    private ButtonFactory() {}

    static class_4185.class_7840 builder(class_2561 message, class_4185.class_4241 onPress) {
        return class_4185.method_46430(message, onPress);
    }
}
