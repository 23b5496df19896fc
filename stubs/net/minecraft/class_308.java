// Stand-in for Minecraft's class_308 (intermediary name, the GUI/item lighting): members the mod calls, plain defaults.
package net.minecraft;

public class class_308 {
    public void method_71034(class_11274 type) {
    }

    public enum class_11274 {
        field_60026,
        field_60027
    }
}
