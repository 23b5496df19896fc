/*
 * Lets a model part store a bend angle and direction, which ArmBend.hand reads.
 */
package dev.bellevo.bend;

/**
 * A model part that can bend at an elbow: the bend angle and the direction of the bend.
 */
public interface Bendable {
    float bellevo$bend();

    float bellevo$bendDirection();

    void bellevo$bend(float angle, float direction);
}
