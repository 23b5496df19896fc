// Stand-in for Minecraft's class_10275 (intermediary name, an entity type the mod excludes): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_10275 extends class_1309 {
}
