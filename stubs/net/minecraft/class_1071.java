// Stand-in for Minecraft's class_1071 (intermediary name, the skin provider): a lookup yields no skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

public class class_1071 {
    /** Skin lookup for a profile; yields null (no skin). */
    public Supplier<class_8685> method_73544(GameProfile profile, boolean requireSecure) {
        return () -> null;
    }
}
