// Stand-in for Minecraft's class_6850 (chunk render region cache).
package net.minecraft;

public class class_6850 {}
