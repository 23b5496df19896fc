/*
 * Mutable per-frame state handed to HUD elements: client, optional player and level, timing,
 * editing flag and canvas size; live() is true only when both player and level are present.
 */
package dev.bellevo.hud;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

public final class HudContext {
    public class_310 mc;
    public @Nullable class_746 player;
    public @Nullable class_638 level;
    public float time, dt, partialTick;
    public boolean editing;
    public float width, height;

    public boolean live() {
        return player != null && level != null;
    }
}
