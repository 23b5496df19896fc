// Stand-in for Minecraft's class_11659 (intermediary name, the ordered submit collector): members the mod calls and implements.
package net.minecraft;

public interface class_11659 extends class_11785 {
    /** The queue for an order. */
    class_11785 method_73529(int order);

    /** Custom geometry written through a pose and a vertex consumer. */
    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }

    /** Custom draw. */
    class class_11947 {}
}
