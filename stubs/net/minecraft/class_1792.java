// Stand-in for Minecraft's class_1792 (item).
package net.minecraft;

public class class_1792 {}
