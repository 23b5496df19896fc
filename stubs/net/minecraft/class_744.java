// Stand-in for Minecraft's class_744 (intermediary name, the player's movement input): members the mod calls, plain defaults.
package net.minecraft;

public class class_744 {
    public class_10185 field_54155;
    protected class_241 field_55868;
}
