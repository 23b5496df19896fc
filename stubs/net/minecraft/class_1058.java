// Stand-in for Minecraft's class_1058 (intermediary name, an atlas sprite): members the mod calls, plain defaults.
package net.minecraft;

public class class_1058 {
    /** Contents. */
    public class_7764 method_45851() {
        return null;
    }

    /** Atlas id. */
    public class_2960 method_45852() {
        return null;
    }

    /** Atlas x. */
    public int method_35806() {
        return 0;
    }

    /** Atlas y. */
    public int method_35807() {
        return 0;
    }

    /** Min u. */
    public float method_4594() {
        return 0.0F;
    }

    /** Max u. */
    public float method_4577() {
        return 0.0F;
    }

    /** Min v. */
    public float method_4593() {
        return 0.0F;
    }

    /** Max v. */
    public float method_4575() {
        return 0.0F;
    }

    /** Atlas u of a sprite-local u. */
    public float method_4580(float u) {
        return 0.0F;
    }

    /** Atlas v of a sprite-local v. */
    public float method_4570(float v) {
        return 0.0F;
    }
}
