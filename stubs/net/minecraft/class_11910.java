// Stand-in for Minecraft's class_11910 (intermediary name, a mouse button input): members the mod calls, plain defaults.
package net.minecraft;

public record class_11910(int comp_4801) {
}
