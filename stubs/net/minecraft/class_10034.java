// Stand-in for Minecraft's class_10034 (intermediary name, the humanoid render state): plain field holder with the fields the mod reads and writes.
package net.minecraft;

public class class_10034 extends class_10042 {
    public float field_53403;
    public class_1306 field_53408;
    public boolean field_53410;
    public boolean field_53411;
    public boolean field_53412;
    public boolean field_53414;
    public class_1799 field_53418;
    public class_572.class_573 field_55304 = class_572.class_573.field_3409;
    public final class_10444 field_55305 = new class_10444();
    public class_572.class_573 field_55306 = class_572.class_573.field_3409;
    public final class_10444 field_55307 = new class_10444();
    public class_1799 field_55309;
    public class_1799 field_63601;
    public class_1799 field_63602;
    public float field_63604;
}
