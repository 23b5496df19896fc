// Stand-in for Minecraft's class_2703 (player list packet): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.List;

public class class_2703 {
    public List<class_2705> method_46330() {
        return List.of();
    }

    public record class_2705(GameProfile comp_1107) {}
}
