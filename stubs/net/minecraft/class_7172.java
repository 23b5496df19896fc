// Stand-in for Minecraft's class_7172 (intermediary name, an options value): members the mod calls, plain defaults.
// Not named in the mod's code (reached through class_315.method_45581), so this file was added with class_315.
package net.minecraft;

public final class class_7172<T> {
    private final T value;

    class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }
}
