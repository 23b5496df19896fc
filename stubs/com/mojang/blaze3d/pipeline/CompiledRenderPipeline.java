// Stand-in for Blaze3D's CompiledRenderPipeline: every pipeline compiles.
package com.mojang.blaze3d.pipeline;

public interface CompiledRenderPipeline {
    default boolean isValid() {
        return true;
    }
}
