// Stand-in for Minecraft's class_10055 (intermediary name, the player render state): plain field holder with the fields the mod reads and writes.
package net.minecraft;

public class class_10055 extends class_10034 {
    public class_8685 field_53520;
    public int field_53528;
    public boolean field_53532;
    public float field_53536;
    public float field_53537;
    public float field_53538;
    public boolean field_53542;
    public boolean field_62758;
}
