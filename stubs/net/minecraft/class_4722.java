// Stand-in for Minecraft's class_4722 (intermediary name, the textured render layers): members the mod calls, plain defaults.
package net.minecraft;

public class class_4722 {
    public static final SpriteMapper field_56356 = new SpriteMapper();

    /** Maps sprite names to sprite ids in one atlas (its intermediary class is not named by the mod). */
    public static final class SpriteMapper {
        public class_4730 method_67274(String name) {
            return new class_4730();
        }
    }
}
