// Stand-in for Minecraft's class_4011 (intermediary name, a resource reload): members the mod calls, plain defaults.
package net.minecraft;

public interface class_4011 {
    /** Progress from 0 to 1. */
    float method_18229();
}
