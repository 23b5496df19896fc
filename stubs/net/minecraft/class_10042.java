// Stand-in for Minecraft's class_10042 (intermediary name, the living entity render state): plain field holder with the fields the mod reads and writes.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53449;
    public float field_53450;
    public float field_53451;
    public float field_53453;
    public boolean field_53455;
    public boolean field_53459;
    public boolean field_53460;
    public final class_10444 field_53467 = new class_10444();
    public class_9296 field_55315;
}
