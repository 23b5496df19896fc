// Stand-in for Minecraft's class_1007 (player renderer): members the mod calls, draws nothing.
package net.minecraft;

public class class_1007<T extends class_11890> extends class_922<T, class_10055, class_591> {
    public void method_4220(class_4587 pose, class_11659 collector, int light, class_2960 skin, boolean sleeveVisible) {
    }

    public void method_4221(class_4587 pose, class_11659 collector, int light, class_2960 skin, boolean sleeveVisible) {
    }
}
