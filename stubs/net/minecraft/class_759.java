// Stand-in for Minecraft's class_759 (intermediary name, the held item renderer): members the mod calls, plain defaults.
package net.minecraft;

public class class_759 {
    /** Restarts the equip animation of a hand. */
    public void method_3215(class_1268 hand) {
    }
}
