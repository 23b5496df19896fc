// Stand-in for Minecraft's class_11891 (mannequin entity).
package net.minecraft;

public class class_11891 extends class_11890 {}
