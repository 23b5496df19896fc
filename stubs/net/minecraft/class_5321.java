// Stand-in for Minecraft's class_5321 (registry key): members the mod calls, plain defaults.
package net.minecraft;

public class class_5321<T> {
    public class_2960 method_29177() {
        return null;
    }
}
