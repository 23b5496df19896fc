// Stand-in for Minecraft's class_630 (intermediary name, a model part): pose fields and the real pose transform over JOML.
package net.minecraft;

import org.joml.Quaternionf;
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

    /** Applies this part's pivot, rotation and scale to a pose stack. */
    public void method_22703(class_4587 stack) {
        stack.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            stack.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            stack.method_22905(field_37938, field_37939, field_37940);
        }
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
