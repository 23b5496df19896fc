/*
 * Draws item stacks and sprites into a class_332 using HUD-local coordinates. begin stores the
 * target, origin and scale, each draw maps (x, y) to origin plus x*scale, and end clears the
 * target, so draws belong between begin and end.
 */
package dev.bellevo.hud;

import net.minecraft.class_10799;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9848;

import org.joml.Matrix3x2fStack;

public final class IconRenderer {
    private class_332 graphics;
    private float originX, originY, scale;

    void begin(class_332 graphics, float originX, float originY, float scale) {
        this.graphics = graphics;
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
    }

    void end() {
        this.graphics = null;
    }

    public void item(class_1799 stack, float x, float y, float size) {
        // Empty stacks draw nothing.
        if (stack.method_7960()) return;
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(originX + x * scale, originY + y * scale);
        // Items render at 16 units, so this factor makes them size HUD units wide; size 8 at scale
        // 2 gives a factor of 1.
        pose.scale(size * scale / 16f);
        graphics.method_51427(stack, 0, 0);
        // Popping restores the pose so later draws are unaffected.
        pose.popMatrix();
    }

    public void sprite(class_2960 sprite, float x, float y, float size, float alpha) {
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(originX + x * scale, originY + y * scale);
        // The sprite is drawn 18x18 and scaled to size, the same way items use 16.
        pose.scale(size * scale / 18f);
        graphics.method_52707(class_10799.field_56883, sprite, 0, 0, 18, 18,
                class_9848.method_61317(Math.max(0f, Math.min(1f, alpha))));
        pose.popMatrix();
    }
}
