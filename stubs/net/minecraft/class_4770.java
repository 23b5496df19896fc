// Stand-in for Minecraft's class_4770 (fire block).
package net.minecraft;

public class class_4770 extends class_2248 {}
