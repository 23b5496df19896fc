// Stand-in for Minecraft's class_3726 (intermediary name, a shape context): members the mod calls, plain defaults.
package net.minecraft;

public interface class_3726 {
    static class_3726 method_16194() {
        return new class_3726() {};
    }
}
