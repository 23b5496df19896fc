// Stand-in for Minecraft's class_591 (intermediary name, the player model): members the mod calls, plain defaults.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    /** Poses the player model from its state. */
    public void method_62110(class_10055 state) {
    }
}
