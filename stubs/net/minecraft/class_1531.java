// Stand-in for Minecraft's class_1531 (armor stand).
package net.minecraft;

public class class_1531 extends class_1309 {}
