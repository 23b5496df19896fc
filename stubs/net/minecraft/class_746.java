// Stand-in for Minecraft's class_746 (the local player): members the mod calls, plain defaults.
package net.minecraft;

public class class_746 extends class_742 {
    public class_634 field_3944;
}
