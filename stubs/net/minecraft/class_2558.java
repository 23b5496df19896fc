// Stand-in for Minecraft's class_2558 (intermediary name, a text click event): members the mod calls, plain defaults.
package net.minecraft;

import java.util.Optional;

public interface class_2558 {
    record class_11506(class_2960 comp_4378, Optional<class_2520> comp_4379) implements class_2558 {}
}
