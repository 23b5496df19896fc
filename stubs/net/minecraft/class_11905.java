// Stand-in for Minecraft's class_11905 (intermediary name, a typed character: code point, modifiers): members the mod calls, plain defaults.
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
}
