/*
 * Passed to world frame callbacks; present says whether a world exists, and identity is a number
 * for the current world.
 */
package dev.bellevo.loader.api;

/**
 * Narrow view of the current world.
 */
public interface WorldView {

    boolean present();

    /** Identifies the current world. */
    long identity();

    boolean hasSkyLight();

    boolean hasFixedTime();

    void refreshLighting();
}
