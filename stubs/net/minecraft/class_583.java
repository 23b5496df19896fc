// Stand-in for Minecraft's class_583 (intermediary name, the entity model): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_583<S extends class_10017> extends class_3879<S> {
}
