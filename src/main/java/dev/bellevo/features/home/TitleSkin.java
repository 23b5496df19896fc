/*
 * The title screen as the diorama wears it: while the 3D world is on, the title screen counts as
 * skinned, so it skips its own fade-in and hands a click that none of its buttons took to the
 * scene, which plants a tree there. Its logo, splash, widgets and lists keep their vanilla look,
 * so every drawing hook answers that it draws nothing itself.
 */
package dev.bellevo.features.home;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_350;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_8021;

final class TitleSkin implements VisualContract.Handler {
    private final HomeModule module;

    TitleSkin(HomeModule module) {
        this.module = module;
    }

    @Override public boolean skins(class_437 screen) { return screen instanceof class_442 && module.worldEnabled(); }

    @Override public boolean active() { return false; }

    @Override public void begin(class_437 screen, class_332 graphics, int mx, int my) {}

    @Override public void end(class_437 screen) {}

    @Override public void widgetBegin(class_339 widget, class_332 graphics) {}

    @Override public void widgetEnd(class_339 widget, class_332 graphics) {}

    @Override public void scissor(class_332 graphics, int x0, int y0, int x1, int y1) {}

    @Override public void unscissor() {}

    @Override public boolean sprite(class_2960 id, int x, int y, int w, int h, int color) { return false; }

    @Override public boolean texture(class_2960 id, int x, int y, int w, int h) { return false; }

    @Override public boolean fill(class_332 graphics, int x0, int y0, int x1, int y1, int color) { return false; }

    @Override public boolean label(class_339 widget, class_2561 message, int padding) { return false; }

    @Override public boolean link(class_339 widget, class_2561 message) { return false; }

    @Override public boolean title(class_339 widget, class_2561 message) { return false; }

    @Override public boolean sliderLabel(class_339 widget, class_2561 message) { return false; }

    @Override public boolean tabLabel(class_339 widget, class_2561 message, boolean selected) { return false; }

    @Override public void listRow(class_350<?> list, class_8021 entry, boolean selected, boolean hovered) {}

    @Override public boolean hidesSelection(class_350<?> list) { return false; }

    @Override public boolean click() { return false; }
}
