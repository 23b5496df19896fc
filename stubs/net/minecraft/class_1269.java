// Stand-in for Minecraft's class_1269 (interaction result): members the mod calls, plain defaults.
package net.minecraft;

public interface class_1269 {
    default boolean method_23665() {
        return false;
    }
}
