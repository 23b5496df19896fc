// Stand-in for Minecraft's class_8143 (the entity damage packet): members the mod calls, plain defaults.
package net.minecraft;

import java.util.Optional;

public record class_8143(int comp_1267, class_6880<class_8110> comp_1268, int comp_1269, int comp_1270,
        Optional<class_243> comp_1271) {}
