// Stand-in for Minecraft's class_1511 (the end crystal entity): the type the mod tests for.
package net.minecraft;

public class class_1511 extends class_1297 {}
