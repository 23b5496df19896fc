// Stand-in for Minecraft's class_1059 (intermediary name, a sprite atlas texture): members the mod calls, plain defaults.
package net.minecraft;

public class class_1059 extends class_1044 {
}
