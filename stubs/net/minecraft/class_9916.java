// Stand-in for Minecraft's class_9916 (intermediary name, a frame graph pass): members the mod calls, plain defaults.
package net.minecraft;

public class class_9916 {
    /** Declares a write to a resource and returns its new handle. */
    public <T> class_9925<T> method_61933(class_9925<T> handle) {
        return handle;
    }

    /** Declares a read of a resource. */
    public void method_61928(class_9925<?> handle) {
    }

    /** Sets the pass's work; it never runs here. */
    public void method_61929(Runnable work) {
    }
}
