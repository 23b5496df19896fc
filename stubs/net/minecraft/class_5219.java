// Stand-in for Minecraft's class_5219 (save properties): members the mod calls, plain defaults.
package net.minecraft;

public interface class_5219 {
    String method_150();
}
