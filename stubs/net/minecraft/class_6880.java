// Stand-in for Minecraft's class_6880 (registry entry): members the mod calls, plain defaults.
package net.minecraft;

public interface class_6880<T> {
    default T comp_349() {
        return null;
    }

    default boolean method_40225(class_5321<T> key) {
        return false;
    }

    default boolean method_40226(class_2960 id) {
        return false;
    }
}
