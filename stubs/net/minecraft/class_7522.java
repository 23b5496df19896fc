// Stand-in for Minecraft's class_7522 (readable block container).
package net.minecraft;

public interface class_7522<T> {}
