/*
 * Whether the diorama holds its intro flight back: while the game's loading overlay still covers
 * the screen, the camera waits at its starting pose so the flight is seen in full.
 */
package dev.bellevo.features.home;

import net.minecraft.class_310;

final class AnimMath {
    private AnimMath() {
    }

    static boolean holdsIntro() {
        return class_310.method_1551().method_18506() != null;
    }
}
