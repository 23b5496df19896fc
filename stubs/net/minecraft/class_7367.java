// Stand-in for Minecraft's class_7367 (intermediary name, an input supplier): members the mod calls, plain defaults.
// Not named in the mod's code (it is class_3298's constructor argument), so this file was added with class_3298.
package net.minecraft;

import java.io.IOException;

public interface class_7367<T> {
    T get() throws IOException;
}
