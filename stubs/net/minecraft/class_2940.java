// Stand-in for Minecraft's class_2940 (tracked entity data key).
package net.minecraft;

public class class_2940<T> {}
