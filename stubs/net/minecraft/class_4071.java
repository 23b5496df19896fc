// Stand-in for Minecraft's class_4071 (intermediary name, a loading overlay): members the mod calls, plain defaults.
// Not named in the mod's code (class_310.method_18506 returns it), so this file was added with class_310.
package net.minecraft;

public abstract class class_4071 {}
