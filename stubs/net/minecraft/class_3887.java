// Stand-in for Minecraft's class_3887 (intermediary name, a feature renderer layer): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_3887<S extends class_10017, M extends class_583<? super S>> {
    private final class_3883<S, M> context;

    public class_3887(class_3883<S, M> context) {
        this.context = context;
    }

    /** The context's model. */
    public M method_17165() {
        return context.method_4038();
    }

    /** Draws the layer. */
    public abstract void method_4199(class_4587 pose, class_11659 collector, int light, S state, float yaw, float pitch);
}
