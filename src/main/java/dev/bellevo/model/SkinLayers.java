/*
 * Lets a player model remember that it belongs to a player renderer and whether that renderer is
 * slim.
 */
package dev.bellevo.model;

public interface SkinLayers {
    boolean bellevo$body();

    boolean bellevo$slim();

    void bellevo$body(boolean slim);
}
