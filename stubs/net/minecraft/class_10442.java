// Stand-in for Minecraft's class_10442 (intermediary name, the item model manager): members the mod calls, plain defaults.
package net.minecraft;

import org.jspecify.annotations.Nullable;

public class class_10442 {
    /** Fills a render state for a stack. */
    public void method_65598(class_10444 state, class_1799 stack, class_811 context, @Nullable class_1937 level,
                             @Nullable class_11566 owner, int seed) {
    }
}
