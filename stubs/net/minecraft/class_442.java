// Stand-in for Minecraft's class_442 (intermediary name, the title screen): members the mod calls, plain defaults.
// Like the game's, it does not close on Escape.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43473());
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
