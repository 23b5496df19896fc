// Stand-in for Minecraft's class_10725 (intermediary name, the atlas ids): members the mod calls, plain defaults.
package net.minecraft;

public class class_10725 {
    public static final class_2960 field_56382 = class_2960.method_60656("blocks");
}
