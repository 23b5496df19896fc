// Stand-in for Minecraft's class_2520 (intermediary name, an NBT value): members the mod calls, plain defaults.
// Not named in the mod's code (it is the payload of class_2558.class_11506), so this file was added with class_2558.
package net.minecraft;

import java.util.Optional;

public interface class_2520 {
    Optional<String> method_68658();
}
