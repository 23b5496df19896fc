// Stand-in for Minecraft's class_2664 (explosion packet): the components the mod reads.
package net.minecraft;

public record class_2664(class_243 comp_2883, float comp_4594) {}
