// Stand-in for Minecraft's class_4603 (the in-game overlay renderer): only named by mixins.
package net.minecraft;

public class class_4603 {}
