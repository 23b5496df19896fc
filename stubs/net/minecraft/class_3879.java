// Stand-in for Minecraft's class_3879 (intermediary name, the model base): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_3879<S> {
    /** Poses the model from a render state. */
    public void method_2819(S state) {
    }

    /** Root part. */
    public class_630 method_63512() {
        return null;
    }
}
