// Stand-in for Minecraft's class_898 (intermediary name, the entity render dispatcher): members the mod calls, plain defaults.
package net.minecraft;

public class class_898 {
    /** The renderer for an entity. */
    public class_897<?, ?> method_3953(class_1297 entity) {
        return null;
    }

    /** The player renderer for a player. */
    public class_1007<class_742> method_74405(class_742 player) {
        return null;
    }

    /** Submits a render state. */
    public void method_72976(class_10017 state, class_12075 camera, double x, double y, double z, class_4587 pose,
                             class_11659 collector) {
    }
}
