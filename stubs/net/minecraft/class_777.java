// Stand-in for Minecraft's class_777 (intermediary name, a baked quad): members the mod calls, plain defaults.
package net.minecraft;

import org.joml.Vector3fc;

public record class_777(int comp_3722, class_2350 comp_3723, class_1058 comp_3724) {
    /** Corner position. */
    public Vector3fc method_76648(int corner) {
        return null;
    }

    /** Corner texture coordinates, packed. */
    public long method_76649(int corner) {
        return 0L;
    }
}
