// Stand-in for Minecraft's class_9925 (intermediary name, a frame graph resource handle): members the mod calls, plain defaults.
package net.minecraft;

public interface class_9925<T> {
    T get();
}
