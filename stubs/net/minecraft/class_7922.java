// Stand-in for Minecraft's class_7922 (registry with a default entry): members the mod calls, plain defaults.
package net.minecraft;

public class class_7922<T> {
    /** Without entries every value maps to the default id. */
    public class_2960 method_10221(T value) {
        return class_2960.method_60656("air");
    }

    public T method_63535(class_2960 id) {
        return null;
    }
}
