// Stand-in for Minecraft's class_11661 (intermediary name, the frame's submit storage): a submit collector; never built here.
package net.minecraft;

public abstract class class_11661 implements class_11659 {
}
