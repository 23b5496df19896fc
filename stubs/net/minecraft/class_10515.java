// Stand-in for Minecraft's class_10515 (intermediary name, a special item model renderer): the methods the mod implements.
package net.minecraft;

import java.util.function.Consumer;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public interface class_10515<T> {
    /** Submits the model. */
    void method_65694(@Nullable T argument, class_811 context, class_4587 pose, class_11659 collector, int light,
                      int overlay, boolean glint, int outlineColor);

    /** Reports the model's extent points. */
    void method_72175(Consumer<Vector3fc> output);

    /** The argument for a stack. */
    @Nullable T method_65695(class_1799 stack);
}
