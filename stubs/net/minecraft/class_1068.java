// Stand-in for Minecraft's class_1068 (intermediary name, the default skins): every player gets the one default skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class class_1068 {
    private static final class_8685 DEFAULT = new class_8685(
            new class_12079.class_10726(class_2960.method_60656("entity/player/wide/steve")), null, null,
            class_7920.field_41122, true);

    /** Default skin for a player id. */
    public static class_8685 method_4648(UUID id) {
        return DEFAULT;
    }

    /** Default skin for a profile. */
    public static class_8685 method_52854(GameProfile profile) {
        return DEFAULT;
    }
}
