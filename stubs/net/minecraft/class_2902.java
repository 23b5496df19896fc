// Stand-in for Minecraft's class_2902 (heightmap): the constants the mod uses.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {
        field_13202,
        field_13197
    }
}
