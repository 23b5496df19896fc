/*
 * Exposes a sprite's class_1011 image array and its optional class_12298 animation, which may be
 * null.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.jspecify.annotations.Nullable;

public interface SpriteFrameHolder {
    class_1011[] bellevo$images();

    class_7764.@Nullable class_12298 bellevo$animation();
}
