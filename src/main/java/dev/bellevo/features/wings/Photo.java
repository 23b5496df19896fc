/*
 * The wings live preview: the studio camera flies out to look at your wings in the world. Dragging
 * turns it and scrolling zooms; Escape flies it back and returns to the wardrobe.
 */
package dev.bellevo.features.wings;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_437;

final class Photo extends class_437 {
    private final WingsModule module;

    Photo(WingsModule module) {
        super(class_2561.method_43470(module.name()));
        this.module = module;
    }

    @Override
    protected void method_25426() {
        WingsCamera.open();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        WingsCamera.drag((float) deltaX, (float) deltaY);
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        WingsCamera.zoom(vertical);
        return true;
    }

    @Override
    public void method_25419() {
        WingsCamera.close(true);
        field_22787.method_1507(new WingsFeature(module));
    }
}
