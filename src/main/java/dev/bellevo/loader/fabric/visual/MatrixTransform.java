/*
 * Void callback taking a float delta and the Matrix4f pose to act on.
 */
package dev.bellevo.loader.fabric.visual;

import org.joml.Matrix4f;

/**
 * Operation applied to a matrix for a given float value.
 */
@FunctionalInterface
public interface MatrixTransform {
    void at(float delta, Matrix4f pose);
}
