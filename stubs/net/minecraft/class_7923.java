// Stand-in for Minecraft's class_7923 (the built-in registries): the registries the mod reads.
package net.minecraft;

public class class_7923 {
    public static final class_7922<class_1792> field_41178 = new class_7922<>();
}
