// Stand-in for Minecraft's class_8020 (title logo drawer).
package net.minecraft;

public class class_8020 {}
