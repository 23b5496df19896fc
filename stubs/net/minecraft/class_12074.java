// Stand-in for Minecraft's class_12074 (intermediary name, a block outline render state): members the mod calls, plain defaults.
package net.minecraft;

public record class_12074(class_2338 comp_4932) {
}
