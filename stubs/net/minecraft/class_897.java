// Stand-in for Minecraft's class_897 (intermediary name, an entity renderer): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
}
