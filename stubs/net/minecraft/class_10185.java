// Stand-in for Minecraft's class_10185 (movement key state): the components the mod reads.
package net.minecraft;

public record class_10185(boolean comp_3159, boolean comp_3160, boolean comp_3161, boolean comp_3162) {}
