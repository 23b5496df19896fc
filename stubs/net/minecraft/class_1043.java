// Stand-in for Minecraft's class_1043 (intermediary name, an image-backed texture): members the mod calls, plain defaults.
package net.minecraft;

public class class_1043 extends class_1044 {
}
