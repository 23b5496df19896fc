// Stand-in for Minecraft's class_8110 (damage type).
package net.minecraft;

public class class_8110 {}
