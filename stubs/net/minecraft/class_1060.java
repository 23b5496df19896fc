// Stand-in for Minecraft's class_1060 (intermediary name, the texture manager): keeps registered textures; an unknown id gets an empty texture.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private static final class_1044 MISSING = new class_1044();
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** The texture for an id. */
    public class_1044 method_4619(class_2960 id) {
        return textures.getOrDefault(id, MISSING);
    }

    /** Registers a texture. */
    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    /** Removes and closes a texture. */
    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
