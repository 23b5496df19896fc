// Stand-in for Minecraft's class_634 (intermediary name, the play network handler): members the mod calls, plain defaults.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_634 {
    public Collection<class_640> method_2880() {
        return List.of();
    }

    public Collection<class_640> method_45732() {
        return List.of();
    }

    public class_640 method_2871(UUID id) {
        return null;
    }

    public GameProfile method_2879() {
        return null;
    }

    public class_2535 method_48296() {
        return null;
    }
}
