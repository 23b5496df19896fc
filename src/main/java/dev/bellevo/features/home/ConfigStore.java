/*
 * Releases the diorama's compiled render programs when the module closes; they are built again the
 * next time the diorama draws.
 */
package dev.bellevo.features.home;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.bellevo.loader.fabric.visual.PipelineCleanup;

final class ConfigStore {
    private ConfigStore() {
    }

    static void closeTextures() {
        for (RenderPipeline pipeline : IdleMotion.PIPELINES) PipelineCleanup.release(pipeline);
    }
}
