// Stand-in for Minecraft's class_10192 (equippable component): members the mod calls, plain defaults.
package net.minecraft;

import java.util.Optional;

public class class_10192 {
    public class_1304 comp_3174() {
        return null;
    }

    public Optional<?> comp_3176() {
        return Optional.empty();
    }
}
