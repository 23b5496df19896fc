// Stand-in for Minecraft's class_350 (intermediary name, a list widget): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_350<E> implements class_364 {
    public E method_25334() {
        return null;
    }
}
