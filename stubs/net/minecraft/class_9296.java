// Stand-in for Minecraft's class_9296 (profile component): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;

public class class_9296 {
    public static class_9296 method_73312(UUID id) {
        return new class_9296();
    }

    public GameProfile method_73313() {
        return null;
    }

    public Optional<String> method_73317() {
        return Optional.empty();
    }
}
