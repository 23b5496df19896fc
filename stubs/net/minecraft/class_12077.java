// Stand-in for Minecraft's class_12077 (intermediary name, the precipitation render state): plain field holder with the fields the mod reads and writes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_12077 {
    public final List<Object> field_63101 = new ArrayList<>();
    public final List<Object> field_63102 = new ArrayList<>();
    public float field_63103;
}
