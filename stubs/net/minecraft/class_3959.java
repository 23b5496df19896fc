// Stand-in for Minecraft's class_3959 (raycast request): the constructors and constants the mod uses.
package net.minecraft;

public class class_3959 {
    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1297 entity) {
    }

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_3726 context) {
    }

    public enum class_242 {
        field_1348,
        field_1347
    }

    public enum class_3960 {
        field_17558,
        field_23142
    }
}
