// Stand-in for Minecraft's class_1528 (wither).
package net.minecraft;

public class class_1528 extends class_1309 {}
