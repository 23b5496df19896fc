// Stand-in for Minecraft's class_9304 (item enchantments component): members the mod calls, plain defaults.
package net.minecraft;

import java.util.Set;

public class class_9304 {
    public static final class_9304 field_49385 = new class_9304();

    public Set<class_6880<?>> method_57534() {
        return Set.of();
    }
}
