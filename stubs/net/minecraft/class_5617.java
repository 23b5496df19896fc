// Stand-in for Minecraft's class_5617 (intermediary name, the entity renderer factory): members the mod calls, plain defaults.
package net.minecraft;

public interface class_5617 {
    /** The factory context. */
    class class_5618 {
        public class_10201 method_64071() {
            return null;
        }
    }
}
