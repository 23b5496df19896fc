// Stand-in for Minecraft's class_1077 (intermediary name, a language definition): members the mod calls, plain defaults.
// Not named in the mod's code (class_1076.method_4668 returns it), so this file was added with class_1076.
package net.minecraft;

public class class_1077 {}
