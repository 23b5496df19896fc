// Stand-in for Minecraft's class_5224 (intermediary name, a character visitor): members the mod calls, plain defaults.
package net.minecraft;

public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
