// Stand-in for Minecraft's class_3883 (intermediary name, the feature renderer context): members the mod calls, plain defaults.
package net.minecraft;

public interface class_3883<S extends class_10017, M extends class_583<? super S>> {
    /** The context's model. */
    M method_4038();
}
