// Stand-in for Minecraft's class_1844 (potion contents component): members the mod calls, plain defaults.
package net.minecraft;

import java.util.List;

public class class_1844 {
    public Iterable<class_1293> method_57397() {
        return List.of();
    }
}
