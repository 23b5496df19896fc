// Stand-in for Minecraft's class_3298 (intermediary name, a resource): members the mod calls, plain defaults.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
    private final class_3262 pack;
    private final class_7367<InputStream> supplier;

    public class_3298(class_3262 pack, class_7367<InputStream> supplier) {
        this.pack = pack;
        this.supplier = supplier;
    }

    public InputStream method_14482() throws IOException {
        return supplier.get();
    }

    public class_3262 method_45304() {
        return pack;
    }
}
