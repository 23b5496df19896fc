// Stand-in for Minecraft's class_10017 (intermediary name, the entity render state): plain field holder with the fields the mod reads and writes.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;

public class class_10017 implements FabricRenderState {
    public double field_53325;
    public double field_53326;
    public double field_53327;
    public float field_53328;
    public float field_53330;
    public boolean field_53335;
    public class_2561 field_53337;
    public int field_61821;

    /** Leash data. */
    public static class class_10018 {}

    /** Shadow piece. */
    public static class class_11680 {}
}
