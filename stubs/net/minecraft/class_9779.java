// Stand-in for Minecraft's class_9779 (intermediary name, the render tick counter): members the mod and the host call.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    /** A counter that always reports zero progress. */
    class_9779 field_51955 = ignoreFreeze -> 0.0F;

    /** Progress through the current tick. */
    float method_60637(boolean ignoreFreeze);
}
