// Stand-in for Minecraft's class_3928 (intermediary name, the level loading screen): members the mod calls, plain defaults.
package net.minecraft;

public class class_3928 extends class_437 {
    protected class_3928() {
        super(null);
    }
}
