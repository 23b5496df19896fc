// Stand-in for Minecraft's class_10867 (intermediary name, a compiled pipeline): members the mod calls, plain defaults.
package net.minecraft;

public record class_10867(class_5944 comp_3802) {
}
