// Stand-in for Minecraft's class_1132 (the integrated server): members the mod calls, plain defaults.
package net.minecraft;

import java.nio.file.Path;

public class class_1132 {
    public class_5219 method_27728() {
        return null;
    }

    public Path method_27050(class_5218 path) {
        return null;
    }
}
