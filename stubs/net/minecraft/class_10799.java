// Stand-in for Minecraft's class_10799 (intermediary name, the built-in pipelines): the pipeline the mod names.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
    public static final RenderPipeline field_56883 = RenderPipeline.builder().build();
}
