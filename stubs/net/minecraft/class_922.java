// Stand-in for Minecraft's class_922 (intermediary name, the living entity renderer): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
        extends class_897<T, S> implements class_3883<S, M> {
    @Override
    public M method_4038() {
        return null;
    }

    /** Packed overlay for a state. */
    public static int method_23622(class_10042 state, float whiteOverlay) {
        return 0;
    }
}
