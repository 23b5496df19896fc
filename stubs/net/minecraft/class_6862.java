// Stand-in for Minecraft's class_6862 (tag key).
package net.minecraft;

public class class_6862<T> {}
