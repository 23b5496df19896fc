// Stand-in for Minecraft's class_4597 (intermediary name, the vertex consumer provider): members the mod calls, plain defaults.
package net.minecraft;

public interface class_4597 {
    /** The immediate provider. */
    class class_4598 implements class_4597 {
        /** Draws what is queued; nothing is queued here. */
        public void method_22993() {
        }
    }
}
