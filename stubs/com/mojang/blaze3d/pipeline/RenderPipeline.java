// Stand-in for Blaze3D's RenderPipeline: a plain object built through its builder, which accepts every setting.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public record Snippet() {
    }

    public static class Builder {
        public Builder withLocation(class_2960 location) {
            return this;
        }

        public Builder withVertexShader(class_2960 shader) {
            return this;
        }

        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(class_2960 shader) {
            return this;
        }

        public Builder withShaderDefine(String name) {
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            return this;
        }

        public Builder withSampler(String name) {
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            return this;
        }

        public Builder withoutBlend() {
            return this;
        }

        public Builder withDepthWrite(boolean write) {
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction function) {
            return this;
        }

        public Builder withDepthBias(float scale, float constant) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            return this;
        }

        /**
         * This stub ignores the snippets and every setting and returns an empty pipeline, whereas
         * the real builder stores them and throws when the location, shaders or vertex format are
         * missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline();
        }
    }
}
