// Stand-in for Minecraft's class_630 (intermediary name, a model part): the pose fields the mod reads and writes; applying the pose does nothing.
package net.minecraft;

import org.joml.Vector3fc;

public class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_37938 = 1.0F;
    public float field_37939 = 1.0F;
    public float field_37940 = 1.0F;
    public boolean field_3665 = true;
    public boolean field_38456;

    /** Applies this part's pose to a pose stack; nothing is posed here. */
    public void method_22703(class_4587 stack) {
    }

    /** A face of a cuboid: its corners and normal. */
    public record class_593(class_618[] comp_3184, Vector3fc comp_3185) {
    }

    /** A corner: position in pixels and texture coordinates. */
    public record class_618(float comp_4804, float comp_4805, float comp_4806, float comp_3187, float comp_3188) {
        public float method_74250() {
            return comp_4804 / 16.0F;
        }

        public float method_74251() {
            return comp_4805 / 16.0F;
        }

        public float method_74252() {
            return comp_4806 / 16.0F;
        }
    }

    /** A cuboid: its faces and bounds. */
    public static class class_628 {
        public class_593[] field_3649 = new class_593[0];
        public float field_3644;
        public float field_3643;
        public float field_3647;
        public float field_3646;
    }
}
