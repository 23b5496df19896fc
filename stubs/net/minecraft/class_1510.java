// Stand-in for Minecraft's class_1510 (ender dragon).
package net.minecraft;

public class class_1510 extends class_1309 {}
