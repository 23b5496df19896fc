/*
 * A minimal drawing surface for HUD callbacks: its pixel size plus rectangle fills in ARGB colour.
 */
package dev.bellevo.loader.api;

/**
 * Immediate-mode HUD drawing surface.
 */
public interface HudCanvas {

    int width();

    int height();

    /** Fill the rectangle from {@code x1,y1} to {@code x2,y2} with an ARGB colour. */
    void fill(int x1, int y1, int x2, int y2, int argb);
}
