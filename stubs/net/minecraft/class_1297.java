// Stand-in for Minecraft's class_1297 (entity): members the mod calls, plain defaults.
package net.minecraft;

import java.util.List;
import java.util.UUID;

/**
 * Every getter returns a fixed zero, false, null or the zero vector, whatever the public fields
 * hold, and every setter stores nothing, so no read reflects an entity or world state.
 */
public class class_1297 {
    public int field_6012;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public double field_6017;

    /**
     * Returns the movement unchanged, whereas Minecraft clips it against the collisions around the
     * box.
     */
    public static class_243 method_20736(class_1297 entity, class_243 movement, class_238 box, class_1937 world, List<class_265> collisions) {
        return movement;
    }

    public int method_5628() {
        return 0;
    }

    /**
     * Gives null, though a real entity always has a UUID.
     */
    public UUID method_5667() {
        return null;
    }

    public double method_23317() {
        return 0.0;
    }

    public double method_23318() {
        return 0.0;
    }

    public double method_23321() {
        return 0.0;
    }

    public double method_23320() {
        return 0.0;
    }

    public class_243 method_73189() {
        return class_243.field_1353;
    }

    public class_243 method_30950(float tickDelta) {
        return class_243.field_1353;
    }

    public class_243 method_33571() {
        return class_243.field_1353;
    }

    public class_243 method_5836(float tickDelta) {
        return class_243.field_1353;
    }

    public class_243 method_18798() {
        return class_243.field_1353;
    }

    public class_243 method_5828(float tickDelta) {
        return class_243.field_1353;
    }

    public class_243 method_5631(float pitch, float yaw) {
        return class_243.field_1353;
    }

    public class_238 method_5829() {
        return null;
    }

    public float method_36454() {
        return 0.0F;
    }

    public float method_36455() {
        return 0.0F;
    }

    public void method_36457(float pitch) {
    }

    public float method_5705(float tickDelta) {
        return 0.0F;
    }

    public float method_5695(float tickDelta) {
        return 0.0F;
    }

    public void method_5636(float bodyYaw) {
    }

    public void method_5847(float headYaw) {
    }

    public float method_17681() {
        return 0.0F;
    }

    public float method_17682() {
        return 0.0F;
    }

    public float method_5751() {
        return 0.0F;
    }

    public double method_5707(class_243 pos) {
        return 0.0;
    }

    public double method_5858(class_1297 entity) {
        return 0.0;
    }

    public float method_5739(class_1297 entity) {
        return 0.0F;
    }

    public boolean method_5805() {
        return false;
    }

    public boolean method_31481() {
        return false;
    }

    public boolean method_5767() {
        return false;
    }

    public boolean method_5756(class_1657 player) {
        return false;
    }

    public boolean method_7325() {
        return false;
    }

    /** Whether it is burning. */
    public boolean method_5809() {
        return false;
    }

    public boolean method_24828() {
        return false;
    }

    public boolean method_5624() {
        return false;
    }

    public void method_5728(boolean sprinting) {
    }

    public boolean method_5681() {
        return false;
    }

    public boolean method_5765() {
        return false;
    }

    public boolean method_5799() {
        return false;
    }

    public boolean method_5869() {
        return false;
    }

    public boolean method_18276() {
        return false;
    }

    public class_3419 method_5634() {
        return null;
    }

    public <T> T method_58694(class_9331<? extends T> type) {
        return null;
    }

    public class_2561 method_5477() {
        return class_2561.method_43473();
    }

    public class_2561 method_5476() {
        return class_2561.method_43473();
    }
}
