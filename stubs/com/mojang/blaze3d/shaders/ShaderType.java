// Stand-in for Blaze3D's ShaderType.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX
}
