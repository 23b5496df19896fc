// Stand-in for Minecraft's class_2535 (intermediary name, a network connection): members the mod calls, plain defaults.
// Not named in the mod's code (reached through class_634.method_48296), so this file was added with class_634.
package net.minecraft;

import java.net.SocketAddress;

public class class_2535 {
    public SocketAddress method_10755() {
        return null;
    }
}
