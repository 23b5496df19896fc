// Stand-in for Minecraft's class_5913 (shader import processor): members the mod calls, plain defaults.
package net.minecraft;

import java.util.List;

public class class_5913 {
    public List<String> method_34229(String source) {
        return List.of();
    }
}
