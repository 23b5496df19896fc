// Stand-in for Minecraft's class_1657 (player): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Lookups give null, false or zero and actions do nothing, unlike Minecraft's player, which
 * reports its live state.
 */
public class class_1657 extends class_11890 {
    public class_1703 field_7512;

    public GameProfile method_7334() {
        return null;
    }

    public class_1661 method_31548() {
        return null;
    }

    public class_1656 method_31549() {
        return null;
    }

    public float method_7261(float baseTime) {
        return 0.0F;
    }

    public boolean method_74025() {
        return false;
    }

    public boolean method_74091(class_1664 part) {
        return false;
    }

    public void method_7353(class_2561 message, boolean overlay) {
    }

    public void method_7355() {
    }
}
