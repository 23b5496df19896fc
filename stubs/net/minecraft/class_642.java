// Stand-in for Minecraft's class_642 (intermediary name, a server entry): members the mod calls, plain defaults.
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;
}
