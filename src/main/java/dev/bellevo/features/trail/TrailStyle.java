/*
 * How the trail looks: a ribbon along the path behind you, or wake particles rising from it.
 */
package dev.bellevo.features.trail;

enum TrailStyle {
    RIBBON,
    PARTICLES
}
