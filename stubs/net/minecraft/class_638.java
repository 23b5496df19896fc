// Stand-in for Minecraft's class_638 (the client world): members the mod calls, plain defaults.
package net.minecraft;

import java.util.List;

public class class_638 extends class_1937 {
    public Iterable<class_1297> method_18112() {
        return List.of();
    }

    public List<class_742> method_18456() {
        return List.of();
    }
}
