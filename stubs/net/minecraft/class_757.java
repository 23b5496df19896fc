// Stand-in for Minecraft's class_757 (intermediary name, the game renderer): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

public class class_757 {
    public final class_759 field_4012 = new class_759();
    private final class_4184 camera = new class_4184();
    private final Lightmap lightmap = new Lightmap();
    private final Submitter submitter = new Submitter();

    /** Camera. */
    public class_4184 method_19418() {
        return camera;
    }

    /** Lightmap. */
    public Lightmap method_22974() {
        return lightmap;
    }

    /** View distance in blocks. */
    public float method_32796() {
        return 0.0F;
    }

    /** Lighting setup. */
    public class_308 method_71114() {
        return null;
    }

    /** The entity submit collector. */
    public class_11659 method_72910() {
        return null;
    }

    /** Draws what was submitted. */
    public Submitter method_72911() {
        return submitter;
    }

    /** The lightmap (its intermediary class is not named by the mod). */
    public static final class Lightmap {
        public GpuTextureView method_71650() {
            return null;
        }

        public void method_3314() {
        }
    }

    /** Draws submitted geometry (its intermediary class is not named by the mod). */
    public static final class Submitter {
        public void method_73002() {
        }
    }
}
