// Stand-in for Minecraft's class_2350 (block face direction): the constants the mod uses.
package net.minecraft;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public enum class_2350 {
    field_11033,
    field_11036;

    /** X step of the face: 0 for up and down. */
    public int method_10148() {
        return 0;
    }

    /** Z step of the face: 0 for up and down. */
    public int method_10165() {
        return 0;
    }

    public Vector3fc method_68072() {
        return new Vector3f(0.0F, this == field_11036 ? 1.0F : -1.0F, 0.0F);
    }

    public class_2351 method_10166() {
        return class_2351.field_11052;
    }

    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051
    }
}
