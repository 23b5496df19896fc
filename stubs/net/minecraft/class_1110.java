// Stand-in for Minecraft's class_1110 (intermediary name, a sounds.json entry): members the mod calls, plain defaults.
package net.minecraft;

import java.util.List;

public class class_1110 {
    public List<class_1111> method_4761() {
        return List.of();
    }

    public String method_4762() {
        return null;
    }
}
