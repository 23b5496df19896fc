// Stand-in for Minecraft's class_11566 (intermediary name, the holder of a rendered item): members the mod calls, plain defaults.
package net.minecraft;

public interface class_11566 {
}
