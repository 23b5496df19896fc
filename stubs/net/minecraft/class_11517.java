// Stand-in for Minecraft's class_11517 (intermediary name, a built section mesh): members the mod calls, plain defaults.
package net.minecraft;

public interface class_11517 {
}
