// Stand-in for Minecraft's class_4730 (intermediary name, a sprite id in an atlas): members the mod calls, plain defaults.
package net.minecraft;

public class class_4730 {
}
