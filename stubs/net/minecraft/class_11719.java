// Stand-in for Minecraft's class_11719 (intermediary name, a font description): the default and font-id kinds the mod names.
package net.minecraft;

public interface class_11719 {
    class_11719 field_61972 = new class_11721(class_2960.method_60656("default"));

    /** A font by id. */
    record class_11721(class_2960 comp_4590) implements class_11719 {
    }
}
