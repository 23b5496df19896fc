// Stand-in for Minecraft's class_1747 (block item).
package net.minecraft;

public class class_1747 extends class_1792 {}
