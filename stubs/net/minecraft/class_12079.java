// Stand-in for Minecraft's class_12079 (asset info): the texture asset types the mod uses.
package net.minecraft;

public interface class_12079 {
    interface class_12081 {
        class_2960 comp_3627();
    }

    record class_10726(class_2960 comp_3626, class_2960 comp_3627) implements class_12081 {
        public class_10726(class_2960 id) {
            this(id, id.method_45136("textures/" + id.method_12832() + ".png"));
        }
    }
}
