// Stand-in for Minecraft's class_1087 (intermediary name, a block state model): members the mod calls, plain defaults.
package net.minecraft;

public interface class_1087 {
}
