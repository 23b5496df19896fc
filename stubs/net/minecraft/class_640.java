// Stand-in for Minecraft's class_640 (intermediary name, a player list entry): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    public GameProfile method_2966() {
        return null;
    }

    public class_8685 method_52810() {
        return null;
    }
}
